/*
 * Vehicle kinds with fixed integer codes: Car is 0, Motor 1.
 */
package com.selririx.smith.parkingfee.constant;

public enum Vehicle {
	Car(0),
	Motor(1);
	
    private final int value;
    private Vehicle(int value) {
		this.value = value;
	}
	public int getValue() {
		return value;
	}
}

/*
 * Holds shared constants: log tag, preference keys, network timeout, alarm values and extra key
 * names.
 */
package com.selririx.smith.parkingfee.constant;

public class Define {
	public static final String TAG = "ParkingFee";
	public static final String PREF_MAIN = "pref_parkingfee";
	public static final String PREF_LASTUPDATE = "PREF_LASTUPDATE";

	/**
	 * Milliseconds, as Jsoup's timeout expects: 60 seconds.
	 */
	public static final int WEBTIMEOUT = 60000;
	public static final int ALARMID = Short.MAX_VALUE;
	public static final int ALARM_HOUR = 20;
	public static final int ALARM_MIN = 00;

	public class Extra {
		public static final String EBILL_LOCATION	= "ebill-location";
		public static final String EBILL_PLATE		= "ebill-plate";
	}
}

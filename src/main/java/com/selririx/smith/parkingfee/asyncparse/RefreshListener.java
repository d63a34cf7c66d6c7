/*
 * Declares callbacks for reporting a refresh's progress and its completion.
 */
package com.selririx.smith.parkingfee.asyncparse;

public interface RefreshListener {
	void onProgress();
	void onComplete();
}

package com.selririx.smith.parkingfee.asyncparse;

import com.selririx.smith.parkingfee.database.BillDAO;

import java.util.ArrayList;

/**
 * Callback interface that receives a bill task's result.
 */
public interface AsyncTaskListener {
	/**
	 * The list may be empty.
	 */
	public void onSuccess(AsyncTaskBill taskRef, ArrayList<BillDAO.Item> items);
	/**
	 * Called when the task returned null, which happens after any exception in it.
	 */
	public void onFail(AsyncTaskBill taskRef);
}

package com.selririx.smith.parkingfee.asyncparse;

import android.os.AsyncTask;

import com.selririx.smith.parkingfee.constant.Location;
import com.selririx.smith.parkingfee.database.BillDAO;
import com.selririx.smith.parkingfee.database.CarIDDAO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Base of the city scrapers: fetches one car's bills at one location and reports them to the
 * listener from onPostExecute.
 */
public abstract class AsyncTaskBill extends AsyncTask<Void, Void, ArrayList<BillDAO.Item>> {

	/**
	 * Gets the result in onPostExecute, on the main thread.
	 */
	protected AsyncTaskListener mTaskListener;
	protected CarIDDAO.Item mCar;

	public AsyncTaskBill(AsyncTaskListener ref, CarIDDAO.Item car) {
		mTaskListener = ref;
		mCar = car;
	}

	public CarIDDAO.Item getCar() {
		return mCar;
	}

	public abstract Location getLocation();

	/**
	 * Adds addDays calendar days and formats in Taipei time as "yyyy-MM-dd HH:mm", or "yyyy-MM-dd"
	 * without hasTime. A date that did not parse (null) gives null.
	 */
	protected String toDateString(Date date, boolean hasTime, int addDays) {
		if (date == null) return null;
		// Days are added in Taipei time, so the day boundary is Taipei's whatever the device zone.
		TimeZone zone = TimeZone.getTimeZone("Asia/Taipei");
		Calendar c = Calendar.getInstance(zone);
		c.setTime(date);
		c.add(Calendar.DAY_OF_MONTH, addDays);
		// A new formatter on every call, since SimpleDateFormat keeps state. Example: 2016-03-01
		// 09:30 with addDays 14 and no time gives "2016-03-15".
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd" + (hasTime ? " HH:mm" : ""));
		sdf.setTimeZone(zone);
		return sdf.format(c.getTime());
	}
}

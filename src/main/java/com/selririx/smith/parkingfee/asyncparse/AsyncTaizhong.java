/*
 * Looks up Taichung parking bills for one car by replaying the site's form. A GET collects the
 * hidden page state and cookies, then a POST submits the plate and a vehicle code, and each
 * numbered result table becomes a BillDAO.Item. Start times are parsed in Taipei time, and the due
 * string is derived from the start rather than read from the page. Any exception sets the result
 * to null, which onPostExecute reports through onFail; any list, even an empty one, goes to
 * onSuccess.
 */
package com.selririx.smith.parkingfee.asyncparse;

import android.util.Log;

import com.selririx.smith.parkingfee.constant.Define;
import com.selririx.smith.parkingfee.constant.Location;
import com.selririx.smith.parkingfee.constant.Vehicle;
import com.selririx.smith.parkingfee.database.BillDAO;
import com.selririx.smith.parkingfee.database.CarIDDAO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Scrapes Taichung parking bills for one car; each bill's due date is its start date plus
 * DUE_PERIOD.
 */
public class AsyncTaizhong extends AsyncTaskBill {

	/**
	 * Passed to toDateString along with each bill's start date to build its due string.
	 */
	private final static int DUE_PERIOD = 29;
	
	public AsyncTaizhong(AsyncTaskListener ref, CarIDDAO.Item car) {
		super(ref, car);
	}
	
	/**
	 * Reads "yyyy/MM/dd HH:mm" as Taipei local time, so the instant does not depend on the
	 * device's zone. After a parse error it logs the error and returns null.
	 */
	private Date stringToDate(String date) {
		Date date1 = null;
		try {
		    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		    sdf.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
		    date1 = sdf.parse(date); 
		} catch (Exception e) { 
		     e.printStackTrace();
		}
		return date1;
	}

	@Override
	public Location getLocation() {
		return Location.Taizhong;
	}

	@Override
	protected ArrayList<BillDAO.Item> doInBackground(Void... params) {
		ArrayList<BillDAO.Item> bills = new ArrayList<BillDAO.Item>();
		String carID = mCar.getCarID();
		int carType = mCar.getType();
		try {
			String carTypeString; 
			// Only Vehicle.Car sends "C"; every other type value is sent as "M".
			if (carType == Vehicle.Car.getValue()) {
				carTypeString = "C";
			} else {
				carTypeString = "M";				
			}
			// This GET is needed only for __VIEWSTATE, __EVENTVALIDATION and the session cookies,
			// which the POST must echo back. If a page lacks either id, getElementById returns
			// null and val() throws, so the lookup fails.
			Connection.Response resource = Jsoup.connect("http://tcparking.taichung.gov.tw/Parking/Parking/ParkingFee.aspx").timeout(Define.WEBTIMEOUT).method(Connection.Method.GET).execute();
			Document document = Jsoup.connect("http://tcparking.taichung.gov.tw/Parking/Parking/ParkingFee.aspx")
									 .data("__VIEWSTATE", resource.parse().getElementById("__VIEWSTATE").val())
									 .data("__EVENTVALIDATION", resource.parse().getElementById("__EVENTVALIDATION").val())
									 .data("ctl00$ContentPlaceHolder1$car_no", carID)
									 .data("ctl00$ContentPlaceHolder1$CarType", carTypeString)
									 .data("ctl00$ContentPlaceHolder1$Submit","查詢")
									 .data("__EVENTTARGET","")
									 .data("__EVENTARGUMENT","")
									 .data("__VIEWSTATEENCRYPTED","")
									 .header("Content-Type", "application/x-www-form-urlencoded")
									 .cookies(resource.cookies())
									 .timeout(Define.WEBTIMEOUT)
									 .post();

			// Result tables have ids numbered from ctrl0 upward, and the loop stops at the first
			// missing number. No table at all yields an empty list.
			for (int rownum = 0; ; rownum++) {
				Element table = document.getElementById("ContentPlaceHolder1_ListView1_ctrl"+rownum+"_Table1");	
				if (table == null) {
					break;
				}
				Elements details = table.getElementsByTag("td");
				
				// The fee cell also holds input and link elements. Removing them leaves only the
				// amount for parseInt, which throws on any other text and fails the whole lookup.
				details.get(4).getElementsByTag("input").remove();
				details.get(4).getElementsByTag("a").remove();
				
				String fee = details.get(4).html();
				String sn = details.get(2).html();
				// Cells 0 and 1 hold the date and the time; joined with a space, they match the
				// parser's pattern.
				String starttime = details.get(0).html()+" "+details.get(1).html();
				Date startDate = stringToDate(starttime);				
				starttime = toDateString(startDate, true, 0);
				String endtime = toDateString(startDate, false, DUE_PERIOD);
				BillDAO.Item bill = new BillDAO.Item(sn,
						                             carID,
						                             carType,
						                             Integer.parseInt(fee),
						                             getLocation().getValue(),
						                             starttime,
						                             endtime);					
				bills.add(bill);
				// Logs every cell of the row under Define.TAG.
				for(int i = 0; i < details.size(); i++) {
					if (i == 4) {
						details.get(i).getElementsByTag("input").remove();
						details.get(i).getElementsByTag("a").remove();						
					}

					Log.e(Define.TAG, i+" "+details.get(i).html());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			bills = null;
		}
		return bills;
	}

	@Override
	protected void onPostExecute(ArrayList<BillDAO.Item> list) {
		if (list != null) {
			mTaskListener.onSuccess(this, list);
		} else {
			mTaskListener.onFail(this);
		}
	}

	
}

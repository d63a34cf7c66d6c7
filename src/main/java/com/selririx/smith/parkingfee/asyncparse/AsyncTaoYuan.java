/*
 * Looks up Taoyuan parking bills for one car. After a GET that supplies the hidden page state and
 * cookies, it posts the plate, a vehicle code and "all" to the site's form. Each data row of the
 * result grid becomes a BillDAO.Item whose start and due strings are both read from the page, with
 * ROC years shifted to Gregorian. A missing grid gives an empty list and onSuccess; any exception
 * gives null and onFail.
 */
package com.selririx.smith.parkingfee.asyncparse;

import com.selririx.smith.parkingfee.constant.Define;
import com.selririx.smith.parkingfee.constant.Location;
import com.selririx.smith.parkingfee.constant.Vehicle;
import com.selririx.smith.parkingfee.database.BillDAO;
import com.selririx.smith.parkingfee.database.CarIDDAO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class AsyncTaoYuan extends AsyncTaskBill {
	
	public AsyncTaoYuan(AsyncTaskListener ref, CarIDDAO.Item car) {
		super(ref, car);
	}

	/**
	 * The "yyy" pattern reads the year literally rather than through the two-digit window of "yy",
	 * so a year field of 113 stays 113 and becomes 2024 after the shift. hasTime adds " HH:mm" for
	 * start strings; due strings are date only. Returns null after a parse error.
	 */
	private Date stringToDate(String date, boolean hasTime) {
		Date convertedDate = null;
		try {
		    SimpleDateFormat sdf = new SimpleDateFormat("yyyMMdd"+(hasTime ? " HH:mm" : ""));
		    sdf.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
		    convertedDate = sdf.parse(date); 
		    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Asia/Taipei"));
		    c.setTime(convertedDate);
			// the site gives ROC years; shift to the Gregorian year
			c.add(Calendar.YEAR, 1911);
		    return c.getTime();
		} catch (Exception e) { 
		     e.printStackTrace();
		}
		return null;
	}

	@Override
	public Location getLocation() {
		return Location.TaoYuan;
	}	

	@Override
	protected ArrayList<BillDAO.Item> doInBackground(Void... params) {
		ArrayList<BillDAO.Item> bills = new ArrayList<BillDAO.Item>();
		String carID = mCar.getCarID();
		int carType = mCar.getType();
		try {
			String carTypeString; 
			// Vehicle.Car is sent as "1"; every other type is sent as "4".
			if (carType == Vehicle.Car.getValue()) {
				carTypeString = "1";
			} else {
				carTypeString = "4";
			}
			Connection.Response resource = Jsoup.connect("http://epark.tycg.gov.tw/public/print.aspx").timeout(Define.WEBTIMEOUT).method(Connection.Method.GET).execute();
			Document document = Jsoup.connect("http://epark.tycg.gov.tw/public/print.aspx")
									 .data("__VIEWSTATE", resource.parse().getElementById("__VIEWSTATE").val())
									 .data("__EVENTVALIDATION", resource.parse().getElementById("__EVENTVALIDATION").val())
									 .data("ctl00$ContentPlaceHolder1$TextBox2",carID)
									 .data("ctl00$ContentPlaceHolder1$DropDownList3",carTypeString)
									 .data("ctl00$ContentPlaceHolder1$DropDownList2", "all")
									 .data("ctl00$ContentPlaceHolder1$Button2","查詢")
									 .cookies(resource.cookies()).timeout(Define.WEBTIMEOUT)
									 .post();

			Element grid = document.getElementById("ctl00_ContentPlaceHolder1_GridView1");
			if (grid != null) {
				Elements rows = grid.getElementsByTag("tr");
				// Row 0 is the header, so data rows start at 1.
				for (int i  = 1; i < rows.size(); i++) {
					Elements columns = rows.get(i).getElementsByTag("td");
					// Each cell wraps its value in a child element. Cells 4, 5, 6, 10 and 11 hold
					// the serial, date, time, fee and due date, and a row with fewer cells or no
					// child throws.
					String fee = columns.get(10).child(0).html();
					String sn = columns.get(4).child(0).html();
					String starttime = columns.get(5).child(0).html() + " " + columns.get(6).child(0).html();
					String endtime = columns.get(11).child(0).html();
					Date d = stringToDate(starttime, true);
					starttime = toDateString(d, true, 0);
					d = stringToDate(endtime, false);
					endtime = toDateString(d, false, 0);
					BillDAO.Item bill = new BillDAO.Item(sn,
							                             carID,
							                             carType,
							                             Integer.parseInt(fee),
							                             getLocation().getValue(),
							                             starttime,
							                             endtime);										    
					bills.add(bill);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A parse or index error in a row is turned into onFail too.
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

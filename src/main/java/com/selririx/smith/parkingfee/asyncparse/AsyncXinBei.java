/*
 * Looks up New Taipei parking bills for one car in a two-step form exchange. A GET sent with two
 * detection cookies returns a page whose __VIEWSTATE and __VIEWSTATEGENERATOR are posted back with
 * the plate and a vehicle code. The bill grid is then taken from the POST response. Only the start
 * date is read from each row; the due string comes from that date and DUE_PERIOD. A missing grid
 * yields an empty list and onSuccess; any exception yields null and onFail.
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
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Scrapes New Taipei bills; the due date is the start date plus DUE_PERIOD.
 */
public class AsyncXinBei extends AsyncTaskBill {

	private final static int DUE_PERIOD = 15;
	
	public AsyncXinBei(AsyncTaskListener ref, CarIDDAO.Item car) {
		super(ref, car);
	}
	
	/**
	 * Reads "yyyyMMdd", plus " HH:mm" when hasTime is set, as Taipei local time; the Calendar
	 * round trip keeps the same instant. Returns null after a parse error.
	 */
	private Date stringToDate(String date, boolean hasTime) {
		Date convertedDate = null;
		try {
		    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd"+(hasTime ? " HH:mm" : ""));
		    sdf.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
		    convertedDate = sdf.parse(date); 
		    Calendar c = Calendar.getInstance();
		    c.setTime(convertedDate);
		    return c.getTime();
		} catch (Exception e) { 
		     e.printStackTrace();
		}
		return null;
	}

	@Override
	public Location getLocation() {
		return Location.XinBei;
	}

	@Override
	protected ArrayList<BillDAO.Item> doInBackground(Void... params) {
		ArrayList<BillDAO.Item> bills = new ArrayList<BillDAO.Item>();
		String carID = mCar.getCarID();
		int carType = mCar.getType();
		try {
			String carTypeString;
			// Vehicle.Car is sent as "1"; every other type is sent as "2".
			if (carType == Vehicle.Car.getValue()) {
				carTypeString = "1";
			} else {
				carTypeString = "2";
			}
			// Both detection cookies are set on this GET and again on the POST, alongside the
			// session cookies the GET returns.
			Connection.Response resourceResponse = Jsoup.connect("https://ebill.ba.org.tw/CPP//DesktopDefault.aspx?TabIndex=0&TabId=109")
											 .timeout(Define.WEBTIMEOUT)
											 .method(Connection.Method.GET)
        									 .cookie("IsPassClientEnvironDetection", "true")
        									 .cookie("IsPassMobileClientEnvironDetection", "true")
											 .execute();
			
			// Parsed once and reused for both hidden fields. If either id is missing,
			// getElementById returns null and val() throws, so the lookup fails.
			Document page = resourceResponse.parse();
			
			Element billGrid = Jsoup.connect("https://ebill.ba.org.tw/CPP//DesktopDefault.aspx?TabIndex=0&TabId=109")
                        .data("__EVENTTARGET", "")
                        .data("__EVENTARGUMENT", "")
                        .data("__VIEWSTATE", page.getElementById("__VIEWSTATE").val())
                        .data("__VIEWSTATEGENERATOR", page.getElementById("__VIEWSTATEGENERATOR").val())
                        .data("ctl00$Desktopthreepanes1$ThreePanes$ctl13$VehicleType", carTypeString)
                        .data("ctl00$Desktopthreepanes1$ThreePanes$ctl13$CarNo", carID)
                        .data("ctl00$Desktopthreepanes1$ThreePanes$ctl13$OkButton", "確 認")
                        .header("Content-Type", "application/x-www-form-urlencoded")
                        .cookies(resourceResponse.cookies())
        				.cookie("IsPassClientEnvironDetection", "true")
        				.cookie("IsPassMobileClientEnvironDetection", "true")
                        .timeout(Define.WEBTIMEOUT)
                        .post()
                        .getElementById("ctl00_Desktopthreepanes1_ThreePanes_ctl13_BillGrid");
			
			 if(billGrid != null) {
				 Elements tableList = billGrid.getElementsByTag("tr");
				 // Row 0 is the header.
				 for(int i = 1; i < tableList.size(); i++) {
					 Elements columns = tableList.get(i).getElementsByTag("td");
					 for(int j = 0; j < columns.size(); j++) {
						 Log.e("aaaaa",columns.get(j).toString());
					 }
					 String fee = columns.get(1).html();
					 // The serial is the second child of the first cell. The fee is the plain
					 // content of the second cell and must parse as an int.
					 String sn = columns.get(0).child(1).html();
					 String starttime = columns.get(2).html();
					 // The start cell holds only a date, so it is parsed without a time part.
					 Date sd = stringToDate(starttime, false);
					 starttime = toDateString(sd, true, 0);
					 String endtime = toDateString(sd, false, DUE_PERIOD);
					 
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

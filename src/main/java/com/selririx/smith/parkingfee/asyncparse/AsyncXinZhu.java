/*
 * Looks up Hsinchu parking bills for a plate written as two hyphen-joined parts, which are posted
 * as separate fields after a GET that supplies the hidden page state and cookies. Rows of the
 * grdMain table become BillDAO.Items. Start times are read in Taipei time with ROC years shifted
 * to Gregorian, and due strings are derived from DUE_PERIOD. The vehicle type is never sent, only
 * stored on each bill.
 */
package com.selririx.smith.parkingfee.asyncparse;

import com.selririx.smith.parkingfee.constant.Define;
import com.selririx.smith.parkingfee.constant.Location;
import com.selririx.smith.parkingfee.database.BillDAO;
import com.selririx.smith.parkingfee.database.CarIDDAO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class AsyncXinZhu extends AsyncTaskBill {

	private final static int DUE_PERIOD = 15; 
	
	public AsyncXinZhu(AsyncTaskListener ref, CarIDDAO.Item car) {
		super(ref, car);
	}
	
	/**
	 * The "yyy" pattern reads the year literally, so a year field of 113 becomes 2024 after the
	 * shift. " HHmm" expects four time digits with no colon. Returns null on a parse error.
	 */
	private Date stringToDate(String date, boolean hasTime) {
		Date convertedDate = null;

		try {
		    SimpleDateFormat sdf = new SimpleDateFormat("yyyMMdd"+(hasTime ? " HHmm" : ""));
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
		return Location.XinZhu;
	}

	@Override
	protected ArrayList<BillDAO.Item> doInBackground(Void... params) {
		ArrayList<BillDAO.Item> bills = new ArrayList<BillDAO.Item>();
		String carID = mCar.getCarID();
		
		try {
			// The plate is split on the hyphen, so "AB-123" gives txtCc "AB" and txtDd "123". Any
			// other number of parts, including a plate with no hyphen, skips the request and
			// returns an empty list, which reaches onSuccess.
			String[] carIDs = carID.split("\\-");
			if (carIDs.length == 2) {
				Connection.Response resource = Jsoup.connect("http://hispark.hccg.gov.tw/query.aspx").timeout(Define.WEBTIMEOUT).method(Connection.Method.GET).execute();
				Element grid = Jsoup.connect("http://hispark.hccg.gov.tw/query.aspx")
									.data("__VIEWSTATE", resource.parse().select("input[name=__VIEWSTATE]").get(0).val())
									.data("__VIEWSTATEGENERATOR", resource.parse().select("input[name=__VIEWSTATEGENERATOR]").get(0).val())
									.data("txtCc", carIDs[0])
									.data("txtDd", carIDs[1])
									.data("ctl00_ContentPlaceHolder1_DropDownList2", "all")
									.data("butQuery","查詢")
									.cookies(resource.cookies()).timeout(Define.WEBTIMEOUT)
									.post().getElementById("grdMain");
				if (grid != null) {
					Elements rows = grid.getElementsByTag("tr");
					// Row 0 is the header.
					for (int i  = 1; i < rows.size(); i++) {
						Elements columns = rows.get(i).getElementsByTag("td");
						// Fixed nesting depths follow the site's markup; a layout change throws
						// IndexOutOfBounds, which fails the lookup.
						String sn = columns.get(0).child(0).child(0).html();
						String fee = columns.get(1).child(0).html();
						// The date and time cells are joined with a space to match the " HHmm"
						// part of the pattern.
						String starttime = columns.get(2).child(0).child(0).html() + " " + columns.get(3).child(0).html();
						Date sd = stringToDate(starttime, true);
						starttime = toDateString(sd, true, 0);
						String endtime = toDateString(sd, false, DUE_PERIOD);
					
						BillDAO.Item bill = new BillDAO.Item(sn,
						                             carID,
						                             mCar.getType(),
						                             Integer.parseInt(fee),
						                             getLocation().getValue(),
						                             starttime,
						                             endtime);
					                             										    
						bills.add(bill);
					}					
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

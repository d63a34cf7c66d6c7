/*
 * Looks up Yilan parking bills with a single POST of the plate and a vehicle code, with no prior
 * GET and no cookies. Each row of table1 becomes a BillDAO.Item. Its due date is read from the row
 * when that parses, and is otherwise derived from the start. Reading stops at the first row with
 * fewer than eight cells. Any exception gives null and onFail; a missing table gives an empty list
 * and onSuccess.
 */
package com.selririx.smith.parkingfee.asyncparse;

import com.selririx.smith.parkingfee.constant.Define;
import com.selririx.smith.parkingfee.constant.Location;
import com.selririx.smith.parkingfee.constant.Vehicle;
import com.selririx.smith.parkingfee.database.BillDAO;
import com.selririx.smith.parkingfee.database.CarIDDAO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Scrapes Yilan bills; a due date parsed from the table is preferred over start plus DUE_PERIOD.
 */
public class AsyncYiLan extends AsyncTaskBill {

	/**
	 * Used for the due string only when the row's own due date fails to parse.
	 */
	private final static int DUE_PERIOD = 6;
	
	public AsyncYiLan(AsyncTaskListener ref, CarIDDAO.Item car) {
		super(ref, car);
	}
	
	/**
	 * Start dates use a two-digit "yy" year, which SimpleDateFormat places in a window around the
	 * current date, and a " HHmm" time with no colon. Returns null on a parse error.
	 */
	private Date stringToDate(String date, boolean hasTime) {

		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd" + (hasTime ? " HHmm" : ""));
			sdf.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
		    return sdf.parse(date);
		} catch (Exception e) { 
		     e.printStackTrace();
		}
		return null;
	}

	/**
	 * Due dates use a four-digit year, unlike start dates. A null result here makes the caller
	 * fall back to DUE_PERIOD.
	 */
	private Date stringToEndDate(String date) {
		Date date1 = null;
		try {
		    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		    sdf.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
		    date1 = sdf.parse(date); 
		} catch (Exception e) { 
		     e.printStackTrace();
		}
		return date1;
	}

	@Override
	public Location getLocation() {
		return Location.YiLan;
	}

	@Override
	protected ArrayList<BillDAO.Item> doInBackground(Void... params) {
		ArrayList<BillDAO.Item> bills = new ArrayList<BillDAO.Item>();
		String carID = mCar.getCarID();
		int carType = mCar.getType();
		try {
			String carTypeString;
			
			// Only Vehicle.Car sends op as "1".
			if (carType == Vehicle.Car.getValue()) {
				carTypeString = "1";
			} else {
				carTypeString = "";
			}
			
			Element table = Jsoup.connect("http://www.ilcpb-tpb.gov.tw/parkingsearch_index.php").data("plt_no", carID)
																								.data("op",carTypeString)
																								.timeout(Define.WEBTIMEOUT)
																								.post()
																								.getElementById("table1");
			if (table != null) {
				Elements rows = table.getElementsByTag("tr");
				for (int i  = 1; i < rows.size(); i++) {
					Elements columns = rows.get(i).getElementsByTag("td");
					
					// The loop breaks here rather than continuing, so the first short row ends
					// reading and any rows after it are dropped.
					if (columns.size() < 8) {
						break;
					}
					
					// The serial has surrounding whitespace trimmed.
					String sn = columns.get(0).html().trim();
					// The first three characters of the fee cell are dropped; what remains must
					// parse as an int, or the lookup fails.
					String fee = columns.get(1).html().substring(3);
					String starttime = columns.get(2).html()+" "+columns.get(3).html();
					String endtime = columns.get(4).html();
					Date sd = stringToDate(starttime, true);
					starttime = toDateString(sd, true, 0);
					Date ed = stringToEndDate(endtime);
					// A start string is always built from sd, while the due string prefers the
					// parsed column value.
					if (ed != null) {
						endtime = toDateString(ed, false, 0);
					} else {
						endtime = toDateString(sd, false, DUE_PERIOD);
					}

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

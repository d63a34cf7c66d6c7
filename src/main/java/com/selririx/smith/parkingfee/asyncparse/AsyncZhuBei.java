/*
 * Looks up one vehicle's parking bills for the ZhuBei location by scraping a web form.
 * doInBackground first GETs the query page to collect its hidden form-state fields, then POSTs the
 * plate with those values. It reads each data row of the result grid into a BillDAO.Item,
 * converting the site's ROC-calendar dates through stringToDate and the inherited toDateString.
 * onPostExecute passes a list to the listener's onSuccess, or calls onFail when doInBackground
 * produced null.
 */
package com.selririx.smith.parkingfee.asyncparse;

import android.util.Log;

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
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class AsyncZhuBei extends AsyncTaskBill {

    public AsyncZhuBei(AsyncTaskListener ref, CarIDDAO.Item car) {
        super(ref, car);
    }

    // dates on the site use the ROC calendar year, so 1911 is added
    private Date stringToDate(String date, boolean hasTime) {
        try {
            StringBuilder format = new StringBuilder();
            format.append("yyyMMdd");
            if (hasTime)
                format.append(" HHmm");

            // With adjacent numeric fields, yyy takes exactly three digits, so the input must be a
            // three-digit year, then two-digit month and day, plus four time digits when hasTime
            // is set; a year field of 112 parses as year 112 and becomes 2023 after the add.
            SimpleDateFormat sdf = new SimpleDateFormat(format.toString());
            sdf.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
            Date convertedDate = sdf.parse(date);

            // The years are added in Asia/Taipei, the zone of the parse.
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Taipei"));
            calendar.setTime(convertedDate);
            calendar.add(Calendar.YEAR, 1911);
            return calendar.getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception, so unparseable text yields null, which doInBackground
        // passes straight on to toDateString.
        return null;
    }

    @Override
    public Location getLocation() {
        return Location.ZhuBei;
    }

    @Override
    protected ArrayList<BillDAO.Item> doInBackground(Void... params) {
        ArrayList<BillDAO.Item> bills = new ArrayList<>();
        String carID = mCar.getCarID();
        try {
            // This GET only fetches the page whose hidden fields the POST must echo back; if any
            // of the three elements is absent, getElementById gives null, .val() throws, and the
            // catch turns the lookup into a failure.
            Connection.Response resource = Jsoup.connect("http://www2.ecom.com.tw/chupei_park/print.aspx").timeout(Define.WEBTIMEOUT).method(Connection.Method.GET).execute();
            Document doc = Jsoup.connect("http://www2.ecom.com.tw/chupei_park/print.aspx")
                    .data("ctl00$ContentPlaceHolder1$TextBox2", carID)
                    .data("ctl00$ContentPlaceHolder1$Button2", "查詢")
                    .data("__PREVIOUSPAGE", resource.parse().getElementById("__PREVIOUSPAGE").val())
                    .data("__VIEWSTATE", resource.parse().getElementById("__VIEWSTATE").val())
                    .data("__EVENTVALIDATION", resource.parse().getElementById("__EVENTVALIDATION").val())
                    .timeout(Define.WEBTIMEOUT).post();
            // A response without the grid yields null, so the listener's onFail runs instead of
            // onSuccess with an empty list.
            Element table = doc.getElementById("ctl00_ContentPlaceHolder1_GridView1");
            if (table == null) {
                bills = null;
            } else {
                Elements rows = table.getElementsByTag("tr");
                // Row 0 is the grid header and is skipped; rows with no td cells are skipped by
                // the size check below.
                for (int i = 1; i < rows.size(); i++) {
                    Elements columns = rows.get(i).getElementsByTag("td");
                    for (int j = 1; j < columns.size(); j++) {
                        Log.e(Define.TAG, j + " " + columns.get(j).getElementsByTag("font").html());
                    }
                    if (columns.size() > 0) {	//data
                        // Reads fixed cells 2, 3, 4, 7 and 8; a row with fewer than nine cells
                        // throws IndexOutOfBoundsException, which fails the lookup.
                        String fee = columns.get(7).getElementsByTag("font").html();
                        String sn = columns.get(2).getElementsByTag("font").html();
                        String starttime = columns.get(3).getElementsByTag("font").html() + " " + columns.get(4).getElementsByTag("font").html();
                        Date startdate = stringToDate(starttime, true);
                        // Each date is parsed and then re-rendered by toDateString, so the start
                        // and end strings share one format; the end cell carries a date only.
                        starttime = toDateString(startdate, true, 0);
                        String endtime = columns.get(8).getElementsByTag("font").html();
                        Date enddate = stringToDate(endtime, false);
                        endtime = toDateString(enddate, false, 0);

                        // A fee cell that is not a plain integer throws NumberFormatException,
                        // which fails the lookup.
                        BillDAO.Item bill =  new BillDAO.Item(sn, carID, mCar.getType(), Integer.parseInt(fee), getLocation().getValue(), starttime, endtime);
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
    protected void onPostExecute(ArrayList<BillDAO.Item> result) {
        // An empty list, from a grid with only its header row, still counts as success.
        if (result != null) {
            mTaskListener.onSuccess(this, result);
        }
        else {
            mTaskListener.onFail(this);
        }
    }

}

/*
 * Looks up a vehicle's unpaid parking bills on a city ASP.NET form and turns each row of its
 * GridView3 table into a BillDAO.Item. doInBackground first GETs the form to collect its
 * __VIEWSTATE and __EVENTVALIDATION values and session cookies, then POSTs them back with the
 * plate number. Dates on the page use the ROC year, so stringToDate shifts them to Gregorian
 * before toDateString reformats them. onPostExecute passes the list on, or reports failure if any
 * step threw.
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

public class AsyncJiaYi extends AsyncTaskBill {

    public AsyncJiaYi(AsyncTaskListener ref, CarIDDAO.Item car) {
        super(ref, car);
    }

    /**
     * Parses a compact ROC date of three year digits, two month digits and two day digits,
     * optionally followed by HH:mm, in Taipei time so the device's zone does not shift it. Returns
     * null instead of throwing on bad input.
     */
    private Date stringToDate(String date, boolean hasTime)
    {
        Date result = null;
        try
        {
            Log.e("aaaa",".............. " + date);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyMMdd"+ ((hasTime) ? " HH:mm" : ""));
            sdf.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
            Date convertedDate = sdf.parse(date);
            // The year is moved on a Calendar in the same zone, so a parsed year of 105 becomes
            // 2016 without changing the day or time.
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Asia/Taipei"));
            c.setTime(convertedDate);
            // ROC calendar year to Gregorian year
            c.add(Calendar.YEAR, 1911);
            result = c.getTime();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    @Override
    public Location getLocation() {
        return Location.JiaYi;
    }

    @Override
    protected ArrayList<BillDAO.Item> doInBackground(Void... params) {
        ArrayList<BillDAO.Item> bills = new ArrayList<BillDAO.Item>();

        String carID = mCar.getCarID();
        int carType = mCar.getType();

        try
        {
            // This GET only collects the page's hidden state fields and session cookies, which the
            // POST below echoes back.
            Connection.Response resource = Jsoup.connect("http://61.221.240.67/convenient/JiaoPrint.aspx")
                    .timeout(Define.WEBTIMEOUT)
                    .method(Connection.Method.GET)
                    .execute();


            Document document = Jsoup.connect("http://61.221.240.67/convenient/JiaoPrint.aspx")
                    .data("__VIEWSTATE", resource.parse().getElementById("__VIEWSTATE").val())
                    .data("__EVENTVALIDATION", resource.parse().getElementById("__EVENTVALIDATION").val())
                    .data("TextBox1", carID)
                    .data("Button1", "查詢")
                    .cookies(resource.cookies())
                    .timeout(Define.WEBTIMEOUT)
                    .post();

            Element gridView = document.getElementById("GridView3");
            if(gridView != null)
            {
                Elements rows = gridView.getElementsByTag("tr");
                // Row 0 is the header, so data starts at 1. Each value is read from its cell's
                // first child element, so a cell without one throws and fails the whole lookup.
                for(int i = 1;i < rows.size(); i++)
                {
                    Elements columns = rows.get(i).getElementsByTag("td");
                    String fee = columns.get(8).child(0).html();

                    String sn = columns.get(2).child(0).html();

                    String starttime = columns.get(3).child(0).html() + " " + columns.get(4).child(0).html();

                    String endtime = columns.get(9).child(0).html();

                    Date d = stringToDate(starttime,true);
                    starttime = toDateString(d,true,0);

                    d = stringToDate(endtime,false);
                    endtime = toDateString(d,false,0);


                    // Integer.parseInt needs bare digits in the fee cell; otherwise the exception
                    // ends the loop and the caller gets null rather than a partial list.
                    BillDAO.Item bill = new BillDAO.Item(sn, carID, carType, Integer.parseInt(fee),
                            getLocation().getValue(), starttime, endtime);
                    bills.add(bill);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            bills = null;
        }

        return bills;
    }

    @Override
    protected void onPostExecute(ArrayList<BillDAO.Item> list) {
        if(list != null)
        {
            mTaskListener.onSuccess(this, list);
        }
        else
        {
            mTaskListener.onFail(this);
        }
    }
}

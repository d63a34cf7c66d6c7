/*
 * Queries a county parking-fee page by plate number and turns each data row of its first table
 * into a BillDAO.Item. Start times use a 12-hour clock with an AM/PM marker and are parsed in
 * Taipei time. The page gives no due date, so each one is derived from the start date plus
 * DUE_PERIOD through toDateString. A null list goes to onFail, and any other list goes to
 * onSuccess.
 */
package com.selririx.smith.parkingfee.asyncparse;

import com.selririx.smith.parkingfee.constant.Define;
import com.selririx.smith.parkingfee.constant.Location;
import com.selririx.smith.parkingfee.database.BillDAO;
import com.selririx.smith.parkingfee.database.CarIDDAO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class AsyncPingDong extends AsyncTaskBill {

    /**
     * Offset passed to toDateString to derive every bill's due date from its start date.
     */
    private static final int DUE_PERIOD = 14;

    public AsyncPingDong(AsyncTaskListener ref, CarIDDAO.Item car) {
        super(ref, car);
    }

    private Date stringToDate(String date, boolean hasTime)
    {
        Date result = null;
        try
        {
            // The pattern uses a 12-hour clock with an AM/PM marker, " a hh:mm", in the site's
            // language whatever the device's is.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd"+ ((hasTime) ? " a hh:mm" : ""), Locale.TAIWAN);
            sdf.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
            result = sdf.parse(date);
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
        return Location.PingDong;
    }

    @Override
    protected ArrayList<BillDAO.Item> doInBackground(Void... params) {
        ArrayList<BillDAO.Item> bills = new ArrayList<BillDAO.Item>();

        String carID = mCar.getCarID();
        int carType = mCar.getType();

        try
        {
            Document document = Jsoup.connect("http://61.67.90.146/PQueryResult.asp").data("CNo", carID).
                    timeout(Define.WEBTIMEOUT).post();

            // jsoup matches tag names without regard to case, so the upper-case name still finds
            // table elements.
            Elements tables = document.getElementsByTag("TABLE");
            if(tables.size() != 0)
            {
                Element table = tables.first();

                Elements rows = table.getElementsByTag("tr");
                // Data starts at row 2. getElementsByTag also returns the rows of any nested
                // table, and any row with fewer than five font elements is skipped rather than
                // parsed.
                for(int i = 2;i < rows.size(); i++)
                {
                    // Values are read from font elements, not cells: index 0 is the bill number, 1
                    // the start time and 3 the fee.
                    Elements columns = rows.get(i).getElementsByTag("font");
                    if(columns.size() < 5)
                        continue;

                    String sn = columns.get(0).html();

                    String fee = columns.get(3).html();

                    String starttime = columns.get(1).html();

                    Date d = stringToDate(starttime,true);
                    starttime = toDateString(d,true,0);
                    String endtime = toDateString(d,false,DUE_PERIOD);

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

/*
 * Fetches a vehicle's unpaid parking bills from a city search page with a single form POST and
 * converts each row of the page's third table into a BillDAO.Item. Start times are read as
 * yyyy/MM/dd HH:mm and due dates as yyyyMMdd, both in Taipei time, and toDateString reformats them
 * for storage. When a due date cannot be parsed, it is derived from the start date plus
 * DUE_PERIOD. onPostExecute hands the list to the listener, or reports failure if anything threw.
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
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class AsyncKaohsiung extends AsyncTaskBill {
    /**
     * Offset handed to toDateString to derive a due date from the start date when the page's own
     * due date does not parse.
     */
    private static final int DUE_PERIOD = 14;

    public AsyncKaohsiung(AsyncTaskListener ref, CarIDDAO.Item car) {
        super(ref, car);
    }

    private Date stringToDate(String date, boolean hasTime)
    {
        Date result = null;
        try
        {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd"+ ((hasTime) ? " HH:mm" : ""));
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

    /**
     * Parses the due-date cell, which uses a compact yyyyMMdd form unlike the start time. It
     * returns null rather than throwing, so the caller can fall back.
     */
    private Date stringToEndDate(String date)
    {
        Date result = null;
        try
        {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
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
        return Location.Kaohsiung;
    }

    @Override
    protected ArrayList<BillDAO.Item> doInBackground(Void... params) {
        ArrayList<BillDAO.Item> bills = new ArrayList<BillDAO.Item>();

        String carID = mCar.getCarID();
        int carType = mCar.getType();

        try
        {
            String carTypeString;
            // Only Vehicle.Car maps to C; every other type is sent as M.
            if(carType == Vehicle.Car.getValue())
            {
                carTypeString = "C";
            }
            else
            {
                carTypeString = "M";
            }


            Document document = Jsoup.connect("http://kpp.tbkc.gov.tw/tw/search_index.php").
                    data("car_no", carID).
                    data("car_tp",carTypeString).
                    timeout(Define.WEBTIMEOUT).post();

            Elements tables = document.getElementsByTag("table");
            // The bills are in the third table on the page. With two or fewer tables the result is
            // an empty list, not a failure.
            if(tables.size() > 2)
            {
                Element table = tables.get(2);
                Elements rows = table.getElementsByTag("tr");
                for(int i = 1;i < rows.size(); i++)
                {
                    Elements columns = rows.get(i).getElementsByTag("td");
                    String sn = columns.get(1).html();
                    String fee = columns.get(5).html();
                    String starttime = columns.get(3).html();
                    String endtime = columns.get(4).html();

                    Date sd = stringToDate(starttime,true);
                    starttime = toDateString(sd,true,0);
                    Date ed = stringToEndDate(endtime);
                    // An unparsable due cell gives null here, and the due date then becomes the
                    // start date offset by DUE_PERIOD, which is 14.
                    if(ed != null)
                    {
                        endtime = toDateString(ed,false,0);
                    }
                    else
                    {
                        endtime = toDateString(sd,false,DUE_PERIOD);
                    }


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

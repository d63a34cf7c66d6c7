/*
 * Fetches a vehicle's parking bills from a city fee page with one POST and reads three result
 * tables, adding BillDAO.Item records from each to the same list. The first table gives the start
 * date and time in separate cells and no due date, so the due date is the start plus DUE_PERIOD.
 * The other two tables give a start date and a due date in their own cells. Dates are parsed as
 * yyyyMMdd, optionally with HH:mm, in Taipei time, and a failure in any table discards every bill
 * collected so far.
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

public class AsyncTaipei extends AsyncTaskBill {

    /**
     * Offset passed to toDateString to derive due dates, used for the first table only.
     */
    private static final int DUE_PERIOD = 8;

    public AsyncTaipei(AsyncTaskListener ref, CarIDDAO.Item car) {
        super(ref, car);
    }

    private Date stringToDate(String date, boolean hasTime)
    {
        Date result = null;
        try
        {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd"+ ((hasTime) ? " HH:mm" : ""));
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
        return Location.Taipei;
    }

    @Override
    protected ArrayList<BillDAO.Item> doInBackground(Void... params) {
        ArrayList<BillDAO.Item> bills = new ArrayList<BillDAO.Item>();

        String carID = mCar.getCarID();
        int carType = mCar.getType();

        try
        {
            String carTypeString;
            // Only Vehicle.Car is sent as C; any other type is sent as M.
            if(carType == Vehicle.Car.getValue())
            {
                carTypeString = "C";
            }
            else
            {
                carTypeString = "M";
            }


            Document document = Jsoup.connect("http://parkingfee.pma.gov.tw/Home/Index/1028")
                    .data("CarID" , carID)
                    .data("CarType" , carTypeString)
                    .data("ctl00$ContentPlaceHolder1$Submit","查詢")
                    .timeout(Define.WEBTIMEOUT).post();


            Element table = document.getElementById("presstype0replaceholder");

            // All three tables are dereferenced without a null check. A missing table throws a
            // NullPointerException, which the catch below turns into a failed lookup.
            Elements tickets = table.getElementsByTag("tr");
            int i = 1;
            // Row 0 is the header, and rows with two or fewer cells are skipped.
            for(i = 1;i < tickets.size(); i++)
            {
                Elements details = tickets.get(i).getElementsByTag("td");
                if(details.size() <= 2)
                    continue;

                String sn = details.get(2).html();
                // Removing the fee cell's child elements leaves only its own text for
                // Integer.parseInt. This edits the parsed document in place.
                Element ele_fee = details.get(3);
                ele_fee.children().remove();
                String fee = ele_fee.html();

                // Columns here are 0 for the date, 1 for the time, 2 for the bill number and 3 for
                // the fee. Joining date and time with a space matches the yyyyMMdd HH:mm pattern.
                String starttime = details.get(0).html() + " " + details.get(1).html();

                Date d = stringToDate(starttime,true);
                starttime = toDateString(d,true,0);
                String endtime = toDateString(d,false,DUE_PERIOD);


                BillDAO.Item bill = new BillDAO.Item(sn, carID, carType, Integer.parseInt(fee),
                        getLocation().getValue(), starttime, endtime);
                bills.add(bill);
            }

            Element table1 = document.getElementById("presstype3replaceholder");
            Elements tickets1 = table1.getElementsByTag("tr");
            // Same row rules as the first table, but the columns are 0 for the start date, 2 for
            // the due date, 3 for the bill number and 4 for the fee.
            for(i = 1;i < tickets1.size(); i++)
            {
                Elements details = tickets1.get(i).getElementsByTag("td");
                if(details.size() <= 2)
                    continue;

                String sn = details.get(3).html();
                Element ele_fee = details.get(4);
                ele_fee.children().remove();
                String fee = ele_fee.html();

                String starttime = details.get(0).html();

                Date d = stringToDate(starttime,false);
                starttime = toDateString(d,true,0);
                String endtime = details.get(2).html();

                Date d2 = stringToDate(endtime,false);
                endtime = toDateString(d2,false,0);


                BillDAO.Item bill = new BillDAO.Item(sn, carID, carType, Integer.parseInt(fee),
                        getLocation().getValue(), starttime, endtime);
                bills.add(bill);
            }


            Element table2 = document.getElementById("presstype1replaceholder");
            Elements tickets2 = table2.getElementsByTag("tr");
            // Reads the third table with the same column layout as the second.
            for(i = 1;i < tickets2.size(); i++)
            {
                Elements details = tickets2.get(i).getElementsByTag("td");
                if(details.size() <= 2)
                    continue;

                String sn = details.get(3).html();
                Element ele_fee = details.get(4);
                ele_fee.children().remove();
                String fee = ele_fee.html();

                String starttime = details.get(0).html();

                Date d = stringToDate(starttime,false);
                starttime = toDateString(d,true,0);
                String endtime = details.get(2).html();

                Date d2 = stringToDate(endtime,false);
                endtime = toDateString(d2,false,0);


                BillDAO.Item bill = new BillDAO.Item(sn, carID, carType, Integer.parseInt(fee),
                        getLocation().getValue(), starttime, endtime);
                bills.add(bill);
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
        // A null list arrives only when doInBackground caught an exception; an empty list still
        // counts as success.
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

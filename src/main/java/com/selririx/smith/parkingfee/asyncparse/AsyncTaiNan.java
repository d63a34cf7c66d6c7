/*
 * Retrieves a vehicle's unpaid parking bills from a city ASP.NET site and maps each row of its
 * results grid to a BillDAO.Item. doInBackground GETs the index page to take its hidden state
 * fields and cookies, then POSTs them with the vehicle type and plate number to the arrears page.
 * Dates come as slash-separated ROC dates without times, and stringToDate converts them to
 * Gregorian. onPostExecute reports the list, or failure if any step threw.
 */
package com.selririx.smith.parkingfee.asyncparse;

import com.selririx.smith.parkingfee.constant.Define;
import com.selririx.smith.parkingfee.constant.Location;
import com.selririx.smith.parkingfee.constant.Vehicle;
import com.selririx.smith.parkingfee.database.BillDAO;
import com.selririx.smith.parkingfee.database.CarIDDAO;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class AsyncTaiNan extends AsyncTaskBill {

    private static final int DUE_PERIOD = 20;

    public AsyncTaiNan(AsyncTaskListener ref, CarIDDAO.Item car) {
        super(ref, car);
    }

    /**
     * Splits the text on slashes into year, month and day. Month 3 is set as index 2 because
     * Calendar months count from zero, and a year of 105 is then moved to 2016. The hasTime flag
     * is not read. Fewer than three parts or a non-numeric part throws, and the method returns
     * null.
     */
    private Date stringToDate(String date, boolean hasTime)
    {
        Date result = null;
        try
        {
            String[] date2 = date.split("/");
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Asia/Taipei"));
            c.set(Integer.parseInt(date2[0]), Integer.parseInt(date2[1]) - 1, Integer.parseInt(date2[2]));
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
        return Location.TaizNan;
    }

    @Override
    protected ArrayList<BillDAO.Item> doInBackground(Void... params) {
        ArrayList<BillDAO.Item> bills = new ArrayList<BillDAO.Item>();

        String carID = mCar.getCarID();
        int carType = mCar.getType();

        try
        {
            String str_carType;

            // Vehicle.Car is sent as 0 and every other type as 1 in the vehicle-type field.
            if(carType == Vehicle.Car.getValue())
            {
                str_carType = "0";
            }
            else
            {
                str_carType = "1";
            }


            // Hidden state values and cookies are taken from the index page and posted to the
            // arrears page, along with empty event target and argument fields.
            Connection.Response resource = Jsoup.connect("http://citypark.tainan.gov.tw/tw/index.aspx")
                    .timeout(Define.WEBTIMEOUT)
                    .method(Connection.Method.GET)
                    .execute();

            Document document = Jsoup.connect("http://citypark.tainan.gov.tw/tw/parking/arrears_print.aspx?menuid=Cnx6b!1!FjmdU=")
                    .data("__VIEWSTATE", resource.parse().getElementById("__VIEWSTATE").val())
                    .data("__VIEWSTATEGENERATOR", resource.parse().getElementById("__VIEWSTATEGENERATOR").val())
                    .data("__PREVIOUSPAGE", resource.parse().getElementById("__PREVIOUSPAGE").val())
                    .data("__EVENTVALIDATION", resource.parse().getElementById("__EVENTVALIDATION").val())
                    .data("__EVENTTARGET", "")
                    .data("__EVENTARGUMENT", "")
                    .data("ctl00$ContentPlaceHolder1$radCType", str_carType)
                    .data("ctl00$ContentPlaceHolder1$TextCarNo", carID)
                    .data("ctl00$ContentPlaceHolder1$btnSearch", "查詢")
                    .cookies(resource.cookies())
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .timeout(Define.WEBTIMEOUT)
                    .post();


            Element table = document.getElementById("ctl00_cphMain_gvList");
            if(table != null)
            {
                Elements rows = table.getElementsByTag("tr");
                for(int i = 1;i < rows.size(); i++)
                {
                    Elements columns = rows.get(i).select("td font");
                    // Stops at the first row with fewer than six font elements instead of skipping
                    // it, so no later rows are read.
                    if(columns.size() < 6)
                        break;

                    // Font indexes are 0 for the bill number, 2 for the start date, 3 for the due
                    // date and 4 for the fee. The fee is trimmed because Integer.parseInt rejects
                    // surrounding whitespace.
                    String fee = columns.get(4).html().trim();

                    String sn = columns.get(0).html().trim();

                    String starttime = columns.get(2).html().trim();
                    Date d = stringToDate(starttime,false);
                    starttime = toDateString(d, false,0);

                    String endtime = columns.get(3).html();
                    d = stringToDate(endtime,false);
                    endtime = toDateString(d, false,0);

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

/*
 * Fetches parking bills for every saved car at every supported location, keeping the results in
 * memory and in the database. refresh() or retry() builds one background task per car and
 * location, records a scan row for each task, and starts them. Each task reports back through
 * onSuccess or onFail, which store the scan status and any bills and then call _accCompleteCount.
 * That counter is also the progress value. When it reaches the number of tasks the run ends: temp
 * tables move to the preview tables, listeners get onComplete, and a notification reports any new
 * bills.
 */
package com.selririx.smith.parkingfee;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.selririx.smith.parkingfee.asyncparse.AsyncTaskBill;
import com.selririx.smith.parkingfee.asyncparse.AsyncTaskListener;
import com.selririx.smith.parkingfee.asyncparse.CityMap;
import com.selririx.smith.parkingfee.asyncparse.RefreshListener;
import com.selririx.smith.parkingfee.constant.Define;
import com.selririx.smith.parkingfee.constant.Location;
import com.selririx.smith.parkingfee.database.BillDAO;
import com.selririx.smith.parkingfee.database.CarIDDAO;
import com.selririx.smith.parkingfee.database.ScanDAO;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class RefreshManager implements AsyncTaskListener
{
    /**
     * Bills found in the current run, or bills loaded from the database by firstLoadDB(); the
     * notification count comes from its size.
     */
    ArrayList<BillDAO.Item> mBillItems = new ArrayList<>();
    /**
     * Scan record for each fetch task. Entries rebuilt by firstLoadDB() hold null values, so
     * getScanResults() lists them but getTasksNum() does not count them.
     */
    HashMap<ScanDAO.Item, AsyncTaskBill> mTasks = new HashMap<>();

    /**
     * NOT_WORKING when idle; otherwise the number of tasks that have reported back in the current
     * run, starting from 0.
     */
    int mRefreshing = NOT_WORKING;
    /**
     * A set, so adding the same listener twice registers it only once.
     */
    HashSet<RefreshListener> mUICallBackListeners = new HashSet<>();
    Context mContext;
    private static RefreshManager mInstance;
    private static final int NOT_WORKING = -1;
    public RefreshManager(Context ctx)
    {
        // Keeps the application context because the instance lives in a static field; holding the
        // caller's Activity would keep that Activity from being released.
        mContext = ctx.getApplicationContext();
    }

    /**
     * Creates the shared instance lazily on the first call; later calls ignore ctx.
     */
    public static RefreshManager getInstance(Context ctx)
    {
        if (mInstance == null)
        {
            mInstance = new RefreshManager(ctx);
        }
        return mInstance;
    }

    public ArrayList<BillDAO.Item> getBills()
    {
        return mBillItems;
    }

    public ArrayList<ScanDAO.Item> getScanResults()
    {
        // Returns a new list of the keys, so callers cannot change the map through it, although
        // the items themselves are shared.
        return new ArrayList<>(mTasks.keySet());
    }

    public boolean isRefreshing()
    {
        return mRefreshing > NOT_WORKING;
    }

    public int getProgress()
    {
        // Returns -1 when idle, otherwise the number of completed tasks. Compare it with
        // getTasksNum() for a fraction, such as 3 of 6.
        return mRefreshing;
    }

    public int getTasksNum()
    {
        int numTasks = 0;
        for (AsyncTaskBill t : mTasks.values())
        {
            if (t != null) numTasks++;
        }
        return numTasks;
    }

    /**
     * Fills the in-memory state. While a run is active it reads the temp tables that run is
     * writing; otherwise it reads the preview history of the last finished run.
     */
    public void firstLoadDB()
    {
        if (isRefreshing())
        {
            mBillItems = BillDAO.getInstance(mContext).getAllTemp();
            mTasks.clear();
            // rebuild the old tasks object for UI displaying.
            ArrayList<ScanDAO.Item> lists = ScanDAO.getInstance(mContext).getAllTemp(null);
            for (ScanDAO.Item i : lists)
            {
                mTasks.put(i, null);
            }
        }
        else
        {
            mBillItems = BillDAO.getInstance(mContext).getAllHistory();
            mTasks.clear();
            ArrayList<ScanDAO.Item> lists = ScanDAO.getInstance(mContext).getAllHistory(null);
            for (ScanDAO.Item i : lists)
            {
                mTasks.put(i, null);
            }
        }
    }

    public synchronized void refresh()
    {
        // Returns at once while a run is active or when no network is connected, so a second call
        // cannot reset the counters mid-run.
        if (isRefreshing() || !isOnline()) return;

        mTasks.clear();
        mBillItems.clear();
        // Wipes the temp tables so this run's rows start fresh; the preview tables keep the last
        // finished run until _accCompleteCount replaces it.
        ScanDAO.getInstance(mContext).clearTemp();
        BillDAO.getInstance(mContext).clearTemp();

        ArrayList<CarIDDAO.Item> cars = CarIDDAO.getInstance(mContext).getAll();
        if (cars.size() > 0)
        {
            mRefreshing = 0;

            CityMap helper = new CityMap();
            for (int i = 0; i < cars.size(); i++)
            {
                for (Location loc : Location.values())
                {
                    // A car and location pair for which createTask returns null gets no map entry
                    // and no scan row, and does not count toward completion. For example, 2 cars
                    // with 2 of 3 locations giving tasks make 4 tasks.
                    AsyncTaskBill task = helper.createTask(loc, cars.get(i), this);
                    if (task != null)
                    {
                        // status 0: still fetching
                        mTasks.put(
                                new ScanDAO.Item(
                                        task.getCar().getCarID(),
                                        task.getLocation().getValue(),
                                        ScanDAO.STATUS_NONE,
                                        (new Date().getTime())),
                                task);
                        // Writes the start time for this car and location into the scan table, so
                        // reads of temp data during the run list it.
                        ScanDAO.getInstance(mContext).replace(cars.get(i).getCarID(), loc.getValue(),
                                (new Date().getTime()));
                    }
                }
            }

            // Tasks start only after the map is built, so getTasksNum() already counts every task
            // before the first one starts.
            for (AsyncTaskBill t : mTasks.values())
            {
                t.execute();
            }
        }
    }

    /**
     * Re-runs the scans of the last finished run that did not succeed. copyPreview2Tmp is called
     * on both DAOs first, and the scans to retry are then read back from the temp table.
     */
    public synchronized void retry()
    {
        if (isRefreshing() || !isOnline()) return;
        mTasks.clear();
        ScanDAO.getInstance(mContext).copyPreview2Tmp();
        BillDAO.getInstance(mContext).copyPreview2Tmp();
        ArrayList<ScanDAO.Item> scanTemps = ScanDAO.getInstance(mContext).getAllTemp(null);
        ArrayList<CarIDDAO.Item> cars = CarIDDAO.getInstance(mContext).getAll();
        Log.e("aaaa", "11111 "+scanTemps.size());
        if (scanTemps.size() > 0)
        {
            mRefreshing = 0;
            for (int i = 0; i < scanTemps.size(); i++)
            {
                ScanDAO.Item result = scanTemps.get(i);
                // only scans that did not succeed (status 1) are retried
                if (result.getStatus() != ScanDAO.STATUS_SUCCESS)
                {
                    String carid = result.getCarID();
                    CarIDDAO.Item car = null;
                    // Looks up the saved car by plate; a scan whose car is no longer saved is
                    // skipped.
                    for (CarIDDAO.Item tmp : cars)
                    {
                        if (tmp.getCarID().equals(carid))
                        {
                            car = tmp;
                            break;
                        }
                    }
                    if (car != null)
                    {
                        int location = result.getLocation();
                        CityMap helper = new CityMap();
                        Location loc = Location.toEnum(location);
                        AsyncTaskBill task = helper.createTask(loc, car, this);
                        if (task != null)
                        {
                            // The key keeps the previous status, so the detail screen shows the
                            // old result until the callback updates it.
                            mTasks.put(
                                    new ScanDAO.Item(
                                            task.getCar().getCarID(),
                                            task.getLocation().getValue(),
                                            result.getStatus(),
                                            (new Date().getTime())),
                                    task);
                        }
                    }
                }
            }
            // Ends the run at once when no scan needed a task; otherwise mRefreshing would stay at
            // 0 with no callback left to finish it.
            if (mTasks.isEmpty())
            {
                mRefreshing = NOT_WORKING;
            }
            else
            {
                // Only when tasks run, so a retry with nothing to do leaves the bills shown.
                mBillItems.clear();
            }
            for (AsyncTaskBill t : mTasks.values())
            {
                Log.e("aaaa", t.getCar().getCarID()+" "+t.getLocation().toCityName(mContext));
                t.execute();
            }
        }
    }

    private boolean isOnline()
    {
        ConnectivityManager cm = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Returns false when there is no active network, and also when one exists but is not
        // connected.
        return netInfo != null && netInfo.isConnected();
    }

    public void addListener(RefreshListener rl)
    {
        mUICallBackListeners.add(rl);
    }

    public void removeListener(RefreshListener rl)
    {
        mUICallBackListeners.remove(rl);
    }

    /**
     * Called once for each finished task, whether it succeeded or failed.
     */
    private void _accCompleteCount()
    {
        mRefreshing++;
        Log.e(Define.TAG, "_accCompleteCount " + mRefreshing + "/" + getTasksNum());
        // With 6 tasks, callbacks 1 to 5 raise the counter to 1 through 5 and only report
        // progress. The sixth raises it to 6, which is not below 6, so the run ends.
        if (mRefreshing < getTasksNum())
        {
            for (RefreshListener r : mUICallBackListeners)
            {
                r.onProgress();
            }
        }
        else
        {
            // Reset before the listeners run, so onComplete handlers see isRefreshing() as false
            // and read the preview tables.
            mRefreshing = NOT_WORKING;

            SharedPreferences sp = mContext.
                    getSharedPreferences(Define.PREF_MAIN, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putLong(Define.PREF_LASTUPDATE, Calendar.getInstance().getTimeInMillis());
            // commit() writes to storage synchronously on this thread.
            edit.commit();

            // Update temp to preview tables for history displaying.
            BillDAO.getInstance(mContext).tmp2Preview();
            ScanDAO.getInstance(mContext).tmp2Preview();

            for (RefreshListener r : mUICallBackListeners)
            {
                r.onComplete();
            }

            // The bill count covers only bills added during this run; refresh() and a retry that
            // runs tasks clear the list first.
            if (mBillItems.size() > 0)
            {
                String text = mContext.getResources().getString(R.string.have_new_charge);
                String title = mContext.getResources().getString(R.string.app_name);
                // The ${0} placeholder in the string resource is replaced by the bill count.
                text = Util.replace(text, Integer.toString(mBillItems.size()));

                Intent notificationIntent = new Intent(mContext, MainActivity.class);
                // Tapping the notification opens MainActivity.
                PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
                        notificationIntent, 0);

                NotificationManager notificationManager =
                        (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

                Notification notification = new Notification.Builder(mContext)
                        .setSmallIcon(R.drawable.logo)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setAutoCancel(true)
                        .setContentIntent(contentIntent)
                        .build();

                // Uses the fixed id 1, so a new notice replaces an earlier one that is still shown
                // instead of adding a second.
                notificationManager.notify(1, notification);
            }
        }
    }

    @Override
    public void onSuccess(AsyncTaskBill task, ArrayList<BillDAO.Item> bills)
    {
        Map.Entry<ScanDAO.Item, AsyncTaskBill> tmp = null;
        for (Map.Entry<ScanDAO.Item, AsyncTaskBill> entry : mTasks.entrySet())
        {
            // Matches by identity; entries rebuilt by firstLoadDB hold null and never match.
            if (entry.getValue() == task)
            {
                tmp = entry;
                break;
            }
        }
        if (tmp!=null)
        {
            long now = (new Date().getTime());
            ScanDAO.Item result = tmp.getKey();
            // Changes the map key in place, then writes the same status and time to the scan
            // table.
            result.updateStatus(ScanDAO.STATUS_SUCCESS, now);
            ScanDAO.getInstance(mContext).replace(
                    result.getCarID(), result.getLocation(), result.getStatus(), result.getTimeStamp());

            // Bills are kept in memory as well as stored, so getBills() and the notification count
            // see them without a reload.
            mBillItems.addAll(bills);

            for (BillDAO.Item bi : bills)
            {
                BillDAO.getInstance(mContext).replace(
                        bi.getSerialNumber(), bi.getCarID(), bi.getType(), bi.getFee(),
                        bi.getLocation(), bi.getStartTime(), bi.getEndTime()
                );
            }
        }
        // Counted even when no entry matched, so every callback moves the run toward completion.
        _accCompleteCount();
    }

    @Override
    public void onFail(AsyncTaskBill task)
    {
        Map.Entry<ScanDAO.Item, AsyncTaskBill> tmp = null;
        for (Map.Entry<ScanDAO.Item, AsyncTaskBill> entry : mTasks.entrySet())
        {
            if (entry.getValue() == task)
            {
                tmp = entry;
                break;
            }
        }
        if (tmp!=null)
        {
            long now = (new Date().getTime());
            ScanDAO.Item result = tmp.getKey();
            // A failure records only the status and time; it adds no bills.
            result.updateStatus(ScanDAO.STATUS_FAIL, now);
            ScanDAO.getInstance(mContext).replace(
                    result.getCarID(), result.getLocation(), result.getStatus(), result.getTimeStamp());
        }
        _accCompleteCount();
    }
}

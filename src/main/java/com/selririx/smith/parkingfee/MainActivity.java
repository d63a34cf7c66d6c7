/*
 * The main screen lists the tracked plates and the bills of the last check in two RecyclerViews,
 * and starts a check from its menu. The plate list comes from CarIDDAO and is copied into mCars.
 * The bill list is never copied: each adapter call reads RefreshManager's current list through
 * getBills. Adding a plate writes through CarIDDAO and reloads only the plates, while a long press
 * deletes the plate's rows in all three DAOs and reloads both lists. Between onResume and onPause
 * the activity is a RefreshListener, so onProgress redraws the status and the bills as tasks
 * report, and onComplete reloads everything.
 */
package com.selririx.smith.parkingfee;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selririx.smith.parkingfee.asyncparse.RefreshListener;
import com.selririx.smith.parkingfee.constant.Define;
import com.selririx.smith.parkingfee.constant.Location;
import com.selririx.smith.parkingfee.constant.Vehicle;
import com.selririx.smith.parkingfee.database.BillDAO;
import com.selririx.smith.parkingfee.database.CarIDDAO;
import com.selririx.smith.parkingfee.database.ScanDAO;
import com.selririx.smith.parkingfee.service.BgService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * The start: adds and removes plates, lists the bills of the last check, starts a check and opens
 * a plate's scan detail, a bill's payment page or the settings.
 */
public class MainActivity extends AppCompatActivity implements RefreshListener
{
    /**
     * Replaced as a whole by reloadCars rather than edited in place, so the car adapter shows the
     * old rows until it is notified.
     */
    private ArrayList<CarIDDAO.Item> mCars = new ArrayList<>();
    /**
     * Both adapters are anonymous RowAdapter subclasses that read their own data source on every
     * call.
     */
    private RowAdapter mCarAdapter;
    private RowAdapter mBillAdapter;
    /**
     * Shows either the last-update line from reload or the "done / total" progress from
     * onProgress.
     */
    private TextView mStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mStatus = (TextView) findViewById(R.id.status);

        mCarAdapter = new RowAdapter()
        {
            @Override
            public int getItemCount()
            {
                return mCars.size();
            }

            @Override
            String getText(int position)
            {
                CarIDDAO.Item car = mCars.get(position);
                // Only Vehicle.Car's value is shown as a car, and any other stored type is
                // labelled scooter.
                int type = (car.getType() == Vehicle.Car.getValue()) ? R.string.car : R.string.scooter;
                // Two spaces separate the plate from the type label, giving for example "ABC-1234
                // Car".
                return car.getCarID() + "  " + getString(type);
            }

            @Override
            void onClick(int position)
            {
                Intent intent = new Intent(MainActivity.this, ScanDetailActivity.class);
                // Only the plate string is passed, so the detail screen finds its scan rows by
                // plate alone.
                intent.putExtra(ScanDetailActivity.EXTRA_CARPLATE, mCars.get(position).getCarID());
                startActivity(intent);
            }

            @Override
            void onLongClick(int position)
            {
                // A plate is stopped being tracked together with its bills and scan rows.
                String carID = mCars.get(position).getCarID();
                CarIDDAO.getInstance(MainActivity.this).delete(carID);
                BillDAO.getInstance(MainActivity.this).delete(carID);
                ScanDAO.getInstance(MainActivity.this).delete(carID);
                // Both lists are reloaded here, not just the plates, because the bills shown for
                // the deleted plate are gone too.
                reload();
            }
        };

        mBillAdapter = new RowAdapter()
        {
            @Override
            public int getItemCount()
            {
                // Counting through getBills each time keeps the row count in step with the
                // manager's list while a check adds to it.
                return getBills().size();
            }

            @Override
            String getText(int position)
            {
                BillDAO.Item bill = getBills().get(position);
                // Location.toCityName turns the stored location number into a city name, giving
                // for example "XYZ5678  Taipei  $60\n2016-03-01 09:30 ~ 2016-03-09".
                return bill.getCarID() + "  " + Location.toCityName(MainActivity.this, bill.getLocation())
                        + "  $" + bill.getFee() + "\n" + bill.getStartTime() + " ~ " + bill.getEndTime();
            }

            @Override
            void onClick(int position)
            {
                BillDAO.Item bill = getBills().get(position);
                Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
                // The payment page gets the plate and the location number, not a bill serial.
                intent.putExtra(Define.Extra.EBILL_PLATE, bill.getCarID());
                intent.putExtra(Define.Extra.EBILL_LOCATION, bill.getLocation());
                startActivity(intent);
            }
        };

        setUpList(R.id.cars, mCarAdapter);
        setUpList(R.id.bills, mBillAdapter);

        findViewById(R.id.add).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                EditText plate = (EditText) findViewById(R.id.plate);
                String carID = plate.getText().toString().trim();
                // After trim, an empty or blank entry adds nothing and leaves the field as it is.
                if (carID.isEmpty()) return;
                // Only the scooter button selects Motor, so the car button or no selection both
                // store Car.
                boolean scooter = ((RadioGroup) findViewById(R.id.vehicle)).getCheckedRadioButtonId() == R.id.scooter;
                CarIDDAO.getInstance(MainActivity.this).replace(carID,
                        (scooter ? Vehicle.Motor : Vehicle.Car).getValue());
                plate.setText("");
                // Only the plates are reloaded because adding a plate does not change any bill.
                reloadCars();
            }
        });

        reload();
        // The daily check is on by default, so it is armed without opening the settings first.
        BgService.updateAlarm(this);
    }

    @Override
    protected void onPause()
    {
        // Removing the listener here, and adding it again in onResume, means progress callbacks
        // only redraw a screen that is in front.
        RefreshManager.getInstance(this).removeListener(this);
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        RefreshManager.getInstance(this).addListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main_option_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_refresh:
                // The refresh request is placed first so that the next line already sees the
                // manager refreshing and shows "Checking 0 / N" before any task reports.
                RefreshManager.getInstance(this).refresh();
                onProgress();
                return true;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private ArrayList<BillDAO.Item> getBills()
    {
        // Each call reads the manager's list anew instead of keeping a copy, so both adapters see
        // bills as the manager holds them at that moment.
        return RefreshManager.getInstance(this).getBills();
    }

    private void setUpList(int id, RowAdapter adapter)
    {
        RecyclerView recyclerView = (RecyclerView) findViewById(id);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
    }

    private void reloadCars()
    {
        // This builds a fresh list from the database, so a plate added or deleted elsewhere also
        // shows up.
        mCars = CarIDDAO.getInstance(this).getAll();
        mCarAdapter.notifyDataSetChanged();
    }

    /**
     * Reads the cars and the bills again, and shows the last update.
     */
    private void reload()
    {
        reloadCars();
        // This runs before the bill adapter is notified at the end, so the redrawn list reads
        // whatever the manager holds after this call.
        RefreshManager.getInstance(this).firstLoadDB();
        // A missing key reads as 0, which the next line shows as the "never" text.
        long last = getSharedPreferences(Define.PREF_MAIN, MODE_PRIVATE).getLong(Define.PREF_LASTUPDATE, 0);
        // A stored time is formatted in the device zone, for example "2016/03/01 09:30";
        // Util.replace puts it into the resource text, such as "Last update: never".
        String date = (last == 0) ? getString(R.string.never)
                : new SimpleDateFormat("yyyy/MM/dd HH:mm").format(last);
        mStatus.setText(Util.replace(getString(R.string.lastupdate), date));
        mBillAdapter.notifyDataSetChanged();
    }

    @Override
    public void onProgress()
    {
        RefreshManager manager = RefreshManager.getInstance(this);
        // A callback that arrives when no check is running leaves the last-update line alone.
        if (!manager.isRefreshing()) return;
        // Tasks done and tasks queued fill the resource text, for example "Checking 1 / 22" after
        // the first of 22 tasks.
        mStatus.setText(Util.replace(getString(R.string.progress),
                Integer.toString(manager.getProgress()), Integer.toString(manager.getTasksNum())));
        mBillAdapter.notifyDataSetChanged();
    }

    @Override
    public void onComplete()
    {
        // A finished check shows the new bills and the new last-update time that reload reads.
        reload();
    }

    /**
     * One line of text a row; a tap and a long press go to the list's own action.
     */
    private abstract class RowAdapter extends RecyclerView.Adapter<RowAdapter.ViewHolder>
    {
        abstract String getText(int position);

        abstract void onClick(int position);

        /**
         * The default does nothing, so only the plate list reacts to a long press.
         */
        void onLongClick(int position)
        {
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // The built-in one-line layout puts its text in android.R.id.text1, which ViewHolder
            // looks up.
            View view = LayoutInflater.from(MainActivity.this).
                    inflate(android.R.layout.simple_list_item_1, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position)
        {
            holder.mText.setText(getText(position));
            // The listeners capture the position at bind time, and every notifyDataSetChanged
            // rebinds the rows with their current positions.
            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    RowAdapter.this.onClick(position);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    RowAdapter.this.onLongClick(position);
                    // Returning true consumes the long press, so no click follows it.
                    return true;
                }
            });
        }

        class ViewHolder extends RecyclerView.ViewHolder
        {
            TextView mText;

            public ViewHolder(View itemView)
            {
                super(itemView);
                // The view is looked up once per holder and reused on each bind.
                mText = (TextView) itemView.findViewById(android.R.id.text1);
            }
        }
    }
}

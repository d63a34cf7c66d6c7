/*
 * Lists the scan results for the car plate given in the launching intent, one row per location,
 * each with a status icon, the city and the scan time. The inner adapter reads the temp scan table
 * while a refresh is running and the history table otherwise. It reloads on every progress and
 * completion callback from the shared RefreshManager. It is registered as a listener only between
 * onResume and onPause, and the retry menu item starts a retry run and then reloads at once.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.selririx.smith.parkingfee.asyncparse.RefreshListener;
import com.selririx.smith.parkingfee.constant.Location;
import com.selririx.smith.parkingfee.database.ScanDAO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ScanDetailActivity extends AppCompatActivity
{
    public static final String EXTRA_CARPLATE = "extra_carplate";

    private ScanResultAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_detail);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final Intent intent = getIntent();
        // The adapter loads its rows right away in its constructor.
        mAdapter = new ScanResultAdapter(intent.getStringExtra(EXTRA_CARPLATE));

        // Recycler View
        RecyclerView recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        LinearLayoutManager linear = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linear);
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    protected void onPause()
    {
        // Unregistered here so a running refresh does not update a screen that is not in front,
        // and so the singleton stops holding the adapter and, through it, this activity.
        RefreshManager.getInstance(this).removeListener(mAdapter);
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Registers again on return. The list is not reloaded here, so changes made while paused
        // appear with the next callback.
        RefreshManager.getInstance(this).addListener(mAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.scan_detail_option_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed;
        switch (item.getItemId())
        {
            case R.id.action_retry:
                // retry() sets the progress to 0 when it starts tasks, so the reload right after
                // it reads the temp table just filled. When nothing is retried, the reload reads
                // history.
                RefreshManager.getInstance(this).retry();
                mAdapter.reloadDatabase();
                mAdapter.notifyDataSetChanged();
                consumed = true;
                break;
            case android.R.id.home:
                onBackPressed();
                consumed = true;
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    private class ScanResultAdapter extends RecyclerView.Adapter<ScanResultAdapter.ViewHolder>
            implements RefreshListener
    {
        private ArrayList<ScanDAO.Item> mAdapterItems = new ArrayList<>();
        private String mCarPlate = "";

        public ScanResultAdapter (String carplate)
        {
            mCarPlate = carplate;
            reloadDatabase();
        }

        /**
         * Replaces the list rather than editing it, so callers must call notifyDataSetChanged()
         * afterwards, as onProgress, onComplete and the retry item do.
         */
        public void reloadDatabase()
        {
            if (RefreshManager.getInstance(ScanDetailActivity.this).isRefreshing())
            {
                mAdapterItems = ScanDAO.getInstance(ScanDetailActivity.this).getAllTemp(mCarPlate);
            }
            else
            {
                mAdapterItems = ScanDAO.getInstance(ScanDetailActivity.this).getAllHistory(mCarPlate);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view =  LayoutInflater.from(ScanDetailActivity.this).
                    inflate(R.layout.scan_result_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position)
        {
            final ScanDAO.Item result = mAdapterItems.get(position);
            // Turns the stored location number back into the enum to get its city name.
            final Location l = Location.toEnum(result.getLocation());

            // 1: success, -1: failed, 0: still fetching
            int status = result.getStatus();
            switch (status)
            {
                case ScanDAO.STATUS_SUCCESS:
                    holder.mStatus.setImageResource(R.drawable.ic_done_black_24dp);
                    break;
                case ScanDAO.STATUS_FAIL:
                    holder.mStatus.setImageResource(R.drawable.ic_warning_black_24dp);
                    break;
                case ScanDAO.STATUS_NONE:
                    holder.mStatus.setImageResource(R.drawable.ic_help_black_24dp);
                    break;
            }

            holder.mCity.setText(l.toCityName(ScanDetailActivity.this));

            // timestamp
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm");
            // Formats with the device's default locale and time zone; for example, a scan at 14:07
            // on 5 March shows as 03/05 14:07.
            String date = sdf.format(result.getTimeStamp());
            holder.mTimeStamp.setText(date);
        }

        @Override
        public int getItemCount()
        {
            return mAdapterItems.size();
        }

        @Override
        public void onProgress()
        {
            // Rereads the whole table at each progress step, so a row's icon changes as soon as
            // its task has written its status.
            reloadDatabase();
            notifyDataSetChanged();
        }

        @Override
        public void onComplete()
        {
            reloadDatabase();
            notifyDataSetChanged();
        }

        /**
         * Keeps the three views of a row so binding does not search the layout again.
         */
        class ViewHolder extends RecyclerView.ViewHolder
        {
            ImageView mStatus;
            TextView mCity;
            TextView mTimeStamp;

            public ViewHolder(View itemView)
            {
                super(itemView);
                mCity = (TextView) itemView.findViewById(R.id.location);
                mStatus = (ImageView) itemView.findViewById(R.id.scan_result);
                mTimeStamp = (TextView) itemView.findViewById(R.id.timestamp);
            }
        }
    }
}

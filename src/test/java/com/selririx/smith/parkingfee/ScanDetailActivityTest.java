/*
 * Tests of the per-plate scan screen check that it shows only the intent's plate, with one row per
 * city holding a status icon and the scan time. Rows are read into a map keyed by the shown city
 * name, where each value is the icon's resource entry name plus the time text. The test then
 * starts a full check with no stub server running and runs one task, so the screen should show one
 * failed city while the rest are pending.
 */
package com.selririx.smith.parkingfee;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selririx.smith.parkingfee.constant.Location;
import com.selririx.smith.parkingfee.database.CarIDDAO;
import com.selririx.smith.parkingfee.database.ScanDAO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class ScanDetailActivityTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception
    {
        AppState.reset();
    }

    /** city name -> icon resource and time, for each row that the list shows */
    private TreeMap<String, String> shown(ScanDetailActivity activity)
    {
        // Keying by the shown name means the assertions use display names such as "New Taipei" and
        // "Yilan".
        TreeMap<String, String> rows = new TreeMap<>();
        for (View row : AppState.rows((ListView) activity.findViewById(R.id.recyclerView)))
        {
            ImageView icon = (ImageView) row.findViewById(R.id.scan_result);
            String city = ((TextView) row.findViewById(R.id.location)).getText().toString();
            // Robolectric's drawable shadow gives the resource the icon was loaded from, which
            // tells the three status icons apart.
            int res = shadowOf(icon.getDrawable()).getCreatedFromResId();
            rows.put(city, app.getResources().getResourceEntryName(res) + " "
                    + ((TextView) row.findViewById(R.id.timestamp)).getText());
        }
        return rows;
    }

    @Test
    public void showsThePlatesCheckPerCityAndFollowsARunningCheck() throws Exception
    {
        // The time is parsed in the default zone, and the screen is expected to show it back as
        // "03/01 09:30".
        long time = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2016-03-01 09:30").getTime();
        ScanDAO scans = ScanDAO.getInstance(app);
        scans.replace("ABC-1234", Location.Taipei.getValue(), ScanDAO.STATUS_SUCCESS, time);
        scans.replace("ABC-1234", Location.XinBei.getValue(), ScanDAO.STATUS_FAIL, time);
        scans.replace("ABC-1234", Location.YiLan.getValue(), ScanDAO.STATUS_NONE, time);
        // A row for another plate must not appear, which is why three rows are expected and not
        // four.
        scans.replace("XYZ5678", Location.Taipei.getValue(), ScanDAO.STATUS_SUCCESS, time);
        // tmp2Preview is called after the replace calls and before the screen is built, which is
        // how the four rows are ready when it opens.
        scans.tmp2Preview();
        CarIDDAO.getInstance(app).replace("ABC-1234", 0);

        Intent intent = new Intent(app, ScanDetailActivity.class)
                .putExtra(ScanDetailActivity.EXTRA_CARPLATE, "ABC-1234");
        ScanDetailActivity activity = Robolectric.buildActivity(ScanDetailActivity.class, intent)
                .setup().get();

        TreeMap<String, String> rows = shown(activity);
        assertEquals(3, rows.size());
        assertEquals("ic_done_black_24dp 03/01 09:30", rows.get("Taipei"));
        assertEquals("ic_warning_black_24dp 03/01 09:30", rows.get("New Taipei"));
        assertEquals("ic_help_black_24dp 03/01 09:30", rows.get("Yilan"));

        // a check of every city starts; the first one reports (no site answers here)
        RefreshManager.getInstance(activity).refresh();
        // With no stub server running, the first task fails, so exactly one city turns to the
        // warning icon.
        AppState.runOneTask();
        rows = shown(activity);
        // Once a check is running, the screen shows all eleven cities, and the ten not yet checked
        // carry the help icon.
        assertEquals(11, rows.size());
        int failed = 0, pending = 0;
        for (String row : rows.values())
        {
            if (row.startsWith("ic_warning")) failed++;
            if (row.startsWith("ic_help")) pending++;
        }
        assertEquals(1, failed);
        assertEquals(10, pending);
        // The remaining tasks are drained so the check finishes inside this test.
        AppState.runTasks();
    }
}

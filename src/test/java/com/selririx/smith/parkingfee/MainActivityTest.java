/*
 * Robolectric tests drive the main screen through its views and menu and check the database, the
 * started intents, the notifications and the scheduled alarms. Each test begins from
 * AppState.reset, which clears the DAO and RefreshManager singletons and queues scraper tasks
 * instead of running them. Activities are built with setup(), which runs the full lifecycle up to
 * onResume, so the screen is registered for refresh callbacks. The refresh test answers from a
 * stub site server that CitySites serves from a TSV file, and it runs the queued tasks one at a
 * time so that progress can be read in between.
 */
package com.selririx.smith.parkingfee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selririx.smith.parkingfee.constant.Define;
import com.selririx.smith.parkingfee.constant.Location;
import com.selririx.smith.parkingfee.database.BillDAO;
import com.selririx.smith.parkingfee.database.CarIDDAO;
import com.selririx.smith.parkingfee.database.ScanDAO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import citysites.CitySites;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception
    {
        // Without this reset, a database and singletons left by an earlier test would carry their
        // rows into this one.
        AppState.reset();
    }

    private static MainActivity start()
    {
        // setup() runs onCreate through onResume, so the plate list is loaded and the daily alarm
        // is set before the test acts.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * This returns the text of each row in list order, read from the text1 view of the one-line
     * row layout.
     */
    private static List<String> shown(MainActivity activity, int list)
    {
        List<String> rows = new ArrayList<>();
        for (View row : AppState.rows((ListView) activity.findViewById(list)))
        {
            rows.add(((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        }
        return rows;
    }

    private static View row(MainActivity activity, int list, int position)
    {
        return AppState.rows((ListView) activity.findViewById(list)).get(position);
    }

    /**
     * The radio button is clicked before the add button because the add handler reads the checked
     * vehicle at click time.
     */
    private static void add(MainActivity activity, String plate, int vehicle)
    {
        ((EditText) activity.findViewById(R.id.plate)).setText(plate);
        activity.findViewById(vehicle).performClick();
        activity.findViewById(R.id.add).performClick();
    }

    private int alarms()
    {
        // Counts the alarms that Robolectric's AlarmManager shadow holds, so arming and cancelling
        // the daily check show up as 1 and 0.
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size();
    }

    @Test
    public void addedPlatesAreStoredUpperCasedAndListed()
    {
        MainActivity activity = start();
        add(activity, "abc-1234", R.id.car);
        add(activity, "xyz5678", R.id.scooter);
        add(activity, "", R.id.car);

        ArrayList<CarIDDAO.Item> cars = CarIDDAO.getInstance(app).getAll();
        assertEquals(2, cars.size());
        // The plate typed in lower case is expected to be stored upper-cased, with type 0 for the
        // car button and 1 for the scooter button.
        assertEquals("ABC-1234 0", cars.get(0).getCarID() + " " + cars.get(0).getType());
        assertEquals("XYZ5678 1", cars.get(1).getCarID() + " " + cars.get(1).getType());
        assertEquals("[ABC-1234  Car, XYZ5678  Scooter]", shown(activity, R.id.cars).toString());
    }

    @Test
    public void aLongPressStopsTrackingThePlateWithItsBillsAndScans()
    {
        for (String plate : new String[]{"ABC-1234", "XYZ5678"})
        {
            CarIDDAO.getInstance(app).replace(plate, 0);
            // Location 0 is expected to show as Taipei in the bill row checked at the end.
            BillDAO.getInstance(app).replace("SN-" + plate, plate, 0, 60, 0, "2016-03-01 09:30", "2016-03-09");
            ScanDAO.getInstance(app).replace(plate, 0, ScanDAO.STATUS_SUCCESS, 0);
        }
        // Both DAOs get tmp2Preview after their replace calls and before the activity starts,
        // which is how the bill list already holds two rows.
        BillDAO.getInstance(app).tmp2Preview();
        ScanDAO.getInstance(app).tmp2Preview();
        MainActivity activity = start();
        assertEquals(2, shown(activity, R.id.bills).size());

        // Row 0 is ABC-1234, so the long press should leave only XYZ5678 and its single bill and
        // scan row.
        row(activity, R.id.cars, 0).performLongClick();

        assertEquals("[XYZ5678  Car]", shown(activity, R.id.cars).toString());
        assertEquals(1, CarIDDAO.getInstance(app).getAll().size());
        assertEquals("XYZ5678", BillDAO.getInstance(app).getAllHistory().get(0).getCarID());
        assertEquals(1, BillDAO.getInstance(app).getAllHistory().size());
        assertEquals(1, ScanDAO.getInstance(app).getAllHistory(null).size());
        assertEquals("[XYZ5678  Taipei  $60\n2016-03-01 09:30 ~ 2016-03-09]", shown(activity, R.id.bills).toString());
    }

    @Test
    public void theRefreshItemChecksEveryCityAndShowsTheBills() throws Exception
    {
        // The stub server answers every city site from the rows of this TSV until CitySites.stop
        // in the finally block.
        CitySites.start(new File("stubs/sites/bills.tsv"));
        try
        {
            CarIDDAO.getInstance(app).replace("ABC-1234", 0);
            CarIDDAO.getInstance(app).replace("XYZ5678", 1);
            MainActivity activity = start();
            TextView status = (TextView) activity.findViewById(R.id.status);
            assertEquals("Last update: never", status.getText().toString());

            shadowOf(activity).clickMenuItem(R.id.action_refresh);
            // Two plates times eleven cities give 22 queued tasks, and none has run yet.
            assertEquals("Checking 0 / 22", status.getText().toString());
            // Running a single task shows that each report moves the count by one.
            AppState.runOneTask();
            assertEquals("Checking 1 / 22", status.getText().toString());
            AppState.runTasks();

            List<String> bills = shown(activity, R.id.bills);
            assertEquals(22, bills.size());
            assertTrue(bills.contains("ABC-1234  Kaohsiung  $40\n2016-03-01 13:20 ~ 2016-03-15"));
            assertTrue(bills.contains("XYZ5678  Yilan  $20\n2016-03-14 18:05 ~ 2016-03-20"));
            for (ScanDAO.Item scan : ScanDAO.getInstance(app).getAllHistory(null))
            {
                assertEquals(ScanDAO.STATUS_SUCCESS, scan.getStatus());
            }
            assertTrue(status.getText().toString().matches("Last update: \\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d"));

            List<Notification> notes = shadowOf((NotificationManager)
                    app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
            assertEquals(1, notes.size());
            // A check that finds 22 new bills posts one notification whose tap opens the main
            // screen.
            assertEquals("22 new charges", notes.get(0).extras.getString(Notification.EXTRA_TEXT));
            assertEquals(MainActivity.class.getName(),
                    shadowOf(notes.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
        }
        finally
        {
            // Stopping the stub server in finally keeps it from answering the next test even when
            // an assertion fails.
            CitySites.stop();
        }
    }

    @Test
    public void carsBillsAndSettingsOpenTheirScreens()
    {
        CarIDDAO.getInstance(app).replace("ABC-1234", 0);
        // A city other than Taipei shows that the bill's location number, not a fixed one, reaches
        // the payment page.
        BillDAO.getInstance(app).replace("SN1", "ABC-1234", 0, 60, Location.Taizhong.getValue(),
                "2016-03-01 09:30", "2016-03-30");
        BillDAO.getInstance(app).tmp2Preview();
        MainActivity activity = start();
        // the daily check is armed at start
        assertEquals(1, alarms());

        row(activity, R.id.cars, 0).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScanDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("ABC-1234", next.getStringExtra(ScanDetailActivity.EXTRA_CARPLATE));

        row(activity, R.id.bills, 0).performClick();
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("ABC-1234", next.getStringExtra(Define.Extra.EBILL_PLATE));
        // -1 is the default if the extra is missing, so the assertion also fails when no location
        // was sent.
        assertEquals(Location.Taizhong.getValue(), next.getIntExtra(Define.Extra.EBILL_LOCATION, -1));

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());

        // The settings screen is built from the intent the main screen actually started.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        View autocheck = AppState.rows(list).get(0);
        assertEquals("Check every evening", ((TextView) autocheck.findViewById(android.R.id.title)).getText());
        // The first click turns the evening check off and cancels its alarm, and the second click
        // turns it on and arms it again.
        list.performItemClick(autocheck, 0, 0);
        assertEquals(0, alarms());
        list.performItemClick(autocheck, 0, 0);
        assertEquals(1, alarms());
    }
}

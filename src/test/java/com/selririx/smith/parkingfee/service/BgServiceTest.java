/*
 * Checks under Robolectric that BgService.updateAlarm keeps one daily wake-up alarm at 20:00 while
 * the auto-check preference is on or never set, and removes it when the preference is off. It then
 * starts BgService with the intent saved in that alarm's PendingIntent and handles it. The test
 * expects a refresh in progress and scan rows for both stored cars.
 */
package com.selririx.smith.parkingfee.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.selririx.smith.parkingfee.AppState;
import com.selririx.smith.parkingfee.R;
import com.selririx.smith.parkingfee.RefreshManager;
import com.selririx.smith.parkingfee.database.CarIDDAO;
import com.selririx.smith.parkingfee.database.ScanDAO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BgServiceTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception
    {
        AppState.reset();
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms()
    {
        // Read afresh on each call, so every count reflects the most recent updateAlarm.
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    @Test
    public void theDailyAlarmFollowsTheSwitchAndStartsACheckOfEveryCar() throws Exception
    {
        String key = app.getString(R.string.key_enable_autocheck);

        // never stored: on
        BgService.updateAlarm(app);
        // With the preference never written, one alarm is expected, so an unset preference counts
        // as on.
        assertEquals(1, alarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        // The trigger time is read back in the default time zone that Calendar.getInstance uses,
        // and must fall at exactly 20:00.
        assertEquals(20, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        // The PendingIntent must start a service, and its saved intent must name BgService.
        assertTrue(shadowOf(alarm.operation).isServiceIntent());
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(BgService.class.getName(), intent.getComponent().getClassName());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, false).commit();
        BgService.updateAlarm(app);
        // With the preference off, updateAlarm leaves no alarm. Turning it back on gives exactly
        // one alarm, not two.
        assertEquals(0, alarms().size());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, true).commit();
        BgService.updateAlarm(app);
        assertEquals(1, alarms().size());

        // the alarm's intent reaches the service, which checks every city for each stored car
        CarIDDAO.getInstance(app).replace("ABC-1234", 0);
        CarIDDAO.getInstance(app).replace("XYZ5678", 1);
        // The service is built from the alarm's own intent, so the test follows the path that the
        // daily alarm takes.
        BgService service = Robolectric.buildService(BgService.class, intent).create().get();
        // onHandleIntent is called directly, so its work runs on the test thread before the checks
        // below.
        service.onHandleIntent(intent);
        assertTrue(RefreshManager.getInstance(app).isRefreshing());
        // Two stored cars give 22 temp scan rows, which is 11 per car.
        assertEquals(22, ScanDAO.getInstance(app).getAllTemp(null).size());
        AppState.runTasks();
    }
}

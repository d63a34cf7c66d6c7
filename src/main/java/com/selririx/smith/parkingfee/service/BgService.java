/*
 * Runs the refresh on the IntentService worker thread each time the service is started, which the
 * daily alarm does. updateAlarm reads the auto-check setting and either sets a daily, inexact,
 * wake-up alarm that starts this service or cancels it.
 */
package com.selririx.smith.parkingfee.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.selririx.smith.parkingfee.R;
import com.selririx.smith.parkingfee.RefreshManager;
import com.selririx.smith.parkingfee.constant.Define;

import java.util.Calendar;

public class BgService extends IntentService {



    public BgService() {
        super("BgService");
    }



    @Override
    protected void onHandleIntent(Intent intent) {

        Log.e(Define.TAG, "onHandleIntent ");

        RefreshManager refreshManager = RefreshManager.getInstance(this);
        refreshManager.refresh();

    }


    public static void updateAlarm(Context ctxt) {

        Log.e(Define.TAG, " updateAlarm");

        // Only the hour and minute are set, so the seconds and milliseconds of the current time
        // are kept. The time is today's, which may already be past.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, Define.ALARM_HOUR);
        calendar.set(Calendar.MINUTE, Define.ALARM_MIN);



        AlarmManager alarmManager = (AlarmManager) ctxt.getSystemService(Context.ALARM_SERVICE);
        Intent it = new Intent(ctxt, BgService.class);
        // Using the same request code and intent each time gives a matching PendingIntent, so a
        // later call replaces or cancels the alarm set before.
        PendingIntent pi = PendingIntent.getService(ctxt, Define.ALARMID, it, PendingIntent.FLAG_UPDATE_CURRENT);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctxt);
        // If the setting has never been stored, the check counts as enabled.
        boolean autocheck = pref.getBoolean(ctxt.getResources().getString(R.string.key_enable_autocheck), true);




        if (autocheck) {
            Log.d(Define.TAG, "set Alarm");
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
        }
        else {
            Log.d(Define.TAG, "clear Alarm");
            alarmManager.cancel(pi);
        }
    }
}

/*
 * Shows the settings screen from XML and watches the auto-check switch. When the switch changes,
 * its new value is saved and BgService.updateAlarm is called at once, which then schedules or
 * cancels the daily background check.
 */
package com.selririx.smith.parkingfee.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.util.Log;

import com.selririx.smith.parkingfee.R;
import com.selririx.smith.parkingfee.service.BgService;

public class FragmentPreference extends PreferenceFragment {



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.fragment_preference);
        _initSwitchAutocheck();

    }




    private void _initSwitchAutocheck() {



        final String autocheck_key = getResources().getString(R.string.key_enable_autocheck);
        // findPreference returns null if the XML has no preference with this key, and the next
        // line would then throw.
        SwitchPreference autocheck = (SwitchPreference) findPreference(autocheck_key);

        autocheck.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean enabled = (Boolean) newValue;

                // Store the new value right away so updateAlarm reads it
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean(autocheck_key, enabled);
                // commit writes before it returns, unlike apply, so the value is on disk by the
                // time updateAlarm reads it.
                editor.commit();

                // When the key is missing, this read-back uses false as its default, while
                // updateAlarm uses true.
                Boolean saved = pref.getBoolean(getActivity().getResources().getString(R.string.key_enable_autocheck), false);
                Log.e("aaa", "_initSwitchAutocheck = " + saved);

                BgService.updateAlarm(getActivity());
                // Returning true also lets the framework store the value and flip the switch;
                // false would reject the change.
                return true;
            }
        });

    }
}

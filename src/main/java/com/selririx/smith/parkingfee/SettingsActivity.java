package com.selririx.smith.parkingfee;

import android.app.Activity;
import android.os.Bundle;

import com.selririx.smith.parkingfee.fragments.FragmentPreference;

/**
 * Hosts the settings fragment, whose switch arms or cancels the daily check.
 */
public class SettingsActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Replaces into the root content view, so no layout file is needed, and a re-created
        // activity does not stack a second copy.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new FragmentPreference())
                .commit();
    }
}

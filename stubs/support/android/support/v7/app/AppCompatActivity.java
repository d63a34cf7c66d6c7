/*
 * Stand-in for the Android support library's AppCompatActivity, which no registry here serves:
 * only the members that the app calls, built on the framework's own action bar.
 */
package android.support.v7.app;

import android.app.ActionBar;
import android.app.Activity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {

    /** The toolbar becomes the window's action bar. */
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /**
     * Returns the framework's ActionBar, unlike the library's support ActionBar type.
     */
    public ActionBar getSupportActionBar() {
        return getActionBar();
    }
}

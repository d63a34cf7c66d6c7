/*
 * Stand-in for the Android support library's Toolbar, which no registry here serves: the
 * framework's Toolbar under the support library's name, so that layouts can inflate it.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Toolbar extends android.widget.Toolbar {

    /**
     * Only constructor here; the support library's Toolbar has three.
     */
    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

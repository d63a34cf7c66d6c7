/*
 * Stand-in for the Android support library's LinearLayoutManager, which no registry here serves:
 * the list of the RecyclerView stand-in is always a vertical one, so this only carries the choice.
 */
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public static final int VERTICAL = 1;

    /**
     * Orientation and reverseLayout are ignored; the library lays items out by both.
     */
    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
    }
}

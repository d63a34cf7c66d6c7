package com.selririx.smith.parkingfee;

import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.selririx.smith.parkingfee.database.BillDAO;
import com.selririx.smith.parkingfee.database.CarIDDAO;
import com.selririx.smith.parkingfee.database.DBHelper;
import com.selririx.smith.parkingfee.database.ScanDAO;

import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

/** Test helper: fresh singletons for each test's database, and scraper tasks run on demand. */
public final class AppState
{
    private static final Queue<Runnable> TASKS = new ArrayDeque<>();

    public static void reset() throws Exception
    {
        // Field names are found by reflection, so renaming them in those classes fails here at run
        // time. The old database is closed before its singleton is dropped.
        SQLiteDatabase db = (SQLiteDatabase) clear(DBHelper.class, "database");
        if (db != null) db.close();
        clear(BillDAO.class, "instance");
        clear(CarIDDAO.class, "instance");
        clear(ScanDAO.class, "instance");
        clear(RefreshManager.class, "mInstance");
        TASKS.clear();
        // Scraper tasks only queue up and never run on their own; a test runs them with runTasks
        // or runOneTask.
        ShadowPausedAsyncTask.overrideExecutor(TASKS::add);
    }

    /** Empties a static field, and gives what it held. */
    private static Object clear(Class<?> type, String name) throws Exception
    {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(null);
        field.set(null, null);
        return old;
    }

    /** Runs the queued scraper tasks one by one, delivering each result on the main thread. */
    public static void runTasks()
    {
        Runnable task;
        while ((task = TASKS.poll()) != null)
        {
            task.run();
            // The main looper is drained after each task, so its onPostExecute runs before the
            // next task starts.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static void runOneTask()
    {
        // Throws if no task is queued.
        TASKS.remove().run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The rows that a list shows, one view per adapter item. */
    public static List<View> rows(ListView list)
    {
        // Pending main-thread work is drained first, so the adapter holds the latest data.
        shadowOf(Looper.getMainLooper()).idle();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            // A null convertView builds a fresh row view for each item.
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }
}

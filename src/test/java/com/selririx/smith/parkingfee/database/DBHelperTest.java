/*
 * Checks under Robolectric that DBHelper opens databases left by versions 1 to 3 at version 4 and
 * keeps their bills. It also checks that a DAO closing the database handle does not break the
 * other DAOs. assertUpgrades writes an old database file by hand with plain SQL, stamps it with
 * the old user version and closes it. Only after that does DBHelper open the file, so the upgrade
 * path runs instead of a fresh create.
 */
package com.selririx.smith.parkingfee.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selririx.smith.parkingfee.AppState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * These are the bill columns that every older layout shares. The version 2 and version 3
     * tables each put one extra column in front of them.
     */
    private static final String COLUMNS = "sn VARCHAR(64), carplate VARCHAR(16), type INTEGER, "
            + "fee INTEGER, location INTEGER, startdate DATETIME, enddate DATETIME";

    @Before
    public void setUp() throws Exception
    {
        AppState.reset();
    }

    private static boolean hasTable(SQLiteDatabase db, String name)
    {
        // Looks the name up in sqlite_master. moveToFirst is true only when a row came back, so
        // the result means the table exists.
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?",
                new String[]{name});
        boolean found = c.moveToFirst();
        c.close();
        return found;
    }

    /** Makes the database as an older version left it, with one bill, then opens it. */
    private void assertUpgrades(int version, String billTable, String tables) throws Exception
    {
        // Reset again here as well as in setUp, because one test runs three rounds against the
        // same database name.
        AppState.reset();
        // Mode 0 is Context.MODE_PRIVATE. Using DBHelper's own file name means DBHelper opens this
        // very file next.
        SQLiteDatabase old = app.openOrCreateDatabase(DBHelper.DATABASE_NAME, 0, null);
        old.execSQL(billTable);
        // The car table comes from CarIDDAO's own statement, so only the bill table and the
        // optional extra table differ from one version to the next.
        old.execSQL(CarIDDAO.CREATE_TABLE);
        if (tables != null) old.execSQL(tables);
        // One bill with known values. After the upgrade, its serial, fee and end date must read
        // back unchanged through BillDAO.
        old.execSQL("INSERT INTO parkingbill (sn, carplate, type, fee, location, startdate, enddate) "
                + "VALUES ('SN1', 'ABC-1234', 0, 60, 30, '2016-03-01 09:30', '2016-03-15')");
        // setVersion writes SQLite's user_version. After DBHelper opens the file, the check below
        // expects it to read 4.
        old.setVersion(version);
        old.close();

        SQLiteDatabase db = DBHelper.getDatabase(app);
        assertEquals(4, db.getVersion());
        // The scan table must exist after the upgrade, and version 3's failed_for_retry table must
        // be gone.
        assertTrue(hasTable(db, ScanDAO.TABLE_NAME));
        assertFalse(hasTable(db, "failed_for_retry"));
        ArrayList<BillDAO.Item> bills = BillDAO.getInstance(app).getAllHistory();
        assertEquals(1, bills.size());
        assertEquals("SN1", bills.get(0).getSerialNumber());
        assertEquals(60, bills.get(0).getFee());
        assertEquals("2016-03-15", bills.get(0).getEndTime());
        // Closing and deleting the file lets the next round build its old database from nothing.
        db.close();
        app.deleteDatabase(DBHelper.DATABASE_NAME);
    }

    @Test
    public void databasesOfVersions1To3OpenAtVersion4WithTheirBillsKept() throws Exception
    {
        assertUpgrades(1, "CREATE TABLE parkingbill (" + COLUMNS + ")", null);
        assertUpgrades(2, "CREATE TABLE parkingbill (scantype INTEGER DEFAULT 1, " + COLUMNS + ")", null);
        // Version 3 also had a failed_for_retry table, which the upgraded database must no longer
        // have.
        assertUpgrades(3, "CREATE TABLE parkingbill (recordtype INTEGER DEFAULT 1, " + COLUMNS + ")",
                "CREATE TABLE failed_for_retry (recordtype INTEGER DEFAULT 0, "
                        + "carplate VARCHAR(16), location INTEGER DEFAULT 0)");
    }

    @Test
    public void aDaoClosingTheSharedHandleLeavesEveryDaoWorking()
    {
        CarIDDAO.getInstance(app).replace("ABC-1234", 0);
        BillDAO.getInstance(app).getAllHistory();
        // ScanDAO closes the database after CarIDDAO and BillDAO have used it. Every call below
        // must still succeed.
        ScanDAO.getInstance(app).close();

        CarIDDAO.getInstance(app).replace("XYZ5678", 1);
        ScanDAO.getInstance(app).replace("XYZ5678", 30, 0);
        // Two cars are expected because the two plates differ. The bill count is 0 because this
        // test never adds a bill.
        assertEquals(2, CarIDDAO.getInstance(app).getAll().size());
        assertEquals(1, ScanDAO.getInstance(app).getAllTemp(null).size());
        assertEquals(0, BillDAO.getInstance(app).getAllHistory().size());
    }
}

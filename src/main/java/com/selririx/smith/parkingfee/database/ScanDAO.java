/*
 * Stores car-plate scan results in one SQLite table that holds two sets of rows told apart by the
 * record type column: a working set being scanned and a finished set kept as history. New scans
 * and status changes go into the working set; tmp2Preview moves the whole working set into the
 * finished set, and copyPreview2Tmp seeds a new working set from the finished one. One static
 * database handle, taken from DBHelper, is shared by the single ScanDAO instance. Reads go through
 * _getAll, which turns each row into an Item.
 */
package com.selririx.smith.parkingfee.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;

public class ScanDAO {

    public static final String RECORDTYPE = "recordtype";
    public static final String CARPLATE = "carplate";
    public static final String LOCATION = "location";
    public static final String STATUS = "status";
    public static final String TIMESTAMP = "timestamp";

    public static final String TABLE_NAME = "scan_result";

    public static final int STATUS_NONE = 0;
    public static final int STATUS_SUCCESS = 1;
    public static final int STATUS_FAIL = -1;


    /**
     * The key (recordtype, carplate, location) lets the same plate appear once per location in
     * each set, so db.replace with an existing plate and location in the working set overwrites
     * that row instead of adding a second.
     */
    public static final String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + " ("
            + RECORDTYPE + " INTEGER  DEFAULT " + 0 + ", "
            + CARPLATE + " VARCHAR(16), "
            + LOCATION + " INTEGER  DEFAULT " + 0 + ", "
            + STATUS + " INTEGER  DEFAULT " + 0 + ", "
            + TIMESTAMP + " INTEGER  DEFAULT " + 0 + ", "
            + "PRIMARY KEY ( " + TextUtils.join(", ", new String[]{ RECORDTYPE, CARPLATE, LOCATION }) + " ))";


    /**
     * Same columns and key as CREATE_TABLE, under the table name scan_result2.
     */
    public static final String CREATE_TABLE2 =
                "CREATE TABLE scan_result2 ("
            + "recordtype INTEGER  DEFAULT 0, "
            + "carplate VARCHAR(16), "
            + "location INTEGER  DEFAULT 0, "
            + "status INTEGER  DEFAULT 0, "
            + "timestamp INTEGER  DEFAULT 0, "
            + "PRIMARY KEY ( " + TextUtils.join(", ", new String[]{ RECORDTYPE, CARPLATE, LOCATION }) + " ))";


    /**
     * Created lazily by getInstance, and again once close() has closed the shared handle.
     */
    private static ScanDAO instance = null;


    /**
     * Static, so it is shared by every caller of getInstance and is closed for all of them by
     * close().
     */
    private static SQLiteDatabase db;

    // Record types: working set being scanned vs. last finished (preview/history) set
    private static final int TYPE_TEMP = 0;
    private static final int TYPE_PREVIEW = 1;



    private ScanDAO(Context context) {
        db = DBHelper.getDatabase(context);
    }


    /**
     * The null check comes first, so db is only read once an instance has set it.
     */
    public static ScanDAO getInstance(Context context) {
        if (instance == null || !db.isOpen()) {
            instance = new ScanDAO(context);
        }
        return instance;
    }

    public void close() {
        db.close();
    }



    public long replace(String carid, int location, long timestamp) {
        return replace(carid, location, STATUS_NONE, timestamp);
    }

    /**
     * The plate is stored in upper case, and carid must not be null or toUpperCase throws. Returns
     * the row id from SQLiteDatabase.replace, or -1 on error.
     */
    public long replace(String carid, int location, int status, long timestamp) {
        ContentValues cv = new ContentValues();
        cv.put(RECORDTYPE, TYPE_TEMP);
        cv.put(CARPLATE, carid.toUpperCase());
        cv.put(LOCATION, location);
        cv.put(STATUS, status);
        cv.put(TIMESTAMP, timestamp);
        return db.replace(TABLE_NAME, null, cv);
    }


    /**
     * Only touches the working-set row for this plate and location, and stamps it with the current
     * time. Returns the number of rows changed, at most 1 because of the primary key.
     */
    public long update(String carid, int location, int status) {

        ContentValues cv = new ContentValues();
        cv.put(STATUS, status);
        cv.put(TIMESTAMP, new Date().getTime());

        // expandTemplate puts the column names in place of ^1..^3, giving "carplate = ? AND
        // location = ? AND recordtype = ?", matched in order by whereArgs.
        String where = "^1 = ? AND ^2 = ? AND ^3 = ?";
        where = TextUtils.expandTemplate(where, CARPLATE, LOCATION, RECORDTYPE).toString();
        String[] whereArgs = {carid.toUpperCase(), Integer.toString(location), Integer.toString(TYPE_TEMP)};
        return db.update(TABLE_NAME, cv, where, whereArgs);
    }


    /**
     * Removes the plate from both sets and at every location, and returns the number of rows
     * deleted.
     */
    public int delete(String carid) {
        String where = CARPLATE + " = ?";
        String[] whereArgs = {carid.toUpperCase()};

        return db.delete(TABLE_NAME, where, whereArgs);
    }


    /**
     * Rebuilds the working set from the finished set, which is left as it is. Successful rows keep
     * their status and time; every other row is reset to STATUS_NONE with one shared current time.
     */
    public void copyPreview2Tmp() {

        long timestamp = new Date().getTime();

        ArrayList<Item> items = getAllHistory(null);

        clearTemp();
        for (Item item : items) {
            if (item.getStatus() == STATUS_SUCCESS)
                replace(item.getCarID(), item.getLocation(), item.getStatus(), item.getTimeStamp());
            else
                replace(item.getCarID(), item.getLocation(), timestamp);
        }

    }

    /**
     * The finished set is deleted first because relabelling a working row whose plate and location
     * already exist in it would break the primary key. Afterwards the working set is empty.
     */
    public void tmp2Preview() {

        clearPreview();
        String where = RECORDTYPE + " = ? ";
        String[] whereArgs = new String[] {Integer.toString(TYPE_TEMP)};
        ContentValues cv = new ContentValues();

        cv.put(RECORDTYPE, Integer.toString(TYPE_PREVIEW));
        db.update(TABLE_NAME, cv, where, whereArgs);
    }

    private void clearPreview() {

        String where = RECORDTYPE + " = ? ";
        String[] whereArgs = new String[] {Integer.toString(TYPE_PREVIEW)};

        db.delete(TABLE_NAME, where, whereArgs);
    }

    public void clearTemp() {

        String where = RECORDTYPE + " = ? ";
        String[] whereArgs = new String[] {Integer.toString(TYPE_TEMP)};

        db.delete(TABLE_NAME, where, whereArgs);
    }

    /**
     * With a plate, the match is exact and case-sensitive, because the plate is not upper-cased
     * here as it is on insert.
     */
    public ArrayList<Item> getAllTemp(String carplate) {
        String[] whereArgs = null;
        if (carplate != null)
            whereArgs = new String[]{Integer.toString(TYPE_TEMP), carplate};
        else
            whereArgs = new String[]{Integer.toString(TYPE_TEMP)};
        return _getAll(whereArgs);
    }

    public ArrayList<Item> getAllHistory(String carplate) {
        String[] whereArgs = null;
        if (carplate != null)
            whereArgs = new String[]{Integer.toString(TYPE_PREVIEW), carplate};
        else
            whereArgs = new String[]{Integer.toString(TYPE_PREVIEW)};
        return _getAll(whereArgs);
    }


    /**
     * The WHERE clause gets one placeholder per argument. For example, {"0", "ABC"} gives
     * "recordtype = ? AND carplate = ?", and null or empty arguments give an empty clause, so
     * every row of both sets is returned.
     */
    private ArrayList<Item> _getAll(String[] whereArgs) {
        ArrayList<Item> result = new ArrayList<Item>();
        Cursor cursor;



        String where = "";
        if (whereArgs != null && whereArgs.length > 0 && whereArgs[0] != null) {
            where = where + RECORDTYPE + " = ? ";
            if (whereArgs.length > 1 && whereArgs[1] != null) {
                where += (" AND " + CARPLATE + " = ? ");
            }
        }

        // A null projection returns all columns in table order, which is what getRecord's fixed
        // indexes rely on.
        cursor = db.query(
                TABLE_NAME, null, where, whereArgs, null, null, null, null);

        if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
            do {
                result.add(getRecord(cursor));
            } while (cursor.moveToNext());

        }

        if (cursor != null)
            cursor.close();
        return result;
    }



    /**
     * Indexes follow the CREATE_TABLE column order; index 0, the record type, is skipped, so an
     * Item does not say which set it came from.
     */
    public Item getRecord(Cursor cursor) {
        return new Item(
               cursor.getString(1),                    // carPlate
               cursor.getInt(2),                       // location
               cursor.getInt(3),                       // status
               cursor.getLong(4));                     //timestamp
    }






    public static class Item {

        private String mCarID;
        private int mLocation;
        private int mStatus;
        private long mTimeStamp;

        public Item(String car, int location, int status, long timestamp) {
            mCarID = car;
            mLocation = location;
            mStatus = status;
            mTimeStamp = timestamp;
        }

        public String getCarID() {
            return mCarID;
        }

        public int getLocation() {
            return mLocation;
        }

        public int getStatus() {
            return mStatus;
        }

        public long getTimeStamp() {
            return mTimeStamp;
        }

        /**
         * Changes only this in-memory copy; the row is not written back to the table.
         */
        public void updateStatus(int status, long timestamp) {
            mStatus = status;
            mTimeStamp = timestamp;
        }
    }
}

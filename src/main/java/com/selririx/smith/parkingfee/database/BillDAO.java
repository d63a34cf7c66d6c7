/*
 * Stores parking bills in one SQLite table holding two sets told apart by recordtype, a saved
 * preview and a working temp copy. A refresh can seed temp from preview with copyPreview2Tmp, add
 * results with insert or replace, then promote temp with tmp2Preview; getAllHistory and getAllTemp
 * read each set. The instance and handle are static, and the handle comes from DBHelper like the
 * other DAOs'.
 */
package com.selririx.smith.parkingfee.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class BillDAO {

    private static SQLiteDatabase db;
    private static BillDAO instance = null;
    
	public static final String TABLE_NAME = "parkingbill";
	public static final String RECORDTYPE = "recordtype";
	public static final String SERIALNUM = "sn";
	public static final String CARPLATE = "carplate";
	public static final String TYPE = "type";
	public static final String FEE = "fee";
	public static final String LOCATION = "location";
	public static final String STARTDATE = "startdate";
	public static final String DUEDATE = "enddate";

    /**
     * Preview rows are the saved list read by getAllHistory; temp rows are what insert and replace
     * always write. With the key (recordtype, sn), one serial number can exist once in each set.
     */
    private static final int TYPE_PREVIEW = 1;
    private static final int TYPE_TEMP = 0;


    // SQL
	public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
            + RECORDTYPE + " INTEGER  DEFAULT " + TYPE_PREVIEW + ", "
            + SERIALNUM+" VARCHAR(64), "
            + CARPLATE + " VARCHAR(16), "
            + TYPE + " INTEGER  DEFAULT 0, "
            + FEE + " INTEGER  DEFAULT 0, "
            + LOCATION+" INTEGER  DEFAULT 0, "
            + STARTDATE + " DATETIME, "
			+ DUEDATE+" DATETIME, "
            + "PRIMARY KEY (" + RECORDTYPE + "," + SERIALNUM + ")"
            + ")";

	private BillDAO(Context context) {
		db = DBHelper.getDatabase(context);
	}

	public static BillDAO getInstance(Context context) {
		// A missing instance or a closed handle, for example after close, makes a new instance
		// whose constructor reopens the database through DBHelper.
		if (instance == null || !db.isOpen()) {
			instance = new BillDAO(context);
		}
		return instance;
	}

	// close database
	public void close() {
		db.close();
	}

    /**
     * Writes a temp row with serial and plate upper-cased, so "abc123" is stored as "ABC123"; a
     * serial already in temp makes SQLite reject the row and the call return -1.
     */
    public long insert(String sn, String carID, int type, int fee, int location, String starttime, String endtime) {
        // store data
        ContentValues cv = new ContentValues();
        cv.put(RECORDTYPE, TYPE_TEMP);
        cv.put(SERIALNUM, sn.toUpperCase());
        cv.put(CARPLATE, carID.toUpperCase());
        cv.put(TYPE, type);
        cv.put(FEE, fee);
        cv.put(LOCATION, location);
        cv.put(STARTDATE, starttime);
        cv.put(DUEDATE, endtime);

        return db.insert(TABLE_NAME, null, cv);
    }

    public int delete(String carID) {
        String where = CARPLATE + " = ?";
        // Upper-casing the argument matches how rows were stored; rows of both record types for
        // the plate are removed.
        String[] whereArgs = {carID.toUpperCase()};
        return db.delete(TABLE_NAME, where, whereArgs);
    }

    /**
     * Like insert, but an existing temp row with the same serial is overwritten instead of
     * rejected.
     */
    public long replace(String sn, String carID, int type, int fee, int location, String starttime, String endtime) {
        // store data
        ContentValues cv = new ContentValues();
        cv.put(RECORDTYPE, TYPE_TEMP);
        cv.put(SERIALNUM, sn.toUpperCase());
        cv.put(CARPLATE, carID.toUpperCase());
        cv.put(TYPE, type);
        cv.put(FEE, fee);
        cv.put(LOCATION, location);
        cv.put(STARTDATE, starttime);
        cv.put(DUEDATE, endtime);

        return db.replace(TABLE_NAME, null, cv);
    }

    /**
     * Preview is read before temp is cleared, so temp ends as an exact copy of the preview set.
     */
    public void copyPreview2Tmp() {
        ArrayList<BillDAO.Item> savepoint = getAllHistory();
        clearTemp();
        for (BillDAO.Item i : savepoint) {
            replace(i.getSerialNumber(), i.getCarID(), i.getType(), i.getFee(), i.getLocation(), i.getStartTime(), i.getEndTime());
        }
    }

    public void tmp2Preview() {
        // Preview rows go first because turning temp rows into recordtype 1 while a preview row
        // with the same serial remains would break the primary key.
        clearPreview();
        String where = RECORDTYPE + " = ? ";
        String[] whereArgs = {Integer.toString(TYPE_TEMP)};

        ContentValues cv = new ContentValues();
        // The string "1" is stored as integer 1 through the column's INTEGER affinity, so later
        // where-clauses on recordtype still match.
        cv.put(RECORDTYPE, Integer.toString(TYPE_PREVIEW));
        db.update(TABLE_NAME, cv, where, whereArgs);
    }

    private void clearPreview() {
        String where = RECORDTYPE + " = ? ";
        String[] whereArgs = {Integer.toString(TYPE_PREVIEW)};
        db.delete(TABLE_NAME, where, whereArgs);
    }

    public void clearTemp() {
        String where = RECORDTYPE + " = ? ";
        String[] whereArgs = {Integer.toString(TYPE_TEMP)};
        db.delete(TABLE_NAME, where, whereArgs);
    }

    public ArrayList<Item> getAllTemp() {
        String[] whereArgs = {Integer.toString(TYPE_TEMP)};
        return _getAll(whereArgs);
    }

    public ArrayList<Item> getAllHistory() {
        String[] whereArgs = {Integer.toString(TYPE_PREVIEW)};
        return _getAll(whereArgs);
    }

	// get all
	private ArrayList<Item> _getAll(String[] whereArgs) {
        String where = RECORDTYPE + " = ? ";
		ArrayList<Item> result = new ArrayList<Item>();
		Cursor cursor = db.query(TABLE_NAME, null, where, whereArgs, null, null, null, null);
		// An empty result makes moveToFirst false, so the method returns an empty list, not null.
		if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
			do {
				result.add(getRecord(cursor));
			} while (cursor.moveToNext());
		}
		if (cursor != null) cursor.close();
		return result;
	}
	
	// get
	public Item getRecord(Cursor cursor) {
		// Reads by position over all columns in table order: index 0 is recordtype and is skipped,
		// 1 to 7 are sn, plate, type, fee, location, start and end, matching the Item
		// constructor's parameter order.
		return new Item(cursor.getString(1), cursor.getString(2), cursor.getInt(3), cursor.getInt(4), cursor.getInt(5), cursor.getString(6), cursor.getString(7));
	}
	
	// Item class
	public static class Item {
		private String mSN;
		private String mCarID;
		private int mType;
		private int mFee;
		private int mLocation;
		private String mStart;
		private String mEnd;
		
		public Item(String sn, String carID, int type, int fee, int location, String start, String end) {
			mSN = sn;
			mCarID = carID;
			mType = type;
			mFee = fee;
            mLocation = location;
			mStart = start;
			mEnd = end;
		}
		
		public String getSerialNumber() {
			return mSN;
		}
		
		public String getCarID() {
			return mCarID;
		}
		
		public int getFee() {
			return mFee;
		}
		
		public int getType() {
			return mType;
		}
		
		public int getLocation() {
			return mLocation;
		}

		public String getStartTime() {
			return mStart;
		}

		public String getEndTime() {
			return mEnd;
		}
	};

}

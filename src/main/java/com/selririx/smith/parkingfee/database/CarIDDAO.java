/*
 * Keeps plates with an integer type code in a table keyed by plate, using DBHelper's shared
 * database handle; getAll returns them as Items, the form the lookup tasks receive.
 */
package com.selririx.smith.parkingfee.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class CarIDDAO {

    private static SQLiteDatabase db;
    private static CarIDDAO instance = null;

    public static final String TABLE_NAME = "cardidtable";
    private static final String CARPLATE = "carplate";
    private static final String TYPE = "type";

    // SQL
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
            + CARPLATE + " VARCHAR(16) PRIMARY KEY, "
            + TYPE + " INTEGER  DEFAULT 0 "
            + ")";

    private CarIDDAO(Context context) {
        db = DBHelper.getDatabase(context);
    }

    // 取得CarIDDAO物件實體
    public static CarIDDAO getInstance(Context context) {
        // A missing instance or a handle closed elsewhere, for example by BillDAO.close, makes a
        // new instance that reopens the shared database.
        if (instance == null || !db.isOpen()) {
            instance = new CarIDDAO(context);
        }
        return instance;
    }

    /**
     * The plate is upper-cased before storing; inserting a plate already present is rejected and
     * returns -1, while replace overwrites its type.
     */
    public long insert(String carID, int type) {
        // store data
        ContentValues cv = new ContentValues();
        cv.put(CARPLATE, carID.toUpperCase());
        cv.put(TYPE, type);
        return db.insert(TABLE_NAME, null, cv);
    }

    public long replace(String carID, int type) {
        // store data
        ContentValues cv = new ContentValues();
        cv.put(CARPLATE, carID.toUpperCase());
        cv.put(TYPE, type);
        return db.replace(TABLE_NAME, null, cv);
    }

    public int delete(String carID) {
        String where = CARPLATE + " = ?";
        // The argument is compared as given, while insert and replace store plates upper-cased.
        String[] whereArgs = {carID};
        return db.delete(TABLE_NAME, where, whereArgs);
    }

    // get all
    public ArrayList<Item> getAll() {
        ArrayList<Item> result = new ArrayList<Item>();
        Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null, null);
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
        // Column 0 is the plate and 1 the type, in CREATE_TABLE order, because the query selects
        // all columns.
        return new Item(cursor.getString(0), cursor.getInt(1));
    }

    // Item class
    public static class Item {
        private String mCarID;
        private int mType;

        public Item(String carID, int type) {
            mCarID = carID;
            mType = type;
        }

        public String getCarID() {
            return mCarID;
        }

        public int getType() {
            return mType;
        }
    };

}

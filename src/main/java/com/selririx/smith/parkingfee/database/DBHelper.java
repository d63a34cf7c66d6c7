package com.selririx.smith.parkingfee.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

public class DBHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "parkingfee.db";
    public static final int VERSION = 4;
    private static SQLiteDatabase database;

    public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Reopens the database if it is missing or closed. BillDAO.close and ScanDAO.close close this
     * shared handle, and every DAO's getInstance then comes here for a new one.
     */
    public static SQLiteDatabase getDatabase(Context context) {
        if (database == null || !database.isOpen()) {
            database = new DBHelper(context, DATABASE_NAME, null, VERSION).getWritableDatabase();
        }
        return database;
    }

    // 當資料庫建立時執行，在此繼承別再重複建立資料表
    @Override
    public void onCreate(SQLiteDatabase db) {
        // keep latest dev db script up to now
        db.execSQL(BillDAO.CREATE_TABLE);
        db.execSQL(CarIDDAO.CREATE_TABLE);
        db.execSQL(ScanDAO.CREATE_TABLE);
    }

    // 當資料庫需要升級時執行
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps run cumulatively, so a database at any older version passes through each later
        // migration in order.
        updateToVer2(db, oldVersion);

        // upgrade to version 3
        if (oldVersion < 3) {
            // create failed_for_retry
            String CREATE_TABLE_RETRY = "CREATE TABLE failed_for_retry"
                    + " (recordtype INTEGER  DEFAULT 0, "
                    + "carplate VARCHAR(16), "
                    + "location INTEGER  DEFAULT 0, "
                    + "PRIMARY KEY ( " + TextUtils.join(", ", new String[]{"recordtype", "carplate", "location"}) + " ))";
            db.execSQL(CREATE_TABLE_RETRY);

            // Version 3 renames the version 2 column "scantype" to recordtype by rebuilding the
            // table and copying the columns pairwise. A version 1 database came through the
            // version 2 step with today's schema, so it already has recordtype.
            alterTable(db, BillDAO.TABLE_NAME, BillDAO.CREATE_TABLE,
                    new String[]{ (oldVersion < 2) ? BillDAO.RECORDTYPE : "scantype", BillDAO.SERIALNUM, BillDAO.CARPLATE, BillDAO.TYPE, BillDAO.FEE, BillDAO.LOCATION, BillDAO.STARTDATE, BillDAO.DUEDATE },
                    new String[]{ BillDAO.RECORDTYPE, BillDAO.SERIALNUM, BillDAO.CARPLATE, BillDAO.TYPE, BillDAO.FEE, BillDAO.LOCATION, BillDAO.STARTDATE, BillDAO.DUEDATE });
        }

        // upgrade to version 4
        if (oldVersion < 4) {
            // failed_for_retry exists only from version 3, so the drop assumes the version 3 step
            // has already run on this database.
            db.execSQL("DROP TABLE failed_for_retry");
            db.execSQL(ScanDAO.CREATE_TABLE);
        }
    }

    private void updateToVer2(SQLiteDatabase db, int oldVersion) {
        // upgrade to version 2
        if (oldVersion < 2) {
            alterTable(db, BillDAO.TABLE_NAME, BillDAO.CREATE_TABLE,
                    new String[]{ BillDAO.SERIALNUM, BillDAO.CARPLATE, BillDAO.TYPE, BillDAO.FEE, BillDAO.LOCATION, BillDAO.STARTDATE, BillDAO.DUEDATE });
        }
    }

    private void alterTable(SQLiteDatabase db, String tablename, String create_table, String[] column) {
        alterTable(db, tablename, create_table, column, column);
    }

    /**
     * SQLite cannot rename or drop columns here, so the table is renamed, recreated from the
     * current schema, filled from the old copy and the copy dropped. The two column arrays must
     * match in length and order.
     */
    private void alterTable(SQLiteDatabase db, String tablename, String create_table, String[] column_old, String[] column_new) {
        String tmptable = tablename + "_tmp";
        String sql = "ALTER TABLE " + tablename + " RENAME TO " + tmptable;
        db.execSQL(sql);
        db.execSQL(create_table);
        sql = "INSERT INTO " + tablename + " ( " + TextUtils.join(",", column_new) + " ) "
                + "SELECT " + TextUtils.join(",", column_old) + " "
                + "FROM " + tmptable;
        db.execSQL(sql);
        sql = "DROP TABLE " + tmptable;
        db.execSQL(sql);
    }
}

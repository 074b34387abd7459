/*
 * Caches seller homepage text keyed by seller id in one SQLite table. insertSeller appends a row.
 * getSeller reads every row for an id and returns the last one the cursor yields. Repeated inserts
 * for one seller therefore all stay in the table. Errors are printed rather than thrown.
 */
package com.example.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// 商家主页的sqlite
public class SellerHomePageSqlite extends SQLiteOpenHelper {
    public static final String SELLER_HOMEPAGE_DATABASE = "seller_homepage_db";
    public static final String SELLER_HOMEPAGE_TABLE = "seller_homepage_table";
    public static final String ID = "id";
    public static final int Version = 4;
    public static final String SELLER_ID = "seller_id";
    public static final String SELLER_INFO = "seller_info";

    public SellerHomePageSqlite(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        try {
            // Exceptions are swallowed here, so if creation fails there is no table, and later
            // inserts and reads fail inside their own catch blocks.
            String sql = "create table if not exists " + SELLER_HOMEPAGE_TABLE + " ("
                    + ID + " integer PRIMARY KEY autoincrement, "
                    + SELLER_ID + " char(50), "
                    + SELLER_INFO + " text"
                    + ")";
            sqLiteDatabase.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    /**
     * SELLER_ID is not unique, so each call adds a new row, even for a seller that is already
     * stored.
     */
    public void insertSeller(SQLiteDatabase db, String sellerId, String data) {
        try {
            String sql = "insert into " + SELLER_HOMEPAGE_TABLE + " (" + SELLER_ID + ", " + SELLER_INFO + ") values(?, ?)";
            Object[] objects = new Object[]{sellerId, data};
            db.execSQL(sql, objects);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getSeller(SQLiteDatabase db, String sellerId) {
        String data = null;
        Cursor cursor = null;
        try {
            // The seller id is bound as a query argument. With no ORDER BY, the returned value is
            // simply the last matching row the cursor yields.
            String sql = "select * from " + SELLER_HOMEPAGE_TABLE + " where " + SELLER_ID + "=?";
            cursor = db.rawQuery(sql, new String[]{sellerId});
            while(cursor.moveToNext()) {
                data = cursor.getString(cursor.getColumnIndex(SELLER_INFO));
            }
        } catch (Exception e) {
            // On error this returns null or the value read so far. The finally block still closes
            // the cursor.
            return data;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return data;
    }
}

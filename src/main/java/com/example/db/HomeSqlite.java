/*
 * Caches home-feed pages as text rows in one SQLite table, each row tagged with a page number and
 * a list type taken from the int constants below. Callers clear one type with resetTable, add its
 * pages with insert, and later rebuild a HomeItem list with initList. initList reads that type's
 * rows in page order and hands each text to InitHomeList together with the stored longitude and
 * latitude. Every helper takes the database as a parameter, so the caller opens and closes it.
 */
package com.example.db;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.example.etc.InitHomeList;
import com.example.item.HomeItem;
import com.example.shared_prefs.UserInfoShared;

import java.util.ArrayList;

// 首页数据缓存的sqlite
public class HomeSqlite extends SQLiteOpenHelper {
    /**
     * Schema version for the constructor. Because onUpgrade is empty, raising this number leaves
     * existing tables unchanged.
     */
    public static final int Version = 4;

    public static final String HOME_DATA_BASE = "home_data_base";
    public static final String HOME_DATA_TABLE = "home_data_list";
    public static final String HOME_DATA_ID = "id";
    public static final String HOME_DATA_PAGE = "page";
    public static final String HOME_DATA = "home_data";
    public static final String HOME_DATA_TYPE = "type";

    // 数据类型
    public static final int NEARBY_DISTANCE = 1;
    public static final int NEARBY_GOOD_RATE = 2;
    public static final int NEARBY_SERVICE_COUNT = 3;
    public static final int RECOMMENT_DISTANCE = 4;
    public static final int RECOMMENT_GOOD_RATE = 5;
    public static final int RECOMMENT_SERVICE_COUNT = 6;
    public static final int MAIN_PAGE = 7;
    public static final int ATTENTION = 8;

    public HomeSqlite(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // The columns are an autoincrement id, the page number, the raw page text and the list
        // type. "if not exists" makes a repeat run on an existing database do nothing.
        String creatTable = "create table if not exists "
                + HOME_DATA_TABLE + " ("
                + HOME_DATA_ID + " integer PRIMARY KEY autoincrement, "
                + HOME_DATA_PAGE + " integer, "
                + HOME_DATA + " text, "
                + HOME_DATA_TYPE + " integer"
                + ")";
        sqLiteDatabase.execSQL(creatTable);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    /**
     * Deletes every row of the given type and leaves the other types untouched, so one list can be
     * refreshed before its pages are inserted again.
     */
    public void resetTable(SQLiteDatabase db, int type) {
        String sql = "delete from " + HOME_DATA_TABLE + " where " + HOME_DATA_TYPE + "=?";
        db.execSQL(sql, new Object[]{type});
    }

    /**
     * Appends one row. A repeated page/type pair is not replaced, so callers reset the type first
     * or that page is read twice. Exceptions are printed and swallowed, so the caller is never
     * told that an insert failed.
     */
    public void insert(SQLiteDatabase db, int page, String data, int type) {
        try {
            String sql = "insert into "
                    + HOME_DATA_TABLE
                    + " (" + HOME_DATA_PAGE + ", " + HOME_DATA + ", " + HOME_DATA_TYPE + ")"
                    + "values (?,?,?)";
            Object[] objects = new Object[]{page, data, type};
            db.execSQL(sql, objects);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 按页读取指定类型的数据并填入 list
    public void initList(SQLiteDatabase db, int type, ArrayList<HomeItem> list, Activity activity) {
        // Sorting by page makes rows stored as pages 2, 1, 3 come back as 1, 2, 3, so items are
        // appended in page order. Rows that share a page number have no defined order between
        // them.
        String sql = "select * from " + HOME_DATA_TABLE + " where " + HOME_DATA_TYPE + " = " + type + " order by " + HOME_DATA_PAGE;
        Cursor cursor = db.rawQuery(sql, null);
        try {
            while (cursor.moveToNext()) {
                String data = cursor.getString(cursor.getColumnIndex(HOME_DATA));
                // Each row is parsed on its own and appended to the same list, which is not
                // cleared here, so the list grows across rows and across calls.
                InitHomeList ini = new InitHomeList(data,
                        new UserInfoShared(activity).getLongitude(),
                        new UserInfoShared(activity).getLatitude());
                ini.initHomeList(list);
            }
        } finally {
            // The finally block closes the cursor even when parsing a row throws.
            cursor.close();
        }
    }
}

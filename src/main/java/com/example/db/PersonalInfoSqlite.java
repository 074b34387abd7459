/*
 * Keeps the latest personal and seller profile text in two tables of identical shape inside one
 * database. onCreate builds both tables. A reset method drops and rebuilds one table to empty it,
 * an insert method appends a row, and a get method returns the INFO of the last row read, or null.
 * Nearly every method catches and prints exceptions instead of throwing them, so callers see a
 * failure only as a missing value. Calling reset and then insert leaves a single row, so a later
 * get reads back exactly that info.
 */
package com.example.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// 用户相关信息的sqlite
public class PersonalInfoSqlite extends SQLiteOpenHelper {
    public static final String PERSONAL_INFO_DB = "personal_info_db";
    public static final int VERSION = 4;
    public static final String PERSONAL_INFO_TABLE = "personal_info";
    public static final String SELLER_INFO_TABLE = "seller_info";
    public static final String ID = "id";
    public static final String INFO = "info";
    public static final String TYPE = "type"; // 标识是个人还是商家

    public static final int TYPE_PERSONAL = 1;
    public static final int TYPE_SELLER = 2;


    public PersonalInfoSqlite(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Both tables are created together, so a new database always has the personal table and
        // the seller table.
        creatPersonalInfoTable(sqLiteDatabase);
        creatSellerInfoTable(sqLiteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    /**
     * "if not exists" makes this a no-op on an existing table. That is what lets the reset methods
     * call it again after a drop.
     */
    public void creatPersonalInfoTable(SQLiteDatabase db) {
        try {
            String sql = "create table if not exists "
                    + PERSONAL_INFO_TABLE + "("
                    + ID + " integer PRIMARY KEY autoincrement, "
                    + INFO + " text, "
                    + TYPE + " integer"
                    + ")";
            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void creatSellerInfoTable(SQLiteDatabase db) {
        try {
            String sql = "create table if not exists "
                    + SELLER_INFO_TABLE + "("
                    + ID + " integer PRIMARY KEY autoincrement, "
                    + INFO + " text, "
                    + TYPE + " integer"
                    + ")";
            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The drop has no "if exists", so it throws when the table is missing. That exception is
     * caught here, and creation runs in its own try, so the call ends with an empty table in
     * either case.
     */
    public void resetPersonalInfo(SQLiteDatabase db) {
        try {
            String sql = "drop table " + PERSONAL_INFO_TABLE;
            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            creatPersonalInfoTable(db);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void resetSellerInfo(SQLiteDatabase db) {
        try {
            String sql = "drop table " + SELLER_INFO_TABLE;
            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            creatSellerInfoTable(db);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only INFO is written. The id autoincrements, and TYPE stays null in these rows.
     */
    public void insertPersonalInfo(SQLiteDatabase db, String info) {
        try {
            String sql = "insert into " + PERSONAL_INFO_TABLE + " (" + INFO + ") values(?)";
            db.execSQL(sql, new Object[]{info});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void inserSellerInfo(SQLiteDatabase db, String info) {
        try {
            String sql = "insert into " + SELLER_INFO_TABLE + " (" + INFO + ") values(?)";
            db.execSQL(sql, new Object[]{info});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each row overwrites info, so the result is the last row in cursor order: rows "a" then "b"
     * give "b". An empty table gives null.
     */
    public String getPersonalInfo(SQLiteDatabase db) {
        String info = null;
        Cursor cursor = null;
        try {
            String sql = "select * from " + PERSONAL_INFO_TABLE;
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                info = cursor.getString(cursor.getColumnIndex(INFO));
            }
        } catch (Exception e) {
            // On a query error this returns whatever was read so far, or null, and the finally
            // block still closes the cursor first.
            return info;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return info;
    }

    /**
     * Same steps as getPersonalInfo, run against the seller table.
     */
    public String getSellerInfo(SQLiteDatabase db) {
        String info = null;
        Cursor cursor = null;
        try {
            String sql = "select * from " + SELLER_INFO_TABLE;
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                info = cursor.getString(cursor.getColumnIndex(INFO));
            }
        } catch (Exception e) {
            return info;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return info;
    }
}

/*
 * Stores search keywords in one SQLite table, where a higher autoincrement id means a more recent
 * search. insert keeps each keyword only once by deleting older copies before it appends.
 * initHestoryList returns the keywords newest first, each wrapped in a single-entry map keyed by
 * KEY_WORD.
 */
package com.example.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchHistorySql extends SQLiteOpenHelper {
	public static final int Version = 4;
	public static final String HISTORY_DATA_BASE = "searchhistorydatabase.db";
	public static final String tableName = "searchhistory";
	public static final String ID = "id";
	public static final String KEY_WORD = "keyword";

	public SearchHistorySql(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String creattablesql = "create table if not exists " + tableName + "("
				+ ID + " integer PRIMARY KEY autoincrement," + KEY_WORD
				+ " varchar(100)" + ")";

		db.execSQL(creattablesql);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	// 先删除相同的旧记录，再插入，使该关键词排到最新
	public void insert(SQLiteDatabase db, int id, String keyword) {

		// Deleting the matching rows first means searching "shoes" again moves it to the newest id
		// instead of leaving a second copy.
		String delOld = "delete from " + tableName + " where " + KEY_WORD
				+ "=?";
		db.execSQL(delOld, new Object[]{keyword});

		String insertsql = "insert into " + tableName + "(" + KEY_WORD + ")"
				+ " values(?)";
		db.execSQL(insertsql, new Object[]{keyword});
	}

	public ArrayList<HashMap<String, Object>> initHestoryList(SQLiteDatabase db) {
		ArrayList<HashMap<String, Object>> historylist = new ArrayList<HashMap<String, Object>>();
		// Descending id puts the newest first: rows with id 1 "a" and id 2 "b" give [b, a].
		String sql = "select " + KEY_WORD + " from " + tableName + " order by "
				+ ID + " desc";
		Cursor cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			String keywordString = cursor.getString(cursor
					.getColumnIndex(KEY_WORD));
			map.put(KEY_WORD, keywordString);
			historylist.add(map);
		}
		// The cursor is closed only after the loop finishes normally.
		cursor.close();

		return historylist;
	}
}

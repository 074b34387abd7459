/*
 * Keeps a city table in its own SQLite database and turns it into rows for a grouped city picker
 * and a search list. Rows are added one at a time by insert, and resetTable empties the table by
 * dropping and recreating it. initCityList appends a hot-city block followed by letter sections,
 * each made of a header and its cities. It also records in map where each section sits so the list
 * can jump to it. initSearchList replaces the list with the non-hot cities that match typed
 * letters in order.
 */
package com.example.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.example.item.CityItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

public class CitySqlite extends SQLiteOpenHelper {
	
	public static final String CITY_DATE_BASE = "citydatebase.db";
	public static final String CITY_ID = "city_id";
	public static final String CITY = "city";
	public static final String PROVINCE = "province";
	public static final String LONGITUDE = "longitude";
	public static final String LATITUDE = "latitude";
	public static final String TYPE = "type";
	public static final String CITY_SPELL = "spell";
	public static final String ORDER_BY = "orderby";
	public static final String ID = "id";
	/**
	 * onUpgrade is empty, so opening with a higher version leaves the schema untouched.
	 */
	public static final int Version = 4;

	public CitySqlite(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			db.execSQL("create table if not exists citylist (" + ID
					+ " integer PRIMARY KEY autoincrement, " + CITY_ID + " varchar(30), " + CITY + " varchar(20), " + PROVINCE
					+ " varchar(20), " + LONGITUDE + " varchar(20), " + LATITUDE
					+ " varchar(20), " + ORDER_BY + " integer, " + TYPE + " varchar(20), " + CITY_SPELL + " varchar(10))");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Both statements share one try block. citylist must already exist, or the failed drop skips
	 * the create as well.
	 */
	public void resetTable(SQLiteDatabase db){
		try {
			db.execSQL("drop table citylist");
			db.execSQL("create table if not exists citylist (" + ID
					+ " integer PRIMARY KEY autoincrement, " + CITY_ID + " varchar(30), " + CITY + " varchar(20), " + PROVINCE
					+ " varchar(20), " + LONGITUDE + " varchar(20), " + LATITUDE
					+ " varchar(20), " + ORDER_BY + " integer, " + TYPE + " varchar(20), " + CITY_SPELL + " varchar(10))");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 插入数据表
	 * @param cityId city id
	 * @param city city name
	 * @param province province name
	 * @param longitude longitude
	 * @param latitude latitude
	 * @param type type
	 * @param spell spell
	 * @param orderby orderby
	 * */
	public void insert(SQLiteDatabase db, String cityId, String city, String province, String longitude, String latitude, 
			String type, String spell, int orderby) {
		// Each call adds one row and nothing enforces uniqueness, so inserting the same city twice
		// stores it twice.
		try {
			db.execSQL("insert into citylist (" + CITY_ID + ", " + CITY + ", "
					+ PROVINCE + ", " + LONGITUDE + ", " + LATITUDE + ", "
					+ TYPE + ", " + CITY_SPELL + ", " + ORDER_BY + ")values (?,?,?,?,?,?,?,?)",
					new Object[] { cityId, city, province, longitude,
							latitude, type, spell, orderby });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 将城市列表中的热门、类别、数据信息读入CityItem的实例化集合中，供数据适配使用
	 * @param db
	 * @param citys 数据适配
	 * @param map 定位类型代表所在类型集合中位置
	 * */
	public void initCityList(SQLiteDatabase db, ArrayList<CityItem> citys, HashMap<String, Integer> map) {
		// Grouping by type returns one row per distinct type. It is read only to learn which type
		// values exist.
		Cursor cursor = db.rawQuery(
				"select * from citylist group by " + TYPE, null);
		Cursor hotCityCursor = db.rawQuery(
				"select * from citylist where " + TYPE + "='热门'", null);
		CityItem cityItem;
		if (hotCityCursor != null) {
			String city;
			String longitude;
			String latitude;
			ArrayList<CityItem> cItems = new ArrayList<CityItem>();
			while (hotCityCursor.moveToNext()) {
				city = hotCityCursor.getString(hotCityCursor
						.getColumnIndex(CITY));
				longitude = hotCityCursor.getString(hotCityCursor
						.getColumnIndex(LONGITUDE));
				latitude = hotCityCursor.getString(hotCityCursor
						.getColumnIndex(LATITUDE));
				cityItem = new CityItem(CityItem.TYPE_CITY, "", city, longitude, latitude);
				cItems.add(cityItem);
			}
			hotCityCursor.close();
			// All hot cities go into a single TYPE_HOT item that holds its own list, so they fill
			// one adapter position.
			cityItem = new CityItem(CityItem.TYPE_HOT, cItems);
			citys.add(cityItem);
			map.put("热门", 1);
		}
		if (cursor != null) {
			String type;
			while (cursor.moveToNext()) {
				type = cursor.getString(cursor.getColumnIndex(TYPE));
				// matches() must cover the whole type, so only a single ASCII letter passes. "B"
				// passes, while "热门" or "AB" fail, which keeps the hot rows out of the letter
				// sections.
				Pattern pattern = Pattern.compile("[a-zA-Z]");
				String city;
				String longitude;
				String latitude;
				if (pattern.matcher(type).matches()) {
					Cursor cur = db.rawQuery("select * from citylist where "
							+ TYPE + "='" + type + "'", null);
					if (cursor != null) {
						cityItem = new CityItem(CityItem.TYPE_SPELL, type);
						citys.add(cityItem);
						// Stores the header's index so the list can jump to the section. For
						// example, with the hot item at 0, an "A" header with three cities takes 1
						// to 4, and a "B" header lands at 5.
						map.put(type, citys.size() - 1);
						while (cur.moveToNext()) {
							city = cur.getString(cur.getColumnIndex(CITY));
							longitude = cur.getString(cur
									.getColumnIndex(LONGITUDE));
							latitude = cur.getString(cur
									.getColumnIndex(LATITUDE));
							cityItem = new CityItem(CityItem.TYPE_CITY, "", city, longitude, latitude);
							citys.add(cityItem);
						}
						cur.close();
					}
				}
			}
			cursor.close();
		}
	}
	
	/**
	 * 获得搜索结果的列表集合
	 * @param db
	 * @param editString 用户在搜索框输入的关键字
	 * @param citys 装载搜索结果的集合
	 * */
	public void initSearchList(SQLiteDatabase db, String editString,
			ArrayList<CityItem> citys) {
		Pattern pattern = Pattern.compile("^[a-zA-Z]*");
		String str1;
		CityItem cityItem;
		String city;
		String longitude;
		String latitude;
		// The whole input must be ASCII letters to search the spell column. "bj" searches spell,
		// "北京" searches city, and an empty string also counts as letters.
		if (pattern.matcher(editString).matches()) {
			str1 = "spell";// 查拼音
		} else {
			str1 = "city";// 查汉字
		}
		StringBuffer sb = new StringBuffer();
		// Puts a wildcard after every character, so "bj" becomes "b%j%". LIKE then needs the value
		// to start with b and contain j later, which "beijing" does.
		for (int i = 0; i < editString.length(); i++) {
			sb.append(editString.charAt(i)).append("%");
		}
		Cursor cursor;
		try{
			cursor = db.rawQuery("select * from citylist where " + str1 + " like ?"
					+ " and type<>'热门'", new String[]{sb.toString()});
			if (cursor == null) {
				return;
			}
		}catch(Exception e){
			e.printStackTrace();
			return;
		}
		// The list is cleared only after the query succeeds, so a failed query leaves the previous
		// results showing.
		citys.clear();
		while (cursor.moveToNext()) {
			city = cursor.getString(cursor.getColumnIndex(CITY));
			longitude = cursor.getString(cursor.getColumnIndex(LONGITUDE));
			latitude = cursor.getString(cursor.getColumnIndex(LATITUDE));
			cityItem = new CityItem(CityItem.TYPE_CITY, "", city, longitude, latitude);
			citys.add(cityItem);
		}
		cursor.close();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}

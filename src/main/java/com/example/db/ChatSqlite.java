package com.example.db;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.example.etc.StringOperate;
import com.example.item.ChatItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ChatSqlite extends SQLiteOpenHelper {
	
	public static final String CHAT_DATA_BASE = "chatdatabase.db";
	public static final String imgTable = "imgs";
	public static final String chatTable = "chat_records_table";
	public static final String messListTable = "msglist";
	public static final int Version = 12;
	public static final String ID = "id";
	public static final String UID = "uid";
	public static final String OTHER_UID = "otheruid";
	public static final String DATE = "date";
	public static final String OTHER_NAME = "othername";
	public static final String OTHER_MOBILE = "othermobile";
	public static final String OTHER_IMAGE = "otherimage";
	public static final String USER_IMAGE = "userimage";
	public static final String CONTENT = "content";
	public static final String TYPE = "type";
	public static final String SEND_TYPE = "sendtype";
	public static final String COUNT = "count";
	public static final String IMG_ID = "imgid";
	public static final String IMG_NET_BIG_URL = "imgnetbigurl";
	public static final String IMG_NET_SMALL_URL = "imgnetsmallurl";
	public static final String IMG_LOC_BIG_URL = "imglocbigurl";
	public static final String IMG_LOC_SMALL_URL = "imglocsmallurl";
	
	public ChatSqlite(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTable(db);
	}
	
	/**
	 * All three tables use "if not exists", so onUpgrade can call this to add only the tables that
	 * are missing.
	 */
	public void createTable(SQLiteDatabase db){
		try {
			db.execSQL("create table if not exists " + chatTable + "(" + UID +
					" varchar(50)," + OTHER_UID + " varchar(50)," + TYPE + " int(10)," + SEND_TYPE + " int(10)," + OTHER_NAME +
					" varchar(50)," + OTHER_MOBILE + " varchar(20)," + OTHER_IMAGE + " varchar(100)," + IMG_ID + " integer," +
					CONTENT + " text," + DATE + " int(20),"+ID+" integer PRIMARY KEY autoincrement," +
					"expand0 test,expand1 test,expand2 test,expand3 test,expand4 test)");
			db.execSQL("create table if not exists " + messListTable + "(" + UID + 
					" varchar(50)," + OTHER_UID + " varchar(50)," + TYPE + " integer," + OTHER_NAME + 
					" varchar(20)," + OTHER_MOBILE + " varcahr(20)," + OTHER_IMAGE + " varchar(100)," + CONTENT + 
					" varchar(100)," + DATE + " int(20)," + COUNT + " int(10))");
			db.execSQL("create table if not exists " + imgTable + "(" + IMG_ID + 
					" integer PRIMARY KEY autoincrement," + UID + " varchar(50)," + IMG_NET_BIG_URL + " varchar(50)," 
					+ IMG_NET_SMALL_URL + " varchar(50)," + IMG_LOC_BIG_URL + " varchar(50)," + IMG_LOC_SMALL_URL + " varchar(50)," +
					"expand0 test,expand1 test,expand2 test,expand3 test,expand4 test)");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Types 0 and 1 store no image. Types 2 and 3 first add a row to imgs and link it through
	 * imgid. Any other type is silently ignored. The count and selfImg arguments are not stored
	 * here.
	 */
	public void insertChat(SQLiteDatabase rawWriteChat, SQLiteDatabase rawGetChat, String uid, String otheruid, 
			int type, String otherName, String otherMoblie, String otherImg, String selfImg, String content, 
			String date, int count, String imgNetBigUrl, String imgNetSmallUrl, String imgLocBigUrl, String imgLocSmallUrl) {
		switch (type) {
		case 0:
			try {
				rawWriteChat.execSQL("insert into " + chatTable + "(" + UID + "," + OTHER_UID + ","
						+ TYPE + "," + OTHER_NAME + "," + OTHER_MOBILE + "," + OTHER_IMAGE + ","
						+ CONTENT + "," + DATE + ")" + "values (?,?,?,?,?,?,?,?)",
						new Object[] { uid, otheruid, type, otherName,
								otherMoblie, otherImg, content, date });
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 1:
			try {
				rawWriteChat.execSQL("insert into " + chatTable + "(" + UID + "," + OTHER_UID + ","
						+ TYPE + "," + OTHER_NAME + "," + OTHER_MOBILE + "," + OTHER_IMAGE + ","
						+ CONTENT + "," + DATE + ")" + "values (?,?,?,?,?,?,?,?)",
						new Object[] { uid, otheruid, type, otherName,
								otherMoblie, otherImg, content, date });
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 2:
			try{
				// The image row must be inserted before the chat row so that its id exists. If
				// insertImg fails it returns null, and the chat row is stored with a null imgid.
				String imageId = this.insertImg(rawGetChat, rawWriteChat, uid, imgNetBigUrl, imgNetSmallUrl, imgLocBigUrl, imgLocSmallUrl);
				rawWriteChat.execSQL("insert into " + chatTable + "(" + UID + "," + OTHER_UID + ","
						+ TYPE + "," + OTHER_NAME + "," + OTHER_MOBILE + "," + OTHER_IMAGE + ","
						+ CONTENT + "," + DATE + "," + IMG_ID + ")" + "values (?,?,?,?,?,?,?,?,?)",
						new Object[] { uid, otheruid, type, otherName,
								otherMoblie, otherImg, content, date, imageId });
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 3:
			try {
				String imageId = this.insertImg(rawGetChat, rawWriteChat, uid, imgNetBigUrl, imgNetSmallUrl, imgLocBigUrl, imgLocSmallUrl);
				rawWriteChat.execSQL("insert into " + chatTable + "(" + UID + "," + OTHER_UID + ","
						+ TYPE + "," + OTHER_NAME + "," + OTHER_MOBILE + "," + OTHER_IMAGE + ","
						+ CONTENT + "," + DATE + "," + IMG_ID + ")" + "values (?,?,?,?,?,?,?,?,?)",
						new Object[] { uid, otheruid, type, otherName,
								otherMoblie, otherImg, content, date, imageId });
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		default:
				
		}
	}
	
	/**
	 * Keeps one row per uid and other mobile. A second call overwrites date, name, image, content
	 * and count; it does not add to them. Otheruid and type keep the values from the first insert.
	 */
	public void insertMsg(SQLiteDatabase rawWriteChat, SQLiteDatabase rawGetChat, String uid, String otheruid, int type, 
			String otherName, String otherMoblie, String otherImg, String content, String date, int count){
		Cursor cursor = rawGetChat.rawQuery("select * from " + messListTable + " where " + UID + "=? and " + OTHER_MOBILE + "=?",
				new String[]{String.valueOf(uid), String.valueOf(otherMoblie)});
		if(cursor.getCount()==0){
			try{
				rawWriteChat.execSQL("insert into " + messListTable + "(" + UID + "," + OTHER_UID + "," 
						+ TYPE + "," + OTHER_NAME + "," + OTHER_MOBILE + "," + OTHER_IMAGE + "," 
						+ CONTENT + "," + DATE + "," + COUNT + ")" + "values (?,?,?,?,?,?,?,?,?)", 
						new Object[]{uid, otheruid, type, otherName, otherMoblie, otherImg, content, date, count});
			}catch(Exception e){
				e.printStackTrace();
			}
		}else{
			try{
				rawWriteChat.execSQL("update " + messListTable + " set " + DATE + "=?, " + OTHER_NAME + "=?, " + OTHER_MOBILE + "=?, " + OTHER_IMAGE + "=?, " 
						+ CONTENT + "=?, " + COUNT + "=? where " + UID + "=? and " + OTHER_MOBILE + "=?", 
						new Object[]{date, otherName, otherMoblie, otherImg, content, count, uid, otherMoblie});
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		cursor.close();
	}
	
	/**
	 * 向imgs表中插入聊天数据，并返回数据id
	 * */
	private String insertImg(SQLiteDatabase selectDB, SQLiteDatabase insertDB, String uid, String imgNetBigUrl, String imgNetSmallUrl, 
			String imgLocBigUrl, String imgLocSmallUrl){
		// The new id is read back as max(imgid), which relies on the autoincrement key giving the
		// newest row the largest value. Returns null if the insert or the query throws.
		String id = null;
		Cursor cursor = null;
		try{
			insertDB.execSQL("insert into " + imgTable + "(" + IMG_NET_BIG_URL + "," + IMG_NET_SMALL_URL + "," + IMG_LOC_BIG_URL + "," + IMG_LOC_SMALL_URL + ")values (?,?,?,?)", 
					new Object[]{imgNetBigUrl, imgNetSmallUrl, imgLocBigUrl, imgLocSmallUrl});
			cursor = selectDB.rawQuery("select max(" + IMG_ID + ") as maxid from " + imgTable, null);
			while(cursor.moveToNext()){
				id = cursor.getString(cursor.getColumnIndex("maxid"));
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return id;
	}
	
	// 返回该用户最新一条聊天记录的id，没有记录时返回-1
	public int getCount(SQLiteDatabase db, String uid){
		Cursor cursor = null;
		try{
			// Only the first row is read, and with descending order that is the highest id.
			cursor = db.rawQuery("select * from " + chatTable + " where " + UID + "=? order by " + ID + " desc limit 10", 
					new String[]{String.valueOf(uid)});
			if(cursor.moveToNext()){
				return cursor.getInt(cursor.getColumnIndex(ID));
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return -1;
	}
	
	/**
	 * 获取消息列表中的未读总消息个数
	 * @param rawDB
	 * @param uid 用户唯一标识
	 * @return 获取未读信息总数
	 * */
	public int getTotalNewChatCount(SQLiteDatabase rawDB, String uid){
		int count = 0;
		// sum() always returns one row, even when nothing matches, so the loop runs exactly once.
		Cursor cursor = rawDB.rawQuery("select sum(" + COUNT + ") as total from " + messListTable +" where " + UID + " =?", new String[]{String.valueOf(uid)});
		while(cursor.moveToNext()){
			count = cursor.getInt(cursor.getColumnIndex("total"));
		}
		cursor.close();
		return count;
	}
	
	/**
	 * 通过uid和othermobile获取未读信息个数
	 * @param rawDB
	 * @param uid 用户唯一标识
	 * @param othermobile 对方号码
	 * @return 未读信息数
	 * */
	public int getNewChatCount(SQLiteDatabase rawDB, String uid, String othermobile){
		// Returns 0 when no message-list row exists for this pair.
		int total = 0;
		Cursor cursor = rawDB.rawQuery("select " + COUNT + " from " + messListTable + " where " + UID + " =? and " 
				+ OTHER_MOBILE + "=?", new String[]{String.valueOf(uid), String.valueOf(othermobile)});
		if(cursor.moveToNext()){
			total = cursor.getInt(cursor.getColumnIndex(COUNT));
		}
		cursor.close();
		return total;
	}
	
	public void cleanNewChatCount(SQLiteDatabase insertDB, SQLiteDatabase selectDB, String uid, String otherMobile){
		Cursor cursor = selectDB.rawQuery("select * from " + messListTable + " where " + UID + "=?" + 
					" and " + OTHER_MOBILE + "=?", new String[]{String.valueOf(uid), String.valueOf(otherMobile)});
		if(cursor.getCount()>0){
			// Sets the unread count of this one conversation to zero. Other conversations are left
			// untouched.
			insertDB.execSQL("update " + messListTable + " set " + COUNT + "=0" + " where " + UID + "=?" + 
					" and " + OTHER_MOBILE + "=?", new Object[]{String.valueOf(uid), String.valueOf(otherMobile)});
		}
		cursor.close();
	}
	
	public ArrayList<ChatItem> initChatList(SQLiteDatabase db, String upId, String uid, String otherMobile){
		ArrayList<ChatItem> chatList = new ArrayList<ChatItem>();
		Cursor cursor = null;
		try{
			// Rows come back in ascending id order, so the oldest message comes first.
			cursor = db.rawQuery("select * from " + chatTable + " where " + UID + "=? and " 
					+ OTHER_MOBILE + "=?" + " order by " + ID, new String[]{String.valueOf(uid), String.valueOf(otherMobile)});
			while(cursor.moveToNext()){
				int type = cursor.getInt(cursor.getColumnIndex(TYPE));
				int imgId = cursor.getInt(cursor.getColumnIndex(IMG_ID));
				ChatItem chat = new ChatItem(type, cursor.getInt(cursor.getColumnIndex(ID)),
						cursor.getLong(cursor.getColumnIndex(DATE)), cursor.getString(cursor.getColumnIndex(CONTENT)), 
						cursor.getString(cursor.getColumnIndex(OTHER_IMAGE)));
				// Only image types 2 and 3 look up imgs. Because imgid is the primary key, at most
				// one row matches, and setImg receives index 0.
				if(3==type||2==type){
					Cursor imgCursor = db.rawQuery("select * from " + imgTable + " where " + IMG_ID + "=" + imgId, null);
					while(imgCursor.moveToNext()){
						chat.setImg(0, imgCursor.getString(imgCursor.getColumnIndex(IMG_NET_BIG_URL)), 
							imgCursor.getString(imgCursor.getColumnIndex(IMG_NET_SMALL_URL)), 
							imgCursor.getString(imgCursor.getColumnIndex(IMG_LOC_BIG_URL)), 
							imgCursor.getString(imgCursor.getColumnIndex(IMG_LOC_SMALL_URL)));
					}
					imgCursor.close();
				}
				chatList.add(chat);
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return chatList;
	}
	
	@SuppressLint("SimpleDateFormat")
	public ArrayList<HashMap<String, Object>> initMessageList(SQLiteDatabase db, String uid){
		ArrayList<HashMap<String, Object>> messageList = new ArrayList<HashMap<String,Object>>();
		Cursor cursor = null;
		try{
			// Rows are read oldest first by date, and each is inserted at index 0, so the returned
			// list has the newest conversation first.
			cursor = db.rawQuery("select * from " + messListTable + " where " + UID + "=?" + 
			" order by " + DATE, new String[]{String.valueOf(uid)});
			while(cursor.moveToNext()){
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("otheruid", cursor.getString(cursor.getColumnIndex(OTHER_UID)));
				String otherName = cursor.getString(cursor.getColumnIndex(OTHER_NAME));
				String othermobile = cursor.getString(cursor.getColumnIndex(OTHER_MOBILE));
				// When no name is stored, the mobile number is shown in its place.
				if(!StringOperate.notNull(otherName)){
					otherName = othermobile;
				}
				map.put("othername", otherName);
				map.put("otherimage", cursor.getString(cursor.getColumnIndex(OTHER_IMAGE)));
				map.put("othermobile", cursor.getString(cursor.getColumnIndex(OTHER_MOBILE)));
				System.out.println("http://img.example"+cursor.getString(cursor.getColumnIndex(OTHER_IMAGE)));
				// Date is stored in seconds. For example, 1000000000 becomes 1000000000000 ms.
				Date msgDate = new Date(cursor.getLong(cursor.getColumnIndex(DATE))*1000);
				SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd");
				Date dateMsg = null;
				Date now = new Date();
				Date dateNow = null;
				try {
					// Formatting to yyyy-MM-dd and parsing back drops the time of day, so only the
					// calendar days are compared.
					dateMsg = format1.parse(format1.format(msgDate).toString());
					dateNow = format1.parse(format1.format(now).toString());
				} catch (ParseException e) {
					e.printStackTrace();
				}
				SimpleDateFormat format2;
				// A message from today (or a later day) shows only HH:mm; older ones show month
				// and day.
				if(dateMsg.after(dateNow)||dateMsg.equals(dateNow)){
					format2 = new SimpleDateFormat("HH:mm");
				}else{
					format2 = new SimpleDateFormat("MM月dd号");
				}
				String content = cursor.getString(cursor.getColumnIndex(CONTENT));
				// Content longer than 20 characters is cut to 20 plus "...". A 25-character
				// message, for example, becomes 23 characters.
				if(20<content.length()){
					content = content.substring(0, 20) + "...";
				}
				map.put("content", content);
				map.put("date", format2.format(msgDate).toString());
				map.put("count", cursor.getInt(cursor.getColumnIndex(COUNT)));
				messageList.add(0, map);
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return messageList;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Both ALTERs share one try, so if the first fails, for example because the column already
		// exists, the second is skipped. createTable still runs afterwards to add any missing
		// tables.
		if(oldVersion<newVersion){
			try{
				db.execSQL("alter table " + chatTable + " add " + SEND_TYPE + " int(10) default 0");
				db.execSQL("alter table " + chatTable + " add " + IMG_ID + " integer default -1");
			}catch(Exception e){
				e.printStackTrace();
			}
			createTable(db);
		}
	}

}

/*
 * Keeps the photos picked for a seller album in a local SQLite table, one row per photo with a
 * backend image id, a small and a big image URL, and an upload flag of 0 or 1. Each method takes
 * the SQLiteDatabase opened through this helper. Rows are found by their big image URL when they
 * are deleted, looked up or updated. initAlbumList turns the stored rows into adapter items and
 * adds an add-image tile while the list holds fewer than four entries. After an upload succeeds,
 * updatePictureInfo sets the flag and swaps in the server's URLs.
 */
package com.example.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.example.item.SellerAlbumItem;

import java.util.ArrayList;

/**
 * 将选择的照片信息添加入数据库中，
 * 数据 ：上传照片成功的项在数据库中设为true
 * 		   只能有四张图片
 * */
public class AlbumSqlite extends SQLiteOpenHelper {
	
	public static final String ALBUM_DATABASE = "albumdatabase.db";
	public static final String ALBUM_TABLE = "selleralbum";
	public static final int VERSION = 1;
	
	/**0：数据库中的id；1：相册对应后台图片id；3：缩略图片地址；4：详情图片地址**/
	public static final String ID = "id";
	public static final String IMG_ID = "img_id";
	public static final String IMG_SMALL_URL = "img_small_url";
	public static final String IMG_BIG_URL = "img_big_url";
	public static final String UPLOAD_SUCCESS = "upload_success";
	
	/**
	 * These are the only flag values initAlbumList handles; a row holding any other integer gets
	 * no item.
	 */
	public static final int UPLOAD_SUCCESS_FALSE = 0;
	public static final int UPLOAD_SUCCESS_TRUE = 1;

	public AlbumSqlite(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTalbe(db);
	}
	
	/**
	 * The create runs only if the table is missing, so calling it again keeps existing rows.
	 * Failures are printed, not thrown.
	 */
	private void createTalbe(SQLiteDatabase db){
		try{
			db.execSQL("create table if not exists " + ALBUM_TABLE + "("
					+ ID + " integer PRIMARY KEY autoincrement, "
					+ IMG_ID + " varchar(50), "
					+ IMG_SMALL_URL + " varchar(50), "
					+ IMG_BIG_URL + " varchar(50), "
					+ UPLOAD_SUCCESS + " integer)");
			}catch(Exception e){
				e.printStackTrace();
			}
	}

	/**
	 * Nothing runs on a version change; updateAlbumTable is the only path here that rebuilds the
	 * table.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
	
	/**
	 * Drops and recreates the table, discarding every stored photo. The two steps sit in separate
	 * try blocks, so the table is still created when the drop fails because no table exists.
	 */
	public void updateAlbumTable(SQLiteDatabase db){
		try{
			db.execSQL("drop table " + ALBUM_TABLE);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		try{
			createTalbe(db);
		}catch(Exception e){}
		
	}
	
	/**
	 * Values are bound to placeholders in column order, and id auto-increments. success is
	 * expected to be UPLOAD_SUCCESS_FALSE or UPLOAD_SUCCESS_TRUE.
	 */
	public void insertIntoAlbumTable(SQLiteDatabase db, String img_id, String img_small_url, String img_big_url, int success){
		try{
			db.execSQL("insert into " + ALBUM_TABLE + "(" + IMG_ID + ", " + IMG_SMALL_URL + ", " 
						+ IMG_BIG_URL + ", " + UPLOAD_SUCCESS + ") values (?, ?, ?, ?)", new Object[]{img_id, img_small_url, img_big_url, success});
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void initAlbumList(SQLiteDatabase db, ArrayList<SellerAlbumItem> albumList){
		Cursor cursor = null;
		try{
			cursor = db.rawQuery("select * from " + ALBUM_TABLE, null);
			while(cursor.moveToNext()){
				SellerAlbumItem sellerAlbumItem;
				switch(cursor.getInt(cursor.getColumnIndex(UPLOAD_SUCCESS))){
					case UPLOAD_SUCCESS_FALSE:
						sellerAlbumItem = new SellerAlbumItem(SellerAlbumItem.TYPE_LOCAL_IMG, 
								cursor.getString(cursor.getColumnIndex(IMG_ID)), 
								cursor.getString(cursor.getColumnIndex(IMG_BIG_URL)), 
								cursor.getString(cursor.getColumnIndex(IMG_BIG_URL)), 
								false);
						break;
					case UPLOAD_SUCCESS_TRUE:
						sellerAlbumItem = new SellerAlbumItem(SellerAlbumItem.TYPE_SELLER_IMG,
								cursor.getString(cursor.getColumnIndex(IMG_ID)), 
								cursor.getString(cursor.getColumnIndex(IMG_SMALL_URL)), 
								cursor.getString(cursor.getColumnIndex(IMG_BIG_URL)), 
								false);
						albumList.add(sellerAlbumItem);
						break;
					default:
						break;
				}
			}
			// albumList is not cleared first, so earlier entries count toward the limit. For
			// example, three items give four entries with the tile; four items get no tile.
			if(albumList.size()<4){
				SellerAlbumItem sellerAlbumItem = new SellerAlbumItem(SellerAlbumItem.TYPE_ADD_IMG, "", "", "", false);
				albumList.add(sellerAlbumItem);
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(cursor != null) cursor.close();
		}
	}
	
	/**
	 * Removes every row whose big URL equals the argument. An unknown URL removes nothing.
	 */
	public void deletePicture(SQLiteDatabase db, String imgBigUrl){
		try{
			db.execSQL("delete from " + ALBUM_TABLE + " where " + IMG_BIG_URL + "=?", new Object[]{imgBigUrl});
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null when no row matches or the query fails; when several rows match, the last one
	 * read wins. String.valueOf turns a null argument into the text "null".
	 */
	public String getImgSmall(SQLiteDatabase db, String imgBig){
		String imgSmall = null;
		Cursor cursor = null;
		try{
			cursor = db.rawQuery("select * from " + ALBUM_TABLE + " where " + IMG_BIG_URL + "=?", new String[]{String.valueOf(imgBig)});
			while(cursor.moveToNext()){
				imgSmall = cursor.getString(cursor.getColumnIndex(IMG_SMALL_URL));
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(cursor != null) cursor.close();
		}
		return imgSmall;
	}
	
	/**
	 * The row is matched by its old big URL, which is then replaced by imgBigNew. Later calls to
	 * deletePicture or getImgSmall must pass the new URL. The array follows placeholder order: id,
	 * flag, small URL, new big URL, old big URL.
	 */
	public void updatePictureInfo(SQLiteDatabase db, String imgBig, String imgId, String imgSmall, String imgBigNew){
		try{
			db.execSQL("update " + ALBUM_TABLE + " set " + IMG_ID + "=?, " + UPLOAD_SUCCESS + "=?, " + IMG_SMALL_URL + "=?, "
					+ IMG_BIG_URL + "=? where " + IMG_BIG_URL + "=?", new Object[]{imgId, UPLOAD_SUCCESS_TRUE, imgSmall, imgBigNew, imgBig});
		}catch(Exception e){
			e.printStackTrace();
		}
	}

}

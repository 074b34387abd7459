/*
 * Lets a seller view, add and delete up to PHOTO_COUNT album photos, shown in a grid backed by
 * albumList, which is filled from the local album database and then replaced by the server's list.
 * Adding a photo runs the gallery or camera, compresses a large and a small copy off the UI
 * thread, inserts the item before the trailing add placeholder and hands the upload to a bound
 * HttpService. Deleting asks the server first, then removes the selected items from the list, the
 * database and local storage. The ifSubmit flag links the upload, the back handlers and the
 * submit_success broadcast, which reloads the list from the database.
 */
package com.example.tuier;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import com.example.adapter.SellerAlbumAdapter;
import com.example.db.AlbumSqlite;
import com.example.etc.ImageCompress;
import com.example.etc.SetUserImage;
import com.example.etc.StringOperate;
import com.example.item.SellerAlbumItem;
import com.example.my_view.CustomDialog;
import com.example.my_view.CustomProgressDialog;
import com.example.my_view.LoadingBar;
import com.example.my_view.NoScrollGridView;
import com.example.service.HttpService;
import com.example.shared_prefs.UserInfoShared;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Holds the album state for one screen; albumList is shared by the grid adapter, the click
 * listeners, the network callbacks and the compression task, and each of them notifies or replaces
 * the adapter after changing it.
 */
public class SellerAlbumActivity extends Activity {
	/**
	 * Cap on album items: server results beyond it are dropped, and the add placeholder is
	 * appended only while the list is shorter than this.
	 */
	public final static int PHOTO_COUNT = 4 ; //默认相册最大数目
	
	private final int IMAGE_REQUEST_CODE = 1 ; //选择本地图片的请求码
	private final int CAMERA_REQUEST_CODE = 2 ; //拍照的请求码
	/**
	 * The edit button cycles through these modes; NORMAL opens or adds photos on tap, SAVE and
	 * DELETE make items selectable, and DELETE means at least one item is selected.
	 */
	private final int EDIT_TYPE_NORMAL = 0 ;
	private final int EDIT_TYPE_DELETE = 1 ;
	private final int EDIT_TYPE_SAVE = 2 ;
	private final String TYPE_NORMAL = "编辑" ;
	private final String TYPE_DELETE = "删除" ;
	private final String TYPE_SAVE = "保存" ;

	private Button back ; //返回按钮
	private Button edit ; //编辑按钮
	private NoScrollGridView albumGridView ;
	private ArrayList<SellerAlbumItem> albumList ; //相册列表
	private SellerAlbumAdapter albumAdapter ; //相册适配器
	private AlbumSqlite albumSqlite ;
	private SQLiteDatabase sqlr ; //读数据库
	private SQLiteDatabase sqlw ; //写数据库
	private UserInfoShared userInfoShared ; //用户信息
	private String sessionid ; 
	private boolean ifOurSeller ; //是否为我们的签约商户
	private LoadingBar loadingBar ;
	/**
	 * Big image path of the latest pick, rebuilt in onActivityResult from albumFilePath and
	 * cameraFileName.
	 */
	private String cameraPath ; //拍照保存路径
	/**
	 * Set when the add placeholder is tapped and read again in onActivityResult and CompressAsync,
	 * so the chosen name follows the photo through compression and upload.
	 */
	private String cameraFileName ; //相机保存的文件名
	private Event event = new Event() ;
	private IntentFilter inf ; //广播过滤器
	private String albumFilePath = Environment.getExternalStorageDirectory() + "/Tuier/photo_album/" ; //本地相册路径
	private int editType = EDIT_TYPE_NORMAL ;
	/**
	 * True from the moment an upload is handed to httpService until the submit_success broadcast
	 * arrives or the user backs out; while true, back cancels the upload instead of closing the
	 * screen.
	 */
	private boolean ifSubmit ;
	/**
	 * Stays null until onServiceConnected runs, so calls on it before binding completes throw and
	 * land in the surrounding catch blocks.
	 */
	private HttpService httpService ;

    private ServiceConnection httpServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {		
			// Keeps the service instance from the local binder so upload and cancel calls can be
			// made directly on it.
			httpService = ((HttpService.HttpBinder)service).getService() ;


		}
	} ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_seller_album);
		initValues() ;
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		MobclickAgent.onPageStart("卖家添加相册");
		MobclickAgent.onResume(this);
	}
	
	//绑定httpService
	private void bindHTTPService(){
		Intent mServiceIntent = new Intent(SellerAlbumActivity.this, HttpService.class) ;
		mServiceIntent.setAction("http");
		// BIND_AUTO_CREATE starts the service if needed; initValues also starts it explicitly, so
		// it is not tied only to this binding.
		bindService(mServiceIntent, httpServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_DEBUG_UNBIND) ;
		
	}
	
	//解除绑定httpSerivce
	private void unbindHTTPService(){
		try {
			// unbindService throws IllegalArgumentException when the connection is not bound,
			// which is ignored here so onDestroy can always proceed.
			unbindService(httpServiceConnection);
		} catch (IllegalArgumentException e) {
			
		}
	}
	
	@Override
	protected void onPause() {

		super.onPause();
		MobclickAgent.onPageEnd("卖家添加相册");
		MobclickAgent.onPause(this);
	}

	//初始化各控件
	private void initValues(){
		File albumFolder = new File(albumFilePath) ;
		userInfoShared = new UserInfoShared(SellerAlbumActivity.this) ;
		sessionid = userInfoShared.getSessionId() ;
		// Assumes the launching intent carries extras with if_ours; without extras this line
		// throws and the activity fails to start.
		ifOurSeller = SellerAlbumActivity.this.getIntent().getExtras().getBoolean("if_ours");
		albumSqlite = new AlbumSqlite(SellerAlbumActivity.this, "albumdatabase.db", null, AlbumSqlite.VERSION) ; 
		sqlr = albumSqlite.getReadableDatabase() ; //读数据库
		// Separate readable and writable handles are kept; reads in initAlbumList use sqlr, all
		// inserts and deletes use sqlw.
		sqlw = albumSqlite.getWritableDatabase() ; //写数据库
		inf = new IntentFilter("submit_success") ;
		
		back = (Button) findViewById(R.id.back) ;
		edit = (Button) findViewById(R.id.edit) ;
		albumGridView = (NoScrollGridView) findViewById(R.id.album_grid) ;
		loadingBar = (LoadingBar) findViewById(R.id.loading_bar) ;
		
		albumList = new ArrayList<SellerAlbumItem>() ;

		back.setOnClickListener(listenerBack);

		edit.setOnClickListener(listenerEdit);
		albumGridView.setOnItemClickListener(listenerItem);
		
		// Shows the stored album at once, while loadAlbumList replaces it asynchronously when the
		// server answers.
		initAlbumList() ; //在数据库中取得相册存储
		
		loadAlbumList() ; //从服务器加载相册
		
		loadingBar.setBackground(Color.TRANSPARENT) ;
		loadingBar.cancel() ;
		
		//本地图片不存在，就创建一个目录
		if(!albumFolder.exists()){
			albumFolder.mkdirs() ;
		}
		
		//初始化时若没有图片（类型2为添加按钮），就禁用编辑按钮
		if(SellerAlbumItem.TYPE_ADD_IMG == albumList.get(0).getType()){
			edit.setEnabled(false) ;
			edit.setTextColor(0xFF818193) ;
		}
		
		startService(new Intent(SellerAlbumActivity.this, HttpService.class)) ;
		
		bindHTTPService() ; // 绑定httpService
		// Registers for submit_success so a finished upload reloads the grid; onDestroy
		// unregisters it.
		registerReceiver(event, inf) ; //注册广播接收者
	}	

	//显示删除对话框
	private void showDeleteDialog(){
		final CustomDialog.Builder builder = new CustomDialog.Builder(SellerAlbumActivity.this) ;
		builder.setTitle("删除图片?") ;
		
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				// Builds the ids as a comma-terminated list and the big image paths as a
				// space-separated list, for example two selected items with ids 7 and 9 give the
				// ids string 7,9, with a trailing comma.
				String deleteImgs = "" ; 
				String deleteImgsUrl = "" ;
				int i ;
				for(i=0; i<albumList.size(); i++){
					if(albumList.get(i).getSelected()){
						deleteImgs += albumList.get(i).getImgId() + "," ;
						deleteImgsUrl += albumList.get(i).getImgBigUrl() + " " ;
					}
				}
				// The request is asynchronous, so selections are left set here; deleteImage's
				// success callback finds the items to remove by their selected flag.
				deleteImage(deleteImgs, deleteImgsUrl) ;
				
				for(i=0; i<albumList.size(); i++){
					// Turns off selectability immediately, before the server has answered, so
					// items stop showing selection controls.
					albumList.get(i).setCanSelect(false) ;
				}
				albumAdapter.notifyDataSetChanged() ;
				dialog.dismiss() ;
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss() ;
			}
		});
		Dialog dialog = builder.create() ;
		dialog.show() ;
	}
	
	//显示照相或者从本地选取图片对话框
	private void showDialog(final String image) {
		CustomDialog.Builder builder = new CustomDialog.Builder(SellerAlbumActivity.this) ;
		builder.setTitle("添加图片") ;
		
		builder.setPositiveButton("本地图片", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				SellerAlbumActivity.this.startActivityForResult(intent, IMAGE_REQUEST_CODE);
				dialog.dismiss() ;
			}
		});
		builder.setNegativeButton("拍照", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  
				if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){  
					// The camera is told to write into the album folder under the given name only
					// when external storage is mounted; onActivityResult later reads from that
					// same path.
					intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(albumFilePath, image)));  
		        } 
				SellerAlbumActivity.this.startActivityForResult(intentFromCapture, CAMERA_REQUEST_CODE);  
				dialog.dismiss() ;
				
			}
		});
		Dialog dialog = builder.create() ;
		dialog.show() ;		
	}


	
	private View.OnClickListener listenerBack = new View.OnClickListener() {
		
		public void onClick(View view) {
			try {
				// During an upload, back cancels it in the service and reloads the list from the
				// database instead of leaving the screen; any exception, such as a still null
				// httpService, is swallowed.
				if(ifSubmit){
					ifSubmit = false ;
					loadingBar.cancel() ;
					httpService.submitCancel() ;
					initAlbumList() ;
				}else{
					SellerAlbumActivity.this.finish() ;
				}
			} catch (Exception e) {
				
			}
		}
		
	};
	
	private View.OnClickListener listenerEdit = new View.OnClickListener() {
		
		public void onClick(View view) {
			// Sellers flagged by if_ours only get a toast and can never enter edit mode.
			if(ifOurSeller){
				Toast.makeText(SellerAlbumActivity.this, "签约商家不允许修改此信息", Toast.LENGTH_SHORT).show() ;
			}else{
				SellerAlbumItem sellerAlbumItem ;
				int type = albumList.get(0).getType();
				// Skips editing when the first item is of type 2, the type used for the add
				// placeholders built in this class, meaning the album is empty.
				if (2 != type) {
					switch (editType) {
					case EDIT_TYPE_NORMAL:
						
						editType = EDIT_TYPE_SAVE;
						edit.setText(TYPE_SAVE);

						// 删除图片列表中的添加按钮
						if (SellerAlbumItem.TYPE_ADD_IMG == albumList.get(
								albumList.size() - 1).getType()) {
							albumList.remove(albumList.size() - 1);
						}

						for (int i = 0; i < albumList.size(); i++) {
							albumList.get(i).setCanSelect(true);
						}

						albumAdapter.notifyDataSetChanged();
						break;
					case EDIT_TYPE_DELETE:
						showDeleteDialog();
						break;
					case EDIT_TYPE_SAVE:
						editType = EDIT_TYPE_NORMAL;
						edit.setText(TYPE_NORMAL);

						// Restores the add placeholder only if there is room; with four photos the
						// list stays at four and no add tile appears.
						if (PHOTO_COUNT > albumList.size()) {
							sellerAlbumItem = new SellerAlbumItem(
									2, "", "", "",
									false);
							albumList.add(sellerAlbumItem);
						}

						for (int i = 0; i < albumList.size(); i++) {
							sellerAlbumItem = albumList.get(i);
							sellerAlbumItem.setCanSelect(false);
						}
						albumAdapter.notifyDataSetChanged();
						break;
					}
				}
			}
		}
	};
	
	private AdapterView.OnItemClickListener listenerItem = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int posision, long ID) {
			SellerAlbumItem sellerAlbumItem = albumList.get(posision);
			switch (editType) {
			case EDIT_TYPE_NORMAL:
				// In normal mode tapping the placeholder starts adding a photo, while tapping a
				// photo opens the pager on it.
				if (SellerAlbumItem.TYPE_ADD_IMG == albumList.get(posision).getType()) {
					if(ifOurSeller){
						Toast.makeText(SellerAlbumActivity.this, "签约商家不允许修改此信息", Toast.LENGTH_SHORT).show() ;
					} else {
						// A fresh UUID name is chosen per add attempt and kept in cameraFileName
						// for the result and upload steps.
						cameraFileName = StringOperate.getUUID() + ".jpg";
						showDialog(cameraFileName) ;
					}
				} 
				else {
					TuierApplication listApplication = (TuierApplication) getApplication();
					// The pager gets the list through the application object rather than the
					// intent, so it sees the same item objects.
					listApplication.setImageList(albumList);

					Intent intent = new Intent(SellerAlbumActivity.this,
							SellerAlbumViewPagerActivity.class);
					int albumListSize = albumList.size();
					intent.putExtra("posision", posision);
					int total = albumListSize;
					// total counts only real photos: for a list of two photos plus the add tile,
					// size 3 gives total 2.
					if (SellerAlbumItem.TYPE_ADD_IMG == albumList.get(albumListSize - 1).getType()) {
						total = albumListSize - 1 ;
					} 
					intent.putExtra("total", total);
					startActivity(intent);
				}
				break;
			case EDIT_TYPE_DELETE:
			case EDIT_TYPE_SAVE:
				if (sellerAlbumItem.getSelected()) {
					sellerAlbumItem.setSelected(false);
				} else {
					sellerAlbumItem.setSelected(true);
				}

				// After each toggle the mode is recomputed: SAVE when nothing is selected, DELETE
				// as soon as any item is selected, which decides what the edit button does next.
				editType = EDIT_TYPE_SAVE;
				edit.setText(TYPE_SAVE);

				for (int i = 0; i < albumList.size(); i++) {
					if (albumList.get(i).getSelected()) {
						editType = EDIT_TYPE_DELETE;
						edit.setText(TYPE_DELETE);
					}
				}

				albumAdapter.notifyDataSetChanged();
				break;
			}
		}
	};
	
	//初始化相册列表
	private void initAlbumList(){
		// Clears and refills the same list object from the database, then creates a new adapter on
		// it so the grid redraws from scratch.
		albumList.clear() ;
		albumSqlite.initAlbumList(sqlr, albumList) ;
		albumAdapter = new SellerAlbumAdapter(albumList, SellerAlbumActivity.this) ;
		albumGridView.setAdapter(albumAdapter) ;
	}
	
	//从服务器上取得相册列表
	private void loadAlbumList(){
		HttpUtils http = new HttpUtils() ;
		String url = "https://d.photoapp.example/api1/seller/get_verify?sessionid=" + sessionid ;
		// Cache expiry 0 forces a fresh request each time this screen loads.
		http.configCurrentHttpCacheExpiry(0) ;
		http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject info = (JSONObject) new JSONTokener(responseInfo.result).nextValue();
					if(info.getBoolean("success")){
						JSONArray jsonArray = info.getJSONArray("data");
						albumList.clear() ;
						// Called before any inserts so the table is brought in line with the
						// server response rather than mixed with older rows.
						albumSqlite.updateAlbumTable(sqlw) ;
						SellerAlbumItem sellerAlbumItem ;
						String imgId ;
						String imgSmallUrl ;
						String imgBigUrl ;
						
						// Reads at most PHOTO_COUNT entries; a response with six images keeps only
						// the first four.
						for(int i=0; i<jsonArray.length() && i<PHOTO_COUNT; i++){
							JSONObject imageJson = (JSONObject) jsonArray.opt(i) ;
							imgId = imageJson.getString("image_id") ;
							imgSmallUrl = imageJson.getString("image_small") ;
							imgBigUrl = imageJson.getString("image_big") ;
							sellerAlbumItem = new SellerAlbumItem(SellerAlbumItem.TYPE_SELLER_IMG, imgId, 
									imgSmallUrl, imgBigUrl, false) ;
							// Server photos are stored with flag 1, whereas locally added ones in
							// CompressAsync are stored with 0.
							albumSqlite.insertIntoAlbumTable(sqlw, imgId, imgSmallUrl, imgBigUrl, 1);
							albumList.add(sellerAlbumItem);
						}

						// The placeholder is appended only when fewer than PHOTO_COUNT photos came
						// back, so the grid never shows an add tile beside a full album.
						if (albumList.size() < PHOTO_COUNT) {
							sellerAlbumItem = new SellerAlbumItem(
									2, "", "", "",
									false);
							albumList.add(sellerAlbumItem);
						}

						albumAdapter = new SellerAlbumAdapter(albumList,
								SellerAlbumActivity.this);

						// Enables editing only when the first item is a real photo, and greys the
						// button otherwise.
						if (SellerAlbumItem.TYPE_ADD_IMG == albumList.get(0).getType()) {
							edit.setEnabled(false);
							edit.setTextColor(0xFF818193);
						} else {
							edit.setEnabled(true);
							edit.setTextColor(0xFF545454);
						}
						
						albumGridView.setAdapter(albumAdapter);
					}else{
						showError(info.getString("msg")) ;
					}
				} catch (Exception e) {
					e.printStackTrace();
					showError("网络不给力！") ;
				}	

			}

			public void onFailure(HttpException error, String msg) {
				showError("网络不给力！") ;
			}
			
			private void showError(String error){
				Toast.makeText(SellerAlbumActivity.this, error, Toast.LENGTH_SHORT).show() ;
			}
		});
	}
	
	//删除图片
	private void deleteImage(String deleteImgs, final String deleteImgsUrl){
		HttpUtils http = new HttpUtils() ;
		// Ids are sent as the comma-terminated string built in showDeleteDialog, trailing comma
		// included.
		String url = "https://d.photoapp.example/api1/seller/delete_verify?sessionid=" + sessionid + "&image_ids=" + deleteImgs ;
		http.configCurrentHttpCacheExpiry(0) ;
		http.configSoTimeout(20000) ;
		http.send(HttpRequest.HttpMethod.GET, url , new RequestCallBack<String>() {
			private CustomProgressDialog progressDialog = new CustomProgressDialog(SellerAlbumActivity.this);
			
			@Override
			public void onStart() {
				super.onStart();
				// A non-cancelable progress dialog blocks further taps until showError or
				// onSuccess cancels it.
				progressDialog.setCancelable(false) ;
				progressDialog.show() ;
			}
			
			public void onSuccess(ResponseInfo<String> responseInfo) {
				progressDialog.cancel() ;
				try {
					JSONObject info = (JSONObject) new JSONTokener(responseInfo.result).nextValue();
					if(info.getBoolean("success")){
						String deleteImgBigUrl ;
						int i = 0 ;

						// The index only advances when nothing is removed, because removing shifts
						// the next item into position i; this way consecutive selected items are
						// all deleted.
						while(i < albumList.size()){
							if(albumList.get(i).getSelected()){
								deleteImgBigUrl = albumList.get(i).getImgBigUrl() ;
								albumSqlite.deletePicture(sqlw, deleteImgBigUrl) ; //从数据库中删除
								albumList.remove(i) ; //从链表中删除
							}else{
								i++ ;
							}
						}
						
						//检查列表中是否有末尾的添加按钮
						i = albumList.size() ;
						// After deletion the list always ends with an add tile; this also covers
						// an emptied list, where i is 0 and get would not be reached.
						if(i<=0 || SellerAlbumItem.TYPE_ADD_IMG != albumList.get(i-1).getType()){
							SellerAlbumItem sellerAlbumItem = new SellerAlbumItem(SellerAlbumItem.TYPE_ADD_IMG, "", "", "", false) ;
							albumList.add(sellerAlbumItem) ;
						}
						
						//删除本地文件
						try {
							// split drops the trailing empty piece left by the final space, so
							// only real paths are processed.
							String[] deleteImgsUrls = deleteImgsUrl.split(" ") ;
							File file ;
							File baseFolder = new File(StringOperate.TuierPath) ;

							for(i=0; i<deleteImgsUrls.length; i++){
								file = new File(StringOperate.TuierPath + deleteImgsUrls[i]) ;
								// Paths whose canonical form lies outside TuierPath are skipped
								// and never deleted.
								if(!isInsideFolder(baseFolder, file)){
									continue ;
								}
								if(file.exists()){
									file.delete() ;
								}
							}
						} catch (Exception e) {
							e.printStackTrace() ;
						}
						
						// Returns to normal mode; the placeholder added above is what the grid
						// shows as the add tile again.
						editType = EDIT_TYPE_NORMAL ;
						albumAdapter.notifyDataSetChanged() ;
						edit.setText(TYPE_NORMAL) ;
						
						if(SellerAlbumItem.TYPE_ADD_IMG == albumList.get(0).getType()){
							edit.setEnabled(false) ;
							edit.setTextColor(0xFF818193) ;
						}else{
							edit.setEnabled(true) ;
							edit.setTextColor(0xFF545454) ;
						}
					}else{
						showError(info.getString("msg")) ;
					}
				} catch (Exception e) {
					e.printStackTrace();
					showError("网络不给力！") ;
				}
			}

			public void onFailure(HttpException error, String msg) {
				showError("网络不给力！") ;
			}
			
			private void showError(String error){
				// Cancels the progress dialog here so every error path, including onFailure,
				// closes it.
				progressDialog.cancel() ;
				Toast.makeText(SellerAlbumActivity.this, error, Toast.LENGTH_SHORT).show() ;
			}
		});
	}
	
	//判断文件是否位于指定目录之内
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String folderPath = folder.getCanonicalPath() ;
		// The trailing separator makes the prefix test match whole folder names only, so a folder
		// photo does not match a sibling such as photo2.
		if(!folderPath.endsWith(File.separator)){
			folderPath += File.separator ;
		}
		// Canonical paths resolve dot-dot segments and links before comparing, so a path like
		// base/../x is judged by where it really points.
		return file.getCanonicalPath().startsWith(folderPath) ;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);  
		// A cancelled pick or capture leaves the list untouched; no file is written or uploaded.
		if (resultCode == RESULT_CANCELED) { 
			return;
		}
		
		switch (requestCode) {
		case IMAGE_REQUEST_CODE:
				try {
					Uri originalUri = data.getData();
					String imgSmallPath = StringOperate.TuierPath + "photo_album/" + StringOperate.getUUID() + ".jpg" ;
					String[] imgs = {MediaStore.Images.Media.DATA}; 
					// The picked content URI is resolved to a file path through the MediaStore
					// DATA column; the cursor is closed in finally even if the column is missing.
					Cursor cursor = getContentResolver().query(originalUri, imgs, null, null, null);
					String path ;
					try {
						int index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						cursor.moveToFirst();	
						path = cursor.getString(index);
					} finally {
						cursor.close() ;
					}
					// The gallery image is copied into the album folder under cameraFileName, so
					// uploads use the same naming as camera shots.
					cameraPath = albumFilePath + cameraFileName ;
					new CompressAsync().execute(path, cameraPath, imgSmallPath) ;

				} catch (Exception e) {
					e.printStackTrace() ;
					Toast.makeText(SellerAlbumActivity.this, "抱歉，无法上传该类图片", Toast.LENGTH_LONG).show() ;
				}
			break;
		case CAMERA_REQUEST_CODE:
			String imgSmallPath = StringOperate.TuierPath + "photo_album/" + StringOperate.getUUID() + ".jpg" ;
			cameraPath = albumFilePath + cameraFileName ;
			// For camera shots the source and the big destination are the same file, so the big
			// copy is written over the original capture.
			new CompressAsync().execute(cameraPath, cameraPath, imgSmallPath) ;
			break;
		}
	}

	@Override
	public void onBackPressed() {
		try {
			if(ifSubmit){
				ifSubmit = false ;
				loadingBar.cancel() ;
				httpService.submitCancel() ;
				initAlbumList() ;
			}else{
				SellerAlbumActivity.this.finish() ;
			}
		} catch (Exception e) {
			
		}
	}

	@Override
	protected void onDestroy() {
		unbindHTTPService() ;
		try {
			unregisterReceiver(event) ; //注销广播接收者
		} catch (IllegalArgumentException e) {
			
		}
		super.onDestroy();
	}
	
	/**
	 * Produces the large and small copies off the UI thread, then on the UI thread adds the item,
	 * stores it and starts the upload; its fields shadow the activity's cameraPath.
	 */
	private class CompressAsync extends AsyncTask<String, String, Integer> {
		private String cameraPath ;
		private String srcPath ;
		private String imgSmallPath ;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingBar.show() ;
		}
		
		@Override
		protected Integer doInBackground(String... params) {
			srcPath = params[0] ;
			cameraPath = params[1] ;
			imgSmallPath = params[2] ;
			ImageCompress.getimage(srcPath, cameraPath, 1) ; //大图
			ImageCompress.getimage(srcPath, imgSmallPath, 2) ; //小图
			// Fixes orientation on the big copy only, after it has been written.
			SetUserImage.recovcerAngle(cameraPath);
			return null;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Assumes the last item is the add placeholder and inserts the new photo just before
			// it.
			int currentPosision = albumList.size() - 1 ;
			SellerAlbumItem sellerAlbumItem = new SellerAlbumItem(SellerAlbumItem.TYPE_LOCAL_IMG, "", imgSmallPath, cameraPath, false) ;
			albumList.add(currentPosision, sellerAlbumItem) ;
			
			// Caps the list: with three photos plus the tile, size 4 gives position 3, the insert
			// makes five items, and since 3 plus 1 equals PHOTO_COUNT the tile at index 4 is
			// removed, leaving four photos.
			if(PHOTO_COUNT == (currentPosision + 1) ){
				albumList.remove(PHOTO_COUNT) ;
			}
			
			if(SellerAlbumItem.TYPE_ADD_IMG == albumList.get(0).getType()){
				edit.setEnabled(false) ;
				edit.setTextColor(0xFF818193) ;
			}else{
				edit.setEnabled(true) ;
				edit.setTextColor(0xFF545454) ;
			}
			
			albumAdapter.notifyDataSetChanged() ;
			
			albumSqlite.insertIntoAlbumTable(sqlw, "", imgSmallPath, cameraPath, 0) ;
			
			//调用Service，提交图片
			try {
				// A failure to start the upload, including a not yet bound service, is only
				// logged; ifSubmit is still set below.
				httpService.imageSubmit(cameraFileName, cameraPath) ;
			} catch (Exception e) {
				e.printStackTrace();
			}

			ifSubmit = true ;
			// The loading bar stays up until the submit_success broadcast or a back press cancels
			// it.
			loadingBar.show() ;
		}
	}
	
	//广播接收者类
	private class Event extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// Reloads from the database, so the list reflects whatever the upload stored there,
			// and clears the pending upload state.
			initAlbumList() ;
			ifSubmit = false ;
			loadingBar.cancel() ;
		}
		
	}

}

/*
 * Uploads one camera image with the user's session id. On success, it moves the local big and
 * small files into album folders at server-supplied relative paths and records the server ids and
 * URLs in AlbumSqlite, keyed by the local camera path. Success and error both send the same
 * BROADCAST_SUBMIT_SUCCESS broadcast; errors also show a toast. Only the latest request handle is
 * kept, so submitCancel and onDestroy can cancel only that one. The databases are opened in
 * onCreate and closed in onDestroy.
 */
package com.example.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.example.db.AlbumSqlite;
import com.example.etc.StringOperate;
import com.example.shared_prefs.UserInfoShared;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;
import org.json.JSONTokener;

@SuppressLint("HandlerLeak") 
public class HttpService extends Service {
	private UserInfoShared userInfoShared;
	private String sessionid;
	private IBinder iBinder = new HttpBinder();
	private SQLiteDatabase sqlr;
	private SQLiteDatabase sqlw;
	private AlbumSqlite albumSqlite;
	/**
	 * arg1 value and Bundle keys the handler below expects in order to retry an upload.
	 */
	private static final int MSG_ERROR_INTERNET = 0;
	private static final String CAMERA_NAME = "camera_name";
	private static final String CAMERA_PATH = "camera_path";
	private Intent broadIntent;
	public static final String BROADCAST_SUBMIT_SUCCESS = "submit_success";
	/**
	 * Overwritten by each imageSubmit call, so it refers only to the most recent upload.
	 */
	private HttpHandler<String> httpHandler;
	
	@Override
	public IBinder onBind(Intent intent) {
		return iBinder;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		initValues();
	}
	
	/**
	 * Cancels the last upload before closing the databases; sqlr is closed separately only when it
	 * is a different object from sqlw.
	 */
	@Override
	public void onDestroy() {
		submitCancel();
		if (sqlw != null) {
			sqlw.close();
		}
		if (sqlr != null && sqlr != sqlw) {
			sqlr.close();
		}
		super.onDestroy();
	}
	
	private void initValues() {
		albumSqlite = new AlbumSqlite(this, "albumdatabase.db", null, AlbumSqlite.VERSION);
    	userInfoShared = new UserInfoShared(this);
    	sessionid = userInfoShared.getSessionId();
    	sqlr = albumSqlite.getReadableDatabase();
    	sqlw = albumSqlite.getWritableDatabase();
    	broadIntent = new Intent();
    	broadIntent.setAction(BROADCAST_SUBMIT_SUCCESS);
	}
	
	public class HttpBinder extends Binder {
		public HttpService getService(){
			return HttpService.this;
		}
	}
	
	// 向服务器上传图片
	public void imageSubmit(final String cameraFileName, final String cameraPath) {
		// The session id is read again here so an upload uses the current value, not the one read
		// at service creation.
		HttpUtils http = new HttpUtils();
    	String url = "https://api.example/api1/seller/upload_verify";
    	RequestParams params = new RequestParams();
    	sessionid = userInfoShared.getSessionId();
    	// The form field is named after the camera file name, and the response data is keyed by
    	// that same name.
    	params.addBodyParameter(cameraFileName, new File(cameraPath));
    	params.addBodyParameter("sessionid", sessionid);

        //设置http请求缓存过期时间
        http.configCurrentHttpCacheExpiry(3 * 1000);
        // The handle is stored so that submitCancel can stop this upload.
        httpHandler = http.send(HttpRequest.HttpMethod.POST, url,
                params,
                new RequestCallBack<String>() {
                	
                	/**
                	 * 上传进度
                	 */
                	@Override
                	public void onLoading(long total, long current, boolean isUploading){
                		super.onLoading(total, current, isUploading);
                		// Progress is printed only for the upload phase of the request.
                		if (isUploading) {
                			System.out.println(current + " / " + total);
                		}
                	}
                	
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                    	try {
							JSONTokener jsonParser = new JSONTokener(responseInfo.result);
							// Expected shape: success, plus data whose text parses to an object
							// mapping the file name to image_small, image_big and image_id.
							JSONObject info = (JSONObject) jsonParser.nextValue();
							Boolean success = info.getBoolean("success");
							if (success == true) {
								JSONTokener jsonParser1 = new JSONTokener(info.getString("data"));
								JSONObject info1 = (JSONObject) jsonParser1.nextValue();
								JSONTokener jsonParser2 = new JSONTokener(info1.getString(cameraFileName));
	                    		JSONObject info2 = (JSONObject) jsonParser2.nextValue();
	                    		
	                    		File sourceFile = new File(cameraPath);
	                    		
	                    		String imgSmallUrl = info2.getString("image_small");
	                    		String imgBigUrl = info2.getString("image_big");
	                    		String imgId = info2.getString("image_id");
	                    		
	                    		// 大图存放的路径
	                    		String pathBig = StringOperate.TuierPath_NO_SLASH + imgBigUrl;
	                    		
	                    		// 得到小图的路径
	                    		String pathSmall = albumSqlite.getImgSmall(sqlr, cameraPath);
	                    		
	                    		File imgSmallFile = new File(pathSmall);
	                    		
	                    		// 大图存放的路径
	                    		File bigDestinationPath = new File(StringOperate.AlbumPath);
	                    		
	                    		// 小图存放的路径
	                    		File smallDestinationPath = new File(StringOperate.AlbumSmallPath);
	                    		
 	                    		// 如果路径不存在则创建
	                    		if (bigDestinationPath.exists() == false) {
	                    			bigDestinationPath.mkdirs();
	                    		}
	                    		
	                    		if (smallDestinationPath.exists() == false) {
	                    			smallDestinationPath.mkdirs();
	                    		}
	                    		
	                    		File bigDestinationFile = new File(pathBig);
	                    		File smallDestinationFile = new File(StringOperate.TuierPath_NO_SLASH + imgSmallUrl);
	                    		
	                    		File tuierBase = new File(StringOperate.TuierPath_NO_SLASH);
	                    		// Canonical paths resolve ".." segments, so a server path that
	                    		// escapes the base folder raises an IOException. That goes to the
	                    		// outer catch and reports "上传失败" before anything is updated or
	                    		// moved.
	                    		if (!isInsideDir(tuierBase, bigDestinationFile)
	                    				|| !isInsideDir(tuierBase, smallDestinationFile)) {
	                    			throw new IOException("image path outside of base folder");
	                    		}
	                    		
	                    		// 更新图片信息到数据库
	                    		albumSqlite.updatePictureInfo(sqlw, cameraPath, imgId, imgSmallUrl, imgBigUrl);
	                    		
	                    		try {
	                    			// renameTo signals failure through its return value, so this
	                    			// catch sees only thrown exceptions.
	                    			sourceFile.renameTo(bigDestinationFile);
	                    			imgSmallFile.renameTo(smallDestinationFile);
	                    		} catch (Exception e) {
	                    			e.printStackTrace();
	                    		}
	                    		sendBroadcast(broadIntent);
							} else {
								onError(info.getString("msg"));
							}
						} catch (Exception e) {
							e.printStackTrace();
							onError("上传失败");
						} 
                    }
                    
                    
                    @Override
                    public void onFailure(HttpException error, String msg) {
                    	onError("网络不给力！");
                    }
                    
                    // Sends the same broadcast as success, so receivers refresh either way, then
                    // shows the message as a toast.
                    private void onError(String error) {
                    	sendBroadcast(broadIntent);
                    	Toast.makeText(HttpService.this, error, Toast.LENGTH_SHORT).show();
                    }
                });
	}
	
	/**
	 * Appending a separator to the base path stops a sibling such as "/a/tx" from matching base
	 * "/a/t". The base path itself returns false, because "/a/t" does not start with "/a/t/".
	 */
	private static boolean isInsideDir(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.startsWith(prefix);
	}
	
	/**
	 * Does nothing when no upload has been sent; exceptions thrown by cancel are ignored.
	 */
	public void submitCancel() {
		try {
			if (httpHandler != null) {
				httpHandler.cancel();
			}
		} catch (Exception e) {
			
		}
	}

	/**
	 * Retries an upload when a message arrives whose arg1 is MSG_ERROR_INTERNET, using the file
	 * name and path stored in its Bundle.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			String cameraFileName = msg.getData().getString(CAMERA_NAME);
			String cameraPath = msg.getData().getString(CAMERA_PATH);
			
			switch (msg.arg1) {
			case MSG_ERROR_INTERNET :
				imageSubmit(cameraFileName, cameraPath);
			}
		}
	};
}

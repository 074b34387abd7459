/*
 * Runs a one-to-one chat screen. On create it reads the current user and the chat partner from
 * shared preferences, binds to ChatService and opens the local chat database. It rebuilds the
 * message list from that database on start, on a "newchat" broadcast and after each successful
 * send. Text goes straight through the bound service. A picked or captured photo is compressed
 * into a big and a small copy on a background task, the big copy is uploaded over HTTP, and the
 * returned URLs are sent as an image message.
 */
package com.example.tuier;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.adapter.ChatAdapter;
import com.example.db.ChatSqlite;
import com.example.etc.ImageCompress;
import com.example.etc.SetUserImage;
import com.example.etc.StringOperate;
import com.example.item.ChatItem;
import com.example.my_view.CustomProgressDialog;
import com.example.service.ChatService;
import com.example.service.IConnectionStatusCallback;
import com.example.shared_prefs.OtherInfoShared;
import com.example.shared_prefs.UserInfoShared;
import com.example.smack.BindXMPPService;
import com.example.smack.UnBindXMPPService;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;
import org.json.JSONTokener;

public class ChatActivity extends Activity implements
		IConnectionStatusCallback {

	/**
	 * Partner mobile of the visible chat: set in onResume and reset to an empty string in onPause,
	 * so it is empty whenever this screen is not resumed.
	 */
	public static String OTHER_MOBILE = "";
	/**
	 * Set to the newest instance in initValues; onDestroy clears it only if it still points at
	 * that instance, so an older activity's teardown leaves a newer one's reference alone.
	 */
	public static ChatActivity instance = null;

	private String userId;
	private String userImg;

	private ChatSqlite chatSqlite;// 数据库SQLite
	/**
	 * Write and read handles from the same helper; most ChatSqlite calls here take both.
	 */
	private SQLiteDatabase sqlw;
	private SQLiteDatabase sqlr;

	public final int COUNT_NULL = -1;

	private TextView otherNameTextView;
	private EditText chatEditText;
	private Button back, sendButton, sendImg, album, camera;
	private ListView chatListView;
	private RelativeLayout optionLayout;

	private ArrayList<ChatItem> chatList;
	private ChatAdapter chatAdapter;// 对话的数据适配器

	private String otherUid;// 显示对方的UID
	private String otherName;// 显示对方的名称
	private String otherMobile;
	private String otherImg;// 对方的头像地址

	private final int IMAGE_REQUEST_CODE = 1;
	private final int CAMERA_REQUEST_CODE = 2;

	/**
	 * Holds camera captures and the big compressed copies; initValues creates the directory.
	 */
	private String albumFilePath = Environment.getExternalStorageDirectory()
			+ "/Tuier/photo_album/";// 图片保存到SD卡的地址

	private String cameraPath;

	private String imgNetBigUrl;
	private String imgNetSmallUrl;
	/**
	 * Filled in by CompressAsync and read by the image branch of sendMsg, so they always describe
	 * the most recently compressed image.
	 */
	private String imgBigPath;
	private String imgSmallPath;

	/**
	 * File the next camera capture is written to; onActivityResult picks a new name after each
	 * capture, so later photos do not overwrite earlier ones.
	 */
	private String cameraFileName = StringOperate.getUUID() + ".jpg";// 图片名

	private UserInfoShared userInfoShared;
	private OtherInfoShared otherInfoShared;

	/**
	 * True while the image option panel is hidden; the image button toggles it, and the back key
	 * closes the panel before it finishes the screen.
	 */
	private boolean addImg = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);

		initValues();
	}

	@Override
	protected void onStart() {
		super.onStart();
		IntentFilter inf = new IntentFilter("newchat");
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Registered here and unregistered in onStop, so chat broadcasts refresh the list only
		// while the screen is started.
		registerReceiver(event, inf);
		mNotificationManager.cancel(ChatService.NOTIFY_ID);
		// Dismisses the chat notification and zeroes this partner's unread count each time the
		// screen comes to the front. The list is then reloaded to pick up messages stored while it
		// was stopped.
		chatSqlite.cleanNewChatCount(sqlw, sqlr, userId, otherMobile);
		initChatList();
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		// Paired with the unregister in onPause.
		registerReceiver(internetStatusReceiver, mFilter);
		ChatActivity.OTHER_MOBILE = otherMobile;
		MobclickAgent.onPageStart("聊天界面"); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			// Wrapped in try because unregistering a receiver that is not registered throws.
			unregisterReceiver(internetStatusReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		ChatActivity.OTHER_MOBILE = "";
		MobclickAgent.onPageEnd("聊天界面");
		MobclickAgent.onPause(this);
	};

	private void initValues() {
		instance = this;// 当前实例
		userInfoShared = new UserInfoShared(this);
		otherInfoShared = new OtherInfoShared(this);

		// These values must be read before initChatList runs, because it queries by userId and
		// otherMobile and uses userImg.
		userId = userInfoShared.getUserId();
		userImg = userInfoShared.getUserImg();
		otherUid = otherInfoShared.getOtherId();
		otherName = otherInfoShared.getOtherName();
		otherMobile = otherInfoShared.getOtherMobile();
		otherImg = otherInfoShared.getOtherImg();

		// Binding completes asynchronously, and chatService stays null until onServiceConnected
		// runs.
		BindXMPPService.bindXMPPService(this, mServiceConnection);

		chatSqlite = new ChatSqlite(this, "chatdatabase.db", null, ChatSqlite.Version);
		sqlw = chatSqlite.getWritableDatabase();
		sqlr = chatSqlite.getReadableDatabase();

		optionLayout = (RelativeLayout) findViewById(R.id.option_layout);
		otherNameTextView = (TextView) findViewById(R.id.name_text);
		chatEditText = (EditText) findViewById(R.id.chat_edit);
		back = (Button) findViewById(R.id.back);
		sendButton = (Button) findViewById(R.id.send_button);
		sendImg = (Button) findViewById(R.id.send_img);
		album = (Button) findViewById(R.id.album);
		camera = (Button) findViewById(R.id.camera);
		chatListView = (ListView) findViewById(R.id.chat_list);

		otherNameTextView.setText(otherName);

		back.setOnClickListener(listenerBack);
		sendButton.setOnClickListener(listenerSend);
		sendImg.setOnClickListener(listenerSendImg);
		album.setOnClickListener(listenerAlbum);
		camera.setOnClickListener(listenerCamera);
		chatEditText.addTextChangedListener(watcherChat);
		chatEditText.setOnTouchListener(touchListenerChatEdit);

		chatSqlite.cleanNewChatCount(sqlw, sqlr, userId, otherMobile);
		new File(albumFilePath).mkdirs();// 拍照和压缩图片的保存目录

		// Must be non-null before initChatList, which clears the current list before replacing it.
		chatList = new ArrayList<ChatItem>();
		initChatList();

	}

	private void initChatList() {
		// Replaces the list with a fresh copy from the database and builds a new adapter instead
		// of notifying the old one. Selecting position size scrolls to the newest message.
		chatList.clear();
		chatList = chatSqlite.initChatList(sqlr, userImg, userId, otherMobile);
		chatAdapter = new ChatAdapter(chatList, this);
		chatListView.setAdapter(chatAdapter);
		chatListView.setSelection(chatList.size());
	}

	/** 显示或隐藏图片选项 */
	private void addImg(boolean add) {
		// Opening the panel also hides the soft keyboard, using the window token of the focused
		// view.
		if (add) {
			addImg = false;
			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
			optionLayout.setVisibility(View.VISIBLE);
		} else {
			addImg = true;
			optionLayout.setVisibility(View.GONE);
		}
	}

	/** 发送消息 */
	private void sendMsg(int msgType, String imgBigUrl, String imgSmallUrl) {
		// msgType 0 sends the text in the edit box and msgType 2 sends an image with the given
		// URLs; any other value does nothing.
		String message = chatEditText.getText().toString();

		Date dt = new Date();
		// Seconds since the epoch, stored as text; for example 12,345,678 ms becomes "12345".
		long lSysTime = dt.getTime() / 1000;

		int count = chatSqlite.getCount(sqlr, otherUid);

		String date = lSysTime + "";

		if (count != 0) {
			count++;
		}

		switch (msgType) {
		case 0:
			if (!"".equals(message)) {
				// The message is stored only after the service reports that it was sent. On
				// failure the text stays in the box so the user can retry.
				if (chatService != null && chatService.sendMessage(otherMobile, message)) {
					// Stored twice: once as a chat row of this msgType in the conversation, and
					// once in the message table with type 0.
					chatSqlite.insertChat(sqlw, sqlr, userId, otherUid,
							msgType, otherName, otherMobile, otherImg,
							userImg, message, date, 0, null, null, null, null);

					chatSqlite.insertMsg(sqlw, sqlr, userId, otherUid,
							0, otherName, otherMobile,
							otherImg, message, date, 0);

					chatList.clear();
					chatList = chatSqlite.initChatList(sqlr, userImg, userId,
							otherMobile);
					chatAdapter = new ChatAdapter(chatList, this);
					chatListView.setAdapter(chatAdapter);
					chatListView.setSelection(chatList.size());
					// Clearing the box also fires watcherChat, which disables the send button.
					chatEditText.setText("");
				} else {
					Toast.makeText(this, "网络不给力！", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case 2:
			// The body is a fixed text, the URLs come from the upload, and the local paths are the
			// ones CompressAsync last set.
			if (chatService.sendMessage(otherMobile, "图片", imgBigUrl, imgSmallUrl)) {
				chatSqlite.insertChat(sqlw, sqlr, userId, otherUid, msgType,
						otherName, otherMobile, otherImg, userImg, "图片", date,
						0, imgBigUrl, imgSmallUrl, imgBigPath, imgSmallPath);

				chatSqlite.insertMsg(sqlw, sqlr, userId, otherUid,
						0, otherName, otherMobile, otherImg,
						"图片", date, 0);

				chatList.clear();
				chatList = chatSqlite.initChatList(sqlr, userImg, userId,
						otherMobile);
				chatAdapter = new ChatAdapter(chatList, this);
				chatListView.setAdapter(chatAdapter);
				chatListView.setSelection(chatList.size());
			} else {
				Toast.makeText(this, "网络不给力！", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	/**
	 * Uploads the file at forder together with the session id as a multipart POST. On a reply
	 * whose success flag is true, it reads url and th_url from its data member and sends them as
	 * an image message.
	 */
	public void imageSubmit(final String flag, final String forder) {
		HttpUtils http = new HttpUtils();
		String url = "https://chat.example/api1/personal/xmpp_img";
		RequestParams params = new RequestParams();
		String sessionid = userInfoShared.getSessionId();
		params.addBodyParameter("img", new File(forder));
		params.addBodyParameter("sessionid", sessionid);
		// Zero cache expiry, so a cached reply is never reused for this upload.
		http.configCurrentHttpCacheExpiry(0L);
		http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

			private CustomProgressDialog progressDialog;

			@Override
			public void onStart() {
				super.onStart();
				progressDialog = new CustomProgressDialog(ChatActivity.this);
				// The dialog cannot be dismissed by the user, so every outcome must reach cancel:
				// onSuccess does directly and every error path goes through onError.
				progressDialog.setCancelable(false);
				progressDialog.show();
			}

			@Override
			public void onLoading(long total, long current, boolean isUploading) {
				super.onLoading(total, current, isUploading);
				if (isUploading) {
					System.out.println(current + " / " + total);
				}
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				progressDialog.cancel();
				System.out.println(responseInfo.result);
				try {
					JSONTokener jsonParser = new JSONTokener(
							responseInfo.result);
					JSONObject info = (JSONObject) jsonParser.nextValue();
					if (info.getBoolean("success")) {
						// The data member is read as text and parsed a second time into an object.
						JSONTokener dataTokener = new JSONTokener(
								info.getString("data"));
						JSONObject data = (JSONObject) dataTokener.nextValue();
						imgNetBigUrl = data.getString("url");
						imgNetSmallUrl = data.getString("th_url");
						System.out.println(imgNetBigUrl);
						System.out.println(imgNetSmallUrl);
						sendMsg(2, imgNetBigUrl,
								imgNetSmallUrl);
					} else {
						onError(info.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Any parse error, such as a missing key or a reply that is not an object,
					// ends in the same upload-failure toast.
					onError("上传失败");
				}

			}

			@Override
			public void onFailure(HttpException error, String msg) {
				onError("网络不给力！");
			}

			private void onError(String error) {
				progressDialog.cancel();
				Toast.makeText(ChatActivity.this, error, Toast.LENGTH_SHORT)
						.show();
			}
		});
	}

	/** 实现各种onClicklister */
	private View.OnClickListener listenerBack = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	}, listenerSend = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Blank input is ignored, matching the send button, which watcherChat enables only for
			// non-blank text.
			if (StringOperate.notNull(chatEditText.getText().toString())) {
				sendMsg(0, null, null);
			}
		}
	}, listenerSendImg = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (addImg) {
				addImg(true);
			} else {
				addImg(false);
			}
		}
	}, listenerAlbum = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// 运行相册
			Intent intent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			// The chosen image comes back to onActivityResult under IMAGE_REQUEST_CODE.
			startActivityForResult(intent, IMAGE_REQUEST_CODE);
		}
	}, listenerCamera = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// 启动相机
			Intent intentFromCapture = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			// 判断存储卡是否可用，存储拍照图片
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				// When storage is mounted, the camera writes to albumFilePath/cameraFileName, the
				// same path onActivityResult later compresses.
				intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri
						.fromFile(new File(albumFilePath, cameraFileName)));

			}
			startActivityForResult(intentFromCapture, CAMERA_REQUEST_CODE);
		}
	};

	private View.OnTouchListener touchListenerChatEdit = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Touching the text box closes the image panel. Returning false lets the box still
				// take focus and place the cursor.
				addImg(false);
			}
			return false;
		}
	};

	private TextWatcher watcherChat = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Keeps the send button enabled only while the box holds non-blank text.
			String chat = chatEditText.getText().toString();
			if (StringOperate.notNull(chat)) {
				sendButton.setEnabled(true);
			} else {
				sendButton.setEnabled(false);
			}
		}
	};

	/** 广播 */
	class Event extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Any broadcast reloads the whole list from the database; the intent's contents are
			// not read.
			initChatList();
		}
	}

	public BroadcastReceiver internetStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					ConnectivityManager.CONNECTIVITY_ACTION)) {
				ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetInfo = connectivityManager
						.getActiveNetworkInfo();
				// When a network becomes available and the service is bound, logs in again with
				// the user's mobile; with no active network it only shows a toast.
				if (activeNetInfo != null && activeNetInfo.isAvailable()) {
					if (chatService != null) {
						chatService.Login(userInfoShared.getUserMobile(),
								"CHAT_PASSWORD_PLACEHOLDER");
					}
				} else {
					Toast.makeText(ChatActivity.this, "网络不给力！",
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	private ChatService chatService;

	ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Registers this activity for connection status callbacks, which
			// connectionStatusChanged receives.
			chatService = ((ChatService.ChatBinder) service).getService();
			chatService.registerConnectionStatusCallback(ChatActivity.this);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Unregisters the callback before dropping the reference, so later calls see null and
			// skip the service.
			chatService.unRegisterConnectionStatusCallback();
			chatService = null;
		}
	};

	/**
	 * Created along with the activity, so it exists before onStart registers it.
	 */
	private Event event = new Event();

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 取消选择时不处理
		if (resultCode == RESULT_CANCELED) {
			return;
		}

		switch (requestCode) {
		case IMAGE_REQUEST_CODE:
			try {
				// Resolves the picked content Uri to a file path through the DATA column. A null
				// result, an empty cursor or a missing column lands in the catch and shows the
				// long toast.
				Uri originalUri = data.getData();

				// This local name hides the field; the field itself is set later, in
				// CompressAsync.
				String imgSmallPath = StringOperate.TuierPath
						+ "photo_album/"
						+ StringOperate.getUUID()
						+ ".jpg";
				String[] imgs = { MediaStore.Images.Media.DATA };
				// 游标
				Cursor cursor = managedQuery(originalUri, imgs, null, null,
						null);
				// 索引值
				int index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				// 路径
				String path = cursor.getString(index);

				// 图片路径
				cameraPath = albumFilePath + StringOperate.getUUID() + ".jpg";
				new CompressAsync().execute(path, cameraPath, imgSmallPath);
			} catch (Exception e) {
				e.printStackTrace();
				Toast toast = Toast.makeText(this, "抱歉，无法上传该类图片",
						Toast.LENGTH_LONG);
				toast.show();
			}
			break;

		case CAMERA_REQUEST_CODE:
			String imgSmallPath = StringOperate.TuierPath + "photo_album/"
					+ StringOperate.getUUID() + ".jpg";

			// 图片路径
			cameraPath = albumFilePath + cameraFileName;
			// Source and big destination are the same path, so the compressed big copy replaces
			// the captured file.
			new CompressAsync().execute(cameraPath, cameraPath, imgSmallPath);
			// The name is changed only after the task has been given the old path, so the next
			// capture goes to a new file.
			cameraFileName = StringOperate.getUUID() + ".jpg";
			break;
		}
	}

	// 压缩处理
	private class CompressAsync extends AsyncTask<String, String, Integer> {

		private String srcPath;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... params) {
			// Arguments are, in order, the source, the big destination and the small destination.
			// Both destinations are stored in the shared fields that the image send reads later.
			srcPath = params[0];
			imgBigPath = params[1];
			imgSmallPath = params[2];
			ImageCompress.getimage(srcPath, imgBigPath, 1);
			ImageCompress.getimage(srcPath, imgSmallPath, 2);
			// Both copies get recovcerAngle applied before the big one is uploaded.
			SetUserImage.recovcerAngle(imgBigPath);
			SetUserImage.recovcerAngle(imgSmallPath);

			// Starts the upload of the big copy; the task returns nothing, and onPostExecute does
			// no work.
			imageSubmit("chat_img", imgBigPath);
			return null;
		};

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
		};
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with the registerReceiver call in onStart.
		unregisterReceiver(event);
	}

	@Override
	protected void onDestroy() {
		// Releases the service binding made in initValues before the activity is torn down.
		UnBindXMPPService.unbindXMPPService(this, mServiceConnection);
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public void connectionStatusChanged(int connectedState, String reason) {

	}

	@Override
	public void onBackPressed() {
		// Back first closes an open image panel; a second press finishes the screen.
		if (addImg) {
			finish();
		} else {
			addImg(false);
		}
	}

}

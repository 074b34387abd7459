/*
 * Keeps one chat session for the signed-in user through SmackOption, saves incoming messages to a
 * local SQLite database, and announces them with a notification or a broadcast. Clients bind
 * through ChatBinder, call Login, which connects on a worker thread, and then call sendMessage.
 * newMessage takes each incoming message to insertMsg, either directly from the sender data in its
 * JSON subject or after an HTTP profile lookup by mobile number. The fields smackOption, otherId,
 * otherName and otherImg are shared across calls: smackOption is null when there is no session,
 * and the other* fields are overwritten by each incoming message and by each lookup callback.
 * loginOut asks the server whether the session is still valid and, on status 410, forces a logout
 * and resets the stored user data.
 */
package com.example.service;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.WindowManager;

import com.example.db.ChatSqlite;
import com.example.db.PersonalInfoSqlite;
import com.example.etc.StringOperate;
import com.example.exception.XXPPException;
import com.example.my_view.CustomDialog;
import com.example.shared_prefs.OtherInfoShared;
import com.example.shared_prefs.UserInfoShared;
import com.example.smack.SmackOption;
import com.example.tuier.ChatActivity;
import com.example.tuier.MainActivity;
import com.example.tuier.R;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.utils.L;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smackx.packet.DelayInfo;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ChatService extends Service{
	
	// 连接状态相关常量
	public static final String LOGOUT = "logout";
	public static final String LOGIN_FAILED = "login failed";
	public static final String NETWORK_ERROR = "network error";
	public static final String DISCONNECTED_WITHOUT_WARNING = "disconnected without warning";
	public static final String PONG_TIMEOUT = "pong timeout";
	public NotificationManager mNotificationManager;
	/**
	 * One fixed id, so each new-message notification replaces the previous one, and logout removes
	 * it with a single cancel call.
	 */
	public static final int NOTIFY_ID = 127001;
	public static final int CONNECTED = 0;
	public static final int DISCONNECTED = -1;
	public static final int CONNECTING = 1;
	/**
	 * Keys read from the JSON object carried in the message subject named USER_INFO.
	 */
	public static final String MESSAGE = "message";
	public static final String USER_INFO = "user_info";
	public static final String UID = "uid";
	public static final String NICKNAME = "nickname";
	public static final String USER_IMG = "img";
	public static final String IMG_SMALL_URL = "img_small";
	public static final String IMG_BIG_URL = "img_big";
	public static final String MSG_TYPE = "msg_type";
	public static final String CHAT_SERVICE = "chat";
	/**
	 * BROADCAST_CHAT is sent when a message belongs to the conversation in
	 * ChatActivity.OTHER_MOBILE; BROADCAST_NEWS is sent for other senders and after logout.
	 */
	public static final String BROADCAST_CHAT = "newchat";
	public static final String BROADCAST_NEWS = "news";
	private String userId;
	private String nickname;
	private String userImg;
	/**
	 * Sender fields shared by newMessage and the HTTP callbacks in getUserInfo; a callback reads
	 * their values when it fires, not when its request was sent.
	 */
	private String otherId = "";
	private String otherName = "";
	private String otherImg = "";
	private Intent broadIntent;
	private Intent newsBroadIntent;
	private ChatSqlite chatSqlite;
	private SQLiteDatabase sqlw;
	private SQLiteDatabase sqlr;
	private OtherInfoShared otherInfoShared;
	private SmackOption smackOption;
	/**
	 * Builder created once in initValues and reused, so each notification keeps the earlier
	 * settings and overrides only the text, title and intent.
	 */
	private NotificationCompat.Builder mBuilder;
	private IBinder mBinder = new ChatBinder();
	private UserInfoShared userInfoShared;
	/**
	 * Created during service construction on the main thread; postConnectionScuessed uses it to
	 * move the success callback off the login thread.
	 */
	private Handler mMainHandler = new Handler();
	/**
	 * Non-null while a login attempt is running; the attempt clears it itself, or logout clears it
	 * after interrupting the attempt.
	 */
	private Thread mConnectingThread;
	private IConnectionStatusCallback mConnectionStatusCallback;
	
	/**
	 * Holds a single listener, so registering replaces any earlier one; in this class only
	 * connectionScuessed invokes it.
	 */
	public void registerConnectionStatusCallback(IConnectionStatusCallback cb) {
        mConnectionStatusCallback = cb;
   }
	
	public void unRegisterConnectionStatusCallback() {
        mConnectionStatusCallback = null;
   }
	
	private int mConnectedState = DISCONNECTED;
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	public class ChatBinder extends Binder {
		public ChatService getService() {
			return ChatService.this;
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		initValues();
	}
	
	@SuppressLint("InlinedApi") 
	public void initValues() {
		userInfoShared = new UserInfoShared(this);
		otherInfoShared = new OtherInfoShared(this);
		userId = userInfoShared.getUserId();
		nickname = userInfoShared.getUserName();
		userImg = userInfoShared.getUserImg();
		broadIntent = new Intent();
		newsBroadIntent = new Intent();
		chatSqlite = new ChatSqlite(this, "chatdatabase.db", null, ChatSqlite.Version);
		sqlw = chatSqlite.getWritableDatabase();
		sqlr = chatSqlite.getReadableDatabase();
		broadIntent.setAction(BROADCAST_CHAT);
		newsBroadIntent.setAction(BROADCAST_NEWS);
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);   
		mBuilder = new NotificationCompat.Builder(this);
		mBuilder.setSmallIcon(R.drawable.tuier)
			.setDefaults(Notification.DEFAULT_ALL)
			.setWhen(System.currentTimeMillis())
			.setPriority(Notification.PRIORITY_DEFAULT);
	}
	
	/**
	 * Does nothing while a session object exists. Otherwise it runs getSmackOption and login on a
	 * new thread. A failed login or an XXPPException sets smackOption back to null, so a later
	 * call can try again.
	 */
	public void Login(final String account, final String password){
		if (smackOption == null) {
			mConnectingThread = new Thread() {
				@Override
	            public void run() {
					try {
						smackOption = SmackOption.getSmackOption(ChatService.this);
						if (smackOption.login(account, password)) {
							postConnectionScuessed();
						} else {
							smackOption = null;
						}
					} catch (XXPPException e) {
						e.printStackTrace();
						smackOption = null;
					} finally {
			        	// Reads the field into a local because logout may set it to null at the
			        	// same moment; the lock on the thread object matches the one logout takes.
			        	Thread connectingThread = mConnectingThread;
			        	if (connectingThread != null) {
							synchronized (connectingThread) {
								mConnectingThread = null;
							}
						}
			        }
	            }
	        };
	        mConnectingThread.start();
		}
	}
	
	/**
	 * Interrupts a login still in progress and waits up to 5 seconds for it, then logs the session
	 * out if one exists. Returns false when there is no session. smackOption is not cleared here;
	 * connectionFailed with LOGOUT does that.
	 */
	public boolean logout() {
		boolean isLogout = false;
		Thread connectingThread = mConnectingThread;
		if (connectingThread != null) {
			synchronized (connectingThread) {
				try {
					connectingThread.interrupt();
					connectingThread.join(5000);
				} catch (InterruptedException e) {
					L.e("doDisconnect: failed catching connecting thread");
				} finally {
					mConnectingThread = null;
				}
			}
		}
		if (smackOption != null) {
			isLogout = smackOption.logout();
			sendBroadcast(newsBroadIntent);
			mNotificationManager.cancel(NOTIFY_ID);
		}
		return isLogout;
	}
	
	/**
	 * Every reason marks the state DISCONNECTED, but only LOGOUT drops the session and stops the
	 * service; this method does not notify the registered callback.
	 */
	public void connectionFailed(String reason) {
        mConnectedState = DISCONNECTED;
        if (LOGOUT.equals(reason)) {
			smackOption = null;
			stopSelf();
        }
	}
	
	private void postConnectionScuessed() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                connectionScuessed();
            }
        });
}

private void connectionScuessed() {
        mConnectedState = CONNECTED;
        if (mConnectionStatusCallback != null) {
                mConnectionStatusCallback.connectionStatusChanged(mConnectedState, "");
        }
}
	
	/**
	 * Sends a plain text message as type 1 with no image URLs; returns false when there is no
	 * session.
	 */
	public boolean sendMessage(String user, String message) {
		boolean isSend = true;
		userId = userInfoShared.getUserId();
		nickname = userInfoShared.getUserName();
		userImg = userInfoShared.getUserImg();
		if (smackOption != null) {
			isSend = smackOption.sendMessage(user, message, userId, nickname, userImg, 1, null, null);
		} else { 
			isSend = false;
		}
		return isSend;
	}
	
	/**
	 * Same as the text variant, but sends type 3 and passes the big and small image URLs.
	 */
	public boolean sendMessage(String user, String message, String imgBigUrl, String imgSmallUrl) {
		boolean isSend = true;
		userId = userInfoShared.getUserId();
		nickname = userInfoShared.getUserName();
		userImg = userInfoShared.getUserImg();
		if (smackOption != null) {
			isSend = smackOption.sendMessage(user, message, userId, nickname, userImg, 3, imgBigUrl, imgSmallUrl);
		} else { 
			isSend = false;
		}
		return isSend;
	}
	
	public void sendFail() {
		
	}
	
	public boolean isAuthenticated() {
		boolean isAuthenticated = false;
		if (smackOption != null) {
			isAuthenticated = smackOption.isAuthenticated();
		}
		return isAuthenticated;
	}
	
	@SuppressLint("DefaultLocale") 
	public void newMessage(Message msg) {
		XMPPError error = msg.getError();
		String subject = msg.getSubject(USER_INFO);
		String message = msg.getBody();
		
		// Skips only messages whose error code is 503; messages without an error and those with
		// any other code are processed.
		if (error == null || 503 != error.getCode()) {
			userId = userInfoShared.getUserId();
			userImg = userInfoShared.getUserImg();
			
			// 对方的手机号码
			String otherMobile = msg.getFrom().split("/")[0];
	        otherMobile = otherMobile.toLowerCase();
	        otherMobile = StringOperate.getJIDMobile(otherMobile);
	        
	        // 接收的时间
	        DelayInfo timestamp = (DelayInfo) msg.getExtension("delay",
	        		"urn:xmpp:delay");
	        long ts;
	        if (timestamp == null) {
	            timestamp = (DelayInfo) msg.getExtension("x", "jabber:x:delay");
	        }
	        if (timestamp != null) {
	            ts = timestamp.getStamp().getTime();
	        } else {
	            ts = System.currentTimeMillis();
	        }
	        // Stored as whole seconds in a string, for example 12345678 ms becomes "12345".
	        String data = ts / 1000 + "";
	        
	        // 接收的消息类型
	        int msgType;
	        
			// The subject must be a JSON object with msg_type, uid, nickname, img, img_big and
			// img_small. Any missing key, non-JSON text or non-object value ends in the catch
			// block.
			try {
				JSONTokener jsonParser = new JSONTokener(subject);
				JSONObject info = (JSONObject) jsonParser.nextValue();
				msgType = info.getInt(MSG_TYPE);
				
				otherId = info.getString(UID);
				otherName = info.getString(NICKNAME);
				otherImg = info.getString(USER_IMG);
				
				String imgNetBigUrl = info.getString(IMG_BIG_URL);
	            String imgNetSmallUrl = info.getString(IMG_SMALL_URL);
	            
				insertMsg(otherId, otherImg, otherName, otherMobile, message, data, imgNetBigUrl, imgNetSmallUrl, msgType);
			} catch (Exception e) {
				e.printStackTrace();
				// Fallback: uses the mobile number as the name and fetches the profile over HTTP.
				// The insert then happens later in getUserInfo's callbacks, always as message type
				// 1.
				otherName = otherMobile;
				otherId = "";
				otherImg = "";
				getUserInfo(otherMobile, message, data);
			}
	        
		}
	}
	
	private void getUserInfo(final String otherMobile, final String message, final String data) {
		HttpUtils http = new HttpUtils();
		// Lookup is keyed by the sender's mobile number taken from the message address.
		String url = "http://api.example/api1/get_user_info?mobile=" + otherMobile;
		userId = userInfoShared.getUserId();
		userImg = userInfoShared.getUserImg();
		
		
		// 设置http请求缓存过期时间
		http.configCurrentHttpCacheExpiry(30 * 1000);
		
		// Both callbacks call insertMsg, so the message is stored whether or not the lookup
		// succeeds; only the sender details differ.
		http.send(HttpRequest.HttpMethod.GET, url,
		        new RequestCallBack<String>() {
		            @Override
		            public void onStart() {
		            	super.onStart();
		            }
		            
		            @Override
		            public void onSuccess(ResponseInfo<String> responseInfo) {
		            	
		            	JSONTokener jsonParser = new JSONTokener(responseInfo.result);
						
						try {
							JSONObject info = (JSONObject) jsonParser.nextValue();
							Boolean success = info.getBoolean("success");
							
							if (success == true) {
								// The data value is turned back into text and parsed again to
								// obtain the profile object.
								JSONTokener jsonParser1 = new JSONTokener(info.get("data").toString());
								JSONObject info1 = (JSONObject) jsonParser1.nextValue();
								otherId = info1.getString("uid");
								otherName = info1.getString("nickname");
								otherImg = info1.getString("img");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Runs after the try block as well, so when success is false or parsing
						// fails, the sender fields keep whatever values they hold at this moment.
						insertMsg(otherId, otherImg, otherName, otherMobile, message, data, null, null, 1);
		            }


		            @Override
		            public void onFailure(HttpException error, String msg) {
		                insertMsg(otherId, otherImg, otherName, otherMobile, message, data, null, null, 1);
		            }
		        });
	}

		// 插入一条消息记录
	private void insertMsg(String otherId, String otherImg, String otherName, String otherMobile, String message, String data, String imgNetBigUrl, String imgNetSmallUrl, int msgType) {
		// The row's sequence number is the stored count for otherId plus one, for example 4 stored
		// rows give 5.
		chatSqlite.insertChat(sqlr, sqlw, userId, otherId, msgType, otherName, otherMobile, otherImg, userImg, message, data, chatSqlite.getCount(sqlr, otherId) + 1, imgNetBigUrl, imgNetSmallUrl, null, null);
		
		// Changes only the parameter, so the shared otherName field is not affected; it supplies
		// the notification text when no name is known.
		if (!StringOperate.notNull(otherName)) {
			otherName = otherMobile;
		}
		
		mBuilder.setAutoCancel(true)
        
		.setTicker(otherName + "来消息啦\n" + message);
		mBuilder.setContentText(otherName + " : " + message);
		
		Intent resultIntent = new Intent("android.intent.action.ChatActivity"); 
		// NEW_TASK is needed to start an activity from a service context; CLEAR_TOP reuses an
		// existing ChatActivity instance.
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP); 
		
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                resultIntent, 0);
		mBuilder.setContentIntent(pendingIntent);
		
		// A message from the mobile held in ChatActivity.OTHER_MOBILE gets unread count 0 and a
		// BROADCAST_CHAT broadcast. Other senders are remembered in OtherInfoShared, get an
		// incremented unread count and trigger a notification plus BROADCAST_NEWS.
		if (!ChatActivity.OTHER_MOBILE.equals(otherMobile)) {
			otherInfoShared.setOtherId(otherId);
			otherInfoShared.setOtherName(otherName);
			otherInfoShared.setOtherMobile(otherMobile);
			otherInfoShared.setOtherImg(otherImg);
			// The sender's unread count is incremented before the insert, for example 2 unread
			// become 3.
			int newsCount = chatSqlite.getNewChatCount(sqlr, userId, otherMobile);
			newsCount++;
			chatSqlite.insertMsg(sqlw, sqlr, userId, otherId, msgType, otherName, otherMobile, otherImg, message, data, newsCount);
			// The title counts unread messages across all senders after this insert.
			String noticeTitle = "您有" + chatSqlite.getTotalNewChatCount(sqlr, userId) + "条新消息";
			mBuilder.setContentTitle(noticeTitle);
			mNotificationManager.notify(NOTIFY_ID, mBuilder.build());
			
			sendBroadcast(newsBroadIntent);
		} else {
			int newsCount = 0;
			chatSqlite.insertMsg(sqlw, sqlr, userId, otherId, msgType, otherName, otherMobile, otherImg, message, data, newsCount);
			sendBroadcast(broadIntent);
		}
	}
	
	/**
	 * Checks whether the stored session id is still accepted by the server. A success response
	 * only closes the database. A failure with HTTP status 410 logs out, wipes the personal data
	 * and shows a dialog that returns to MainActivity.
	 */
	public void loginOut() {
		HttpUtils http = new HttpUtils();
		// Local instances that shadow the fields of the same names; the anonymous callback below
		// uses these locals.
		final UserInfoShared userInfoShared = new UserInfoShared(this);
		final OtherInfoShared otherInfoShared = new OtherInfoShared(this);
		final PersonalInfoSqlite personalInfoSqlite = new PersonalInfoSqlite(this, "personal_info_db", null, PersonalInfoSqlite.VERSION);
		final SQLiteDatabase sqlw = personalInfoSqlite.getWritableDatabase();
		String url;
		String sessionid = userInfoShared.getSessionId();
		url = "https://api.example/api1/personal/index?sessionid=" + sessionid;
		
		// 设置http请求缓存过期时间
		http.configCurrentHttpCacheExpiry(0 * 1000);
		
		http.send(HttpRequest.HttpMethod.GET, url,
		        new RequestCallBack<String>() {

		            @Override
		            public void onSuccess(ResponseInfo<String> responseInfo) {
		            	personalInfoSqlite.close();
		            }

		            @Override
		            public void onFailure(HttpException error, String msg) {
		            	try {
		            		// For xUtils failures this code holds the HTTP status of the response.
		            		int statusCode = error.getExceptionCode();
							if (410 == statusCode){
								// 强制下线
								logout();
								
								// 重置个人信息
								personalInfoSqlite.resetPersonalInfo(sqlw);
								personalInfoSqlite.resetSellerInfo(sqlw);
								userInfoShared.clearUserInfo();
								otherInfoShared.clearOtherInfo();
								sendBroadcast(newsBroadIntent);
								
								CustomDialog.Builder builder = new CustomDialog.Builder(ChatService.this.getApplicationContext());
								builder.setTitle("腿儿帐号在其他设备上登陆");
								builder.setPositiveButton("知道了", new android.content.DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int arg1) {
										Intent intent = new Intent(ChatService.this, MainActivity.class);
										dialog.dismiss();
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(intent);
										
									}
								});
								Dialog alertDialog = builder.create();
								// A service context has no activity window, so the dialog needs a
								// system alert window type to be shown at all.
								alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
								alertDialog.show();
							}
		            	} catch (Exception e) {
		            		e.printStackTrace();
		            	} finally {
		            		personalInfoSqlite.close();
		            	}
		            	
		            }
		        });
	}
	
}

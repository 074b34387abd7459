/*
 * Settings screen of the personal center, which opens info pages, clears the cache, and logs the
 * user off or exits the app. onCreate binds ChatService through BindXMPPService, and once the
 * connection arrives this activity registers itself as the connection status callback; onDestroy
 * unbinds and stops the service. Five info rows each start AboutUsActivity with a title and a
 * server path under the TITLE and URL keys. Cache clearing runs on a worker thread and reports its
 * result to the main-thread handler through msg.arg1. Log off and exit share logOff, which calls
 * the logout endpoint and, on success, wipes the local databases, preferences and chat login
 * before closing screens.
 */
package com.example.tuier;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.example.db.AlbumSqlite;
import com.example.db.PersonalInfoSqlite;
import com.example.etc.ClearCache;
import com.example.my_view.CustomDialog;
import com.example.my_view.CustomProgressDialog;
import com.example.my_view.LoadingBar;
import com.example.service.ChatService;
import com.example.service.IConnectionStatusCallback;
import com.example.shared_prefs.OtherInfoShared;
import com.example.shared_prefs.UserInfoShared;
import com.example.smack.BindXMPPService;
import com.example.smack.UnBindXMPPService;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 	个人中心设置界面
 *	通过Sqlite存储个人信息{@link com.example.db.PersonalInfoSqlite},这样方便存取
 *	通过UserInfoShared和OtherInfoShared来存储一些明确的数据，可以更加方便取用
 */
@SuppressLint("HandlerLeak")
public class PersonalSettingActivity extends Activity implements IConnectionStatusCallback{

	//个人信息数据库
	private PersonalInfoSqlite personalInfoSqlite;
	//储存用户信息的key-values键值对
	private UserInfoShared userInfoShared;
	//存储其他信息的key-values键值对
	private OtherInfoShared otherInfoShared;
	//储存用户登录所需要的session
	private String sessionid;
	//返回键
	private Button backButton;
	//注销按钮
	private Button logOff;
	//退出应用按钮
	private Button exitApp;
	//关于我们按钮
	private RelativeLayout aboutUsLayout;
	//支付安全按钮
	private RelativeLayout safeLayout;
	//联系我们按钮
	private RelativeLayout contactUsLayout;
	//使用协议按钮
	private RelativeLayout userLawLayout;
	//使用帮助
	private RelativeLayout helpLayout;
	//自定义进度条
	private CustomProgressDialog progressDialog;
	//数据库，用来重置数据库
	private SQLiteDatabase sqlw;
	//XMPPService的连接
	private ChatService chatService;
	//自定义的loadingbar
	private LoadingBar loadingBar;
	//清除缓存布局
	private RelativeLayout clearCacheLayout;
    /**
     * Extra keys under which the info rows pass the page title and its path.
     */
    public static final String TITLE = "title";
    public static final String URL = "url";
    //清理缓存的结果值
	public static final int CLEAR_FALSE = 0;
	/**
	 * Sent as msg.arg1 by the clearing thread, and handleMessage acts only on this value and
	 * CLEAR_FALSE.
	 */
	public static final int CLEAR_SUCCESS = 1;
	//服务连接
	ServiceConnection mServiceConnection = new ServiceConnection() {
		// Runs asynchronously after bindXMPPService. Until then chatService is null, and both the
		// logOff success path and onDestroy dereference it.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// 获取Service的onBinder返回的实例
			chatService = ((ChatService.ChatBinder) service).getService();
			// 注册接口
			chatService.registerConnectionStatusCallback(PersonalSettingActivity.this);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// 取消接口注册
			chatService.unRegisterConnectionStatusCallback();
			// Set to null after unregistering, so later uses can see that the service is gone.
			chatService = null;
		}
	};

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_setting);
		// Binding starts before the views are set up, and the connection arrives later through
		// mServiceConnection.
		BindXMPPService.bindXMPPService(this, mServiceConnection);
		initValues();
	}
	
    @Override
    protected void onResume() {
    	super.onResume();
    	// This page name must match the onPageEnd call in onPause so the analytics page session
    	// pairs up.
    	MobclickAgent.onPageStart("个人中心设置");
    	MobclickAgent.onResume(this);
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	MobclickAgent.onPageEnd("个人中心设置");
    	MobclickAgent.onPause(this);
    }
	
	/*
	 * 初始化所有值和xml组件
	 */
	private void initValues()
	{
		userInfoShared = new UserInfoShared(this);
		otherInfoShared = new OtherInfoShared(this);
		personalInfoSqlite = new PersonalInfoSqlite(this, "personal_info_db", null, PersonalInfoSqlite.VERSION);
		// Writable handle kept for the life of the activity and used by the resets in logOff.
		sqlw = personalInfoSqlite.getWritableDatabase();
		// Read once here, so logOff sends this snapshot even if the stored session changes later.
		sessionid = userInfoShared.getSessionId();
		loadingBar = (LoadingBar)this.findViewById(R.id.loading_bar);
		progressDialog = new CustomProgressDialog(this);
		backButton = (Button)findViewById(R.id.back);
		logOff = (Button)findViewById(R.id.log_off);
		exitApp = (Button)findViewById(R.id.exit);
		aboutUsLayout = (RelativeLayout)findViewById(R.id.about_us_layout);
		safeLayout = (RelativeLayout)findViewById(R.id.safe_layout);
		contactUsLayout = (RelativeLayout)findViewById(R.id.contace_us_layout);
		userLawLayout = (RelativeLayout)findViewById(R.id.user_law_layout);
		helpLayout = (RelativeLayout)findViewById(R.id.help_layout);
		clearCacheLayout = (RelativeLayout)findViewById(R.id.clear_cache_layout);
		// Hidden at start. It is shown only while a cache clear runs, and the handler hides it
		// again.
		loadingBar.cancel();
		backButton.setOnClickListener(listenerBack);
		logOff.setOnClickListener(listenerLogOff);
		exitApp.setOnClickListener(listenerExitApp);
		aboutUsLayout.setOnClickListener(listenerAboutUs);
		safeLayout.setOnClickListener(listenerSafe);
		contactUsLayout.setOnClickListener(listenerContaceUs);
		userLawLayout.setOnClickListener(listenerUserLaw);
		helpLayout.setOnClickListener(listenerHelp);
		clearCacheLayout.setOnClickListener(listenerClearCache);
	}
	/*
	 * 返回上个界面
	 */
	private View.OnClickListener listenerBack = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			finish();
		}
	};
	/*
	 * 注销当前用户，防止其他用户登录，出现读取数据错误问题。
	 * 需要重置缓存和数据库数据，退出ChatService（推送所用到的Service）
	 * 退出当前界面，退出个人中心界面
	 */
	private View.OnClickListener listenerLogOff = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// false means that after a successful logout only this screen and the personal center
			// close, and the app keeps running.
			logOff(false);
		}
	};
	/*
	 * 注销当前用户信息，退出程序，下次使用，需要进来登录。
	 */
	private View.OnClickListener listenerExitApp = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			logOff(true);
		}
	};
	/*
	 * 关于我们界面，需要传入参数--- 标题和HTML文档地址，跳转到AboutUsActivity。
	 */
	private View.OnClickListener listenerAboutUs = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent intent = new Intent(PersonalSettingActivity.this,AboutUsActivity.class);
			intent.putExtra(TITLE, "关于示例应用");
			// The URL extras are server paths, not full addresses, and each row differs only in
			// its title and path.
			intent.putExtra(URL, "/api1/about");
			startActivity(intent);
		}
	};
	/*
	 * 支付安全界面，需要传入参数--- 标题和HTML文档地址，跳转到AboutUsActivity。
	 */
	private View.OnClickListener listenerSafe = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent intent = new Intent(PersonalSettingActivity.this,AboutUsActivity.class);
			intent.putExtra(TITLE, "支付安全");
			intent.putExtra(URL, "/api1/safe");
			startActivity(intent);
		}
	};
	/*
	* 联系我们界面，需要传入参数--- 标题和HTML文档地址，跳转到AboutUsActivity。
	 */
	private View.OnClickListener listenerContaceUs = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent intent = new Intent(PersonalSettingActivity.this,AboutUsActivity.class);
			intent.putExtra(TITLE, "联系我们");
			intent.putExtra(URL, "/api1/contact");
			startActivity(intent);
		}
	};
	/*
	 * 用户协议界面，需要传入参数--- 标题和HTML文档地址，跳转到AboutUsActivity。
	 */
	private View.OnClickListener listenerUserLaw = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent intent = new Intent(PersonalSettingActivity.this,AboutUsActivity.class);
			intent.putExtra(TITLE, "用户协议");
			intent.putExtra(URL, "/api1/get_agreement");
			startActivity(intent);
		}
	};
	/*
	 * 使用帮助，需要传入参数--- 标题和HTML文档地址，跳转到AboutUsActivity。
	 */
	private View.OnClickListener listenerHelp = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent intent = new Intent(PersonalSettingActivity.this,AboutUsActivity.class);
			intent.putExtra(TITLE, "使用帮助");
			intent.putExtra(URL, "/static/help.html");
			startActivity(intent);
		}
	};
	/*
	 * 清除缓存按钮绑定监听器
	 */
	private View.OnClickListener listenerClearCache = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			CustomDialog.Builder builder = new CustomDialog.Builder(PersonalSettingActivity.this);
			builder.setTitle("清除缓存");
			builder.setMessage("根据文件大小清理时间从几秒到几十秒钟不等，请耐心等待。");
			builder.setPositiveButton("清除", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Shown on the UI thread before the worker starts, so the bar stays visible
					// for the whole clear.
					loadingBar.show();
					new Thread(new Runnable() {
						@Override
						public void run() {
							// Runs off the UI thread because clearing can take tens of seconds.
							// The result is passed back instead of touching views from here.
							boolean clearSuccess = ClearCache.clearCache();
							Message msg = new Message();
							if(clearSuccess)
							{
								msg.arg1 = CLEAR_SUCCESS;
							}
							else
							{
								msg.arg1 = CLEAR_FALSE;
							}
							// handler was created on the main thread along with the activity, so
							// handleMessage runs there and can update the loading bar and show
							// toasts.
							handler.sendMessage(msg);
						}
					}).start();
					// The dialog closes right away while the worker keeps running.
					dialog.dismiss();
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			Dialog dialog = builder.create();
			dialog.show();
		}
	};
	/*
	 * 清除缓存的handler，只用于清理成功失败提醒
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			// Each message the worker sends carries one of the two CLEAR_ values, and both
			// branches hide the loading bar before showing their toast.
			switch(msg.arg1)
			{
			case CLEAR_FALSE:
				loadingBar.cancel();
				Toast.makeText(PersonalSettingActivity.this, "清理失败，请重试", Toast.LENGTH_SHORT).show();
				break;
			case CLEAR_SUCCESS:
				loadingBar.cancel();
				Toast.makeText(PersonalSettingActivity.this, "清理完成", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	/**
	 * 统一退出登录跳转处理
	 * 
	 * @param ifExit 是否退出程序
	 */
	private void logOff(final boolean ifExit)
	{
		// A new HttpUtils is created for each call. The GET below runs asynchronously, and its
		// callbacks drive the progress dialog and the toasts.
		HttpUtils http = new HttpUtils();
		// The session id read in initValues is appended as a query parameter without encoding.
		String url = "https://api.example/api1/logout?sessionid=" + sessionid;
		http.send(HttpRequest.HttpMethod.GET, url,
			new RequestCallBack<String>() {
				
				@Override
				public void onStart() {
					super.onStart();
					progressDialog.setMsg("正在注销...");
					// Made non-cancellable so the user cannot back out while the logout request is
					// in flight.
					progressDialog.setCancelable(false);
					progressDialog.show();
				}
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					try
					{
						JSONTokener jsonParser = new JSONTokener(responseInfo.result);  
						// A body that is not a JSON object fails the parse or this cast, and the
						// catch below reports it as a network error.
						JSONObject info = (JSONObject)jsonParser.nextValue();
						// When success is false, the server's msg text is shown and no local data
						// is touched.
						if(info.getBoolean("success"))
						{
							Toast.makeText(PersonalSettingActivity.this, "注销成功！", Toast.LENGTH_LONG).show();
							// The album database is opened only for this reset and is closed once
							// its table has been updated.
							AlbumSqlite albumSqlite = new AlbumSqlite(PersonalSettingActivity.this, "albumdatabase.db", null, AlbumSqlite.VERSION);
							SQLiteDatabase albumSqlw = albumSqlite.getWritableDatabase();
					    	progressDialog.cancel();
					    	// The personal info and seller info tables are both reset through the
					    	// handle opened in initValues, before the shared preferences are
					    	// cleared.
					    	personalInfoSqlite.resetPersonalInfo(sqlw);
					    	personalInfoSqlite.resetSellerInfo(sqlw);
					    	albumSqlite.updateAlbumTable(albumSqlw);
					    	albumSqlite.close();
							userInfoShared.clearUserInfo();
							otherInfoShared.clearOtherInfo();
							// Relies on onServiceConnected having already set chatService.
							chatService.logout();
							// Closes the personal center screen through its static instance, if
							// one is alive, so the user does not land back on logged-out data.
							if(PersonalCenterActivity.instance != null)
							{
								PersonalCenterActivity.instance.finish();
							}
							if(ifExit)
							{
								if(MainActivity.instance != null)
								{
									MainActivity.instance.finish();
								}
								// System.exit ends the process, so the finish() below is reached
								// only on the plain log-off path.
								System.exit(0);
							}
							finish();
						}
						else
						{
							showError(info.getString("msg"));
						}
					}catch(Exception e)
					{
						showError("网络不给力！");
					}
				}
				@Override
				public void onFailure(HttpException error, String msg) {
					showError("网络不给力！");
				}
				// Shared by the failure callback, the catch and the success-false branch: it drops
				// the progress dialog and shows the message as a toast.
				private void showError(String error)
				{
					progressDialog.cancel();
					Toast.makeText(PersonalSettingActivity.this, error, Toast.LENGTH_SHORT).show();
				}
			});
	}
	/**
	 * 退出推送服务连接
	 */
	@Override
    protected void onDestroy() {
        super.onDestroy();
        // Guarded because chatService is null if the connection never completed, and unbinding can
        // throw if the service is not bound.
        try {
			UnBindXMPPService.unbindXMPPService(this, mServiceConnection);
			// Stops ChatService itself as well, not just this activity's binding to it.
			chatService.stopService(new Intent(this, ChatService.class));
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	@Override
	public void connectionStatusChanged(int connectedState, String reason) {
	}
	@Override
	public void onBackPressed() {
		// Back simply finishes, the same as the back button.
		finish();
	}
}

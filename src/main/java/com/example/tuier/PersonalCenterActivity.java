/*
 * Builds the personal-center screen, which shows the user's nickname, phone number, balance,
 * avatar and service location, and links to other account screens. On every start it parses the
 * profile JSON cached in the local personal-info database. When the device is online and a session
 * id exists, it also requests fresh JSON over HTTP. Both sources go through initPersonalInfo,
 * which fills the fields and rewrites the cache on success, and then initPersonalView paints those
 * fields. With no session it opens the login screen, and a login result re-runs initValues.
 */
package com.example.tuier;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.db.PersonalInfoSqlite;
import com.example.etc.IfInternetConnected;
import com.example.etc.StringOperate;
import com.example.my_view.LoadingBar;
import com.example.shared_prefs.UserInfoShared;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import org.json.JSONObject;
import org.json.JSONTokener;

public class PersonalCenterActivity extends Activity {
	
	private Button backButton;
	private TextView setting;
	private RelativeLayout userInfoLayout;
	private RelativeLayout resetPwdLayout, shareToFriendsLayout;
	private RelativeLayout balanceLayout;
	private RelativeLayout OrderListLayout;
	private RelativeLayout attentionLayaout;
	private RelativeLayout rechargeLayout;
	private RelativeLayout locationLayout;
	private TextView phoneNumTextView;
	private TextView nicknameTextView;
	private TextView balanceTextView;
	private TextView castServicesTextView;
	private TextView locationTextView;
	private LoadingBar loadingBar;	
	/**
	 * Holds the request started by getPersonalInfo. It stays null until the first request is sent,
	 * which happens only when the device is online and a session id exists.
	 */
	private HttpHandler<String> httpHandler;
	/**
	 * Read from shared preferences in initValues and read again in every onStart, then appended to
	 * the profile request URL.
	 */
	private String sessionid;
	private UserInfoShared userInfoShared;	
	private String userImage;
	private String nickName;
	private String birthday;	
	private String phoneNum;
	private String province;	
	private String education;	
	private String gander;	
	/**
	 * Raw strings copied out of the profile JSON by initPersonalInfo. unfreezeFee is later parsed
	 * as a number in initPersonalView, so it must stay numeric text.
	 */
	private String orderCount;
	private String unfreezeFee;
	/**
	 * Last path segment of userImage, worked out in initPersonalView and passed to
	 * PersonalInfoActivity.
	 */
	private String IMAGE_FILE_NAME;
	private String location;
	private final String LOCATION_NULL = "您可以设置一个位置";
	private ImageView faceImage;
	private PersonalInfoSqlite personalInfoSqlite;
	private SQLiteDatabase sqlr;
	private SQLiteDatabase sqlw;
	/**
	 * Copied from the JSON "if_ours" flag and forwarded to the personal-info screen.
	 */
	private boolean ifOurSeller = false;
	/**
	 * Set in initValues and cleared in onDestroy only while it still points at this object, so a
	 * newer instance's reference is not wiped.
	 */
	public static PersonalCenterActivity instance = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_center);
		initValues();			
	}				
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("个人中心");
	    MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("个人中心");
	    MobclickAgent.onPause(this);
	}
	
	@SuppressLint("HandlerLeak")
	private void initValues() {
		// initValues also runs again from onActivityResult after a login, so it reloads the
		// session id and rebinds every view and listener.
		instance = this;
		userInfoShared = new UserInfoShared(this);
		sessionid = userInfoShared.getSessionId();
		
		// sqlr is used for getPersonalInfo reads and sqlw for the reset-and-insert in
		// initPersonalInfo; both come from this one helper, which onDestroy closes.
		personalInfoSqlite = new PersonalInfoSqlite(this, "personal_info_db", null, PersonalInfoSqlite.VERSION);
		sqlr = personalInfoSqlite.getReadableDatabase();
		sqlw = personalInfoSqlite.getWritableDatabase();
		
		faceImage = (ImageView) this.findViewById(R.id.user_image);
		backButton = (Button) this.findViewById(R.id.back);
		loadingBar = (LoadingBar) this.findViewById(R.id.loading_bar);
		setting = (TextView) this.findViewById(R.id.setting);				
		userInfoLayout = (RelativeLayout) this.findViewById(R.id.user_info_layout);		
		balanceLayout = (RelativeLayout) this.findViewById(R.id.balance_layout);		
		OrderListLayout = (RelativeLayout) this.findViewById(R.id.cast_services_layout);
		attentionLayaout = (RelativeLayout) this.findViewById(R.id.attention_layout);
		rechargeLayout = (RelativeLayout) findViewById(R.id.recharge_layout);
		locationLayout = (RelativeLayout) findViewById(R.id.location_layout);
		shareToFriendsLayout = (RelativeLayout) findViewById(R.id.share_to_friends);
		resetPwdLayout = (RelativeLayout) findViewById(R.id.reset_pwd);
		
		nicknameTextView = (TextView) this.findViewById(R.id.nickname_text);
		phoneNumTextView= (TextView) this.findViewById(R.id.phone_num_text);
		balanceTextView = (TextView) this.findViewById(R.id.balance);
		locationTextView = (TextView) findViewById(R.id.location_text);
		castServicesTextView = (TextView) this.findViewById(R.id.count);		
		
		setting.setOnClickListener(listenerSetting);
		backButton.setOnClickListener(listenerBack);
		userInfoLayout.setOnClickListener(listenerUserInfo);
		balanceLayout.setOnClickListener(listenerBalance);
		OrderListLayout.setOnClickListener(listenerOrderList);
		attentionLayaout.setOnClickListener(listenerAttention);
		rechargeLayout.setOnClickListener(listenerRecharge);
		locationLayout.setOnClickListener(listenerLocation);
		shareToFriendsLayout.setOnClickListener(listenerShareToFriends);
		resetPwdLayout.setOnClickListener(listenerResetPwd);
		
		// Registered here and unregistered in onDestroy.
		IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(internetStatusReceiver, mFilter);	
 	}
	
	@Override
	protected void onStart() {	
		super.onStart();
		// Re-read because a login screen opened from this activity may have stored a new session
		// between starts.
		sessionid = userInfoShared.getSessionId();
		
		if(IfInternetConnected.ifInternetConnected(this)) {
			//判断是否是登陆状态
			if(StringOperate.notNull(sessionid)) {
				// The cached JSON is parsed first. Result 1 shows the stored profile at once, and
				// any other result keeps the loading bar up until the network reply arrives.
				int result = this.initPersonalInfo(personalInfoSqlite.getPersonalInfo(sqlr));
				
				switch(result) {
				case 1:
					loadingBar.cancel();
					initPersonalView();	
					break;	
				default:
					loadingBar.show();
					break;
				}					

				// Runs even when the cache was already shown, so the screen is refreshed with
				// server data.
				getPersonalInfo();		
			}
			else {
				Intent intent = new Intent(this, LoginActivity.class);
				// onActivityResult switches on the result code, not on this request code 2.
				this.startActivityForResult(intent, 2);	
			}
		} else {
			// Offline path: only the cache is used, and a toast or the loading bar's error text
			// reports the missing network.
			int result = this.initPersonalInfo(personalInfoSqlite.getPersonalInfo(sqlr));

			switch(result) {
			case 1:
				loadingBar.cancel();
				initPersonalView();
				
				Toast.makeText(this, "网络不给力！", Toast.LENGTH_SHORT).show();
				break;
			default:
				loadingBar.setError("网络不给力！");
				break;
			}	
		}
		
		location = userInfoShared.getServiceLocation();
		if(StringOperate.notNull(location)) {
			// Long locations are cut to 10 characters. A 14-character location shows its first 10
			// characters plus "...", while one of 10 or fewer is shown whole.
			if(10 < location.length())
				locationTextView.setText(location.substring(0, 10) + "...");
			else
				locationTextView.setText(location);
		} else {
			// Shown when no service location is stored.
			locationTextView.setText(LOCATION_NULL);
		}
	}
	
	/**
	 * 
	 * @param result
	 * @return 1 表示请求成功且有值
	 * @return 2 表示请求失败
	 * @return 3 表示请求出现异常
	 */
	private int initPersonalInfo(String result) {
		// Stays 3 whenever anything inside the try throws, for example null input, malformed JSON,
		// a missing key or a non-numeric fee. It becomes 2 when "success" is false. Every caller
		// treats anything other than 1 the same way.
		int status = 3;
		
		try {
			JSONTokener jsonParser = new JSONTokener(result);
			JSONObject returnObject = (JSONObject) jsonParser.nextValue();
			
			if(returnObject.getBoolean("success")) {
				
				// "data" is turned back into a string and parsed again as its own object.
				JSONTokener dataParser = new JSONTokener(returnObject.get("data").toString());
				JSONObject dataObject = (JSONObject) dataParser.nextValue();
				
				this.nickName = dataObject.get("nickname").toString();							
				this.birthday = dataObject.get("birthday").toString();				
				this.phoneNum = dataObject.get("mobile").toString();				
				this.province = dataObject.get("province").toString();				
				this.education = dataObject.get("degree").toString();				
				this.gander = dataObject.get("sex").toString();				
				
				orderCount = dataObject.get("order_count").toString();
				unfreezeFee = dataObject.get("unfreeze_fee").toString();
				// Drops trailing zeros without scientific notation, so "12.500" becomes "12.5" and
				// "100.00" becomes "100".
				unfreezeFee = new BigDecimal(unfreezeFee).stripTrailingZeros().toPlainString();
				userImage = dataObject.get("img").toString();	
				
				ifOurSeller = dataObject.getBoolean("if_ours");
				
				// Reached only after every field parsed, so a bad response leaves the old cache
				// intact. The whole raw response is stored, which lets cached reads pass through
				// this same method. A successful cache read therefore rewrites the same JSON.
				personalInfoSqlite.resetPersonalInfo(sqlw);
				personalInfoSqlite.insertPersonalInfo(sqlw, result);
				
				status = 1;
			} else {
				status = 2;
			}
		} catch(Exception e) {
		}
		
		return status;
	}
	
	private void initPersonalView() {
		// An empty nickname shows a placeholder label instead of a blank.
		if("".equals(nickName))
			nicknameTextView.setText("昵称");
		else
			nicknameTextView.setText(nickName);
		phoneNumTextView.setText(phoneNum);
		if("0".equals(orderCount))
			castServicesTextView.setVisibility(View.GONE);
		else
			castServicesTextView.setVisibility(View.GONE);
		
		// Groups thousands and keeps two decimals. "1234.5" shows as "1,234.50" and "0" shows as
		// "0.00".
		DecimalFormat df = new DecimalFormat("###,###,##0.00");
		Double unfree = Double.valueOf(this.unfreezeFee);
		this.balanceTextView.setText("￥" + df.format(unfree));
		
		// Takes the segment after the last slash, so "/upload/a/b.jpg" gives "b.jpg".
		IMAGE_FILE_NAME = userImage.split("/")[userImage.split("/").length - 1];
		// The same default drawable stands in while loading, for an empty URI and on failure.
		// Images are cached in memory and on disk and drawn with rounded corners of radius 20.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.defaultuserimg)  // resource or drawable  
		.showImageForEmptyUri(R.drawable.defaultuserimg)  // resource or drawable       
		.showImageOnFail(R.drawable.defaultuserimg) // resource or drawable  
		.cacheInMemory(true)	
		.cacheOnDisk(true)
		.displayer(new RoundedBitmapDisplayer(20))
		.build();
	
		// userImage is a path that is appended to the fixed host.
		String imageUrl = "http://d.service.example" + userImage;
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.displayImage(imageUrl, faceImage, options, null);
		
		loadingBar.cancel();
	}
	
	private void getPersonalInfo() {
		HttpUtils http = new HttpUtils();				
		String url = "https://d.service.example/api1/personal/index?sessionid=" + sessionid;
		
		// A repeat GET within 1000 ms may be answered from the HTTP cache. Retries are off and the
		// timeout is 20 seconds, so failures reach onFailure quickly.
		http.configCurrentHttpCacheExpiry(1000);

		http.configRequestRetryCount(0);
		http.configTimeout(20000);
		httpHandler = http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
			@Override
			public void onStart() {
				super.onStart();
			}
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				loadingBar.cancel();
	
	        	// A reply that fails to parse or reports success false falls back to the cached
	        	// profile.
	        	int result = initPersonalInfo(responseInfo.result);
        	
        		switch(result) {
        		case 1:
        			initPersonalView();           				
        			loadingBar.cancel();
        			break;
        		default:
        			getInfoFromCache();
        			break;
        		}				
			}
						
			@Override
			public void onFailure(HttpException error, String msg) {				
				// Exception code 410 is handled as an expired session and opens the login screen.
				// Every other failure falls back to the cache.
				int statusCode = error.getExceptionCode();
				
				switch(statusCode) {
				case 410:
					Intent intent = new Intent(PersonalCenterActivity.this, LoginActivity.class);
					PersonalCenterActivity.this.startActivityForResult(intent, 2);
					break;								
				default:
					getInfoFromCache();
					break;
				}	
			}
			
			// Shows the cached profile if it parses, otherwise puts the error text on the loading
			// bar. The toast appears in both cases.
			void getInfoFromCache() {
				int result = initPersonalInfo(personalInfoSqlite.getPersonalInfo(sqlr));
        		
        		switch(result) {
        		case 1:
        			loadingBar.cancel();
					initPersonalView();	   
        			break;
        		default:
        			loadingBar.setError("网络不给力！");
        			break;
        		}
        		
        		Toast.makeText(PersonalCenterActivity.this, "网络不给力！", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only the login result code is handled. The location screen's result (request 5) needs
		// nothing here because onStart re-reads the stored location.
		switch(resultCode) {
		case LoginActivity.RESULT_CODE:
			initValues();
			break;
		}
	}
	
	private OnClickListener listenerBack = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// The cancel is wrapped because httpHandler is still null when no request was ever
				// sent.
				httpHandler.cancel();
			} catch (Exception e) {
			}
			finish();	
		}				
	};
	
	@Override
	public void onBackPressed() {
		try {
			httpHandler.cancel();
		} catch (Exception e) {
		}
		finish();	
	}
	
	private OnClickListener listenerSetting = new OnClickListener() {		
		@Override
		public void onClick(View v) {				
			Intent intent = new Intent(PersonalCenterActivity.this, PersonalSettingActivity.class);
			startActivity(intent);
		}
	};
	
	private OnClickListener listenerUserInfo = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(PersonalCenterActivity.this, PersonalInfoActivity.class);
			intent.putExtra("img_name", IMAGE_FILE_NAME);
			intent.putExtra("img_url", userImage);
			intent.putExtra("nickname", nickName);
			intent.putExtra("birthday", birthday);
			intent.putExtra("gander", gander);
			intent.putExtra("province", province);
			intent.putExtra("education", education);	
			intent.putExtra("if_ours", ifOurSeller);
			
			startActivity(intent);
		}
	};
	
	private OnClickListener listenerOrderList = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(PersonalCenterActivity.this, PersonalOrderManagerActivity.class);
			startActivity(intent);
		}
	};
		
	private OnClickListener listenerRecharge = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			Intent intent = new Intent(PersonalCenterActivity.this, TopUpRechargeActivity.class);
			startActivity(intent);
		}		
	};
	
	private OnClickListener listenerBalance = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(PersonalCenterActivity.this, BalanceActivity.class);
			startActivity(intent);
		}
	};
	
	private OnClickListener listenerLocation = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			Intent intent = new Intent(PersonalCenterActivity.this, SellerServiceLocationActivity.class);
			intent.putExtra("from_where", 2);
			startActivityForResult(intent, 5);
		}
	};
	
	private OnClickListener listenerAttention = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(PersonalCenterActivity.this, AttentionActivity.class);
			startActivity(intent);
		}	
	};
	
	private OnClickListener listenerShareToFriends = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			Intent intent = new Intent(PersonalCenterActivity.this, RecommendActivity.class);
			startActivity(intent);
		}
	};
	
	private OnClickListener listenerResetPwd = new OnClickListener() {
		@Override
		public void onClick(View v) {			
			Intent intent = new Intent(PersonalCenterActivity.this, ResetPwdActivity.class);
			startActivity(intent);
		}
	};
	
	public BroadcastReceiver internetStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// Shows a toast only when there is no active or available network. Regaining a
        	// connection does nothing here.
        	if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
        		ConnectivityManager connectivityManager = 
        				(ConnectivityManager) PersonalCenterActivity.this.getSystemService(PersonalCenterActivity.this.CONNECTIVITY_SERVICE);  
        		NetworkInfo info = connectivityManager.getActiveNetworkInfo();    
        		
        		if(info == null || !info.isAvailable()) {        			
        			Toast.makeText(PersonalCenterActivity.this, "网络不给力！", Toast.LENGTH_SHORT).show();
            	}
        	}
        }
	};
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        
        unregisterReceiver(internetStatusReceiver);
        // Null when no request was sent during this activity's life.
        if (httpHandler != null) {
        	httpHandler.cancel();
        }
        // Closes the helper that sqlr and sqlw were opened from.
        personalInfoSqlite.close();
        if (instance == this) {
        	instance = null;
        }
    }
}

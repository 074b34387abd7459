/*
 * Shows a seller's dashboard. On each start it reads the session and seller flag from shared
 * preferences, draws the last seller JSON stored in the local SQLite cache, then fetches fresh
 * data over HTTP and draws the page again. initSellerInfo parses one JSON payload into the
 * activity's fields and, once every field has parsed, replaces the cache with that payload.
 * initSellerView reads only those fields, so it must run after a parse that returned 1. Click
 * listeners open editor screens and pass them the current fields; onActivityResult copies edited
 * values back into fields and labels, keyed by result code.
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

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SellerCenterActivity extends Activity {
	/**
	 * Set in initValues and cleared in onDestroy only while it still points at this activity, so a
	 * newer instance is not cleared when an older one is destroyed.
	 */
	public static SellerCenterActivity instance = null;
	
	private UserInfoShared userInfoShared;
	private LoadingBar loadingBar;
	private RelativeLayout describeLayout;
	private RelativeLayout priceLayout;
	private RelativeLayout locationLayout;
	private RelativeLayout balanceLayout;
	private RelativeLayout orderMangeLayout;
	private RelativeLayout skillsLayout;
	private RelativeLayout photoAlbumLayout;
	private RelativeLayout sellerInfoLayout;
	private RelativeLayout myHomePageLayout;

	private ImageView userImageView;
	private Button backButton;
	private Button settingButton;
	
	private TextView nickNameTextView;
	private TextView describeTextView;
	private TextView goodRateTextView;
	private TextView serviceCountTextView;
	private TextView priceTextView;
	private TextView locationTextView;
	private TextView balanceTextView;
	private TextView skillsTextView;
	private TextView orderCountTextView;
	private TextView howPriceTextView;

	private String sessionid;
	private String ifSeller;
	private String ifOnService;
	private String ifTelphone;
	private String serviceCount;
	private int orderCount; 
	private int goodRate;
	private String unfreezeFee;
	private String price;
	private String nickName;
	private String describe;
	private String uid;
	private String img;
	private String gander;
	private String degree;
	private String skills;
	private String locationDesc;
	private String latitude;
	private String longitude;
	private boolean ifOurSeller;
	
	private HttpHandler<String> httpHandler;
	
	private String howPrice;
	private String birthday;
	private String province;
	private String IMAGE_FILE_NAME;
	
	private PersonalInfoSqlite sellerInfoSqlite;
	private SQLiteDatabase sqlr;
	private SQLiteDatabase sqlw;
	
	/**
	 * Lets the redirect to SellerBecomeActivity in initSellerInfo fire at most once per activity
	 * instance, even though initSellerInfo runs for both cached and network data.
	 */
	private boolean ifTurn=true;
	
	
	/**
	 * onActivityResult switches on resultCode, not requestCode, so these values must equal what
	 * the child screens pass to setResult.
	 */
	private	static final int SKILLS_RESULT_CODE=3;
	private static final int SET_PRICE_RESULT_CODE=4;
	private	static final int SERVICE_STATUSE_RESULT_CODE=6;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_seller_center);		
		initValues();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Both values are read again on every start, so coming back from the login screen picks up
		// a newly stored session.
		sessionid=userInfoShared.getSessionId();
		ifSeller=userInfoShared.getIfSeller()==true?"1":"0";

		if(IfInternetConnected.ifInternetConnected(this)){
			// An empty session means the user is not logged in. Login is opened for a result, and
			// the page loads on the next onStart after the user returns.
			if("".equals(sessionid)){
				//跳转到登录界面
				Intent intent=new Intent(this,LoginActivity.class);
				startActivityForResult(intent, 2);
							
			}else if("1".equals(ifSeller)){
				//初始化本地列表
			 	int result=initSellerInfo(sellerInfoSqlite.getSellerInfo(sqlr));
				switch(result){
				case 1:
					loadingBar.cancel();
					initSellerView();
					break;
				case 2:
				case 3:
				default:
					System.out.println("******");
					loadingBar.show();	
				break;
				}
				getSellerInfo();		
			}else{
				//跳转到注册成为卖家页面
				Intent intent =new Intent(this,SellerBecomeActivity.class);
				startActivity(intent);
				
			}
		}else{
			//无网络加载本地列表
			if("1".equals(ifSeller)){
			 	// When offline only the cache is tried, and a failed parse turns the loading bar
			 	// into an error message.
			 	int result=initSellerInfo(sellerInfoSqlite.getSellerInfo(sqlr));
				switch(result){
				case 1:
					initSellerView();
					loadingBar.cancel();
					Toast.makeText(this,"网络不给力！",Toast.LENGTH_SHORT).show();
					break;
				case 2:
				case 3:
				default:
					loadingBar.setError("网络不给力！");
					break;
				}
			}else{
				
				loadingBar.setError("网络不给力！");
				
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("卖家中心");	
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("卖家中心");
		MobclickAgent.onPause(this);
	}
	@SuppressLint("HandlerLeak")
	private void initValues(){
		instance=this;
		userInfoShared=new UserInfoShared(this);
		sellerInfoSqlite=new PersonalInfoSqlite(this,"personal_info_db",null,PersonalInfoSqlite.VERSION);
		sqlr=sellerInfoSqlite.getReadableDatabase();
		sqlw=sellerInfoSqlite.getWritableDatabase();
		loadingBar=(LoadingBar)findViewById(R.id.loading_bar);
		backButton=(Button)findViewById(R.id.back);
		settingButton=(Button)findViewById(R.id.setting);
		userImageView=(ImageView)findViewById(R.id.user_image);
		sellerInfoLayout=(RelativeLayout)findViewById(R.id.seller_info);
		describeLayout=(RelativeLayout)findViewById(R.id.describe_layout);
		priceLayout=(RelativeLayout)findViewById(R.id.price);
		locationLayout=(RelativeLayout)findViewById(R.id.location);
		balanceLayout=(RelativeLayout)findViewById(R.id.balance);
		orderMangeLayout=(RelativeLayout)findViewById(R.id.order_manage);
		skillsLayout=(RelativeLayout)findViewById(R.id.skills);
		photoAlbumLayout=(RelativeLayout)findViewById(R.id.photo_album);	
		myHomePageLayout=(RelativeLayout)findViewById(R.id.my_homepage_layout);
		
		nickNameTextView=(TextView)findViewById(R.id.nick_name_text);
		describeTextView=(TextView)findViewById(R.id.describe_text);
		goodRateTextView=(TextView)findViewById(R.id.good_rate_text);
		serviceCountTextView=(TextView)findViewById(R.id.service_count_text);
		howPriceTextView=(TextView)findViewById(R.id.how_price_text);
		priceTextView=(TextView)findViewById(R.id.price_text);
		locationTextView=(TextView)findViewById(R.id.location_text);
		balanceTextView=(TextView)findViewById(R.id.balance_text);
		orderCountTextView=(TextView)findViewById(R.id.order_count_text);
		skillsTextView=(TextView)findViewById(R.id.skills_text);
		
		
		backButton.setOnClickListener(listenerBack);
		settingButton.setOnClickListener(listenerSetting);
		sellerInfoLayout.setOnClickListener(listenerSellerInfo);
		describeLayout.setOnClickListener(listenerDescribe);
		priceLayout.setOnClickListener(listenerPrice);
		locationLayout.setOnClickListener(listenerLocation);
		balanceLayout.setOnClickListener(listenerBalance);
		orderMangeLayout.setOnClickListener(listenerOrderManage);
		skillsLayout.setOnClickListener(listenerSkills);
		photoAlbumLayout.setOnClickListener(listenerPhotoAlbum);	
		myHomePageLayout.setOnClickListener(listenerMyHomepage);
		
		// Registered once here and unregistered in onDestroy; the two calls must stay paired.
		IntentFilter mFilter = new IntentFilter();//注册广播接受者
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(internetStatusReceiver, mFilter);
	}
	
	/**
	 * Returns 1 when success is true and every field parsed, 2 when the server reports success as
	 * false, and 3 for any exception, such as null or malformed JSON, a missing key, or a price
	 * without a dot. Fields assigned before a failure keep their new values.
	 */
	private int initSellerInfo(String result) {	
		int status;
		try{		
		JSONTokener jsonParser=new JSONTokener(result);
		JSONObject info=(JSONObject)jsonParser.nextValue();
		
		if(info.getBoolean("success")){
			
			JSONTokener skillsParser=new JSONTokener(info.getString("data"));
			JSONObject skillsObject=(JSONObject)skillsParser.nextValue();		
			JSONArray jsonArray =skillsObject.getJSONArray("skills");
			StringBuffer skillsBuffer=new StringBuffer();
			
			JSONTokener dataParser=new JSONTokener(info.getString("data"));
			JSONObject dataInfo=(JSONObject)dataParser.nextValue();
			ifSeller=dataInfo.getBoolean("if_seller")==true?"1":"0";
			orderCount=dataInfo.getInt("order_count");
			serviceCount=dataInfo.getString("service_count");
			ifOnService=dataInfo.getString("if_on_service");
			ifTelphone=dataInfo.getString("if_tel");
			describe=dataInfo.getString("describe");
			locationDesc=(dataInfo.getString("location_desc"));
			String location=dataInfo.getString("location");
			// location is first read as a string. It is read again as a [latitude, longitude]
			// array only when non-empty; otherwise latitude and longitude keep their earlier
			// values.
			if(StringOperate.notNull(location)){
				JSONArray locationArray=dataInfo.getJSONArray("location");
				latitude=locationArray.getString(0);
				longitude=locationArray.getString(1);
			}
			// get() accepts the fee as a number or a string. BigDecimal then drops trailing zeros,
			// so 12.50 becomes "12.5" and 100.00 becomes "100" through toPlainString.
			unfreezeFee=""+dataInfo.get("unfreeze_fee");
			unfreezeFee=new BigDecimal(unfreezeFee).stripTrailingZeros().toPlainString();
			uid=dataInfo.getString("uid");
			nickName=dataInfo.getString("nickname");
			img=dataInfo.getString("img");
			// good_rate is a fraction, scaled to a percentage and truncated, e.g. "0.956" gives
			// 95.599… and becomes 95.
			goodRate=(int)(Float.valueOf(dataInfo.getString("good_rate"))*100);
			howPrice=dataInfo.getString("how_price");
			price=dataInfo.getString("price");
			// Keeps only the whole part, so "30.00" becomes "30". With no dot, indexOf returns -1,
			// substring throws, and the method returns 3.
			price=price.substring(0,price.indexOf("."));
			gander=dataInfo.getString("sex");
			degree=dataInfo.getString("degree");
			province=dataInfo.getString("province");
			birthday=dataInfo.getString("birthday");
			ifOurSeller=dataInfo.getBoolean("if_ours");
			
			// Each skill name is followed by a comma, so ["A","B"] becomes "A,B,". Display code
			// removes the trailing comma.
			for(int i=0;i<jsonArray.length();i++){
		        JSONObject skillsJason=(JSONObject)jsonArray.opt(i);
		        skillsBuffer.append(skillsJason.getString("name")+",");
		    }
			skills=skillsBuffer.toString();

			//初始化本地信息
			sellerInfoSqlite.resetSellerInfo(sqlw);
			sellerInfoSqlite.inserSellerInfo(sqlw, result);
			
			// The server's if_seller flag can override the preference value read in onStart,
			// sending the user to registration with the parsed skills and an empty location.
			if(!"1".equals(ifSeller)){
				if(ifTurn){				
					Intent intent =new Intent(this,SellerBecomeActivity.class);
					ifTurn=false;
					intent.putExtra("skills",skills);
					intent.putExtra("location","");						
					startActivity(intent);
				}
			}
			status=1;

		}else{
			
			status=2;
		}
		}catch (Exception e) {
			e.printStackTrace();
			status=3;
		}
		return status;
	}

	/**
	 * Needs a prior initSellerInfo result of 1, because img, unfreezeFee and the other fields it
	 * reads are set only there.
	 */
	private void initSellerView() {
		// Groups thousands and always shows two decimals, e.g. 1234.5 formats as "1,234.50".
		DecimalFormat df = new DecimalFormat( "###,###,##0.00" );
		ImageLoader imageLoader=ImageLoader.getInstance();
		String imageUrl="http://d.marketplace.example"+img;
		Double unfree=Double.valueOf(unfreezeFee);
		// The last path segment of img becomes the file name passed to SellerInfoEditActivity,
		// e.g. "/upload/a/b.jpg" gives "b.jpg".
		IMAGE_FILE_NAME=img.split("/")[img.split("/").length-1];
		String howPriceStr = null;
		if("hour".equals(howPrice)){
			howPriceStr ="每小时";
			
		}else if("minute".equals(howPrice)){
			howPriceStr ="每分钟";
			
		}else if("count".equals(howPrice)){
			howPriceStr ="每次";
		}else if("start".equals(howPrice)){
			howPriceStr ="起步";
		}
		howPriceTextView.setText(howPriceStr);
		
		if("".equals(nickName)){
			nickNameTextView.setText("昵称未设置");

		}else{
			nickNameTextView.setText(nickName);
		}
		
		// A non-empty location is also stored in shared preferences with its coordinates. The
		// label shows at most 15 characters followed by "...".
		if(StringOperate.notNull(locationDesc)){
			userInfoShared.setServiceLocation(locationDesc);
			userInfoShared.setServiceLatitude(latitude);
			userInfoShared.setServiceLongitude(longitude);	
			if(locationDesc.length()>15){				
				locationTextView.setText(locationDesc.substring(0,15)+"...");

			}else{
				locationTextView.setText(locationDesc);
			}
		}else{
			locationTextView.setText("设置服务地址,完成卖家注册!");
		}
		if(StringOperate.notNull(describe)){
			// Whitespace is removed first. Text longer than 10 characters is cut to its first 9
			// with no ellipsis, so a 12-character description shows 9 characters.
			String descStr=StringOperate.replaceBlank(describe);
			if(descStr.length()>10){
				describeTextView.setText(descStr.substring(0,9));
			}else{
				describeTextView.setText(descStr);
			}
		}else{
			describeTextView.setText("文字描述");
		}
		balanceTextView.setText("￥"+df.format(unfree));
		if(orderCount>0){
			orderCountTextView.setVisibility(View.GONE);
		}else{
			orderCountTextView.setVisibility(View.GONE);
		}
		priceTextView.setText("￥"+price);
		serviceCountTextView.setText(serviceCount);
		goodRateTextView.setText(goodRate+"%");	
		// Over 10 characters, the first 10 are shown with "..." and may end in a comma. Otherwise
		// the trailing comma is dropped, so "A,B," shows "A,B".
		if(StringOperate.notNull(skills)){
			
			String sksStr=skills.substring(0,skills.length()-1);
			if(skills.length()>10){
				skillsTextView.setText(skills.substring(0,10)+"...");
			}else{
				
				skillsTextView.setText(skills.substring(0,skills.length()-1));
			}
		}
		// The default avatar is shown while loading, for an empty URL and on failure. The image is
		// cached in memory and on disk and drawn with rounded corners of radius 20.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.defaultuserimg) 
		.showImageForEmptyUri(R.drawable.defaultuserimg)
		.showImageOnFail(R.drawable.defaultuserimg)
		.cacheInMemory(true)
		.cacheOnDisk(true)  
		.displayer(new RoundedBitmapDisplayer(20)) 
		.build();
		imageLoader.displayImage(imageUrl, userImageView,options,null);
	}

	/**
	 * Sends a GET with the session id, with no HTTP cache, no retries and a 20-second timeout. The
	 * handler is kept so the back button, onBackPressed and onDestroy can cancel the request.
	 */
	private void getSellerInfo(){
		HttpUtils http=new HttpUtils();
		String url="https://d.marketplace.example/api1/seller/index?sessionid="+sessionid;
		http.configCurrentHttpCacheExpiry(0);
		http.configRequestRetryCount(0);	
		http.configTimeout(20*1000);
		httpHandler=http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>(){

			@Override
			public void onStart() {		
				super.onStart();
			}
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {	
				// A fresh payload draws the page. Any other status falls back to the cached copy,
				// which is parsed again.
				int result=initSellerInfo(responseInfo.result);
				switch(result){
				case 1:
					initSellerView();
				break;
				case 2:
				case 3:
				default:
					getSellerInfoFromCache();
					break;
				}			
				loadingBar.cancel();
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				// Exception code 410 is treated as an expired session and opens login. Every other
				// failure falls back to the cache.
				int statusCode=error.getExceptionCode();
				switch(statusCode){
				
				case 410:
					Intent intent=new Intent(SellerCenterActivity.this, LoginActivity.class);
					startActivity(intent);
					
					break;
				default:
					getSellerInfoFromCache();
				break;
				}
				
			}
			// Draws the cached copy, or shows an error on the loading bar if it fails to parse.
			// The no-network toast appears in both cases.
			void getSellerInfoFromCache(){
				 	int result=initSellerInfo(sellerInfoSqlite.getSellerInfo(sqlr));
					switch(result){
					case 1:
						loadingBar.cancel();
						initSellerView();
						break;
					case 2:
					case 3:
					default:
						loadingBar.setError("网络不给力！");
						break;
					}	
					Toast.makeText(SellerCenterActivity.this,"网络不给力！",Toast.LENGTH_SHORT).show();			
			}
		});	

	}

	
	/**
	 * httpHandler stays null when getSellerInfo never ran (no session, not a seller, or offline).
	 * The NullPointerException that cancel then throws is caught, so finish still runs.
	 */
	private OnClickListener listenerBack=new OnClickListener(){
		@Override
		public void onClick(View v) {
			try {
				httpHandler.cancel();
			} catch (Exception e) {
			}
			finish();
			
		}
		
	};
	/**
	 * Passes the current service and phone flags; edited values return under
	 * SERVICE_STATUSE_RESULT_CODE.
	 */
	private OnClickListener listenerSetting=new OnClickListener(){
		@Override
		public void onClick(View v) {
			Intent intent=new Intent(SellerCenterActivity.this,SellerSettingActivity.class);
			intent.putExtra("if_on_service",ifOnService);
			intent.putExtra("if_tel",ifTelphone);
			startActivityForResult(intent,SERVICE_STATUSE_RESULT_CODE);
		}
	};
	/**
	 * Opened without a result, so profile edits show up only through the reload in the next
	 * onStart.
	 */
	private OnClickListener listenerSellerInfo=new OnClickListener(){
		@Override
		public void onClick(View v) {
			Intent intent=new Intent(SellerCenterActivity.this,SellerInfoEditActivity.class);
			intent.putExtra("img_name",IMAGE_FILE_NAME);
			intent.putExtra("img_url",img);
			intent.putExtra("nickname",nickName);
			intent.putExtra("birthday",birthday);
			intent.putExtra("province",province);
			intent.putExtra("gander",gander);
			intent.putExtra("education",degree);
			intent.putExtra("if_ours",ifOurSeller);
			startActivity(intent);
		}
	};
	private OnClickListener listenerDescribe=new OnClickListener(){
		@Override
		public void onClick(View v) {
			Intent intent=new Intent(SellerCenterActivity.this,SellerDescribeActivity.class);
			// Uses request code 20, but onActivityResult handles the returned text by matching
			// SellerDescribeActivity.RESULT_CODE as the result code.
			intent.putExtra("desc",describe);
			startActivityForResult(intent,20);
		}
	};
	private OnClickListener listenerPrice=new OnClickListener(){
		@Override
		public void onClick(View v) {
			Intent intent=new Intent(SellerCenterActivity.this,SetPriceActivity.class);
			intent.putExtra("price",price);
			intent.putExtra("how_price",howPrice);
			startActivityForResult(intent,SET_PRICE_RESULT_CODE);
		}
	};
	private OnClickListener listenerLocation=new OnClickListener(){
		@Override
		public void onClick(View v) {
			// from_where 1 is passed to the location screen; the chosen address comes back under
			// result code 5.
			Intent intent =new Intent(SellerCenterActivity.this,SellerServiceLocationActivity.class);
			intent.putExtra("from_where",1);
			startActivityForResult(intent, 5);
		}
	};
	private OnClickListener listenerBalance=new OnClickListener(){
		@Override
		public void onClick(View v) {
			Intent intent=new Intent(SellerCenterActivity.this,BalanceActivity.class);
			startActivity(intent);
		}
	};
	private OnClickListener listenerOrderManage=new OnClickListener(){
		@Override
		public void onClick(View v) {
			
			Intent intent=new Intent(SellerCenterActivity.this,SellerOrderManagerActivity.class);
			startActivity(intent);
		}
	};
	private OnClickListener listenerSkills=new OnClickListener(){
		@Override
		public void onClick(View v) {
			
			Intent intent =new Intent(SellerCenterActivity.this,SkillsActivity.class);
			intent.putExtra("skills", skills);
			intent.putExtra("save",true);
			startActivityForResult(intent,SKILLS_RESULT_CODE);
		}
	};
	private  OnClickListener listenerPhotoAlbum=new OnClickListener(){
		@Override
		public void onClick(View v) {
			Intent intent=new Intent(SellerCenterActivity.this,SellerAlbumActivity.class);
			intent.putExtra("if_ours",ifOurSeller);
			startActivity(intent);
		}
	};
	private OnClickListener listenerMyHomepage=new OnClickListener(){
		@Override
		public void onClick(View arg0) {
			Intent intent=new Intent(SellerCenterActivity.this,SellerHomePageActivity.class);
			intent.putExtra("uid", uid);
			intent.putExtra("seller_name",nickName);
			startActivity(intent);
		}	
	};
    /**
     * Each handled case reads data.getExtras() directly, so those child screens must set an Intent
     * with the listed extras. A cancelled child returns RESULT_CANCELED (0), which matches none of
     * the numbered cases.
     */
    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
        super.onActivityResult(requestCode, resultCode, data);  
        
        switch(resultCode){
        case SKILLS_RESULT_CODE:
        	skills=data.getExtras().getString("skills");
        	if(StringOperate.notNull(skills)){
	        	// The returned skills string is shown as given, cut at 20 characters plus "...",
	        	// with no trailing-comma removal.
	        	if(skills.length()>20){
	    			skillsTextView.setText(skills.substring(0,20)+"...");
	    		}else{	
	    			skillsTextView.setText(skills);
	    	}} 

        break;
        case SET_PRICE_RESULT_CODE:

        	price=data.getExtras().getString("price");
        	howPrice=data.getExtras().getString("how_price");        	
        	// The price is shown without the "￥" prefix that initSellerView adds, and the unit
        	// labels here use different words from initSellerView's.
        	priceTextView.setText(price);
        	String howPriceStr="";
        	if("hour".equals(howPrice)){
    			howPriceStr ="小时";
    			
    		}else if("minute".equals(howPrice)){
    			howPriceStr ="分钟";
    			
    		}else if("count".equals(howPrice)){
    			howPriceStr ="次数";
    		}else if("start".equals(howPrice)){
    			howPriceStr ="起步价";
    		}
        	howPriceTextView.setText(howPriceStr);
        break;
        case 5:
           
        	// Only the label is updated, cut at 10 characters plus "..."; the shared preference
        	// location written by initSellerView is not changed here.
        	String locDesc=data.getExtras().getString("location_desc");
			if(locDesc.length()>10){
				locationTextView.setText(locDesc.substring(0,10)+"...");
			}else{
				locationTextView.setText(locDesc);
			}

        break;
        case SERVICE_STATUSE_RESULT_CODE:

			// Kept in fields so the next opening of the settings screen receives the edited flags.
			ifOnService=data.getExtras().getString("if_on_service");
			ifTelphone=data.getExtras().getString("if_tel");

        break;
        case SellerDescribeActivity.RESULT_CODE:
        	// Whitespace is removed before the length check. Text longer than 10 characters shows
        	// its first 9 plus "...", and empty text falls back to the placeholder.
        	describe=data.getExtras().getString("desc");
        	String descStr= StringOperate.replaceBlank(describe);
        	if(StringOperate.notNull(descStr)){
	        	if(descStr.length()>10){	
					describeTextView.setText(descStr.substring(0,9)+"...");
				}else{		 
					describeTextView.setText(descStr);
		        }
        	}else{
        		describeTextView.setText("文字描述");
        	}
        	break;

        }
    }  
    //当前界面的网络监听
    public BroadcastReceiver internetStatusReceiver = new BroadcastReceiver() {
    	
        @Override
        //网络监听的回调方法，action为现在的网络连接状态
        public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();
                // A null active network or one that is not available shows a toast. Reconnecting
                // does nothing here, so the page reloads only on the next onStart.
                if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo mNetworkInfo = connectivityManager.getActiveNetworkInfo();
                        if (mNetworkInfo == null || !mNetworkInfo.isAvailable()) {
                        	//无网络
                        	Toast.makeText(SellerCenterActivity.this,"网络不给力！",Toast.LENGTH_SHORT).show();
                        	
                        }
                                
                        }
                }
    };

    @Override
    public void onBackPressed() {
    	// Behaves like the back button: cancels any pending request, ignoring a null handler, then
    	// finishes.
    	try {
			httpHandler.cancel();
		} catch (Exception e) {
		}
    	finish();
		
    }
    
    @Override
    protected void onDestroy() {
    	

    	// Unregisters the receiver, cancels the request and closes the helper, which closes the
    	// database it opened.
    	super.onDestroy();
		//取消广播接收者
    	unregisterReceiver(internetStatusReceiver);
    	try {
			httpHandler.cancel();
		} catch (Exception e) {
		}
    	sellerInfoSqlite.close();
    	if(instance==this){
    		instance=null;
    	}
    	  
    }
}

/*
 * Shows a pull-to-refresh list of sellers that is loaded page by page from a server and cached in
 * a local SQLite table per list type. On view creation the stored user city, skill and coordinates
 * are read, cached rows are shown at once, and page 1 is requested. Pulling up asks for the next
 * page. Pulling down first starts a location request with a 12-second timeout, and either the
 * location fix or the timeout in run() then triggers a fresh page-1 request. onPause cancels the
 * pending request and location updates, and onDestroy also removes the timeout and destroys the
 * location manager.
 */
package com.example.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.example.adapter.HomeAdapter;
import com.example.db.HomeSqlite;
import com.example.etc.IfInternetConnected;
import com.example.etc.InitHomeList;
import com.example.etc.StringOperate;
import com.example.item.HomeItem;
import com.example.shared_prefs.UserInfoShared;
import com.example.tuier.R;
import com.example.tuier.SellerHomePageActivity;
import com.example.tuier.TuierApplication;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/*
 *显示首页
 */
@SuppressLint("ValidFragment")
public class HomeScreenFragment extends Fragment implements 
												AMapLocationListener, Runnable {

	/**
	 * Inflated only once and kept across onCreateView calls, so it must be detached from its
	 * previous parent before it is returned again.
	 */
	private View rootView;	
	
	private PullToRefreshListView sellerListView;					//显示卖家列表的ListView
	private ArrayList<HomeItem> sellerList;						//卖家列表
	private HomeAdapter sellerAdapter;						//卖家列表的Adapter
	private HomeSqlite homeSqlite;
	/**
	 * Opened once in initValues: sqlr reads cached pages back, and sqlw clears and inserts them.
	 */
	private SQLiteDatabase sqlr,sqlw;
	
	private TuierApplication shareApplication;								//全局共享数据
	private UserInfoShared userInfoShared;								//用户信息
	
	private String city;										//所在城市
	/**
	 * Page size threshold: a response with fewer items than this is taken as the last page.
	 */
	private final int SELLER_COUNT = 10;							//每次获取一定数量的卖家
	/**
	 * Reset to 1 on refresh and incremented for load-more. It is decremented again when a
	 * load-more request fails, so a retry asks for the same page.
	 */
	private int page = 1;										//页码，每次从服务器加载信息的页码
	/**
	 * Handle of the latest request, cancelled in onPause; any exception from cancel, including
	 * when no request was made, is swallowed there.
	 */
	private HttpHandler<String> httpHandler;
	/**
	 * Selects which cached rows belong to this list, and whether refresh() runs at view creation
	 * (types 1 and 4).
	 */
	private int type;											//列表类型
	private String baseUrl;										//获取列表的基本url					
	
	
	//主页定位
	private LocationManagerProxy aMapLocManager = null;		//定位管理器
	/**
	 * Cleared before each location request; run() treats it still being null as a location
	 * timeout.
	 */
	private AMapLocation aMapLocation;
	private Handler handler = new Handler();
	private double latitude = 0 , longitude = 0;					//纬度，经度
	
	/**
	 * cityLast holds the previously used city in refresh(), but the stored city in
	 * onLocationChanged.
	 */
	private String cityLast = "" , cityGet ="";
	private String skillName;									//当前的skill
	private String skillNameLast = "";
	
	//无参数的默认构造器
	public HomeScreenFragment(){}
	
	//有参构造器
	public HomeScreenFragment(int type , String url){
		this.type = type;
		this.baseUrl = url;
	}
		
	/**
	 * arg1 == 1 signals that there is no network: it ends the pull animation and shows a toast.
	 * Sent from refresh() and from pull-down when offline.
	 */
	@SuppressLint("HandlerLeak")
	private Handler listViewHandler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			
			if(msg.arg1 == 1){
				sellerListView.onRefreshComplete();
				Toast.makeText(getActivity(), "网络不给力！", Toast.LENGTH_SHORT).show();
			}
		}
		
	};
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Refetches only when the stored city or skill differs from the last values used. Example:
	 * city was A and the user switched to B, so cityLast = A, city = B, and page 1 is requested
	 * again.
	 */
	public void refresh(){
		cityLast = city;
		city = userInfoShared.getCity();
		skillNameLast = skillName;
		skillName = userInfoShared.getSkillName();
		if( !city.equals(cityLast) || !skillName.equals(skillNameLast)){
			
			// Gives an empty list a blank row so something is displayed while loading.
			if(sellerList.size() == 0){
				sellerList.add(new HomeItem(HomeItem.TYPE_BLANK, ""));
				sellerAdapter.notifyDataSetChanged();
			}
			if(IfInternetConnected.ifInternetConnected(getActivity()))
				getSellerList(true);
			else
			{
				Message msg = new Message();
				msg.arg1 = 1;
				listViewHandler.sendMessage(msg);
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		
		if( null == rootView)
			rootView = inflater.inflate(R.layout.fragment_home_screen, container, false);
		else if( null != rootView.getParent() )
			((ViewGroup)rootView.getParent()).removeView(rootView);
		// Runs on every view creation, rebuilding the list and adapter from the cache and
		// requesting page 1. refresh() then compares against the values initValues just read.
		initValues();
		if( 1 == type || 4 == type )
			refresh();
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
		//停止定位
		stopLocation();			
		try {
			httpHandler.cancel();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Order matters: the database must exist before initList reads cached rows, and the adapter is
	 * built after those rows so the first display shows the cache before the network result
	 * arrives.
	 */
	private void initValues()
	{
		sellerListView = (PullToRefreshListView) rootView.findViewById(R.id.seller_list);
		
		if( null == homeSqlite )
		{
			homeSqlite = new HomeSqlite(getActivity(), "home_data_base", null, HomeSqlite.Version);
			sqlr = homeSqlite.getReadableDatabase();
			sqlw = homeSqlite.getWritableDatabase();
		}
		
		shareApplication = (TuierApplication) getActivity().getApplication();
		userInfoShared = new UserInfoShared(getActivity());
		city = userInfoShared.getCity();
		// Stored strings are parsed as float and widened, so the coordinates carry only float
		// precision.
		latitude = (double) Float.valueOf(userInfoShared.getLatitude()).floatValue();
		longitude = (double) Float.valueOf(userInfoShared.getLongitude()).floatValue();
		sellerList = new ArrayList<HomeItem>();
		
		sellerListView.setOnItemClickListener(listenerItem);
		sellerListView.setMode(PullToRefreshBase.Mode.BOTH);
		sellerListView.setOnRefreshListener(listenerList);
		
		//配置定位参数
		configMap();
		//首次加载，先从数据库中读取
		homeSqlite.initList(sqlr,type ,sellerList ,getActivity());
		sellerAdapter = new HomeAdapter(getActivity() , sellerList );
		sellerListView.setAdapter(sellerAdapter);
		
		getSellerList(true);
		
	}
	
    /**
     * 获取定位管理器
     */
	private void configMap() {
		aMapLocManager = LocationManagerProxy.getInstance(getActivity());
	}
	
	/**
	 * 停止定位
	 */
	private void stopLocation()
	{
		if (aMapLocManager != null) {
			aMapLocManager.removeUpdates(this);
		}
	}
	
	/**
	 * 销毁定位
	 */
	private void destroyLocation()
	{
		if (null != aMapLocManager ) {
			aMapLocManager.removeUpdates(this);
			aMapLocManager.destroy();
		}
		aMapLocManager = null;
	}
	
	

	private void getSellerList(final boolean refresh)
	{		
		HttpUtils http = new HttpUtils();
		// A refresh re-enables both pull directions, which may have been narrowed to
		// PULL_FROM_START after the end was reached.
		if(refresh)
		{
			page = 1;
			sellerListView.setMode(Mode.BOTH);
		}
		else
			page ++;
		
		skillName = userInfoShared.getSkillName();
		// Example: baseUrl X, city C, skill S, latitude 30.5, longitude 120.1, page 2 gives
		// X?city=C&skill_name=S&latitude=30.5&longitude=120.1&page=2. Values are concatenated
		// without encoding.
		String url = baseUrl + 
				 "?city="+city+
				 "&skill_name="+skillName+
				 "&latitude="+latitude+
				 "&longitude="+longitude+
				 "&page=" + page;
		System.out.println(url);
		//不使用缓存
		http.configCurrentHttpCacheExpiry(0);
		//不重试
		http.configRequestRetryCount(0);
		
		http.configSoTimeout(20*1000);
		
		httpHandler = http.send(HttpRequest.HttpMethod.GET,url ,
				new RequestCallBack<String>(){

					@Override
					public void onStart() {
						super.onStart();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						
						// Ends the pull animation before parsing, so it stops whatever the
						// response contains.
						sellerListView.onRefreshComplete();
						
						try {
							
							JSONTokener jsonParser = new JSONTokener(responseInfo.result);
							// 此时还未读取任何json文本，直接读取就是jsonObject对象。
							JSONObject jsonObject = (JSONObject) jsonParser.nextValue();
							Boolean success = jsonObject.getBoolean("success");
							// A response with success false falls back to the cached rows with an
							// error message row.
							if( success )
							{
								if(refresh)
								{
									// On refresh the old items and this type's cached rows are
									// cleared first, so the cache holds only pages fetched since
									// the last refresh.
									sellerList.clear();
									homeSqlite.resetTable(sqlw, type);
								}
								InitHomeList initHomeList = new InitHomeList( responseInfo.result , 
										String.valueOf(longitude) , String.valueOf(latitude) );
								//初始化list结果并返回
								int sellerCount = initHomeList.initHomeList(sellerList);
								
								// Stores the raw JSON under its page number so initList can
								// rebuild the list offline.
								homeSqlite.insert(sqlw, page, responseInfo.result, type);
								
								if ( refresh )
									sellerAdapter = new HomeAdapter(getActivity() , sellerList );
								// Example: 7 items (fewer than 10) adds the "no more" row and
								// disables pull-up. Exactly 10 allows another pull-up, which may
								// return 0 and add the row then.
								if( sellerCount < SELLER_COUNT )
								{
									//如果这次返回的结果小于 SELLER_COUNT个，意思是已经到底了
									sellerListView.setMode(Mode.PULL_FROM_START);
									sellerList.add( new HomeItem(HomeItem.TYPE_NULL, "没有更多了"));
								}
								
								// A refresh installs the newly built adapter; load-more only
								// notifies the existing one.
								if ( !refresh )
									sellerAdapter.notifyDataSetChanged();
								else 
									sellerListView.setAdapter(sellerAdapter);
								
							}
							else{
								setSellerListFromCache();
							}
							
						} catch (JSONException e) {
							e.printStackTrace();
							sellerListView.onRefreshComplete();
						}					

					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if( !refresh )
							page --;
						sellerListView.onRefreshComplete();
					}
					
					// Rebuilds the list from every cached page of this type, appends a
					// network-error row, and sets the adapter on the inner ListView directly.
					void setSellerListFromCache()
					{
						sellerListView.onRefreshComplete();
						sellerListView.setMode(Mode.PULL_FROM_START);
						sellerList.clear();
						//数据库方面
						homeSqlite.initList(sqlr,type ,sellerList ,getActivity());
						
						sellerList.add( new HomeItem(HomeItem.TYPE_NULL, "抱歉，您的网络不给力") );
						sellerAdapter = new HomeAdapter(getActivity() , sellerList );
						ListView actualListView = sellerListView.getRefreshableView();
						actualListView.setAdapter(sellerAdapter);
						Toast.makeText(getActivity(), "网络不给力！", Toast.LENGTH_SHORT).show();
					}
				});
	}
	
	


	  private OnItemClickListener listenerItem = new OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {

				//减去其他项目
				int posision = position - 1;
				
				Intent intent = new Intent(getActivity() , SellerHomePageActivity.class);
				
				if( posision >= 0 && posision < sellerList.size() )
				{
					HomeItem homeItem = sellerList.get(posision);
					
					boolean fromSellerList;
					
					// Message rows of TYPE_NULL are not clickable; blank placeholder rows are not
					// excluded by this check.
					if(HomeItem.TYPE_NULL != homeItem.getType())
					{
					
							String sellerName = homeItem.getNickName();
							String uid = homeItem.getUid();

							// The full item is passed through the application object, while the
							// intent carries only the name, uid and origin flag.
							shareApplication.setHomeItem(homeItem);
							
							//跳转来自列表
							fromSellerList = true;

							
							//并且停止所有声音
							sellerAdapter.playerStop();
							
							intent.putExtra("seller_name", sellerName);
							intent.putExtra("uid", uid);
							intent.putExtra("from_seller_list", fromSellerList);

							startActivity(intent);
							
					}
				}

			}
		  };
		  
	/**
	 * Pull-down does not fetch directly: it requests lbs updates every 2000 ms or 10 m and
	 * schedules run() after 12 s. Any earlier timeout is removed first, so only one is pending.
	 */
	private  OnRefreshListener2<ListView> listenerList = new OnRefreshListener2<ListView>(){

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				if( IfInternetConnected.ifInternetConnected(getActivity()) )
				{
					//停掉所有可能在播放的播音
					sellerAdapter.playerStop();
					
					aMapLocation = null;
					handler.removeCallbacks(HomeScreenFragment.this);
					aMapLocManager.requestLocationData("lbs", 2000, 10, HomeScreenFragment.this);
					
					handler.postDelayed(HomeScreenFragment.this, 12000);//超过12秒还没有定位到就停止定位
				}
				else
				{
					Message msg = new Message();
					msg.arg1 = 1;
					listViewHandler.sendMessage(msg);
				}
				
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				getSellerList(false);
			}

	};

	/**
	 * Location timeout: if no fix has arrived, location stops and page 1 is fetched with the last
	 * known coordinates. If a fix did arrive, onLocationChanged has already fetched.
	 */
	@Override
	public void run() {

		if( null == aMapLocation )
		{
			 stopLocation();//停止定位									
			 getSellerList(true);
		}
	}


	/**
	 * Setting aMapLocation first keeps the pending timeout from fetching a second time. The fix's
	 * coordinates are used and saved only when the located city matches the stored one or none is
	 * stored. Otherwise the stored city and coordinates are kept, since the user chose another
	 * city.
	 */
	@Override
	public void onLocationChanged(AMapLocation location) {
		if(location != null)
		{
			aMapLocation = location;//判断超时机制		
			stopLocation();
			cityGet = StringOperate.getCity(location.getCity());
			cityLast = userInfoShared.getCity();
			if( cityGet.equals( cityLast ) || !(StringOperate.notNull( cityLast ) ))
			{
				city = cityGet;
				// Cast to float to match the precision used when coordinates are read back in
				// initValues.
				latitude = (float) location.getLatitude();
				longitude = (float) location.getLongitude();
				System.out.println(latitude+" "+longitude);
				userInfoShared.setLongitude(String.valueOf(longitude));
				userInfoShared.setLatitude(String.valueOf(latitude));
			}
			else
			{
				city = cityLast;
				try {
					latitude = Double.valueOf(userInfoShared.getLatitude());
					longitude = Double.valueOf(userInfoShared.getLongitude());
				} catch (Exception e) {
					e.printStackTrace();
				}			
			};
			if( null != aMapLocManager)
			{
				//移除定位监听
				aMapLocManager.removeUpdates(this);
			}
			getSellerList(true);
		}

	}
	
	@Override
	public void onLocationChanged(Location location) {
		
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
	/**
	 * Removing the pending timeout keeps run() from fetching after the fragment is destroyed; the
	 * manager is then destroyed and set to null.
	 */
	@Override
	public void onDestroy() {
		handler.removeCallbacks(this);
		destroyLocation();
		super.onDestroy();
	}

}

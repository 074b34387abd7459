/*
 * Lets the user pick a city from a list that is cached in SQLite and refreshed from a server at
 * most once a week, and returns the choice to the caller with result code 3. Startup in initValues
 * builds the list, which always begins with a placeholder row for the device's location; the
 * location client later fills that row. A fetched response is written to the database by a
 * background task, and the list is then rebuilt from the database. Typing switches the ListView to
 * a filtered search list, so click handling must check ifSearch to know which list a position
 * indexes. Both a row click and a message from the adapter return the city and coordinates,
 * preferring the device fix when the chosen city matches the located one.
 */
package com.example.tuier;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.example.adapter.CityAdapter;
import com.example.db.CitySqlite;
import com.example.etc.GetScreenInfo;
import com.example.etc.IfInternetConnected;
import com.example.etc.StringOperate;
import com.example.item.CityItem;
import com.example.my_view.MyLetterListView;
import com.example.shared_prefs.CacheDateShared;
import com.example.shared_prefs.UserInfoShared;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CityActivity extends Activity implements OnGetGeoCoderResultListener {

	/**
	 * Value the adapter puts in Message.arg1 when it asks the handler to return a city; its bundle
	 * carries the CITY, LONGITUDE and LATITUDE strings.
	 */
	public static final int MSG_CITY = 1;
	/**
	 * These keys name both the result Intent extras and the fields read from each JSON city
	 * object.
	 */
	public static final String CITY = "city";
	public static final String LONGITUDE = "longitude";
	public static final String LATITUDE = "latitude";
	public static final String PROVINCE = "province";
	public static final String CITY_ID = "city_id";
	public static final String CITY_SPELL = "city_spell";
	public static final String CITY_FIRST_SPELL = "city_first_spell";
	public static final String ORDER = "order";
	public static final String CITY_CACHE_DATE = "city_cache_date";

	/**
	 * City name of the device's location, taken first from saved user info and then overwritten by
	 * the location or reverse geocoding callbacks.
	 */
	private String city = "";
	private long cityCacheDate;
	/**
	 * Captured once when the activity is created; used both for the cache-age check and as the
	 * cache date saved after a successful refresh.
	 */
	private long currentTime = System.currentTimeMillis();

	private double longitude;
	private double latitude;

	private CityAdapter cityAdapter;
	private ArrayList<CityItem> cityList;
	private ArrayList<CityItem> citySearchList;
	private HashMap<String, Integer> letterMap;
	private CitySqlite citySqlite;
	/**
	 * Read and write handles from the same helper; writes happen on the background task thread
	 * while reads run on the UI thread.
	 */
	private SQLiteDatabase sqlr, sqlw;
	private HttpHandler<String> httpHandler;

	private ListView cityListView;
	private EditText searchEditText;
	private RelativeLayout bootLayout;
	private RelativeLayout loadingLayout;
	private TextView loadingTextView;
	private ImageView clear;
	private TextView cancel;
	private MyLetterListView letterListView;

	private MyLocationListenner myListener = new MyLocationListenner();
	private LocationClient mLocClient;
	private GeoCoder mSearch = null;
	private LatLng ptCenter;

	/**
	 * True while a non-empty search keyword is shown, so positions refer to citySearchList instead
	 * of cityList.
	 */
	private boolean ifSearch = false;
	/**
	 * Set only by the cancel button; it stops the insert loops early and keeps onPostExecute from
	 * touching the UI or saving a cache date.
	 */
	private boolean ifBackPressed = false;

	private UserInfoShared userInfoShared;
	private CacheDateShared cacheDateShared;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before the layout is inflated and before initValues creates the geocoder.
		SDKInitializer.initialize(getApplicationContext());
		setContentView(R.layout.activity_city);
		initValues();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("选择城市");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("选择城市");
		MobclickAgent.onPause(this);
	}

	/**
	 * 初始化值
	 */
	private void initValues() {
		userInfoShared = new UserInfoShared(this);
		cacheDateShared = new CacheDateShared(this);
		cityCacheDate = cacheDateShared.getCityCacheDate();
		city = userInfoShared.getCity();
		bootLayout = (RelativeLayout) findViewById(R.id.boot_layout);
		loadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);
		loadingTextView = (TextView) findViewById(R.id.loading_text);
		cancel = (TextView) findViewById(R.id.cancel);
		searchEditText = (EditText) findViewById(R.id.search_edit);
		clear = (ImageView) findViewById(R.id.clear);
		cityListView = (ListView) findViewById(R.id.city_list);
		letterListView = (MyLetterListView) findViewById(R.id.cityLetterListView);
		cityList = new ArrayList<CityItem>();
		citySearchList = new ArrayList<CityItem>();
		letterMap = new HashMap<String, Integer>();
		cityAdapter = new CityAdapter(CityActivity.this, handler, cityList);
		citySqlite = new CitySqlite(CityActivity.this, "citydatebase.db", null,
				CitySqlite.Version);
		sqlr = citySqlite.getReadableDatabase();
		sqlw = citySqlite.getWritableDatabase();
		// 初始化首栏
		CityItem locationItem = new CityItem(CityItem.TYPE_LOCATION, "", "定位中...",
				"", "");
		cityList.add(locationItem);
		// Index letter for the location row, which is always position 0.
		letterMap.put("定", 0);
		cityListView.setAdapter(cityAdapter);
		letterListView.setScreenHeight(new GetScreenInfo(CityActivity.this)
				.getHeight());
		cancel.setOnClickListener(listenerCancel);
		searchEditText.addTextChangedListener(watcherSearch);
		searchEditText.setOnEditorActionListener(actionListenerSearch);
		clear.setOnClickListener(listenerClear);
		cityListView.setOnItemClickListener(listenerItem);
		letterListView.setOnTouchingLetterChangedListener(new LetterListViewListener());
		bootLayout.getViewTreeObserver().addOnGlobalLayoutListener(listenerBoot);
		// 判断缓存的城市列表是否过期（7天）
		if (604800000L < currentTime - cityCacheDate) {// 过期
			loadCityList();
		} else {
			// Cache still fresh: hide the loading overlay, fill cityList and letterMap from the
			// database, and attach a fresh adapter over the filled list.
			loadingLayout.setVisibility(View.GONE);
			citySqlite.initCityList(sqlr, cityList, letterMap);
			cityAdapter = new CityAdapter(CityActivity.this, handler, cityList);
			cityListView.setAdapter(cityAdapter);
		}
		// 定位用户
		mLocClient = new LocationClient(getApplicationContext());
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		option.setAddrType("all");
		option.setPriority(2);
		option.setScanSpan(30000);
		mLocClient.setLocOption(option);
		// Without a network connection, no location is requested and the first row keeps its
		// "locating" placeholder.
		if (IfInternetConnected.ifInternetConnected(CityActivity.this)) {
			mLocClient.start();// 开始定位
		}
		// 定位城市
		mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(this);
	}

	/**
	 * 获取城市列表
	 */
	private void loadCityList() {
		// Sends a GET for the city list. A success hands the raw body to InsertCityList, and a
		// failure falls back to whatever rows the database already holds. The handler is kept so
		// the cancel and back actions can abort the request.
		HttpUtils http = new HttpUtils();
		String url = "http://d.city-list.example/api1/city_list_new";
		// Sets how long the HTTP library may serve a cached GET response, 3000 ms.
		http.configCurrentHttpCacheExpiry(3000);
		httpHandler = http.send(HttpRequest.HttpMethod.GET, url,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						new InsertCityList().execute(responseInfo.result);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						showError("网络不给力！");
					}

					private void showError(String error) {
						// The loading overlay stays visible to show the error text, while the list
						// is still filled from the existing table.
						citySqlite.initCityList(sqlr, cityList, letterMap);
						cityAdapter.notifyDataSetChanged();
						loadingTextView.setText(error);
					}
				});
	}

	/**
	 * 更新城市列表
	 */
	private class InsertCityList extends AsyncTask<String, String, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			String result = params[0];
			JSONTokener jsonParser;
			JSONObject info;
			JSONObject data;
			JSONArray cityHotArray;
			JSONArray cityArray;
			JSONObject cityjson, cityHotObject;
			String city, province, cityId, longitude, latitude, firstSpell, citySpell;
			int order;
			try {
				jsonParser = new JSONTokener(result);
				info = (JSONObject) jsonParser.nextValue();
				if (info.getBoolean("success")) {
					jsonParser = new JSONTokener(info.getString("data"));
					data = (JSONObject) jsonParser.nextValue();
					cityHotArray = data.getJSONArray("hot_city");
					cityArray = data.getJSONArray("city_all");
					// The table is emptied before any row is inserted, so hot and regular cities
					// from earlier runs are never mixed with the new data.
					citySqlite.resetTable(sqlw);// 清空表
					// 存入热门城市
					for (int i = 0; i < cityHotArray.length(); ++i) {
						// A cancel ends the loop, but the method still returns 1, and
						// onPostExecute then skips the UI update.
						if (ifBackPressed)
							break;
						cityHotObject = (JSONObject) cityHotArray.opt(i);
						cityId = cityHotObject.getString(CITY_ID);
						city = cityHotObject.getString(CITY);
						province = cityHotObject.getString(PROVINCE);
						longitude = cityHotObject.getString(LONGITUDE);
						latitude = cityHotObject.getString(LATITUDE);
						// Hot cities are stored under the fixed spell "热门" with an empty first
						// spell, so they group together apart from the alphabetical entries.
						citySpell = "热门";
						firstSpell = "";
						order = cityHotObject.getInt(ORDER);
						citySqlite.insert(sqlw, cityId, city, province, longitude, latitude,
								citySpell, firstSpell, order);
					}
					// 存入普通城市
					for (int i = 0; i < cityArray.length(); ++i) {
						if (ifBackPressed)
							break;
						cityjson = (JSONObject) cityArray.opt(i);
						cityId = cityjson.getString(CITY_ID);
						city = cityjson.getString(CITY);
						province = cityjson.getString(PROVINCE);
						longitude = cityjson.getString(LONGITUDE);
						latitude = cityjson.getString(LATITUDE);
						firstSpell = cityjson.getString("first_word");
						citySpell = cityjson.getString("word");
						order = cityjson.getInt(ORDER);
						citySqlite.insert(sqlw, cityId, city, province, longitude, latitude,
								firstSpell, citySpell, order);
					}
					return 1;
				} else {
					return 0;
				}
			} catch (Exception e) {
				return 0;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			switch (result) {
			case 0:
				citySqlite.initCityList(sqlr, cityList, letterMap);
				cityAdapter.notifyDataSetChanged();
				loadingTextView.setText("连接服务器失败");
				break;

			case 1:
				if (!ifBackPressed) {
					loadingLayout.setVisibility(View.GONE);
					cacheDateShared.setCityCacheDate(currentTime);
					citySqlite.initCityList(sqlr, cityList, letterMap);
					cityAdapter.notifyDataSetChanged();
				}
				break;
			}
		}
	}

	private View.OnClickListener listenerCancel = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// Setting this before stopping anything lets a still-running background task notice
			// the cancel.
			ifBackPressed = true;
			try {
				mLocClient.stop();
				if (httpHandler != null) {
					httpHandler.cancel();
				}
			} catch (Exception e) {

			}
			finish();
		}
	};

	private ViewTreeObserver.OnGlobalLayoutListener listenerBoot = new ViewTreeObserver.OnGlobalLayoutListener() {

		@Override
		public void onGlobalLayout() {
			int bootLayoutHeight = bootLayout.getHeight();
			int rootHeight = bootLayout.getRootView().getHeight();
			if (rootHeight - bootLayoutHeight > 70) {// 键盘显示
				letterListView.setVisibility(View.GONE);
			} else {// 键盘隐藏
				letterListView.setVisibility(View.VISIBLE);
			}
		}
	};

	private TextWatcher watcherSearch = new TextWatcher() {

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
			String keyword = searchEditText.getText().toString();
			if (0 == keyword.length()) {
				ifSearch = false;
				cityAdapter = new CityAdapter(CityActivity.this, handler, cityList);
				InputMethodManager imm = (InputMethodManager) getApplicationContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
				loadingLayout.setVisibility(View.GONE);
				clear.setVisibility(View.GONE);
			} else {
				ifSearch = true;
				citySqlite.initSearchList(sqlr, keyword, citySearchList);
				cityAdapter = new CityAdapter(CityActivity.this, handler,
						citySearchList);
				clear.setVisibility(View.VISIBLE);
			}
			cityListView.setAdapter(cityAdapter);
		}
	};

	private TextView.OnEditorActionListener actionListenerSearch = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_SEND
					|| (null != event && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
				if (0 == citySearchList.size()) {
					loadingLayout.setVisibility(View.VISIBLE);
					loadingTextView.setText("抱歉，没有您搜索的城市");
				}
				return true;
			} else {
				return false;
			}
		}
	};

	private View.OnClickListener listenerClear = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			InputMethodManager imm = (InputMethodManager) getApplicationContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
			// Emptying the text triggers afterTextChanged, which restores the full list.
			searchEditText.setText("");
		}
	};

	private AdapterView.OnItemClickListener listenerItem = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			CityItem cityItem;
			Double longitudeGet = 0.0, latitudeGet = 0.0;
			Intent intent = new Intent();
			if (ifSearch) {
				cityItem = citySearchList.get(position);
			} else {
				cityItem = cityList.get(position);
			}
			String cityGet = cityItem.getCity();
			String cityLongitude = cityItem.getLongitude();
			String cityLatitude = cityItem.getLatitude();
			if (StringOperate.notNull(cityGet)
					&& StringOperate.notNull(cityLongitude)
					&& StringOperate.notNull(cityLatitude)) {
				longitudeGet = Double.valueOf(cityItem.getLongitude());
				latitudeGet = Double.valueOf(cityItem.getLatitude());
				intent.putExtra(CityActivity.CITY, cityGet);
				// When the picked city is the located city, the device's own fix is returned
				// instead of the list's stored coordinates for that city.
				if (city.equals(cityGet)) {
					intent.putExtra(CityActivity.LONGITUDE, longitude);
					intent.putExtra(CityActivity.LATITUDE, latitude);
				} else {
					intent.putExtra(CityActivity.LONGITUDE, longitudeGet);
					intent.putExtra(CityActivity.LATITUDE, latitudeGet);
				}
				setResult(3, intent);
				finish();
			}
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		// Dispatches on msg.arg1, not msg.what. The coordinate strings are parsed with
		// Double.valueOf, so a missing or non-numeric value throws here. The result is built the
		// same way as in the row click handler.
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case MSG_CITY:
				String cityGet = msg.getData().getString(CITY);
				Double longitudeGet = Double.valueOf(msg.getData().getString(
						LONGITUDE));
				Double latitudeGet = Double.valueOf(msg.getData().getString(
						LATITUDE));
				Intent intent = new Intent();
				intent.putExtra(CityActivity.CITY, cityGet);
				if (city.equals(cityGet)) {
					intent.putExtra(CityActivity.LONGITUDE, longitude);
					intent.putExtra(CityActivity.LATITUDE, latitude);
				} else {
					intent.putExtra(CityActivity.LONGITUDE, longitudeGet);
					intent.putExtra(CityActivity.LATITUDE, latitudeGet);
				}
				setResult(3, intent);
				finish();
				break;
			}
		}
	};

	/**
	 * 字符列表点击事件
	 */
	private class LetterListViewListener implements
			MyLetterListView.OnTouchingLetterChangedListener {

		@Override
		public void onTouchingLetterChanged(String s) {
			int position = 0;
			if ("定".equals(s)) {
				cityListView.setSelection(0);
			} else if ("自".equals(s)) {
				cityListView.setSelection(1);
			} else if ("热".equals(s)) {
				cityListView.setSelection(2);
			} else if (letterMap.get(s) != null) {
				position = letterMap.get(s);
				cityListView.setSelection(position);
			}
		}
	}

	/*
	 * 内部类MyLocationListenner
	 */
	private class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null)
				return;
			String address = location.getAddrStr();// 获取详细地址信息。
			mLocClient.stop();
			city = StringOperate.getCity(location.getCity());
			latitude = (float) location.getLatitude();
			longitude = (float) location.getLongitude();
			// Missing city or address triggers reverse geocoding of the coordinates; its callback
			// updates only the city field, not the first list row.
			if (!StringOperate.notNull(city) || !StringOperate.notNull(address)) {// 城市或地址为空，改用反地理编码
				ptCenter = new LatLng(latitude, longitude);
				mSearch.reverseGeoCode(new ReverseGeoCodeOption()
						.location(ptCenter));
			} else {
				// Fills the placeholder location row in place and refreshes the adapter; the
				// coordinates are stored as strings so the click handler can parse them back.
				cityList.get(0).setCity(city);
				cityList.get(0).setLongitude(longitude + "");
				cityList.get(0).setLatitude(latitude + "");
				cityAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {

		}
	}

	/**
	 * 地理编码检索结果监听函数
	 */
	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {

	}

	/**
	 * 反地理编码检索结果监听函数
	 */
	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		// Failed or empty results leave the current city value unchanged.
		if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
			return;
		}
		city = StringOperate.getCity(result.getAddressDetail().city.toString());
	}

	@Override
	public void onBackPressed() {
		// Stops location and cancels any pending HTTP request before closing; exceptions from
		// either step are swallowed so finish always runs. Unlike the cancel button, this does not
		// set ifBackPressed.
		try {
			mLocClient.stop();
			if(httpHandler!=null){
				httpHandler.cancel();
			}
		} catch (Exception e) {

		}
		finish();
	}

	@Override
	protected void onDestroy() {
		// Releases the location client and the geocoder created in initValues.
		mLocClient.stop();
		mSearch.destroy();
		super.onDestroy();
	}

}

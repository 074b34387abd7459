/*
 * Lets a seller choose a service location on a map and save it to a server. On creation it loads
 * the stored session, city and coordinates, wires the buttons and asks for one location fix. The
 * fix, a map tap (through reverse geocoding), a city or keyword search (through forward geocoding)
 * or an edited description from another screen each overwrite the shared fields city, latitude,
 * longitude and locationDesc, and most of these paths redraw a single marker. Save checks those
 * fields and POSTs them; on success it stores them in shared preferences, returns the description
 * with LOCATION_RESULT and finishes.
 */
package com.example.tuier;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.example.etc.AMapUtil;
import com.example.etc.IfInternetConnected;
import com.example.etc.StringOperate;
import com.example.my_view.CustomDialog;
import com.example.my_view.CustomProgressDialog;
import com.example.shared_prefs.UserInfoShared;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * One object serves as the map's location source, the location and geocode listener, and the
 * Runnable posted to stop locating after 12 seconds.
 */
public class LocationActivity extends Activity implements
		LocationSource, AMapLocationListener,
		GeocodeSearch.OnGeocodeSearchListener,Runnable{
	private MapView mapView;
	/**
	 * Used both as the request code for the city picker and as the result code matched in
	 * onActivityResult, so the picker must answer with this value.
	 */
	public static final int RESULT_CITY=3;
	/**
	 * Result code handed back to the caller only after the server accepts the save.
	 */
	public static final int LOCATION_RESULT=5;
	
	private CustomProgressDialog progressDialog;
	private UserInfoShared userInfoShared;
	private String sessionid;
	private String city;
	private double latitude;
	private double longitude;
	private String locationDesc;
	
	private RelativeLayout editLocationLayout;
	private TextView locationDescTextView;
	private TextView searchTextView;
	private Button back;
	private Button save;
	private Button cancel;
	private Button cityButton;
	private AMap aMap;
	
	private final int TIME_OUT=0;
	/**
	 * Shared between the search watchdog thread and the UI thread: set true when a watchdog
	 * starts, cleared when forward geocoding answers with rCode 0, which ends the watchdog's
	 * polling early.
	 */
	private boolean timeOut=true;
	/**
	 * Geocode results that arrive while the activity is paused fail this check and are reported as
	 * not found instead of updating views.
	 */
	private boolean ifResume=true;
	
	private AMapLocation aMapLocation;
	private LocationManagerProxy aMapLocManager=null;
	private Handler handler=new Handler();
	private GeocodeSearch geocoderSearch;
	
	@SuppressLint("HandlerLeak")
	private Handler timeOutHandler=new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch(msg.arg1){
			case TIME_OUT:
				progressDialog.cancel();
				Toast.makeText(LocationActivity.this,"", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location);
		
		mapView=(MapView) findViewById(R.id.map_view);
		// The MapView must get onCreate with the saved state before getMap is called in
		// initValues.
		mapView.onCreate(savedInstanceState);  

		initValues();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		ifResume=true;
		mapView.onResume();
		MobclickAgent.onPageStart( "卖家设置服务位置" );
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		ifResume=false;
		mapView.onPause();
		MobclickAgent.onPageEnd("卖家设置服务位置"); 
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		try {
			mapView.onDestroy();
			destroyLocation();
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}
	
	private void initValues() {
		userInfoShared=new UserInfoShared(this);
		sessionid=userInfoShared.getSessionId();
		city=userInfoShared.getCity();
		// The stored strings are parsed as Float and then widened to double, so coordinates keep
		// only float precision.
		latitude=Float.valueOf(userInfoShared.getLatitude());
		longitude=Float.valueOf(userInfoShared.getLongitude());
		
		editLocationLayout=(RelativeLayout) findViewById(R.id.edit_location_layout);
		cityButton=(Button) findViewById(R.id.city_edit);
		searchTextView=(TextView) findViewById(R.id.location_desc_text);
		locationDescTextView=(TextView) findViewById(R.id.location_text);
		back=(Button) findViewById(R.id.back);
		save=(Button) findViewById(R.id.save);
		cancel=(Button) findViewById(R.id.cancel);
		
		progressDialog=new CustomProgressDialog(LocationActivity.this);
		
		// The map is taken from the view once; aMap must be set before the listeners and location
		// source below use it.
		if(aMap==null){
			aMap = mapView.getMap();
		}
		aMapLocManager = LocationManagerProxy.getInstance(this);
		// Both geocoding directions report back to this activity through the listener set on the
		// next line.
		geocoderSearch = new GeocodeSearch(this);
		// 注册监听地址相关事件
		geocoderSearch.setOnGeocodeSearchListener(this);
		
		if(StringOperate.notNull(city)){
			cityButton.setText(city);
		}else{
			cityButton.setText("服务位置");
		}
		
		back.setOnClickListener(listenerBack);
		save.setOnClickListener(listenerSave);
		cancel.setOnClickListener(listenerCancel);
		searchTextView.setOnClickListener(listenerSearch);
		cityButton.setOnClickListener(listenerCity);
		editLocationLayout.setOnClickListener(listenerEditLocation);
		
		// activate() repeats the location request and the 12-second stop post issued at the end of
		// this method.
		aMap.setLocationSource(this);// 设置定位监听
		aMap.getUiSettings().setMyLocationButtonEnabled(true);
		aMap.setMyLocationEnabled(true);
		// A tap moves the chosen point at once; the address and marker follow only when reverse
		// geocoding answers.
		aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng latLng) {
				latitude=latLng.latitude;
				longitude=latLng.longitude;
				getAddress(new LatLonPoint(latitude, longitude));
				
			}
		});
		
		// Requests fixes from the "lbs" provider at most every 2000 ms or 10 m; onLocationChanged
		// stops updates after the first usable fix.
		aMapLocManager.requestLocationData("lbs", 2000, 10, this);
		// run() fires 12 seconds later and removes updates.
		handler.postDelayed(LocationActivity.this,12000);
	}
	
	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		aMapLocManager.requestLocationData("lbs", 2000, 10, this);
		handler.postDelayed(LocationActivity.this,12000);
	}
	
    /**
     * 提交数据
     */
	private void submitLocation(){
		// Sends the current field values as form parameters; numbers are sent as their Java string
		// form, such as "39.9".
		HttpUtils http=new HttpUtils();
		String url="https://d.shop.example/api1/seller/set_address";
		RequestParams params=new RequestParams();
		params.addBodyParameter("sessionid",sessionid);
		params.addBodyParameter("city",city);
		params.addBodyParameter("location_desc",locationDesc);
		params.addBodyParameter("longitude",longitude+"");
		params.addBodyParameter("latitude",latitude+"");
	
		http.send(HttpRequest.HttpMethod.POST, url, params,new RequestCallBack<String>() {
			@Override
			public void onStart() {
				super.onStart();
				progressDialog.setMsg("正在保存...");
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONTokener jsonParser=new JSONTokener(responseInfo.result);
					final JSONObject info=(JSONObject)jsonParser.nextValue();
					Intent intent=new Intent();
					// Only a true "success" field counts; otherwise the server's "msg" text is
					// shown.
					if(info.getBoolean("success")){
						userInfoShared.setServiceLocation(locationDesc);
						userInfoShared.setServiceLatitude(latitude+"");
						userInfoShared.setServiceLongitude(longitude+"");
						intent.putExtra("location_desc", locationDesc);
						setResult(LOCATION_RESULT,intent);
						// Also closes the other seller location screen if its static instance is
						// set, so both screens close together.
						if(SellerServiceLocationActivity.instance!=null){
							SellerServiceLocationActivity.instance.finish();
						}
						progressDialog.cancel();
						finish();
					}else{
						showError(info.getString("msg"));
					}
				} catch (Exception e) {
					showError("网络不给力！");
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				error.getExceptionCode();
				showError("网络不给力！");
			}
			
			private void showError(String error){
				progressDialog.cancel();
				Toast.makeText(LocationActivity.this,error, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	//地理编码
	public void getLatlon(String name) {
		// name表示地址，第二个参数表示查询城市，中文或者中文全拼，citycode、adcode
		GeocodeQuery query = new GeocodeQuery(name, city);
		// The query is limited to the current city field; the answer arrives asynchronously in
		// onGeocodeSearched.
		geocoderSearch.getFromLocationNameAsyn(query);// 设置异步地理编码请求
	}
	
	//逆地理编码
	public void getAddress(final LatLonPoint latLonPoint) {
		// 第一个参数表示一个Latlng
		// 第二参数表示范围多少米
		// GeocodeSearch.AMAP表示是国测局坐标系还是GPS原生坐标系
		RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200,GeocodeSearch.AMAP);
		// Searches within 200 m; the answer arrives in onRegeocodeSearched, which uses the
		// latitude and longitude fields rather than coordinates from the result.
		geocoderSearch.getFromLocationAsyn(query);// 设置异步逆地理编码请求
	}
	
	/**
	 * 地址或经纬度转换成经纬度点
	 */
    @Override
	public void onGeocodeSearched(GeocodeResult result, int rCode) {
		// The progress dialog is closed on every forward-geocoding answer, whatever its code.
		progressDialog.cancel();
		switch(rCode){
		case 0:
			if (ifResume&&result!=null
					&&result.getGeocodeAddressList()!=null 
					&& result.getGeocodeAddressList().size() > 0) {
				// Only the first match is used.
				GeocodeAddress address = result.getGeocodeAddressList().get(0);
				// Clearing the flag lets the watchdog thread exit without posting its timeout
				// message.
				timeOut=false;
				latitude=address.getLatLonPoint().getLatitude();
				longitude=address.getLatLonPoint().getLongitude();
				locationDesc=address.getFormatAddress();
				LatLng latLng=new LatLng(latitude, longitude);
				LatLonPoint latLonPoint=new LatLonPoint(latitude, longitude);
				
				locationDescTextView.setText(locationDesc);
				//添加标记 并移动至地址处
				aMap.clear();
				aMap.addMarker(new MarkerOptions()
				.anchor(0.5f, 0.5f)
				.position(latLng)
				.snippet(locationDesc)
				.draggable(true));
				// Zooms to level 18 on a found address.
				aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(AMapUtil.convertToLatLng(latLonPoint), 18));
				
			}else {
				// A successful call with no match also stops the watchdog.
				timeOut=false;
				Toast.makeText(this,"抱歉，未能找到结果", Toast.LENGTH_SHORT).show();
			}
			break;
		// This code gets the same toast text that failed HTTP requests use.
		case 27:
			Toast.makeText(this,"网络不给力！", Toast.LENGTH_SHORT).show();
			break;
		default:
			Toast.makeText(this,"抱歉，未能找到结果", Toast.LENGTH_SHORT).show();
		}
	}
    
    /**
     * 经纬度转换成地址
     */
	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		switch(rCode){
		case 0:
			if (ifResume&&result!=null
					&&result.getRegeocodeAddress()!=null 
					&&result.getRegeocodeAddress().getFormatAddress()!=null) {
				
				// The marker goes at the tapped coordinates held in the fields; only the address
				// text and city come from the result.
				LatLng latLng=new LatLng(latitude, longitude);
				LatLonPoint latLonPoint=new LatLonPoint(latitude, longitude);
				// The city is replaced only when the result yields a non-empty name, so an empty
				// one keeps the previous city.
				String cityGet=StringOperate.getCity(result.getRegeocodeAddress().getCity());
				locationDesc=result.getRegeocodeAddress().getFormatAddress();
				if(StringOperate.notNull(cityGet)){
					city=cityGet;
				}
				
				// Coordinates must both exceed 1.0 to be shown; for example a tap at latitude 0.5
				// gives a not-found toast although locationDesc was already overwritten above.
				if (StringOperate.notNull(city)
						&&StringOperate.notNull(locationDesc)
						&&1.0<latitude
						&&1.0<longitude){
					cityButton.setText(city);
					locationDescTextView.setText(locationDesc);
					//添加标记 并移动至地址处
					aMap.clear();
					aMap.addMarker(new MarkerOptions()
					.anchor(0.5f, 0.5f)
					.position(latLng)
					.snippet(locationDesc)
					.draggable(true));
					// Keeps the current zoom, unlike the search and fix paths, which use 18.
					aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(AMapUtil.convertToLatLng(latLonPoint), aMap.getCameraPosition().zoom));
				}else {
					Toast.makeText(this,"未能找到结果", Toast.LENGTH_SHORT).show();
				}
			}else {
				Toast.makeText(this,"抱歉，未能找到结果", Toast.LENGTH_SHORT).show();
			}
			break;
		case 27:
			Toast.makeText(this,"网络不给力！", Toast.LENGTH_SHORT).show();
			break;
		default:
			Toast.makeText(this,"抱歉，未能找到结果", Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Dispatches on resultCode, not requestCode, so each called screen is recognised by the
		// code it returns.
		switch(resultCode){
		case RESULT_CITY:
			city=data.getExtras().getString("city");
			latitude=data.getExtras().getDouble("latitude");
			longitude=data.getExtras().getDouble("longitude");
			cityButton.setText(city);
			// The city name is shown as the description until geocoding answers; locationDesc
			// itself is not changed here.
			locationDescTextView.setText(city);
			getLatlon(city);
			break;
		case LocationSearchActivity.RESULT_CODE:
			String keyword=data.getExtras().getString("keyword");
			if(IfInternetConnected.ifInternetConnected(LocationActivity.this)){
				progressDialog.setMsg("正在搜索...");
				progressDialog.setCancelable(true);
				progressDialog.show();
				// The watchdog polls timeOut once a second; if no successful geocode clears it,
				// the UI thread is told to close the dialog.
				new Thread(new Runnable() {
					@Override
					public void run() {
						int count=0;
						timeOut=true;
						// count runs 0 to 14 before the test fails, so there are at most 15
						// one-second sleeps, about 15 s in all.
						while(count++<15&&timeOut){
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						if(timeOut){
							Message msg=new Message();
							msg.arg1=TIME_OUT;
							timeOutHandler.sendMessage(msg);
						}
					}
				}).start();
				// Keyword and city must both be non-empty; the search is made within the current
				// city.
				if(StringOperate.notNull(keyword)
						&&StringOperate.notNull(city)){
					getLatlon(keyword);
				}else {
					progressDialog.cancel();
					Toast.makeText(this,"城市名或关键字为空",Toast.LENGTH_SHORT).show();
				}
			}else {
				Toast.makeText(this,"网络不给力！", Toast.LENGTH_SHORT).show();
			}
			break;
		case SellerServiceLocationEditActivity.RESULT_CODE:
			// The edit screen returns free text that replaces the description without moving the
			// coordinates or marker.
			locationDesc=data.getExtras().getString("location");
			if(StringOperate.notNull(locationDesc)){
				locationDescTextView.setText(locationDesc);
			}
			break;
		}
	}

	//返回
	@Override  
	public void onBackPressed() {  
		finish(); 
	}  
	
	//监听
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
	
	@Override
	public void deactivate() {
	}
	
	private View.OnClickListener listenerBack=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	private View.OnClickListener listenerEditLocation=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			Intent intent=new Intent(LocationActivity.this,SellerServiceLocationEditActivity.class);
			intent.putExtra("loacation_desc", locationDesc);
			startActivityForResult(intent, 20);
		}
	};
	
	private View.OnClickListener listenerSearch=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			Intent intent=new Intent(LocationActivity.this,LocationSearchActivity.class);
			intent.putExtra("city", city);
			// The search screen receives the current city and answers with
			// LocationSearchActivity.RESULT_CODE.
			startActivityForResult(intent, 10);
		}
	};
	
	private View.OnClickListener listenerCity=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			Intent intent=new Intent(LocationActivity.this,CityActivity.class);
			startActivityForResult(intent, RESULT_CITY);
		}
	};
	
	private View.OnClickListener listenerSave=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// The city is read back from the button label, so whatever label is showing is what
			// gets sent.
			city=cityButton.getText().toString();
			if(!IfInternetConnected.ifInternetConnected(LocationActivity.this)){
				Toast.makeText(LocationActivity.this,"网络不给力！", Toast.LENGTH_SHORT).show();
			}else if(StringOperate.notNull(city)
					&&StringOperate.notNull(locationDesc)
					&&0.1<latitude
					&&0.1<longitude){
				submitLocation();
			}else {
				CustomDialog.Builder builder=new CustomDialog.Builder(LocationActivity.this);
				builder.setTitle("位置信息不完整");
				builder.setMessage("您可以尝试重新定位");
				builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				Dialog dialog=builder.create();
				dialog.show();
			}
		}
	};
	
	private View.OnClickListener listenerCancel=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			finish();
		}
	};

    @Override
    public void run() {
    	// When the aMapLocation field is null, this listener's location updates are removed.
    	if(aMapLocation==null){
    		stopLocation();//停止定位
    	}
    }

    /**
     * 停止定位
     */
    private void stopLocation(){
        if (aMapLocManager != null) {
        	aMapLocManager.removeUpdates(this);
        }
    }

    /**
     * 销毁定位
     */
    private void destroyLocation(){
        if (null != aMapLocManager) {
        	aMapLocManager.removeUpdates(this);
        	aMapLocManager.destroy();
        }
        // Nulling the manager makes any later stopLocation call a no-op.
        aMapLocManager = null;
    }

	@Override
	public void onLocationChanged(AMapLocation location) {
		// A null fix is ignored and updates continue until run() stops them.
		if(location!=null){
			latitude=location.getLatitude();
			longitude=location.getLongitude();
			LatLng latLng=new LatLng(latitude, longitude);
			LatLonPoint latLonPoint=new LatLonPoint(latitude, longitude);
			// The address and city come straight from the fix, so no geocoding request is made
			// here.
			locationDesc=location.getAddress();
			city=StringOperate.getCity(location.getCity());
			cityButton.setText(city);
			locationDescTextView.setText(locationDesc);
			
			aMap.clear();
			aMap.addMarker(new MarkerOptions()
			.anchor(0.5f, 0.5f)
			.position(latLng)
			.snippet(locationDesc)
			.draggable(true));
			aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(AMapUtil.convertToLatLng(latLonPoint), 18));
			
			// Updates stop after the first non-null fix, so later movement does not overwrite a
			// point the user then picks.
			stopLocation();//停止定位
		}
	}

}

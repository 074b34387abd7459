/*
 * Shows one seller's service position on an AMap 2D map. The "location" extra is parsed into
 * latitude and longitude, marked with a centred draggable marker, and the camera zooms to level 18
 * on it. Every lifecycle callback (create, resume, pause, destroy and save-state) is forwarded to
 * the MapView. Resume and pause also report the page start and end to the analytics agent.
 */
package com.example.tuier;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.example.etc.AMapUtil;
import com.example.etc.StringOperate;
import com.umeng.analytics.MobclickAgent;

public class PathBetweenSellerBuyerActivity extends Activity{

	public final static int LOCATION_RESULT = 5;
	private AMap aMap;
	private MapView mapView;
	private Button back;
	private float SellerLatitude;
	private float SellerLongitude;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_path_between_seller_buyer);
		mapView = (MapView) findViewById(R.id.map_view);
		mapView.onCreate(savedInstanceState);// 此方法必须重写
		initValues();
	}
	
	 /**
     * 方法必须重写
     */
    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
		MobclickAgent.onPageStart("卖家首页查看卖家服务位置");
		MobclickAgent.onResume(this);
    }
    /**
     * 方法必须重写
     */
    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
		MobclickAgent.onPageEnd("卖家首页查看卖家服务位置");
		MobclickAgent.onPause(this);
    }
    /**
     * 方法必须重写
     */
    @Override
    protected void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }
    /**
     * 方法必须重写
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }
	
    private OnClickListener listenerBack=new OnClickListener(){

		@Override
		public void onClick(View arg0) {
			PathBetweenSellerBuyerActivity.this.finish();
		}
	};
    
	private void initValues(){
		back=(Button)findViewById(R.id.back);
		// The map is fetched once; the null check keeps an existing map if initValues runs again.
		if (aMap == null) {
			aMap = mapView.getMap();
		}
		back.setOnClickListener(listenerBack);
		// The text must hold "lat,lng" with one wrapper character on each side. For example
		// "[31.2,121.5]" is cut to "31.2,121.5", giving latitude 31.2 and longitude 121.5.
		String location=this.getIntent().getExtras().getString("location");
		if(StringOperate.notNull(location)){
			String SellerLocation=this.getIntent().getExtras().getString("location").substring(1,this.getIntent().getExtras().getString("location").length()-1);
			SellerLatitude=Float.valueOf(SellerLocation.split(",")[0]);
			SellerLongitude=Float.valueOf(SellerLocation.split(",")[1]);
			LatLng latlng=new LatLng(SellerLatitude,SellerLongitude);
			// The marker uses latlng directly, while the camera target is built from this point
			// through AMapUtil.convertToLatLng.
			LatLonPoint latlonPoint = new LatLonPoint(SellerLatitude,SellerLongitude);
			
			// Anchor 0.5, 0.5 centres the marker icon on the position.
			aMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f).position(latlng).draggable(true));
			aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(AMapUtil.convertToLatLng(latlonPoint), 18));
		}else{
			// With no location, the map stays at its default view and only a toast is shown.
			Toast.makeText(this, "网络不给力！", Toast.LENGTH_SHORT).show();
		}
	}

}

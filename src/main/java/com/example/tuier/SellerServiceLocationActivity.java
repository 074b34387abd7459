/*
 * Shows the seller's saved service location on an embedded map, reading the description and
 * coordinates from UserInfoShared. onCreate must call mapView.onCreate before initValues, because
 * initValues takes the map from mapView.getMap. Each lifecycle callback is forwarded to the
 * MapView. With no stored description, a placeholder layout is shown and the edit button opens
 * LocationActivity; otherwise the description is displayed, a centred marker is placed and the
 * camera zooms in. A static instance reference lets other code reach the live activity until it is
 * destroyed.
 */
package com.example.tuier;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.example.etc.AMapUtil;
import com.example.etc.StringOperate;
import com.example.shared_prefs.UserInfoShared;

public class SellerServiceLocationActivity extends Activity 
{
	public static final String FROM_WHERE = "from_where";
	public static final int FROM_SELLER = 1;
	public static final int FROM_PERSONAL = 2;
	public static final int RESULT_CODE = 15;
	
	/**
	 * Set in initValues and cleared in onDestroy, but only when it still points at this activity.
	 */
	public static SellerServiceLocationActivity instance = null;
	
	private Button back;      //返回
	private Button editLocation;  //编辑
	
	private TextView currentServiceLocationTextView;   //当前位置描述
	
	private String locationDesc;  //位置描述
	private String serviceLatitude;   //服务地址纬度
	private String serviceLongitude;  //服务地址经度
	
	/**
	 * Stays 0 when either stored coordinate string is empty, so the marker would then be placed at
	 * 0,0.
	 */
	private float latitude = 0;   //纬度 
	private float longitude = 0;  //经度
	
	private UserInfoShared userInfoShared;  //用户信息
	
	private RelativeLayout editLocationLayout;
	private RelativeLayout noLocationLayout;
	
	private MapView mapView = null;
	private AMap aMap;  //地图引擎
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_seller_service_location);
		
		mapView = (MapView) findViewById(R.id.map_view);
		
		// Must run before initValues, which calls mapView.getMap.
		mapView.onCreate(savedInstanceState);
		
		initValues();
	}

	/**
	 * 该方法保证主要的生命周期都会让出一个mapView实例显示出来
	 */
	@Override
	protected void onResume() 
	{
		super.onResume();
		mapView.onResume();
	}

	/**
	 * 该方法保证主要的生命周期都会让出一个mapView实例显示出来
	 */
	@Override
	protected void onPause() 
	{
		super.onPause();
		mapView.onPause();
	}

	/**
	 * 该方法保证主要的生命周期都会让出一个mapView实例显示出来
	 */
	@Override
	protected void onDestroy() 
	{
		mapView.onDestroy();
		// The comparison keeps an older instance that is being destroyed from clearing the
		// reference held by a newer one.
		if(instance == this)
		{
			instance = null;
		}
		super.onDestroy();
	}

	/**
	 * 该方法保证主要的生命周期都会让出一个mapView实例显示出来
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}


	/**
	 * 初始化
	 */
	private void initValues()
	{
		instance = this;
		userInfoShared = new UserInfoShared(this);
		
		locationDesc = userInfoShared.getServiceLocation();
		serviceLatitude = userInfoShared.getServiceLatitude();
		serviceLongitude = userInfoShared.getServiceLongitude();
		
		if(StringOperate.notNull(serviceLatitude) && StringOperate.notNull(serviceLongitude))
		{
			// Float.valueOf throws NumberFormatException if the stored text is not a number, and
			// nothing here catches it.
			latitude = Float.valueOf(serviceLatitude);
			longitude = Float.valueOf(serviceLongitude);
		}
		
		editLocationLayout = (RelativeLayout)findViewById(R.id.edit_layout);
		noLocationLayout = (RelativeLayout)findViewById(R.id.no_location_layout);
		currentServiceLocationTextView = (TextView)findViewById(R.id.location_desc_text);
		back = (Button)findViewById(R.id.back);
		editLocation = (Button)findViewById(R.id.edit_location);
		
		if(aMap == null)
		{
			aMap = mapView.getMap();  //获取地图引擎
		}
		
		back.setOnClickListener(listenerBack);
		
		//当服务地址为空的时候， 显示该页面
		if(!StringOperate.notNull(locationDesc))
		{
			noLocationLayout.setVisibility(View.VISIBLE);
			noLocationLayout.setEnabled(false);
			
			editLocation.setOnClickListener(listenerEdit);
		}
		else
		{	
			noLocationLayout.setVisibility(View.GONE);
			currentServiceLocationTextView.setText(locationDesc);
			// With a stored location the whole edit layout takes the click; without one only the
			// edit button does.
			editLocationLayout.setOnClickListener(listenerEdit);
			
			if(StringOperate.notNull(locationDesc))
			{
				LatLng latLng = new LatLng(latitude, longitude);
				LatLonPoint latLonPoint = new LatLonPoint(latitude, longitude);
				
				// An anchor of 0.5,0.5 centres the marker image on the point, and the snippet
				// carries the description.
				aMap.addMarker(new MarkerOptions()
				.anchor(0.5f, 0.5f)
				.position(latLng)
				.snippet(locationDesc)
				.draggable(true));   //可拖动
				
				// Zoom level 18 frames the marker closely.
				aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(AMapUtil.convertToLatLng(latLonPoint), 18));
			}
		}
	}
	
	private View.OnClickListener listenerEdit = new View.OnClickListener()
	{
		@Override
		public void onClick(View arg0) 
		{
			// Opens LocationActivity without asking for a result; the text and marker here are
			// only loaded again when this activity is created again, since initValues runs only
			// from onCreate.
			Intent intent = new Intent(SellerServiceLocationActivity.this, LocationActivity.class);
			startActivity(intent);
		}
	};
	
	private View.OnClickListener listenerBack = new View.OnClickListener() 
	{
		@Override
		public void onClick(View arg0) 
		{
			finish();
		}
	};
}

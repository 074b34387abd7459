/*
 * Shows sellers loaded from the local home database as markers on a 2D map and shows a seller's
 * details when the user taps a marker. initValues reads the sort type from the intent and fills
 * sellerList from the database. It then points the camera at the midpoint between the first and
 * last seller, with a zoom derived from the distance between them, and adds one marker per seller.
 * A marker tap matches the marker against markerList, copies that seller's fields into the info
 * panel and recentres the map. Tapping the detail area opens that seller's home page. The MapView
 * receives the activity lifecycle calls and the database is closed on destroy.
 */
package com.example.tuier;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.example.db.HomeSqlite;
import com.example.etc.AMapUtil;
import com.example.etc.FloatOperate;
import com.example.item.HomeItem;

import java.util.ArrayList;
import java.util.List;

public class NearbySellersActivity extends Activity{
	
	/**
	 * Intent extra with an int sort type; getInt falls back to 0 when the key is absent.
	 */
	public static final String ORDER_BY = "order_by";//列表排序
	
	//地图
	private MapView mapView;
	private AMap aMap;
	/**
	 * Filled in the same loop order as sellerList; the click handler assumes the marker at
	 * position i belongs to the seller at position i.
	 */
	private List<Marker> markerList;//地图marker点参数
	private ArrayList<HomeItem> sellerList;//卖家列表
	
	//将数据库读入的工作列表赋值
	private HomeSqlite homeSqlite;//工作列表数据库
	private SQLiteDatabase sqlr;//工作列表数据库
		
	private TextView nicknameTextView;//昵称
	private TextView priceTextView;//价格
	private TextView serviceInfoTextView;//已服务、好评率	
	/**
	 * Exactly three skill slots; a seller's skills beyond the third are never shown.
	 */
	private TextView[] skillsTextViews = new TextView[3];//技能
	private ImageView ifVerified;//是否实名认证
	private Button back;//返回键
	
	private RelativeLayout infoLayout;//海星点击透明度
	private RelativeLayout detailLayout;//点击信息详情
	
	//marker点对应参数
	private String nickName;//昵称
	private String mobile;//电话号码
	private String price;//价格
	private String serviceInfo;//已服务，好评率
	private String[] skills;//技能
	private String[] skillsColor;//技能颜色
	private String sellerId;//卖家id
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nearby_sellers);
		
		mapView = (MapView) findViewById(R.id.map_view);
	    // The MapView must receive onCreate with the saved state before getMap() is called in
	    // initValues.
	    mapView.onCreate(savedInstanceState);
		
		initValues();//初始化变量
	}
	
	//由生命周期来控制地图
	@Override
	protected void onResume() {
		mapView.onResume();
		super.onResume();
	}
		
	@Override
	protected void onPause() {
		    
		mapView.onPause();
		super.onPause();
	}

	//由生命周期来生成系统缓存文件
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		// Any exception from destroying the map is swallowed so that the database is still closed
		// below.
		try {
	    	mapView.onDestroy();
	         
	    } catch(Exception e) {
	    	
	    }
		// Closes the readable database opened in initValues, which stays open for the whole life
		// of the screen.
		sqlr.close();
		super.onDestroy();
	}
	
	private void initValues(){
		int type = this.getIntent().getExtras().getInt(ORDER_BY);
		
		sellerList = new ArrayList<HomeItem>();
		
		homeSqlite = new HomeSqlite(NearbySellersActivity.this,
	                "home_data_base",
	                null,
	                HomeSqlite.Version);
	    // Opened once here; the same handle is passed to initList and closed in onDestroy.
	    sqlr = homeSqlite.getReadableDatabase();
	    
		markerList = new ArrayList<Marker>();
		
		infoLayout = (RelativeLayout)findViewById(R.id.info_layout);
		detailLayout = (RelativeLayout)findViewById(R.id.detail_layout);
		
		nicknameTextView = (TextView)findViewById(R.id.nickname_text);
		priceTextView = (TextView)findViewById(R.id.price_text);
		serviceInfoTextView = (TextView)findViewById(R.id.service_info_text);	
		
		skillsTextViews[0] = (TextView)findViewById(R.id.skill1_text);
		skillsTextViews[1] = (TextView)findViewById(R.id.skill2_text);
		skillsTextViews[2] = (TextView)findViewById(R.id.skill3_text);
		ifVerified = (ImageView)findViewById(R.id.if_verified);
		back = (Button)findViewById(R.id.back);
		
		// 初始化地图
		if (aMap == null) {	
			aMap = mapView.getMap();
		}	
		
		//监听器
		back.setOnClickListener(listenerBack);
		detailLayout.setOnClickListener(listenerDetail);
        aMap.setOnMarkerClickListener(listenerMarker); 
        
	    //将数据库读入的工作列表赋值
		homeSqlite.initList(sqlr, type, sellerList, NearbySellersActivity.this);
		try{
			// Drops the first and last character before splitting on the comma, so a value such as
			// "[30.5,114.3]" becomes "30.5,114.3", with latitude first.
			String location1 = sellerList.get(0).getLocation().substring(1, sellerList.get(0).getLocation().length() - 1);
			Double latitude1 = Double.valueOf(location1.split(",")[0]);//纬度
			Double longitude1 = Double.valueOf(location1.split(",")[1]);//经度
			float[] results = new float[1];
			int lastPosision = sellerList.size();
			String location2 = sellerList.get(lastPosision - 1).getLocation().substring(1, sellerList.get(lastPosision - 1).getLocation().length() - 1);
			Double latitude2 = Double.valueOf(location2.split(",")[0]);//纬度
			Double longitude2 = Double.valueOf(location2.split(",")[1]);//经度
			// Centre of the first and last seller: latitudes 30.0 and 31.0 give 30.5, and
			// longitudes are averaged the same way.
			Double latitude3 = (latitude2 + latitude1) / 2;//纬度均值
			Double longitude3 = (longitude2 + longitude1) / 2;//经度均值
			LatLonPoint latLonPoint = new LatLonPoint(latitude3, longitude3);//初始化聚焦点
			// Writes the straight-line distance in metres between the two sellers into results[0].
			Location.distanceBetween(latitude2, longitude2, latitude1, longitude1, results);
			// Rounds down to whole metres, for example 1234.7 becomes 1234, before the value is
			// given to FloatOperate.getZoom.
			int distance = (int) Math.floor(results[0]);
			
			aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(AMapUtil.convertToLatLng(latLonPoint), FloatOperate.getZoom(distance)));       

			if(sellerList != null){
	      	  initOverlay();//初始化marker点
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
    
    //添加海星
    private void initOverlay()  {
    	String location;
		for(int i = 0; i < sellerList.size(); i++){
		    
			try{
				// A null or too-short location throws here and that seller is skipped without a
				// marker.
				location = sellerList.get(i).getLocation().substring(1, sellerList.get(i).getLocation().length() - 1);//全部坐标
			}catch(Exception e){
				continue;
			}
		
			MarkerOptions markerOptions = new MarkerOptions();
			// Parsing is not guarded here, so a non-numeric part throws out of the loop to
			// initValues's catch and the remaining sellers get no marker.
			float latitude = Float.valueOf(location.split(",")[0]);
			float longitude = Float.valueOf(location.split(",")[1]);
			LatLng latLng = new LatLng(latitude, longitude);
			BitmapDescriptorFactory bitmapDescriptorFactory = new BitmapDescriptorFactory();
			
			markerOptions.position(latLng)
						 .anchor(0.5f, 0.5f)
						 .title(sellerList.get(i).getUid())//暂存卖家id
						 .icon(BitmapDescriptorFactory.fromResource(R.drawable.bluemarker))
						 .draggable(true)
						 .period(10);
			Marker marker = aMap.addMarker(markerOptions);
			markerList.add(marker);
		}
    }
    
    // 清空地图上所有已经标注的marker
  	public void clearOverlay(View view) {
  		aMap.clear();
  	}
  		  	
  	//marker点击事件
  	private            
    AMap.OnMarkerClickListener listenerMarker = new AMap.OnMarkerClickListener() {  
			
		@SuppressLint("NewApi")
		@Override  
		public boolean onMarkerClick(Marker marker) {
			// Finds the tapped marker by its position in markerList and uses the same index in
			// sellerList.
			for (int i = 0; i < markerList.size(); i++) {
				if (marker.equals(markerList.get(i))) {
					// Starts the panel fully transparent and fades it to opaque over 500 ms.
					infoLayout.setAlpha(0f);
					infoLayout.setVisibility(View.VISIBLE);
					infoLayout.setVisibility(View.VISIBLE);
					infoLayout.animate().alpha(1f).setDuration(500).setListener(null);
					//赋值
					sellerId = sellerList.get(i).getUid();
					nickName = sellerList.get(i).getNickName();
					mobile = sellerList.get(i).getMobile();
					// Produces text such as "￥50元/小时" from a price of 50 and a unit of "小时".
					price = "￥" + sellerList.get(i).getPrice() + "元/" + sellerList.get(i).getHowPrice();	
					serviceInfo = "已提供" + sellerList.get(i).getServiceCount() + "次服务，好评率" + sellerList.get(i).getGoodRate();
					skills = sellerList.get(i).getSkills().split(" ");
					skillsColor = sellerList.get(i).getSkillsColor().split(" ");
					
					//设置控件
					nicknameTextView.setText(nickName);
					priceTextView.setText(price);
					serviceInfoTextView.setText(serviceInfo);
					
					for(int j = 0; j < skills.length && j < 3; j++){
						// Prefixes an opaque alpha byte: "#1e90ff" becomes "ff1e90ff", parsed as a
						// long and cast to the int ARGB colour. This needs skillsColor to have at
						// least as many entries as skills.
						long color = Long.parseLong("ff" + skillsColor[j].replace("#", ""), 16);
						skillsTextViews[j].setText(skills[j]);
						skillsTextViews[j].setBackgroundColor((int) color);
						skillsTextViews[j].setVisibility(View.VISIBLE);
					}
					// Hides the slots left over, so with two skills only the third view becomes
					// invisible; with three or more skills this loop does not run.
					for(int j = skills.length; j < 3; j++){
						skillsTextViews[j].setVisibility(View.INVISIBLE);
					}
					
					String location = sellerList.get(i).getLocation().substring(1, sellerList.get(i).getLocation().length() - 1);
					float latitude = Float.valueOf(location.split(",")[0]);
					float longitude = Float.valueOf(location.split(",")[1]);
					LatLonPoint latLonPoint = new LatLonPoint(latitude, longitude);
					
					if(sellerList.get(i).getVerified()){
						ifVerified.setVisibility(View.VISIBLE);
					}else{
						ifVerified.setVisibility(View.GONE);
					}
					
					// Recentres on the tapped seller while keeping the current zoom level.
					aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(AMapUtil.convertToLatLng(latLonPoint), aMap.getCameraPosition().zoom));
				}
			}
			// Returning true marks every marker tap as handled, even when no marker matched.
			return true;
		}       
	};
	
	//返回键
	private View.OnClickListener listenerBack = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			NearbySellersActivity.this.finish();
		}
	};
	
	//点击进入个人主页
	private View.OnClickListener listenerDetail = new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Sends the fields of the last tapped marker; before any tap they are still null.
				Intent intent = new Intent(NearbySellersActivity.this, SellerHomePageActivity.class);
				intent.putExtra("seller_name", nickName);
				intent.putExtra("uid", sellerId);
				intent.putExtra("mobile", mobile);
				startActivity(intent);
			}
	};
}

/*
 * Lets the user pick a native place from a fixed list and returns the choice to the calling screen
 * as result code 5 with the value under the NATIVE_PLACE extra. The caller passes the current
 * place and a CAN_SAVE flag; the list rows come from NativePlace.NATIC_PLACE. When saving is
 * allowed, a tap sends the choice to the server and returns it only after the server reports
 * success; otherwise the tap returns it at once. The back button and the system back key both
 * return the place the screen currently holds, which is the original value unless a save
 * succeeded.
 */
package com.example.tuier;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.example.etc.NativePlace;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NativePlaceActivity extends Activity{
	
	/**
	 * Used as the result code on every path that finishes this screen, so the caller can recognise
	 * the native place reply by this value, 5.
	 */
	public static final int NATIVE_PLACE_REQUEST_CODE = 5;//籍贯修改请求码
	
	/**
	 * One key serves three roles: the incoming extra with the current place, the outgoing result
	 * extra, and the only column key of each list row, bound to the row's text view.
	 */
	public static final String NATIVE_PLACE = "native_place";//籍贯参数
	/**
	 * A missing extra reads as false in initValues, so the choice is then returned without any
	 * server call.
	 */
	public static final String CAN_SAVE = "save";//是否可以保存
	
	private SharedPreferences sharedPreferences;//偏好设置
	private String sessionid;//sessionId
	
	private String nativePlace = "";//籍贯
	/**
	 * Holds the tapped row's value until the server confirms it; only then is it copied into
	 * nativePlace.
	 */
	private String nativePlaceGet;//提交籍贯
	
	/**
	 * This default is always overwritten in initValues by the CAN_SAVE extra.
	 */
	private boolean save = true;//是否可以保存
	
	private ProgressBar loadingBar;//加载进度条
	
	private Button backButton;//返回键
	private ListView nativePlaceListView;//籍贯列表
	
	private ArrayList<HashMap<String,String>> nativePlaceList;//籍贯列表
	private SimpleAdapter adapter;//列表适配器
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_native_place);
		
		initValues();//初始化变量
	}
	
	//友盟
	@Override
	protected void onResume() 
	{
	    super.onResume();
	    MobclickAgent.onPageStart("修改籍贯");
	    MobclickAgent.onResume(this);
	}
	
	//友盟
	@Override
	protected void onPause() 
	{
	    super.onPause();
	    MobclickAgent.onPageEnd("修改籍贯");
	    MobclickAgent.onPause(this);
	    
	}
	
	 //初始化变量
	 private void initValues(){
		 
		 //偏好设置
		 sharedPreferences = getSharedPreferences("userInfo", 0);
		 sessionid = sharedPreferences.getString("sessionid", "");
		 
		 // getExtras() returns null when the launching intent carries no extras, so the caller
		 // must supply both values or these two lines throw.
		 nativePlace = this.getIntent().getExtras().getString(NATIVE_PLACE);
		 save = this.getIntent().getExtras().getBoolean(CAN_SAVE);
		 
		 loadingBar = (ProgressBar)findViewById(R.id.loading_progressbar);
		 
		 backButton = (Button)findViewById(R.id.back);
		 nativePlaceListView = (ListView)findViewById(R.id.native_place_list);
		 
		 //参数赋值
		 nativePlaceList = new ArrayList<HashMap<String, String>>();
		 
		 // Builds one single-entry map per array element in array order, so a row's list position
		 // equals its array index, which onItemClick relies on.
		 for (int i = 0; i < NativePlace.NATIC_PLACE.length; i++) {
			 HashMap<String, String> map = new HashMap<String, String>();
			 map.put(NATIVE_PLACE, NativePlace.NATIC_PLACE[i]);
			 nativePlaceList.add(map);
		 }
		 adapter = new SimpleAdapter(this,
				 						nativePlaceList,
				 						R.layout.native_place_item,
				 						new String[]{NATIVE_PLACE},
				 						new int[]{R.id.nateive_place_text});
		 nativePlaceListView.setAdapter(adapter);
		 
		 //添加监听器
		 backButton.setOnClickListener(listenerBack);
		 nativePlaceListView.setOnItemClickListener(listenerItem);
	 }
	 
	//返回键
	 private View.OnClickListener listenerBack = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Returns the place the screen already holds, so leaving without a successful save
				// hands back the value that came in.
				intent.putExtra(NATIVE_PLACE, nativePlace);
				NativePlaceActivity.this.setResult(NATIVE_PLACE_REQUEST_CODE, intent);
				NativePlaceActivity.this.finish();
			}
	 };
	 
	//点击选择籍贯
	private AdapterView.OnItemClickListener listenerItem = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,int posation, long id) {
			// The clicked position indexes nativePlaceList directly because the adapter shows that
			// same list in the same order.
			nativePlaceGet = nativePlaceList.get(posation).get(NATIVE_PLACE);
			if(save){
				//提交籍贯
				nativePlaceSubmit();				
			}else{
				Intent intent = new Intent();
				intent.putExtra(NATIVE_PLACE, nativePlaceGet);
				NativePlaceActivity.this.setResult(NATIVE_PLACE_REQUEST_CODE, intent);
				NativePlaceActivity.this.finish();
			}
		}
	 };

	 
		//提交个人信息
      private void nativePlaceSubmit(){
    	  HttpUtils http=new HttpUtils();                                          	  
     	  // The chosen place is appended as the province parameter exactly as stored in the list.
     	  String url = "https://api.example/api1/seller/add_info?sessionid="+sessionid+"&province="+nativePlaceGet;
     	  // A 20000 ms timeout means a request with no reply after 20 seconds ends in onFailure.
     	  http.configTimeout(20000);
    	  http.send(HttpRequest.HttpMethod.GET,
    	            url,
    	            new RequestCallBack<String>(){

					@Override
					public void onStart() {
						super.onStart();
						// The spinner stays until the success branch or showError hides it.
						loadingBar.setVisibility(View.VISIBLE);
						loadingBar.setIndeterminate(true);
					}
                        
					@Override
					public void onSuccess(
							ResponseInfo<String> responseInfo) {
						JSONTokener jsonParser = new JSONTokener(responseInfo.result);
				    	try {
							JSONObject info = (JSONObject)jsonParser.nextValue();
							// nativePlace changes only on a reported success, so a rejected
							// request leaves the back paths returning the old value.
							if(info.getBoolean("success")){
								loadingBar.setVisibility(View.GONE);
								nativePlace = nativePlaceGet;
								Intent intent = new Intent();
								intent.putExtra(NATIVE_PLACE, nativePlace);
								NativePlaceActivity.this.setResult(NATIVE_PLACE_REQUEST_CODE, intent);
								NativePlaceActivity.this.finish();
							}else{
								// The server's own msg text is shown when success is false.
								showError(info.getString("msg"));
							}
							
						} catch (JSONException e) {
							e.printStackTrace();
							showError("网络不给力！");
						}
						
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						showError("网络不给力！");
					}
					
					// Hides the spinner and shows a toast while the screen stays open, so the user
					// can tap another row to retry.
					private void showError(String error){
						loadingBar.setVisibility(View.GONE);
						Toast.makeText(NativePlaceActivity.this, error, Toast.LENGTH_SHORT).show();
					}
    	    });
      }
      
  	//返回键
  	  @Override
  	  public void onBackPressed() {
  			// Repeats the back button's behaviour; super is not called because finish() is invoked
  			// directly after the result is set.
  			Intent intent = new Intent();
  			intent.putExtra(NATIVE_PLACE, nativePlace);
  			setResult(NATIVE_PLACE_REQUEST_CODE, intent);
  			finish();
  	  }
}

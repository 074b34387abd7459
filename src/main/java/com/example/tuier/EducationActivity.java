/*
 * Lets the user pick an education level from a fixed list. When the intent's "save" flag is true,
 * a tap sends the choice to the server with the stored session id. The screen closes with that
 * value only after the server reports success. When the flag is false, the tap just returns the
 * choice. Every exit path sets result code 6 with an "education" extra. Back and cancel return the
 * value the screen was opened with.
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

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;
import org.json.JSONTokener;

public class EducationActivity extends Activity {
	private Button cancelButton;
	private ListView educationListView;
	private SimpleAdapter adapter;
	private ArrayList<HashMap<String, String>> educationList;
	private SharedPreferences sharedPreferences;
	
	private String sessionid;
	/**
	 * Value reported on cancel and back; it is replaced by the tapped value only after a
	 * successful save.
	 */
	private String education;
	/**
	 * Level from the most recent tap; it is what gets submitted and returned.
	 */
	private String educationGet;
	//true时选中后直接提交修改，false时只返回所选学历
	private boolean save = true;
	
	private ProgressBar loadingBar;
	
	public static final String EDUCATION = "education";
	public static final String CAN_SAVE = "save";
	
	/**
	 * Sent as the result code, not used as a request code here, on every way out of the screen.
	 */
	public static final int EDUCATION_REQUEST_CODE = 6;
	
	//学历界面
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_education);
		initValues();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("修改学历");
        MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("修改学历");
        MobclickAgent.onPause(this);
	}
	
	private void initValues(){
		sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
		sessionid = sharedPreferences.getString("sessionid", "");
		
		education = getIntent().getExtras().getString(EDUCATION);
		// Bundle.getBoolean yields false when the extra is absent, so a caller that omits it gets
		// return-only behaviour despite the true initializer.
		save = getIntent().getExtras().getBoolean(CAN_SAVE);
		
		loadingBar = (ProgressBar) findViewById(R.id.loading_progressbar);
		cancelButton = (Button) findViewById(R.id.cancel);
		educationListView = (ListView) findViewById(R.id.education_list);
		
		educationList = new ArrayList<HashMap<String, String>>();
		// Rows are built in array order, so a list position indexes the same entry of
		// EDUCATION_STR.
		for (int i = 0; i < EDUCATION_STR.length; i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("education", EDUCATION_STR[i]);
			educationList.add(map);
		}
		// Maps each row's "education" key onto the item layout's text view.
		adapter = new SimpleAdapter(this,educationList,R.layout.education_item,new String[]{"education"},new int[]{R.id.education_text});
		educationListView.setAdapter(adapter);
		
		cancelButton.setOnClickListener(listenerCancel);
		educationListView.setOnItemClickListener(listenerItem);
	}
	private View.OnClickListener listenerCancel = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.putExtra(EducationActivity.EDUCATION, education);
			// Returns the original value unchanged, so the caller cannot tell a cancel from a
			// re-selection of the same level.
			EducationActivity.this.setResult(EDUCATION_REQUEST_CODE, intent);
			EducationActivity.this.finish();
		}
	};
	/**
	 * Ordered from lowest to highest level; the order is the order shown in the list.
	 */
	private static final String[] EDUCATION_STR = {"小学","初中","职校","中专","高中","高职","大专","本科","研究生","硕士","博士"};
	private AdapterView.OnItemClickListener listenerItem = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int posation,	long id) {
			// The tapped position selects the row's map, and its "education" value is the chosen
			// level.
			educationGet = educationList.get(posation).get("education");
			if (save) {
				personalInfoSubmit();
			} else {
				Intent intent = new Intent();
				intent.putExtra(EducationActivity.EDUCATION, educationGet);
				EducationActivity.this.setResult(EDUCATION_REQUEST_CODE, intent);
				EducationActivity.this.finish();
			}
		}
	};
	private void personalInfoSubmit(){
		HttpUtils http = new HttpUtils();//XUtils提供的方法
    	// Session id and chosen level go into the query string as the degree parameter.
    	String url = "https://api.shop.example/api1/seller/add_info?sessionid="+sessionid+"&degree="+educationGet;
    	http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
    		@Override
    		public void onStart() {
    			super.onStart();
    			// Indeterminate because the request reports no progress amount.
    			loadingBar.setVisibility(View.VISIBLE);
    			loadingBar.setIndeterminate(true);
    		}
    		//http请求成功
    		@Override
    		public void onSuccess(ResponseInfo<String> responseInfo) {
    			try {
    		    	JSONTokener jsonParser = new JSONTokener(responseInfo.result);
    		    	JSONObject info = (JSONObject) jsonParser.nextValue();
    		    	if (info.getBoolean("success")) {
    		    		// The bar is hidden and the result set before finishing, so the caller
    		    		// receives the newly saved value.
    		    		loadingBar.setVisibility(View.GONE);
    		    		education = educationGet;
    		    		Intent intent = new Intent();
    					intent.putExtra(EducationActivity.EDUCATION, education);
    					EducationActivity.this.setResult(EDUCATION_REQUEST_CODE, intent);
    					EducationActivity.this.finish();
    				}else {
    					showError(info.getString("msg")); 
    				}
    			} catch (Exception e) {
    				showError("网络不给力！");
    			}
    		}
    		//http请求失败网络不给力
    		@Override
    		public void onFailure(HttpException error, String msg) {
    			showError("网络不给力！");
    		}
    		
    		private void showError(String error)
    		{
    			// Failure leaves the screen open with the bar hidden, so the user can tap again;
    			// education keeps its previous value.
    			loadingBar.setVisibility(View.GONE);
    			Toast.makeText(EducationActivity.this, error, Toast.LENGTH_SHORT).show();
    		}
    	});
	}
	@Override
	public void onBackPressed() {
		// Same as cancel: report the value the screen was opened with, or the last successfully
		// saved one.
		Intent intent = new Intent();
		intent.putExtra(EducationActivity.EDUCATION, education);
		EducationActivity.this.setResult(EDUCATION_REQUEST_CODE, intent);
		EducationActivity.this.finish();
	}
}

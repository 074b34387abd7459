/*
 * Lets the user choose a search keyword within a city supplied by the caller, and returns it as
 * the activity result. While the device is online, each edit of the search box asks Baidu's
 * SuggestionSearch for matches in that city. The reply arrives asynchronously in
 * onGetSuggestionResult, which rebuilds the address rows shown in the ListView. Tapping a row or
 * pressing search finishes with RESULT_CODE and the chosen text under KEY_WORD. The suggestion
 * search is created in initValues before the text watcher is attached, and it is destroyed in
 * onDestroy.
 */
package com.example.tuier;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.baidu.mapapi.search.sug.SuggestionSearchOption;
import com.example.etc.IfInternetConnected;
import com.example.etc.StringOperate;

import java.util.ArrayList;
import java.util.HashMap;

public class LocationSearchActivity extends Activity implements OnGetSuggestionResultListener {
	// 取消  搜索  
	private Button back, search;
	// 搜索框
	private AutoCompleteTextView searchEdit;
	// 地址List
	private ArrayList<HashMap<String, Object>> addressList;
	// 地址列表
	private ListView addressListView;
	/**
	 * Built on the first suggestion reply that yields rows, and null until then.
	 */
	private SimpleAdapter addressAdapter;
	private String city;
	// 回调的值
	public static final String KEY_WORD = "keyword";
	/**
	 * Key of each row map in addressList, and the SimpleAdapter "from" column bound to
	 * address_text.
	 */
	public static final String ADDRESS = "address";
	/**
	 * Extra key the caller must put in the starting intent; its value limits suggestions to that
	 * city.
	 */
	public static final String CITY = "city";
	// 返回码
	public static final int RESULT_CODE = 10;
	// 百度地图
	private SuggestionSearch mSuggestionSearch = null;
	private ArrayAdapter<String> sugAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Initialises the Baidu map SDK with the application context before the layout is inflated
		// and before initValues creates the SuggestionSearch.
		SDKInitializer.initialize(getApplicationContext());
		setContentView(R.layout.activity_location_search);
		initValues();
	}

	// 初始化控件
	private void initValues() {
		// 取地址搜索的值
		Bundle bundle = getIntent().getExtras();
		// Callers must start this activity with extras. If CITY is absent, city is null, so
		// onTextChanged sends no request and keeps the search button disabled.
		city = bundle.getString(CITY); 

		back = (Button) findViewById(R.id.back);
		search = (Button) findViewById(R.id.search);
		searchEdit = (AutoCompleteTextView) findViewById(R.id.searchkey);
		addressListView = (ListView) findViewById(R.id.address_list);

		addressList = new ArrayList<HashMap<String, Object>>();

		// 百度地图
		mSuggestionSearch = SuggestionSearch.newInstance();
		sugAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line);
		searchEdit.setAdapter(sugAdapter);

		back.setOnClickListener(listenerBack);
		search.setOnClickListener(listenerSearch);
		addressListView.setOnItemClickListener(listenerList);
		mSuggestionSearch.setOnGetSuggestionResultListener(this);

		searchEdit.addTextChangedListener(watcherSearch);
	}

	// 返回按钮
	private View.OnClickListener listenerBack = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	// 搜索按钮
	private View.OnClickListener listenerSearch = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String keyword = searchEdit.getText().toString();
			Intent intent = new Intent();
			// Empty input keeps the user on this screen with a toast, so a blank keyword is never
			// returned.
			if (StringOperate.notNull(keyword)) {
				intent.putExtra(KEY_WORD, keyword);
				setResult(RESULT_CODE, intent);
				finish();
			} else {
				Toast.makeText(LocationSearchActivity.this, "请输入地址", Toast.LENGTH_SHORT).show();
			}
		}
	};

	// 列表项的监听
	private AdapterView.OnItemClickListener listenerList = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int posision, long id) {
			// posision indexes addressList directly because the SimpleAdapter is built over this
			// same list, so row order matches.
			HashMap<String, Object> addressMap = addressList.get(posision);
			String address = addressMap.get(ADDRESS).toString();
			Intent intent = new Intent();
			intent.putExtra(KEY_WORD, address);
			setResult(RESULT_CODE, intent);
			finish();
		}
	};

	// 搜索框监听
	private TextWatcher watcherSearch = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			// When offline nothing happens: no request is sent and the search button keeps its
			// previous enabled state.
			if (IfInternetConnected.ifInternetConnected(LocationSearchActivity.this)) {
				String key = searchEdit.getText().toString();
				if (StringOperate.notNull(key) && StringOperate.notNull(city)) {
					mSuggestionSearch.requestSuggestion(new SuggestionSearchOption().keyword(key).city(city));
					search.setEnabled(true);
				} else {
					search.setEnabled(false);
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}

		@Override
		public void afterTextChanged(Editable arg0) {} 
	};

	@Override
	public void onGetSuggestionResult(SuggestionResult res) {
		// A null result or a null suggestion list leaves the current rows untouched.
		if (res == null || res.getAllSuggestions() == null) 
			return;   
		addressList.clear();
		for (SuggestionResult.SuggestionInfo info : res.getAllSuggestions()) {
			// Suggestions without a key are skipped; for example, three suggestions with one null
			// key give two rows.
			if (info.key != null) {
				HashMap<String, Object> addressMap = new HashMap<String, Object>();
				addressMap.put(ADDRESS, info.key);
				addressList.add(addressMap);
			}
		}
		// A fresh adapter is set whenever rows exist. When the reply yields none, the now empty
		// list is pushed to the existing adapter so the old rows disappear.
		if (addressList.size() > 0) {
			addressAdapter = new SimpleAdapter(this, addressList, R.layout.location_search_item,
					new String[] { ADDRESS }, new int[] { R.id.address_text });
			addressListView.setAdapter(addressAdapter);
		} else if (addressAdapter != null) {
			addressAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the SuggestionSearch created in initValues when the activity ends.
		mSuggestionSearch.destroy();
	}
}

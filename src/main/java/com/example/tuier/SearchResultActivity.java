/*
 * Shows sellers that match a search keyword, loading them page by page over HTTP into a
 * pull-to-refresh list. The keyword comes from the launching intent. initValues wires up the
 * search box, the clear and back buttons and the search-history database, then sends the first
 * request. A new keyboard search resets page to 1 and sets reSearch, while pulling up increments
 * page and clears reSearch. The response callback in getSellerList uses both fields and the number
 * of parsed items to replace or extend sellerList, rebuild or refresh the adapter, and decide
 * whether further pulling stays enabled.
 */
package com.example.tuier;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.baidu.mapapi.SDKInitializer;
import com.example.adapter.HomeAdapter;
import com.example.db.SearchHistorySql;
import com.example.etc.IfInternetConnected;
import com.example.etc.InitHomeList;
import com.example.etc.StringOperate;
import com.example.item.HomeItem;
import com.example.my_view.LoadingBar;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SearchResultActivity extends Activity {

	private EditText searchEditText;
	
	private Button back;
	
	private Button clear;
	
	private PullToRefreshListView sellerListView;
	
	private HomeAdapter sellerAdapter;
	
	private ArrayList<HomeItem> sellerList;
	
	private LoadingBar loadingBar;
	
    private SearchHistorySql searchHistorySql;
	
	private SQLiteDatabase sqlw;
	
	/**
	 * Page size the server is expected to return; any page with fewer items than this is treated
	 * as the last one.
	 */
	private final int SELLER_COUNT = 10;
	
	private String keyWord;
	
	/**
	 * 1-based page number of the request in flight: reset on a new search, incremented on pull-up,
	 * and decremented by showError when a pull-up fails.
	 */
	private int page = 1;
	
	private int sellerCount = 0;
	
	/**
	 * Cleared the first time the box becomes empty; after that, tapping the box no longer brings
	 * back the clear button.
	 */
	private boolean touch = true;
	
	/**
	 * True when the current request starts a fresh result set, so a successful response clears
	 * sellerList first; false when it appends a further page.
	 */
	private boolean reSearch = true;
	
	private double latitude, longitude;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SDKInitializer.initialize(getApplicationContext());
		setContentView(R.layout.activity_search_result);
		initValues();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("搜索结果");
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("搜索结果");
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		// The database handle is closed before its helper; both are opened in initValues and live
		// for the whole activity.
		sqlw.close();
		searchHistorySql.close();
		super.onDestroy();
	}

	private void initValues() {
		// The launching intent must carry a "message" extra; the keyword is shown in the box with
		// the cursor placed after it.
		keyWord = getIntent().getExtras().getString("message");
		loadingBar = (LoadingBar)findViewById(R.id.loading_bar);
		back = (Button)findViewById(R.id.back);
		clear = (Button)findViewById(R.id.clear);
		searchEditText = (EditText)findViewById(R.id.search_edit);
		sellerListView = (PullToRefreshListView)findViewById(R.id.seller_list);
		searchHistorySql = new SearchHistorySql(this, "searchhistorydatabase.db", null, SearchHistorySql.Version);
		sqlw = searchHistorySql.getWritableDatabase();
		back.setOnClickListener(listenerBack);
		clear.setOnClickListener(listenerClear);
		searchEditText.setText(keyWord);
		searchEditText.setSelection(keyWord.length());
		if (keyWord.length() > 0) {
			clear.setVisibility(View.VISIBLE);
		} else {
			clear.setVisibility(View.GONE);
		}
		searchEditText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (touch) {
					clear.setVisibility(View.VISIBLE);
				}
			}
			
		});
		searchEditText.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView arg0, int actionId, KeyEvent arg2) {
				switch (actionId) {  
                    // On the keyboard's search action, blanks are stripped from the typed text.
                    // When online and the result is non-empty, the keyword is stored in search
                    // history and results restart from page 1 with the loading bar shown. The
                    // keyboard is hidden either way, and returning false keeps the default editor
                    // handling.
                    case EditorInfo.IME_ACTION_SEARCH:  
                    	keyWord = searchEditText.getText().toString();
                		keyWord = StringOperate.replaceBlank(keyWord);
                    	if (IfInternetConnected.ifInternetConnected(SearchResultActivity.this)) {
                    		if (StringOperate.notNull(keyWord)) {
                        		reSearch = true;
                				page = 1;
                				searchHistorySql.insert(sqlw, 0, keyWord);
                        		getSellerList(true, true);
                        	}
						} else {
							Toast.makeText(SearchResultActivity.this, "网络不给力！", Toast.LENGTH_SHORT).show();
						}
                		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    					imm.hideSoftInputFromWindow(SearchResultActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        break;
				}
				return false;
			}
		});
		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
				// Tracks the box text on every edit, so the clear button is shown only while the
				// box is non-empty.
				if (!StringOperate.notNull(searchEditText.getText().toString())) {
					clear.setVisibility(View.GONE);
					touch = false;
				} else {
					clear.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}
			
		});
		sellerList = new ArrayList<HomeItem>();
		sellerListView.setOnItemClickListener(listenerItem);
		sellerListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-up fetches the next page without the loading bar and appends it; pull-down
				// does nothing.
				page++;
				reSearch = false;
				getSellerList(false, false);
			}
			
		});
		// The first load behaves like a new search, because page starts at 1 and reSearch starts
		// true.
		getSellerList(true, true);
	}
	
	//检测是否联网
	public boolean isNetworkConnected(){
		ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
       NetworkInfo ni = cm.getActiveNetworkInfo();
       if (ni != null) {
       	return ni.isConnectedOrConnecting();
       } else {
       	return false;
       }
	}
	
	/**
	 * Requests the current page for this.keyWord, using the city in the "userInfo" preferences.
	 * dialog decides whether the loading bar appears when the request starts. The stored
	 * coordinates are parsed into fields and handed to InitHomeList when the response is parsed.
	 */
	private void getSellerList(final boolean refresh, final boolean dialog) {
		HttpUtils http = new HttpUtils();
		String city = getSharedPreferences("userInfo", MODE_PRIVATE).getString("city", "");
		// This local shadows the field and holds the encoded keyword used in the query string.
		String keyWord = StringOperate.encoder(this.keyWord);
		String longitudeStr = getSharedPreferences("userInfo", MODE_PRIVATE).getString("longitude", "");
		String latitudeStr = getSharedPreferences("userInfo", MODE_PRIVATE).getString("latitude", "");
		this.latitude = Double.valueOf(latitudeStr);
		this.longitude = Double.valueOf(longitudeStr);
		sellerCount = 0;
		String url = "http://api.example/api1/main/search?city=" + city + "&keyword=" + keyWord + "&page=" + page;
		// No cache, no retries and a 20-second timeout, so each call makes exactly one network
		// attempt.
		http.configCurrentHttpCacheExpiry(0);
		http.configRequestRetryCount(0);
		http.configTimeout(20 * 1000);
		http.send(HttpRequest.HttpMethod.GET, url,new RequestCallBack<String>() {

			@Override
			public void onStart() {
				super.onStart();
				try {
					// Any playback in the current adapter is stopped before loading. Before the
					// first successful load sellerAdapter is still null, and the exception this
					// throws is swallowed.
					sellerAdapter.playerStop();
				} catch (Exception e) {

				}
				if (dialog) {
					loadingBar.show();
				}
			}
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				JSONTokener jsonParser = new JSONTokener(responseInfo.result);
				try {
					JSONObject info = (JSONObject) jsonParser.nextValue();
					boolean success = info.getBoolean("success");
					// Example: if a new search returns 4 items, 4 < 10 with reSearch true, so a
					// "no more" row is appended, a new adapter is set and pulling is disabled. If
					// a later page returns 10 items with reSearch false, the existing adapter is
					// only notified and pull-up stays enabled. If a new search returns 0 items,
					// the message is shown on the loading bar.
					if (success) {
						if (reSearch) {
							sellerList.clear();
						}
						refreshComplete();
						loadingBar.cancel();
						// initHomeList appends the parsed items to sellerList and returns how many
						// it added; longitude is passed before latitude.
						sellerCount = new InitHomeList(responseInfo.result, longitude + "", latitude + "").initHomeList(sellerList);
						if (sellerCount <= 0 && reSearch) {
							if (sellerAdapter != null) {
								sellerAdapter.notifyDataSetChanged();
							}
							showError("抱歉，未找到您想要的结果！");
						} else if (sellerCount < 0 && !reSearch) {
							sellerListView.setMode(Mode.DISABLED);
						} else if (sellerCount > 0 && sellerCount < SELLER_COUNT && reSearch) {
							// This TYPE_NULL row is only a footer marker; the item click listener
							// ignores it.
							HomeItem homeItem = new HomeItem(HomeItem.TYPE_NULL, "没有更多了");
							sellerList.add(homeItem);
							sellerAdapter = new HomeAdapter(SearchResultActivity.this, sellerList);
							sellerListView.setMode(Mode.DISABLED);
							sellerListView.setAdapter(sellerAdapter);
						} else if (sellerCount >= 0 && sellerCount < SELLER_COUNT && !reSearch) {
							HomeItem homeItem = new HomeItem(HomeItem.TYPE_NULL, "没有更多了");
							sellerList.add(homeItem);
							sellerListView.setMode(Mode.DISABLED);
							sellerAdapter.notifyDataSetChanged();
						} else if (sellerCount >= SELLER_COUNT && reSearch) {
							sellerListView.setMode(Mode.PULL_FROM_END);
							sellerAdapter = new HomeAdapter(SearchResultActivity.this, sellerList);
							sellerListView.setAdapter(sellerAdapter);
						} else if (sellerCount >= SELLER_COUNT && !reSearch) {
							sellerAdapter.notifyDataSetChanged();
						}
					} else {
						// When success is false, the server's own "msg" text is shown instead of
						// results.
						String msg = info.getString("msg");
						showError(msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showError("网络不给力！");
				}
			}

			@Override
			public void onFailure(HttpException e, String s) {
				showError("网络不给力！");
			}
			
			private void showError(String msg) {
				// A failed pull-up undoes its page increment, so the next pull asks for the same
				// page again. For example, page 2 becomes 3 on the pull, drops back to 2 on
				// failure, and returns to 3 on the retry.
				if (!reSearch) {
					page--;
				}
				refreshComplete();
				loadingBar.setError(msg);
			}
			
			private void refreshComplete() {
				// Ends the pull-to-refresh indicator; without this call the list would stay in its
				// refreshing state after a pull-up.
				sellerListView.onRefreshComplete();
			}
			
		});
	}
	
	private OnClickListener listenerBack = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// Playback is stopped before leaving the screen; if no adapter exists yet, the
			// exception is ignored.
			try {
        		sellerAdapter.playerStop();
			} catch (Exception e) {

			}
			finish();
		}
		
	};
	
	private OnClickListener listenerClear = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			searchEditText.setText("");
		}
		
	};
	
	/**
	 * 列表中的项目点击事件
	 */
	private OnItemClickListener listenerItem = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			// The clicked position is one ahead of the sellerList index, so position 1 maps to
			// element 0. Marker rows are skipped, and any other row opens the seller page with
			// that seller's name, uid and mobile.
			int select = position - 1;
			int type =sellerList.get(select).getType();
			if (HomeItem.TYPE_NULL != type) {
				Intent intent = new Intent(SearchResultActivity.this, SellerHomePageActivity.class);
				intent.putExtra("seller_name", sellerList.get(select).getNickName());
				intent.putExtra("uid", sellerList.get(select).getUid());
				intent.putExtra("mobile", sellerList.get(select).getMobile());
				startActivity(intent);
			}
		}
		
	};

	@Override
	public void onBackPressed() {
		try {
			sellerAdapter.playerStop();
		} catch (Exception e) {

		}
		finish();
	}
	
}

/*
 * Shows the account's balance change records, fetched in one request when the activity is created
 * and again on each pull-down. Every successful response clears balanceChangeList and refills it
 * from the response's data array, so the list holds only the latest result. Errors end the pull
 * indicator and show their message on the loading bar. Leaving the screen cancels the pending
 * request through httpHandler.
 */
package com.example.tuier;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.example.adapter.BalanceChangeAdapter;
import com.example.item.BalanceChangeItem;
import com.example.my_view.LoadingBar;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/*
 * 余额入账记录界面
 */
public class BalanceChangeActivity extends Activity {

	private SharedPreferences sharedPreferences;
	private String sessionid;
	
	// 返回
	private Button back; 
	
	private BalanceChangeAdapter balanceChangeAdapter;
	private PullToRefreshListView balanceChangeListView;
	private ArrayList<BalanceChangeItem> balanceChangeList;
	
	/**
	 * Handle of the latest request. initValues starts one during onCreate, so it is set before the
	 * user can press back.
	 */
	private HttpHandler<String> httpHandler;
	
	private LoadingBar loadingBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_balance_change);
		initValues();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("账户余额变动");
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("账户余额变动");
		MobclickAgent.onPause(this);
	}
	
	private void initValues () {
		this.sharedPreferences = this.getSharedPreferences("userInfo", MODE_PRIVATE);
		this.sessionid = this.sharedPreferences.getString("sessionid", "");
		
		loadingBar = (LoadingBar)findViewById(R.id.loading_bar);
		back = (Button)findViewById(R.id.back);
		balanceChangeListView = (PullToRefreshListView)findViewById(R.id.balance_list);
		
		balanceChangeList = new ArrayList<BalanceChangeItem>();
		
		back.setOnClickListener(listenerBack);
		// Only pull-down is enabled, which is why onPullUpToRefresh is empty.
		balanceChangeListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		balanceChangeListView.setOnRefreshListener(listenerList);
		
		loadBalanceChangeList();
	}
	
	private void loadBalanceChangeList () {
		HttpUtils http = new HttpUtils();
		String url = "https://api.shop.example/api1/personal/order_log?sessionid=" + sessionid;
		httpHandler = http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONTokener jsonParser = new JSONTokener(responseInfo.result);
					JSONObject info = (JSONObject)jsonParser.nextValue();
					if (info.getBoolean("success")) {
						loadingBar.cancel();
						balanceChangeListView.onRefreshComplete();
						
						// Cleared before parsing, so a pull-down replaces the records instead of
						// appending duplicates.
						balanceChangeList.clear();
						
						JSONArray jsonArray = info.getJSONArray("data");
						for (int i = 0 ; i < jsonArray.length() ; i ++) {
							// A non-object entry or a missing field throws from here. The list
							// then keeps only the rows parsed so far, and the catch shows the
							// network message.
							JSONObject balanceChangeObject = (JSONObject)jsonArray.opt(i);
							
							String createTime = balanceChangeObject.getString("create_time");
							String money = balanceChangeObject.getString("count");
							String desc = balanceChangeObject.getString("opera_name");
							
							// Each row keeps create_time, count and opera_name exactly as the
							// server sent them, as strings.
							BalanceChangeItem balanceChangeItem = new BalanceChangeItem (createTime, money, desc, 1);
							
							balanceChangeList.add(balanceChangeItem);
							
							// The adapter is rebuilt and set on every iteration, so an empty data
							// array never calls setAdapter.
							balanceChangeAdapter = new BalanceChangeAdapter(balanceChangeList, BalanceChangeActivity.this);
							balanceChangeListView.setAdapter(balanceChangeAdapter);
						}
					} else {
						showError(info.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					showError("网络不给力！");
				}
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				showError("网络不给力！");
			}
			
			private void showError (String error) {
				balanceChangeListView.onRefreshComplete();
				loadingBar.setError(error);
			}
		});
	}
	
	private View.OnClickListener listenerBack = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// Stops the pending request before the activity closes.
			httpHandler.cancel();
			finish();
		}
	};
	
	private PullToRefreshBase.OnRefreshListener2<ListView> listenerList = new PullToRefreshBase.OnRefreshListener2<ListView>() {

		@Override
		public void onPullDownToRefresh(
				PullToRefreshBase<ListView> refreshView) {
			loadBalanceChangeList();
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) { }
	};
	
	@Override
	public void onBackPressed() {
		httpHandler.cancel();
		finish();
	}
}

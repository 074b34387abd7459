/*
 * Shows the user's withdrawal history in a pull-to-refresh list backed by a list of string maps.
 * Records load once on creation and again on each pull from the top; pull-up is not enabled.
 * loadDrawList sends a GET with the stored session id, rebuilds the list from the returned array,
 * formats each amount line, and sets a fresh adapter. A server refusal, a parse error, an HTTP
 * failure or an empty list all end the refresh animation and put a message on the loading bar
 * instead.
 */
package com.example.tuier;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ListView;

import com.example.adapter.DrawMoneyAdapter;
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

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 
 * @ClassName: TransactionRecordActivity
 * @Description: 交易记录展示(提现)
 */
public class TransactionRecordActivity extends Activity {
	private SharedPreferences sharedPreferences;
	private Button back;
	private LoadingBar loadingBar;
	private PullToRefreshListView logListView;
	/**
	 * Shared by every load: cleared and refilled on each successful response, then handed to a new
	 * adapter.
	 */
	private ArrayList<HashMap<String, String>> logList;
	private DrawMoneyAdapter logAdapter;
	private String sessionid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transaction_record);
		initValues();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("体现记录");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("体现记录");
		MobclickAgent.onPause(this);
	}

	private void initValues() {
		sharedPreferences = getSharedPreferences("userInfo",
				Context.MODE_PRIVATE);
		sessionid = sharedPreferences.getString("sessionid", "");
		loadingBar = (LoadingBar) findViewById(R.id.loading_bar);
		back = (Button) findViewById(R.id.back);
		logListView = (PullToRefreshListView) findViewById(R.id.log_list);
		logList = new ArrayList<HashMap<String, String>>();
		// Only pull-down triggers a reload, so onPullUpToRefresh is never reached.
		logListView.setMode(Mode.PULL_FROM_START);
		logListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				loadDrawList();

			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {

			}
		});
		back.setOnClickListener(listenerBack);
		// Initial load on creation; later loads come from pull-down.
		loadDrawList();
	}

	private OnClickListener listenerBack = new OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	// 加载提现记录
	private void loadDrawList() {
		HttpUtils http = new HttpUtils();
		String url = "https://d.rechargeservice.example/api1/personal/crash_log?sessionid="
				+ sessionid;
		// The callback runs on the main thread, so views are updated directly inside it.
		http.send(HttpRequest.HttpMethod.GET, url,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							// 获取整个数据
							JSONTokener jsonParser = new JSONTokener(
									responseInfo.result);
							JSONObject info = (JSONObject) jsonParser
									.nextValue();
							// 判断是否成功获取
							if (info.getBoolean("success")) {

								// Hides the loading bar only when the server reports success;
								// every other path goes to showError instead.
								loadingBar.cancel();
								logListView.onRefreshComplete();
								// Clearing before refill stops a refresh from appending duplicates
								// of records already shown.
								logList.clear();
								// 获取参数信息
								JSONArray jsonArray = info.getJSONArray("data");
								// 对单个数据操作
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject cardjson = (JSONObject) jsonArray
											.opt(i);
									HashMap<String, String> map = new HashMap<String, String>();

									// card_number is always empty here, so the adapter receives
									// the key with no value.
									map.put("card_number", "");
									map.put("bank_name",
											cardjson.getString("bank_name"));
									map.put("create_time",
											cardjson.getString("create_time"));
									// 简化提现记录显示
									String crashStr = cardjson
											.getString("crash");
									String crashFeeStr = cardjson
											.getString("crash_fee");

									// Two decimals and thousands grouping, e.g. crash "1000" and
									// crash_fee "2.5" give 1,000.00 - 2.50 = 997.50.
									DecimalFormat df = new DecimalFormat(
											"###,###,##0.00");

									// A non-numeric amount throws NumberFormatException, caught
									// below as a network error for the whole load.
									Double crashMoney = Double
											.valueOf(crashStr);
									Double crashFee = Double
											.valueOf(crashFeeStr);

									String moneyCanGet = "提现金额￥"
											+ df.format(crashMoney)
											+ " - 手续费￥"
											+ df.format(crashFee)
											+ " = 实际金额￥"
											+ df.format((crashMoney - crashFee));
									map.put("money", moneyCanGet);

									map.put("status",
											cardjson.getString("status"));
									map.put("status_str",
											cardjson.getString("status_str"));
									// Inserting at index 0 reverses the server order, so the last
									// record in the array is shown first.
									logList.add(0, map);
								}
								// An empty array shows a message on the loading bar and keeps the
								// previous adapter.
								if (logList.size() == 0) {
									showError("您还没有提现记录");
									return;
								}
								// A new adapter is built for each successful load rather than
								// notifying the old one.
								logAdapter = new DrawMoneyAdapter(logList,
										TransactionRecordActivity.this);
								logListView.setAdapter(logAdapter);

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

					// Ends the pull animation so the list can be refreshed again after an error.
					private void showError(String error) {
						logListView.onRefreshComplete();
						loadingBar.setError(error);
					}

				});
	}

	@Override
	public void onBackPressed() {
		finish();
	}

}

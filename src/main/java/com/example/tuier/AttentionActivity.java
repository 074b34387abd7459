/*
 * Shows the signed-in user's followed shops as a paged list fetched from the server. Each time the
 * screen becomes visible, onStart resets to page 1 and calls loadAttentionList in refresh mode,
 * while each pull-up increments page and appends the next page. Parsed shops go into
 * attentionList, which the adapter displays, and each page's raw JSON is also written to the
 * ATTENTION table through the database that initValues opens and onDestroy closes. A short page
 * adds a "no more" footer row and disables pulling, and tapping a shop row opens that shop's page.
 */
package com.example.tuier;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.adapter.HomeAdapter;
import com.example.db.HomeSqlite;
import com.example.etc.IfInternetConnected;
import com.example.etc.InitHomeList;
import com.example.item.HomeItem;
import com.example.shared_prefs.UserInfoShared;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * "我的关注" 列表页
 */
public class AttentionActivity extends Activity {

	// sqlite
	private HomeSqlite homeSqlite;
	/**
	 * Writable handle opened once in initValues; every page insert and table reset goes through
	 * it, and onDestroy closes it.
	 */
	private SQLiteDatabase sqlw;
	
	// 程序全局变量
	private TuierApplication shareApplication;
	// 关注列表的适配器
	private HomeAdapter attentionAdapter;
	// 存放关注商家列表
	private ArrayList<HomeItem> attentionList;
	private UserInfoShared userInfoShared;
	
	private RelativeLayout loadingLayout; // ListView 上加载动画
	private TextView loadingTextView; // 加载动画下的提示文字
	
	private Button backButton; // 顶栏 的 返回键
	private PullToRefreshListView attentionListView; // 关注商家列表
	
	// 一页内有多个商家
	public final int COUNT_IN_ONE_PAGE = 12;
	
	// 关注列表 页码
	private int page = 1;
	
	/**
	 * Read only in initValues, so every request made by this activity instance carries the session
	 * stored at creation time.
	 */
	private String sessionid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_attention);
		initValues();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("我的关注列表");
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every return to the foreground, so coming back from a shop page reloads from
		// page 1 and restores the pull-up mode that a previous short page may have disabled.
		if (IfInternetConnected.ifInternetConnected(AttentionActivity.this)) {
			page = 1;
			attentionListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
			loadAttentionList(false, true);
		} else {
			loadingTextView.setText("网络不给力！");
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("我的关注列表");
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		sqlw.close();
	}
	
	/**
	 * 初始化变量
	 */
	private void initValues () {
		
		this.homeSqlite = new HomeSqlite(this, "home_data_base", null, HomeSqlite.Version);
		this.sqlw = this.homeSqlite.getWritableDatabase();
		
		// 程序全局变量
		this.shareApplication = (TuierApplication)getApplication();
		this.userInfoShared = new UserInfoShared(this);
		this.sessionid = userInfoShared.getSessionId();
		
		// 变量对象初始化
		loadingLayout = (RelativeLayout)findViewById(R.id.loading_layout);
		loadingTextView = (TextView)findViewById(R.id.loading_text);
		backButton = (Button)findViewById(R.id.back);
		attentionListView = (PullToRefreshListView)findViewById(R.id.attention_list);
		
		attentionList = new ArrayList<HomeItem>();
		
		backButton.setOnClickListener(listenerBack);
		attentionListView.setOnItemClickListener(listenerItem);
		
		attentionListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		attentionListView.setOnRefreshListener(listener2Load);
	}
	
	/**
	 * 加载关注列表
	 */
	@SuppressWarnings("deprecation")
	private void loadAttentionList (final boolean ifShowDialog, final boolean ifRefresh) {
		HttpUtils http = new HttpUtils();
		
		String url = "https://api.shop.example/api1/personal/get_following?" + 
				"sessionid=" + sessionid + "&page=" + page;
		
		// An expiry of 0 makes each request go to the server instead of reusing a cached response
		// for the same URL.
		http.configCurrentHttpCacheExpiry(0);
		http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

			private int attentionCount = 0;
			
			@Override
			public void onStart() {
				super.onStart();
				if (ifShowDialog) {
					loadingLayout.setVisibility(RelativeLayout.VISIBLE);
					loadingTextView.setText("加载中...");
				}
			}
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// Ends the pull indicator first, so it stops even if parsing below throws.
				attentionListView.onRefreshComplete();
				try {
					JSONTokener jsonTokener = new JSONTokener(responseInfo.result);
					JSONObject info = (JSONObject)jsonTokener.nextValue();
					if (info.getBoolean("success")) {
						
						// A refresh replaces everything: the in-memory list and the cached
						// ATTENTION rows are cleared before page 1 is parsed in. A pull-up load
						// keeps both and appends.
						if (ifRefresh) {
							attentionList.clear();
							homeSqlite.resetTable(sqlw, HomeSqlite.ATTENTION);
						}
						
						InitHomeList initHomeList = new InitHomeList(responseInfo.result, 
								new StringBuilder(userInfoShared.getLongitude() + "").toString(), 
								new StringBuilder(userInfoShared.getLatitude() + "").toString());
						// Parses the shops from the response into attentionList, passing the
						// stored longitude and latitude as strings; the returned count is treated
						// as the number of shops on this page.
						attentionCount = initHomeList.initHomeList(attentionList);
						
						// 如果请求到的列表数据为空,则提示没关注 , 并将 加载布局显示
						if (attentionCount <= 0 && ifRefresh) {
							loadingLayout.setVisibility(RelativeLayout.VISIBLE);
							loadingTextView.setText("您还没关注任何商家");
						} else { // 否则写入sqlite，并更新列表视图的adapter，将加载布局隐藏
							homeSqlite.insert(sqlw, page, responseInfo.result, HomeSqlite.ATTENTION);
							attentionAdapter = new HomeAdapter(AttentionActivity.this, attentionList);
							loadingLayout.setVisibility(RelativeLayout.GONE);
						}

						// 如果当前接收请求数 小于 COUNT_IN_ONE_PAGE , 则说明已到底了..
						if (COUNT_IN_ONE_PAGE > attentionCount) {
							attentionList.add(new HomeItem(HomeItem.TYPE_NULL, "没有更多了"));
							attentionListView.setMode(PullToRefreshBase.Mode.DISABLED);
						}
						
						attentionListView.setAdapter(attentionAdapter);
					} else {
						showError(info.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					showError("加载失败");
				}
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				// A failed pull-up undoes the page++ from onPullUpToRefresh, so the next pull asks
				// for the same page again.
				if (!ifRefresh) {
					page--;
				}
				showError ("网络不给力！");
			}
			
			private void showError (String error) {
				attentionListView.onRefreshComplete();
				loadingTextView.setText(error);
			}
		});
	}
	
	/**
	 * <返回> 键的点击事件
	 */
	private View.OnClickListener listenerBack = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	/**
	 * 点击关注列表 item 的监听器
	 */
	private AdapterView.OnItemClickListener listenerItem = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int posision,
				long id) {
			// Positions reported by the pull-to-refresh list are one ahead of attentionList
			// indices, so position 1 maps to element 0.
			HomeItem homeItem = attentionList.get(posision - 1);
			// Skips the "no more" footer row, so it never opens a shop page.
			if (HomeItem.TYPE_NULL != homeItem.getType()) {
				// 店铺名字
				String sellerName = homeItem.getNickName();
				// 获得店铺id
				String uid = homeItem.getUid();
				
				// The full item is handed over through the application object; only the name and
				// uid travel in the intent.
				shareApplication.setHomeItem(homeItem);
				
				Intent intent = new Intent (AttentionActivity.this, SellerHomePageActivity.class);
				intent.putExtra("seller_name", sellerName);
				intent.putExtra("uid", uid);
				startActivity(intent);
			}
		}
	};
	
	/*
	 * 下拉、上拉监听器
	 */
	private PullToRefreshBase.OnRefreshListener2<ListView> listener2Load = new PullToRefreshBase.OnRefreshListener2<ListView>() {

		// Left empty because this list is only ever set to PULL_FROM_END or DISABLED, so pulling
		// down never reaches it.
		@Override
		public void onPullDownToRefresh(
				PullToRefreshBase<ListView> refreshView) {
		}

		@Override
		public void onPullUpToRefresh(
				PullToRefreshBase<ListView> refreshView) {
			// Advanced before the request is sent; onFailure rolls it back.
			page++;
			
			loadAttentionList (false, false);
		}
	};
}

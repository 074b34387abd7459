/*
 * Lists the comments a seller has received in a pull-to-refresh view, loading ten per page from
 * the server by seller id. Pulling down reloads page one and replaces the list; pulling up
 * requests the next page and appends to it. loadComment moves the shared page counter before
 * sending. Its callback either fills mList and the adapter or, on failure, shows an error for a
 * refresh or rolls the page back for a load-more. When a page returns fewer than ten rows, a
 * footer item is appended and pull-up is switched off until the next pull-down.
 */
package com.example.tuier;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ListView;

import com.example.adapter.OrderCommentAdapter;
import com.example.item.OrderCommentItem;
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

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class OrderCommentListActivity extends Activity {

	/**
	 * Star codes the server returns for each comment; each is mapped to a label, and any other
	 * value gives an empty label.
	 */
	public final static String GOOD = "good";
	public final static String MID = "middle";
	public final static String BAD = "bad";
	public final static String DEFAULT = "default";
	private Button back;
	private LoadingBar loading_bar;
	private PullToRefreshListView comment_list_view;
	private OrderCommentAdapter my_adapter;
	private String seller_id;
	private ArrayList<OrderCommentItem> mList;
	/**
	 * Page size expected from the server; a shorter page means there is nothing more to load.
	 */
	private final int COMMENT_COUNT = 10;
	/**
	 * Page of the last request, starting at 1. A refresh resets it to 1, a load-more increments
	 * it, and a failed load-more decrements it back.
	 */
	private int page = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_comment_list);
		initValues();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("卖家中心卖家评价列表");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("卖家中心卖家评价列表");
		MobclickAgent.onPause(this);
	}

	private void initValues() {
		// The caller must pass "seller_id" in the extras; a missing bundle throws here.
		seller_id = getIntent().getExtras().getString("seller_id");
		loading_bar = (LoadingBar) findViewById(R.id.loading_bar);
		back = (Button) findViewById(R.id.back);
		comment_list_view = (PullToRefreshListView) findViewById(R.id.comment_list);
		mList = new ArrayList<OrderCommentItem>();
		// BOTH allows pull-down refresh and pull-up load-more; loadComment narrows it to
		// PULL_FROM_START once a short page arrives.
		comment_list_view.setMode(Mode.BOTH);
		back.setOnClickListener(listenerBack);
		comment_list_view.setOnRefreshListener(listenerScroll);
		loadComment(true);
	}

	private OnClickListener listenerBack = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			OrderCommentListActivity.this.finish();
		}
	};

	private OnRefreshListener2<ListView> listenerScroll = new OnRefreshListener2<ListView>() {

		@Override
		public void onPullDownToRefresh(
				PullToRefreshBase<ListView> refreshView) {
			// Restores pull-up, which an earlier short page may have switched off.
			comment_list_view.setMode(Mode.BOTH);
			loadComment(true);
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			loadComment(false);
		}
	};

	private void loadComment(final boolean if_refresh) {
		HttpUtils http = new HttpUtils();
		if (if_refresh) {
			page = 1;
		} else {
			page++;
		}
		String url = "http://api.shop.example/api1/main/get_comment_page/" + seller_id
				+ "?page=" + page;
		http.send(HttpRequest.HttpMethod.GET, url,
				new RequestCallBack<String>() {
					// Rows parsed from this response only; the callback object is created anew for
					// each request, so the count starts at zero every time.
					int count = 0;

					@Override
					public void onStart() {
						super.onStart();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						comment_list_view.onRefreshComplete();
						try {
							JSONTokener jsonParser = new JSONTokener(
									responseInfo.result);
							JSONObject data = (JSONObject) jsonParser
									.nextValue();
							// Compared as text, so both a JSON boolean true and the string "true"
							// count as success.
							if ("true".equals(data.get("success").toString())) {
								jsonParser = new JSONTokener(data.get("data")
										.toString());

								JSONObject comment_data_str = (JSONObject) jsonParser
										.nextValue();
								JSONArray commnetArray = comment_data_str
										.getJSONArray("comments");
								// The old rows are cleared only after the comments array has been
								// read, so a refresh that fails before this point keeps the
								// previous list.
								if (if_refresh) {
									mList.clear();
								}

								for (int i = 0; i < commnetArray.length(); i++) {
									JSONObject commentJson = (JSONObject) commnetArray
											.opt(i);
									String nickName = commentJson
											.getString("nickname");
									String buyerMobile = commentJson
											.getString("buyer_mobile");
									String img = commentJson.getString("img");
									String content = commentJson
											.getString("content");
									String commentTime = commentJson
											.getString("comment_time");
									String commentStar = commentJson.getString("star");
									String commentStarStr="";
									if(GOOD.equals(commentStar)){
										commentStarStr="好评";
									}else if(MID.equals(commentStar)){
										commentStarStr="中评";
									}else if(BAD.equals(commentStar)){
										commentStarStr="差评";
									}else if(DEFAULT.equals(commentStar)){
										commentStarStr="默认好评";
									}
									// Built with a first argument of 0, unlike the one-argument
									// item added when the page runs short.
									OrderCommentItem item = new OrderCommentItem(
											0, nickName, buyerMobile, img,
											content, commentTime,commentStarStr);
									count++;
									mList.add(item);
								}

								// For example, a page of 7 comments gives count 7 < 10, so the
								// footer is added and pull-up is switched off. A full page of 10
								// leaves pull-up on, and if the next page returns 0 rows the
								// footer is added then.
								if (COMMENT_COUNT > count) {
									OrderCommentItem item = new OrderCommentItem(
											1);
									mList.add(item);
									// 没有更多数据
									comment_list_view.setMode(Mode.PULL_FROM_START);
								}
								// A refresh builds a new adapter over mList. A load-more reuses
								// the adapter from the last successful refresh and only notifies
								// it.
								if (if_refresh) {
									my_adapter = new OrderCommentAdapter(mList,
											OrderCommentListActivity.this);
									comment_list_view.setAdapter(my_adapter);
								} else {
									my_adapter.notifyDataSetChanged();
								}
								loading_bar.cancel();
							} else {
								showError(data.getString("msg"));
							}
						} catch (Exception e) {
							showError("网络不给力！");
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						showError("网络不给力！");
					}

					// On a refresh the message stays on the loading bar. On a load-more the page
					// is rolled back so the same page is requested next time, and the bar is
					// hidden.
					private void showError(String error) {
						comment_list_view.onRefreshComplete();
						if (if_refresh) {
							loading_bar.setError(error);
						} else {
							page--;
							loading_bar.cancel();
						}
					}
				});
	}
	
	@Override
	public void onBackPressed() {
		this.finish();
	}
}

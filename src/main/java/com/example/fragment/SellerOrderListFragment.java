/*
 * Shows a paged list of seller orders, chosen by list type and quick flag, inside a
 * pull-to-refresh list. getOrderList is the single loading path: pulls, onStart and refresh all
 * call it. It sets the page, builds the URL through initUrl and sends a GET with xUtils. The
 * callback parses the JSON into SellerOrderItem rows, adds a TYPE_NULL placeholder when a page
 * comes back short, and reports pending counts to the host. The host must be a
 * SellerOrderListActivity, because onActivityCreated and the success path cast to it.
 */
package com.example.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import com.example.adapter.SellerOrderAdapter;
import com.example.item.SellerOrderItem;
import com.example.my_view.CustomProgressDialog;
import com.example.my_view.LoadingBar;
import com.example.shared_prefs.UserInfoShared;
import com.example.tuier.R;
import com.example.tuier.SellerOrderDetailActivity;
import com.example.tuier.SellerOrderListActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@SuppressLint("ValidFragment")
public class SellerOrderListFragment extends Fragment {
	/*variables*/
	private final int ORDER_COUNT = 10;	
	public static final int MSG_PAY = 10;
	public static final int MSG_AGREE_REFUND = 20;
	public static final int MSG_REFUSE_REFUND = 30;
	public static final int MSG_CANCLE_ORDER = 40;
	/**
	 * Values for orderListType; initUrl maps each one to its endpoint, and onActivityCreated hands
	 * the value to the host activity.
	 */
	public static final int ORDER_ALL = 0x00;
	public static final int ORDER_PAID = 0x01;
	public static final int ORDER_FINISHED = 0x02;
	public static final int ORDER_APPLY_CANCEL = 0x03;
	/*order list type*/
	private int orderListType = ORDER_ALL;
	/*current page*/
	private int page = 1;
	/**
	 * Read once in initValues and appended to every request URL.
	 */
	private String sessionid;
	/**
	 * Rows parsed from the latest response; reset to 0 in the request's onStart and compared with
	 * ORDER_COUNT after parsing.
	 */
	private int orderCount = 0;
	private String url;
	/**
	 * Picks the quick variant of each endpoint in initUrl; not the same as the per-order if_quick
	 * value.
	 */
	private boolean ifQuick;
	/**
	 * Handle of the most recent request; each getOrderList call replaces it.
	 */
	public HttpHandler<String> httpHandler;
	/*user info prefs*/
	private UserInfoShared userInfoShared;
	/*order list*/
	private ArrayList<SellerOrderItem> sellerOrderList;
	/*order list adapter*/
	private SellerOrderAdapter sellerOrderAdapter;
	/*pull to refresh list view*/
	private PullToRefreshListView sellerOrderListView;
	/*view*/
	private View rootView;
	private CustomProgressDialog progressDialog;
	private LoadingBar loadingBar;

	/*listener*/
	private OnRefreshListener2<ListView> listener2Refresh = new OnRefreshListener2<ListView>() {
		// 下拉刷新
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			// Pull down restarts at page 1 and replaces the rows, without the progress dialog.
			getOrderList(true, false);
		}

		// 上拉加载更多
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			// Pull up asks for the next page and appends its rows.
			getOrderList(false, false);
		}
	};
	private OnItemClickListener listenerItem = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int posision, long id) {
			// type 11 is the "no more orders" placeholder row
			if (SellerOrderItem.TYPE_NULL != sellerOrderList.get(posision - 1).getType()) {
				// posision - 1 maps the list position to the sellerOrderList index, because the
				// pull-to-refresh ListView puts a header row at position 0.
				Intent intent = new Intent(getActivity(), SellerOrderDetailActivity.class);
				intent.putExtra("order_id", sellerOrderList.get(posision - 1).getOrderId());
				intent.putExtra("if_quick", sellerOrderList.get(posision - 1).getIfQuick());
				startActivity(intent);
			}
		}
	};
	
	public SellerOrderListFragment() {
		super();
	}
	
	/**
	 * Type and flag are also stored in the arguments Bundle, since onCreateView reads them from
	 * there; the framework restores arguments when it recreates the fragment through the no-arg
	 * constructor.
	 */
	public SellerOrderListFragment(int orderListType, boolean ifQuick) {
		super();
		this.orderListType = orderListType;
		this.ifQuick = ifQuick;
		Bundle args = new Bundle();
		args.putInt("orderListType", orderListType);
		args.putBoolean("ifQuick", ifQuick);
		setArguments(args);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Requires arguments set by the two-argument constructor or restored by the framework.
		orderListType = getArguments().getInt("orderListType");
		ifQuick = getArguments().getBoolean("ifQuick");
		rootView = inflater.inflate(R.layout.fragment_seller_order_option, container, false);
		initValues();
		return rootView;
	}
	
	public void onStart() {
		super.onStart();
		// Every onStart reloads page 1 with the dialog, so coming back from the detail screen
		// shows fresh data.
		getOrderList(true, true);
	}
	
	public void onActivityCreated(Bundle savedInstanceState) {
		// Hands this fragment and its list type to the host; the cast needs the host to be a
		// SellerOrderListActivity.
		SellerOrderListActivity activity = (SellerOrderListActivity) getActivity();
		activity.setOptionFragment(this, orderListType);
		super.onActivityCreated(savedInstanceState);
	}

	@SuppressLint("HandlerLeak")
	private void initValues() {
		userInfoShared = new UserInfoShared(getActivity());
		sessionid = userInfoShared.getSessionId();
		loadingBar = (LoadingBar) rootView.findViewById(R.id.loading_bar);
		progressDialog = new CustomProgressDialog(getActivity());
		sellerOrderListView = (PullToRefreshListView) rootView.findViewById(R.id.seller_order_list);
		// Created once and reused: loads clear or append to this same list, which the adapter is
		// built on.
		sellerOrderList = new ArrayList<SellerOrderItem>();
		
		loadingBar.setBackground(0);
		/*set listener*/
		sellerOrderListView.setMode(Mode.BOTH);
		sellerOrderListView.setOnRefreshListener(listener2Refresh);
		sellerOrderListView.setOnItemClickListener(listenerItem);
		loadingBar.cancel();
	}

	private void initUrl() {
		// An unknown list type leaves url as it was. For example, ORDER_PAID with ifQuick true and
		// page 2 picks the quick handle endpoint and ends in page=2.
		switch (orderListType) {
		case ORDER_ALL:
			if (ifQuick)
				url = "https://d.shop.example/api1/seller/order_list/new3/quick?sessionid=" + sessionid + "&page=" + page;
			else
				url = "https://d.shop.example/api1/seller/order_list/new3?sessionid=" + sessionid + "&page=" + page;
			break;
		case ORDER_PAID:
			if (ifQuick)
				url = "https://d.shop.example/api1/seller/order_list/new3/quick/handle?sessionid=" + sessionid + "&page=" + page;
			else
				url = "https://d.shop.example/api1/seller/order_list/new3/handle?sessionid=" + sessionid + "&page=" + page;
			break;
		case ORDER_FINISHED:
			if (ifQuick)
				url = "https://d.shop.example/api1/seller/order_list/new3/quick/done?sessionid=" + sessionid + "&page=" + page;
			else
				url = "https://d.shop.example/api1/seller/order_list/new3/done?sessionid=" + sessionid + "&page=" + page;
			break;
		case ORDER_APPLY_CANCEL:
			if (ifQuick)
				url = "https://d.shop.example/api1/seller/order_list/new3/quick/refund?sessionid=" + sessionid + "&page=" + page;
			else
				url = "https://d.shop.example/api1/seller/order_list/new3/refund?sessionid=" + sessionid + "&page=" + page;
			break;
		default:
			break;
		}
	}
	
	/**
	 * Public entry for reloading page 1 with the progress dialog.
	 */
	public void refresh() {
		getOrderList(true, true);
	}
	
	private void getOrderList(boolean ifRefresh, boolean ifShowDialog) {
		// true resets to page 1 and re-enables pull up; false advances one page, which onFailure
		// undoes if the request fails.
		if (ifRefresh) {
			page = 1;
			sellerOrderListView.setMode(Mode.BOTH);
		} else
			page++;
		HttpUtils http = new HttpUtils();
		// Must run after page is set above, since the URL embeds the page number.
		initUrl();
		// Cache expiry 0 stops the GET from being answered from the xUtils cache; the timeout is
		// 20 seconds.
		http.configCurrentHttpCacheExpiry(0);
		http.configTimeout(20000);
		httpHandler = http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
			@Override
			public void onStart() {
				super.onStart();
				if (ifShowDialog) {
					progressDialog.setMsg("加载中...");
					progressDialog.show();
				}
				// Reset per request so the count covers only this response.
				orderCount = 0;
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// The response can arrive after the fragment has left its activity, when
				// getActivity() is null; it is then dropped.
				if (null == getActivity()) return;
				JSONTokener jsonParser = new JSONTokener(responseInfo.result);
				// Ends the pull animation before parsing, so it stops even when parsing throws.
				sellerOrderListView.onRefreshComplete();
				try {
					JSONObject info = (JSONObject) jsonParser.nextValue();
					if (info.getBoolean("success")) {
						// data and order_group are read with getString and parsed a second time,
						// which accepts them either as nested objects or as JSON text.
						JSONObject data = (JSONObject) new JSONTokener(info.getString("data")).nextValue();
						JSONObject orderGroup = (JSONObject) new JSONTokener(data.getString("order_group")).nextValue();
						JSONArray jsonArray = data.getJSONArray("order_list");
						// Clearing only on refresh makes a next-page load append after the rows
						// already shown.
						if (ifRefresh) {
							sellerOrderList.clear();
						}
						for (int i = 0; i < jsonArray.length(); ++i) {
							JSONObject orderJson = (JSONObject) jsonArray.opt(i);
							String statuse = orderJson.getString("status");
							String prePay = orderJson.getString("pre_pay");
							String totalPrice = orderJson.getString("total_price");
							String remark = orderJson.getString("finish_remark");
							// Per-order flag, which shadows the field; the item click passes it on
							// to the detail screen.
							boolean ifQuick = orderJson.getBoolean("if_quick");
							int type = SellerOrderItem.type(statuse);
							
							// Remarks longer than 10 characters are cut to 10 plus "...", e.g. a
							// 14-character remark shows 10 characters and the ellipsis.
							if (10 < remark.length())
								remark = remark.substring(0, 10) + "...";
							SellerOrderItem sellerOrderItem = 
									new SellerOrderItem(
											orderJson.getString("buyer_mobile"),
											orderJson.getString("order_id"),
											orderJson.getString("order_code"),
											prePay,
											totalPrice,
											orderJson.getString("buyer_name"),
											orderJson.getString("buyer_img"),
											orderJson.getString("create_time"),
											remark,
											"",
											ifQuick,
											type);
							sellerOrderList.add(sellerOrderItem);
							orderCount++;
						}
						// A short page (1 to 9 rows) or an empty one gets the placeholder row and
						// pull up is turned off; a full page of 10 keeps pull up on. E.g. 7 orders
						// give 7 rows plus the placeholder, in PULL_FROM_START mode.
						if (0 < orderCount) {
							if (orderCount < ORDER_COUNT) {
								sellerOrderList.add(new SellerOrderItem(SellerOrderItem.TYPE_NULL));
								sellerOrderListView.setMode(Mode.PULL_FROM_START);
							} else {
								sellerOrderListView.setMode(Mode.BOTH);
							}
						} else {
							sellerOrderList.add(new SellerOrderItem(SellerOrderItem.TYPE_NULL));
							sellerOrderListView.setMode(Mode.PULL_FROM_START);
						}
						// A refresh sets a new adapter on the inner ListView; an append only
						// notifies the existing one, which exists once a refresh has succeeded.
						if (ifRefresh) {
							sellerOrderAdapter = new SellerOrderAdapter(sellerOrderList, getActivity());
							ListView actualListView = sellerOrderListView.getRefreshableView();
							actualListView.setAdapter(sellerOrderAdapter);
						} else {
							sellerOrderAdapter.notifyDataSetChanged();
						}
						((SellerOrderListActivity) getActivity()).setOrderCount(
								orderGroup.getInt("handle_count"), orderGroup.getInt("refund_count"));
						// After handle_count and refund_count reach the host, the dialog is closed
						// here; error paths close it in showError.
						progressDialog.cancel();
					} else {
						// When success is false, the server's msg text is shown as a toast.
						showError(info.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showError("网络不给力！");
				}

			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// Undoes the page++ of a failed pull up, so the next pull up asks for the same
				// page again.
				if (!ifRefresh) {
					page--;
				}
				switch (error.getExceptionCode()) {
				// Exception code 410 gets a login prompt; any other code gets the generic network
				// message.
				case 410:
					showError("请先登陆");
					break;
				default:
					showError("网络不给力！");
					break;
				}
			}

			private void showError(String error) {
				// Besides the toast, it ends the pull animation and closes the dialog, so the
				// error paths that pass through it leave neither running.
				if (null == getActivity()) return;
				progressDialog.cancel();
				sellerOrderListView.onRefreshComplete();
				Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
			}
		});
	}

}

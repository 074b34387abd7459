/*
 * Shows one tab of the signed-in user's orders as a pull-to-refresh list. It loads pages of order
 * JSON from the server and turns each action a row asks for into a confirm dialog, followed by a
 * server call or a new screen. The list type and the quick flag pick the listing endpoint in
 * initUrl; getOrderList then rebuilds or extends orderList and its adapter. The adapter sends row
 * actions back through handler to myShowDialog. Confirmed actions copy the row's values into
 * shared fields (orderId, orderCode, deposit, totalPrice, itemPosision), which completeOrder,
 * refuseOrder, cancelOrder, applayForRefund and getNeedPay read when they build their requests, so
 * those fields must be set before each call. A balance shortfall on completion leads to
 * getNeedPay, which runs an Alipay PayTask on a worker thread and reports the result through
 * mHandler.
 */
package com.example.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.example.adapter.PersonalOrderAdapter;
import com.example.etc.Result;
import com.example.item.PersonalOrderItem;
import com.example.my_view.CustomDialog;
import com.example.my_view.CustomProgressDialog;
import com.example.my_view.LoadingBar;
import com.example.shared_prefs.UserInfoShared;
import com.example.tuier.BalanceEnoughActivity;
import com.example.tuier.BuyTimeActivity;
import com.example.tuier.OrderCommentActivity;
import com.example.tuier.PersonalOrderDetailActivity;
import com.example.tuier.PersonalOrderLastPayActivity;
import com.example.tuier.PersonalOrderListActivity;
import com.example.tuier.R;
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

/**
 * The lint suppression covers the two-argument constructor. Settings travel in the arguments
 * bundle, so an instance rebuilt through the no-argument constructor still knows its list type.
 */
@SuppressLint("ValidFragment") public class PersonalOrderListFragment extends Fragment {
	
	private View rootView; 
	public static PersonalOrderListActivity instance = null;
	
	private UserInfoShared userInfoShared;
	private PullToRefreshListView orderListView;
	private ArrayList<PersonalOrderItem> orderList;
	private LoadingBar loadingBar;
	private PersonalOrderAdapter orderAdapter;
	/**
	 * Shared by every request in this fragment; each request's onStart shows it, and its callbacks
	 * or a follow-up list reload cancel it.
	 */
	private CustomProgressDialog progressDialog;
	 
	/**
	 * Listing URL rebuilt by initUrl from the list type, session id and page. The action methods
	 * build their own local url instead of using this one.
	 */
	private String url;
	private String sessionid;
	/**
	 * Row index saved when the finish action is confirmed, so completeOrder's callback can later
	 * read that row's seller details from orderList.
	 */
	private int itemPosision;
	private String orderCode;
	private String orderId;
	/**
	 * Filled from the completion response and forwarded unchanged to BalanceEnoughActivity.
	 */
	private String more;
	private String sellerName;
	private String totalPrice;
	private String deposit;
	/**
	 * Result code of the last completion response, compared against the CODE_ constants.
	 */
	private int code;
	
	/**
	 * Page size the paging logic assumes: a response with fewer items than this is treated as the
	 * last page.
	 */
	private final int ORDER_COUNT = 10;
	private int orderListType = 0;
	private boolean ifQuick = false;
	private int page = 1;
	/**
	 * Number of orders parsed from the current response only; reset in each request's onStart.
	 */
	private int orderCount = 0;
	/**
	 * List type values; they choose the endpoint in initUrl and are passed to the host activity in
	 * onActivityCreated.
	 */
	public static final int ORDER_ALL = 0;
	public static final int ORDER_PAID = 1;
	public static final int ORDER_FINISHED = 2;
	public static final int ORDER_APPLY_CANCEL = 3;
	/**
	 * Message code the payment thread uses when posting its result to mHandler.
	 */
	private static final int RQF_PAY = 1;
	
	/**
	 * Action codes that the adapter sends as msg.arg1; they select both the dialog text and the
	 * action in myShowDialog.
	 */
	public static final int MSG_PAY = 10;
	public static final int MSG_FINISH = 20;
	public static final int MSG_REFUSE = 30;
	public static final int MSG_CANCEL = 40;
	public static final int MSG_COMMENT = 50;
	public static final int MSG_APPLY_FOR_REFUND = 60;
	public static final int MSG_LAST_PAY = 70;
	/**
	 * Completion codes from the server. Only SERVICE_ERRER and BALANCE_LACK have their own
	 * branches in completeOrder; every other code, including both PRE_PAY values, opens
	 * BalanceEnoughActivity.
	 */
	public static final int CODE_SERVICE_ERRER = -1;
	public static final int CODE_PRE_PAY_LACK = 0;
	public static final int CODE_PRE_PAY_SURPLUS = 1;
	public static final int CODE_BALANCE_LACK = -2;
	
	/**
	 * Handle of the most recent request; each send overwrites it, so it refers only to the latest
	 * call.
	 */
	public HttpHandler<String> httpHandler; 

	/**
	 * Stores the values in the arguments bundle as well as in fields, because onCreateView reads
	 * them back from the arguments.
	 */
	public PersonalOrderListFragment(int orderListType, boolean ifQuick) {
		this.orderListType = orderListType;
		this.ifQuick = ifQuick;
		Bundle args = new Bundle();
		args.putInt("orderListType", orderListType);
		args.putBoolean("ifQuick", ifQuick);
		setArguments(args);
	}
	
	/**
	 * Used when the framework recreates the fragment; it then depends on the saved arguments
	 * bundle for its list type and quick flag.
	 */
	public PersonalOrderListFragment() {
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Reading from the arguments rather than the fields keeps the settings correct after
		// recreation.
		orderListType = getArguments().getInt("orderListType");
		ifQuick = getArguments().getBoolean("ifQuick");
		rootView = inflater.inflate(R.layout.fragment_personal_order_option_list, container, false);
		
		// Must run after rootView is inflated, because initValue looks up its views inside it.
		initValue();
		
		return rootView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Loads page 1 with the progress dialog every time the fragment starts, so returning from
		// a payment, detail or comment screen shows fresh data.
		getOrderList(true, true);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The cast means this fragment works only inside PersonalOrderListActivity. It registers
		// itself under its list type so the activity can reach it, for example to call refresh.
		PersonalOrderListActivity activity = (PersonalOrderListActivity) getActivity();
		activity.setOptionFragment(this, orderListType);
		
		super.onActivityCreated(savedInstanceState);
	}
	
	/*
	 * 初始化
	 */
	private void initValue() {
		
		// 读取用户信息
		userInfoShared = new UserInfoShared(getActivity());
		// The session id is read once here, and every request URL in this fragment uses this
		// value.
		sessionid = userInfoShared.getSessionId();
		
		// 初始化控件
		loadingBar = (LoadingBar) rootView.findViewById(R.id.loading_bar);
		progressDialog = new CustomProgressDialog(getActivity());
		
		// 订单项
		orderListView = (PullToRefreshListView) rootView.findViewById(R.id.order_list);
		orderList = new ArrayList<PersonalOrderItem>();
		
		loadingBar.setBackground(0);
		// BOTH enables pull-down refresh and pull-up load-more, which listenerScroll handles.
		// Later responses narrow it to pull-down only when the last page is reached.
		orderListView.setMode(Mode.BOTH);
		orderListView.setOnRefreshListener(listenerScroll);
		orderListView.setOnItemClickListener(listenerItem);
		
		// Builds the page-1 URL. getOrderList calls initUrl again after it adjusts the page.
		initUrl();
		
		// 隐藏进度条
		loadingBar.cancel();
	}
	
	private void initUrl() {
		// An unknown type leaves url unchanged; on the first call that leaves it null. The quick
		// flag matters only for ORDER_ALL.
		switch (orderListType) {
		case ORDER_ALL:
			if(ifQuick)
				url = "https://d.orders.example/api1/personal/order_list/new3/quick?sessionid=" 
				+ sessionid
				+ "&page=" + page;
			else
				url = "https://d.orders.example/api1/personal/order_list/new3?sessionid=" 
				+ sessionid
				+ "&page=" + page;
			break;
		case ORDER_PAID:
			url = "https://d.orders.example/api1/personal/order_list/new3/handle?sessionid=" 
			+ sessionid
			+ "&page=" + page;
			break;
		case ORDER_FINISHED:
			url = "https://d.orders.example/api1/personal/order_list/new3/done?sessionid=" 
			+ sessionid
			+ "&page=" + page;
			break;
		case ORDER_APPLY_CANCEL:
			url = "https://d.orders.example/api1/personal/order_list/new3/refund?sessionid=" 
			+ sessionid
			+ "&page=" + page;
			break;
		default:
			break;
		}
		
	}

	/*
	 * 刷新
	 */
	public void refresh() {
		// Same as the onStart load: resets to page 1 and shows the progress dialog.
		getOrderList(true, true);
	}
	
	/*
	 * 弹出对话框
	 */
	private void myShowDialog(int action, int posision) {
		// posision is used directly as an orderList index, with no header offset. The first switch
		// only chooses the message text; the positive button repeats the switch to perform the
		// action, and the negative button just dismisses.
		String setTitle = "";
		switch (action) {
		case MSG_PAY:
			// Quick orders get a settle prompt; other orders get a pay-now prompt.
			if(orderList.get(posision).getIfQuick()) {
				setTitle = "直接结算？";
			} else {
				setTitle = "马上支付？";
			}
			
			break;
		case MSG_FINISH:
			setTitle = "确认付款？";
			
			break;
		case MSG_REFUSE:
			setTitle = "拒绝订单？";
			
			break;
		case MSG_CANCEL:
			setTitle = "取消订单？";
			
			break;
		case MSG_COMMENT:
			setTitle = "为服务进行评价";
			break;
		case MSG_APPLY_FOR_REFUND:
			setTitle = "申请退款";
			break;
		case MSG_LAST_PAY:
			setTitle = "支付尾款?";
			break;
		default:
			break;
		}
		
		CustomDialog.Builder coustomBuilder = new CustomDialog.Builder(getActivity());
		coustomBuilder.setTitle("订单操作")
		.setMessage(setTitle)
		.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1) {
						
						switch (action) {
						case MSG_PAY:
							Intent intent;
							// Both branches open BuyTimeActivity with the same row extras. Only
							// pay_type and pay_for differ: 1 for quick orders, 0 otherwise. The
							// last-payment path below uses 2.
							if(orderList.get(posision).getIfQuick()) {
								intent = new Intent(
										getActivity(),
										BuyTimeActivity.class);
								
								intent.putExtra("seller_name", orderList.get(posision).getSellerName());
								intent.putExtra("seller_id", orderList.get(posision).getSellerId());
								intent.putExtra("order_id", orderList.get(posision).getOrderId());
								intent.putExtra("order_code", orderList.get(posision).getOrderCode());
								intent.putExtra("money", orderList.get(posision).getPrePay());
								intent.putExtra("remark", orderList.get(posision).getRemark());
								intent.putExtra("pay_type", 1);
								intent.putExtra("pay_for", 1);
							} else {
								intent = new Intent(
										getActivity(),
										BuyTimeActivity.class);
								
								intent.putExtra("seller_id", orderList.get(posision).getSellerId());
								intent.putExtra("seller_name", orderList.get(posision).getSellerName());
								intent.putExtra("order_id", orderList.get(posision).getOrderId());
								intent.putExtra("order_code", orderList.get(posision).getOrderCode());
								intent.putExtra("money", orderList.get(posision).getPrePay());
								intent.putExtra("remark", orderList.get(posision).getRemark());
								intent.putExtra("pay_type", 0);
								intent.putExtra("pay_for", 0);
							}
							startActivity(intent);
							
							break;
						case MSG_FINISH:
							// These values go into fields rather than parameters because
							// completeOrder and its callback read them there, and
							// BalanceEnoughActivity needs all of them.
							itemPosision = posision;
							orderCode = orderList.get(posision).getOrderCode();
							deposit = orderList.get(posision).getPrePay();
							totalPrice = orderList.get(posision).getTotalPrice();
							orderId = orderList.get(posision).getOrderId();
							completeOrder();
							
							break;
						case MSG_REFUSE:
							// Refusing needs only the order id, which goes into the URL path.
							// Cancelling needs only the order code, which is sent as a query
							// parameter.
							orderId = orderList.get(posision).getOrderId();
							refuseOrder();
							
							break;
						case MSG_CANCEL:
							orderCode = orderList.get(posision).getOrderCode();
							cancelOrder();
							
							break;
						case MSG_COMMENT:
							intent = new Intent(
									getActivity(),
									OrderCommentActivity.class);
							intent.putExtra("order_id", orderList.get(posision).getOrderId());
							intent.putExtra("deposit", orderList.get(posision).getPrePay());
							intent.putExtra("seller_id", orderList.get(posision).getSellerId());
							intent.putExtra("seller_name", orderList.get(posision).getSellerName());
							intent.putExtra("seller_img", orderList.get(posision).getSellerImg());
							intent.putExtra("if_verified", orderList.get(posision).getIfVerified());
							intent.putExtra("if_ours", orderList.get(posision).getIfOurs());
							
							startActivity(intent);
							
							break;
						case MSG_APPLY_FOR_REFUND:
							orderId = orderList.get(posision).getOrderId();
							applayForRefund();
							break;
						case MSG_LAST_PAY:
							// The last-payment screen gets the order identity and remark but no
							// money extra, unlike the BuyTimeActivity paths.
							Intent intent2 = new Intent(getActivity(), PersonalOrderLastPayActivity.class);
							
							sellerName = orderList.get(posision).getSellerName();
							orderId = orderList.get(posision).getOrderId();
							orderCode = orderList.get(posision).getOrderCode();
							
							intent2.putExtra("seller_name", sellerName);
							intent2.putExtra("order_id", orderId);
							intent2.putExtra("order_code", orderCode);
							intent2.putExtra("remark", orderList.get(posision).getRemark());
							intent2.putExtra("pay_type", 2);
							intent2.putExtra("pay_for", 2);
							
							startActivity(intent2);
							break;
						default:
							break;
						}
						// The dialog is closed after any action, including actions that only start
						// a request.
						dialog.dismiss();
					}
				}).setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
					}
				});
		// Only the positive button performs an action. Dismissing the dialog any other way does
		// nothing.
		Dialog dialog = coustomBuilder.create();
		dialog.show();
	}

	/*
	 * 获取订单列表
	 */
	private void getOrderList(final boolean ifRefresh, final boolean ifShowDialog) {
		
		// A refresh restarts at page 1. A load-more moves to the next page before the request, and
		// onFailure moves back if that request fails.
		if(ifRefresh) {
			page = 1;
		} else {
			page ++;
		}
		
		HttpUtils http = new HttpUtils();
		
		// Must run after the page change so the URL carries the new page number.
		initUrl();
		
		// A cache expiry of 0 sends every request to the server; there is no retry, and the socket
		// timeout is 20 seconds.
		http.configCurrentHttpCacheExpiry(0);
		http.configRequestRetryCount(0);
		http.configSoTimeout(20000);
		
		httpHandler = http.send(HttpRequest.HttpMethod.GET, url,
				new RequestCallBack<String>() {
					
					@Override
					public void onStart() {
						super.onStart();
						
						if (ifShowDialog) {
							progressDialog.setMsg("加载中...");
							progressDialog.show();
						}
						
						orderCount = 0;
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// Spinners stop before parsing, so they end even if the JSON is bad.
						progressDialog.cancel();
						orderListView.onRefreshComplete();
						loadingBar.cancel();
						
						try {
							// 一层包装
							JSONObject info = (JSONObject) new JSONTokener(responseInfo.result).nextValue();
							boolean success = info.getBoolean("success");
							
							if (success) {
								// 二层包装
								JSONObject data = (JSONObject) new JSONTokener(info.getString("data")).nextValue();
								JSONArray jsonArray = data.getJSONArray("order_list");
								
								// The old rows are cleared only after a successful response, so a
								// failed refresh keeps showing the previous list.
								if (ifRefresh) {
									orderList.clear();
									orderListView.setMode(Mode.BOTH);
								} 
								
								for (int i = 0; i < jsonArray.length(); i ++) {
									JSONObject orderJson = (JSONObject) jsonArray.opt(i);
									
									String statuse;
									String prePay;
									String price;
									String totalPrice;
									String remark;
									String comment;
									boolean ifQuick;
									boolean ifVerified;
									boolean ifOurs;
									
									// Every field is read with a strict getter. A missing key
									// throws JSONException, which ends the loop and shows the
									// network error toast; rows added before that point stay in
									// orderList.
									statuse = orderJson.getString("status");
									prePay = orderJson.getString("pre_pay");
									price = orderJson.getString("price");
									totalPrice = orderJson.getString("total_price");
									remark = orderJson.getString("buyer_remark");
									comment = orderJson.getString("comment");
									ifQuick = orderJson.getBoolean("if_quick");
									ifVerified = orderJson.getBoolean("seller_if_verified");	// 服务商是否认证
									ifOurs = orderJson.getBoolean("seller_if_ours");
									
									
									// 类型
									int type = PersonalOrderItem.type(statuse);
									
									PersonalOrderItem orderItem = 
											new PersonalOrderItem(
													orderJson.getString("order_id"), 
													orderJson.getString("order_code"), 
													orderJson.getString("seller_id"),
													orderJson.getString("seller_name"), 
													orderJson.getString("seller_mobile"), 
													orderJson.getString("seller_img"),
													orderJson.getString("create_time"),
													price, 
													prePay,
													totalPrice,
													remark,
													comment,
													ifQuick,
													ifVerified,
													ifOurs,
													type);
									orderList.add(orderItem);
									orderCount ++;
								}
								
								// 修改加载更多
								if(orderCount > 0) {
									if(ORDER_COUNT > orderCount) {
										// 显示最后一行
										orderList.add(new PersonalOrderItem(PersonalOrderItem.TYPE_NULL));
										orderListView.setMode(Mode.PULL_FROM_START);
									} else {
										orderListView.setMode(Mode.BOTH);
									}
								} else {
									// 显示最后一行
									orderList.add(new PersonalOrderItem(PersonalOrderItem.TYPE_NULL));
									orderListView.setMode(Mode.PULL_FROM_START);
								}
								
								// A refresh builds a new adapter and gives it handler, so row
								// buttons reach myShowDialog. A load-more appends to the same list
								// object, so notifying the existing adapter is enough.
								if(ifRefresh) {
									orderAdapter = new PersonalOrderAdapter(orderList, getActivity(), handler);
									orderListView.setAdapter(orderAdapter);
								} else {
									orderAdapter.notifyDataSetChanged();
								}
								
							} else {
								showError(info.getString("msg"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
							showError("网络不给力！");
						}
						
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// Undoes the page increment made for a load-more, so the next pull-up asks
						// for the same page again.
						if (!ifRefresh) {
							page --;
						}
						// Exception code 410 is shown as a login prompt; any other failure gets
						// the generic network message.
						switch (error.getExceptionCode()) {
						case 410:
							showError("请先登陆");
							break;
						default:
							showError("网络不给力！");
							break;
						}
						
					}
					
					// Ends the pull animation and the dialog, then shows the message. Any
					// exception from Toast is swallowed, for example when getActivity() returns
					// null after the fragment has been detached.
					private void showError(String error) {
						orderListView.onRefreshComplete();
						progressDialog.cancel();
						try{
							Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
						}
						catch(Exception e)
						{
							
						}
						
					}

				});
	}
	
	/*
	 * 完成订单
	 */
	private void completeOrder() {
		// Asks the server to complete the order identified by orderCode, which myShowDialog set.
		// The reply's code then decides between an error toast, an Alipay top-up prompt and the
		// BalanceEnoughActivity screen.
		HttpUtils http = new HttpUtils();
		String url = "https://d.orders.example/api1/personal/complete_order"
				+ "?sessionid=" + sessionid
				+ "&order_code=" + orderCode;
		
		http.configRequestRetryCount(0);
		http.configCurrentHttpCacheExpiry(0);
		http.configTimeout(20000);
		
		httpHandler = http.send(HttpRequest.HttpMethod.GET,url, 
				new RequestCallBack<String>() {
            
					@Override
					public void onStart() {
						super.onStart();
						progressDialog.show();
						progressDialog.setMsg("加载中...");
						
						// The dialog cannot be cancelled, so the user cannot dismiss it while the
						// request runs.
						progressDialog.setCancelable(false);
					}
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// Skips all UI work when the fragment is no longer attached to an
						// activity.
						if(null == getActivity()) return;
						
						JSONTokener jsonParser = new JSONTokener(responseInfo.result);
						progressDialog.cancel();
						
						try {
							JSONObject info = (JSONObject) jsonParser.nextValue();

							boolean success = info.getBoolean("success");
							
							if (success) {
								JSONTokener dataJsonTokener = new JSONTokener(
										info.get("data").toString());
								JSONObject data = (JSONObject) dataJsonTokener
										.nextValue();
								
								// Stored in fields because the default branch forwards both to the
								// next screen.
								code = data.getInt("code");
								more = data.getString("more");
								
								// Example: code -2 shows the server's msg with an Alipay button,
								// code -1 shows a connection toast, and 0, 1 or any other value
								// opens BalanceEnoughActivity.
								switch (code) {
								case CODE_SERVICE_ERRER:
									try {
									Toast.makeText(getActivity(), "连接服务器失败", Toast.LENGTH_SHORT).show();
									} catch (Exception e) {
										
									}
									break;
								case CODE_BALANCE_LACK:
									CustomDialog.Builder builder = new CustomDialog.Builder(
											getActivity());
									builder.setTitle(data.getString("msg"));
									builder.setPositiveButton("支付宝支付",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int arg1) {
													// getNeedPay reads orderId, which the finish action
													// set before completeOrder ran.
													getNeedPay();
													
													dialog.dismiss();
												}
											});
									builder.setNegativeButton("取消", 
											new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int arg1) {
											dialog.dismiss();
										}
									});

									Dialog dialog = builder.create();

									dialog.show();
									
									break;
								default:
									Intent intent = new Intent(
											getActivity(),
											BalanceEnoughActivity.class);
									intent.putExtra("code", code);
									intent.putExtra("more", more);
									intent.putExtra("deposit", deposit);
									intent.putExtra("total_price", totalPrice);
									intent.putExtra("order_id", orderId);
									// Seller details come from the row saved in itemPosision when
									// the dialog was confirmed.
									intent.putExtra("seller_id", orderList.get(itemPosision).getSellerId());
									intent.putExtra("seller_name", orderList.get(itemPosision).getSellerName());
									intent.putExtra("seller_img", orderList.get(itemPosision).getSellerImg());
									intent.putExtra("if_verified", orderList.get(itemPosision).getIfVerified());
									intent.putExtra("if_ours", orderList.get(itemPosision).getIfOurs());
									startActivity(intent);
									break;
								}
							} else {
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
					// Unlike the list loader's version, this one returns early when the fragment
					// is detached, before touching the dialog or Toast.
					private void showError(String error) {
						if(null == getActivity()) return;
						progressDialog.cancel();
						Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT)
								.show();
					}

				});
	}
	
	/*
	 * 拒绝订单
	 */
	private void refuseOrder() {
		// Refuses the order whose id myShowDialog stored, passing the id in the URL path.
		HttpUtils http = new HttpUtils();
		String url = "https://d.orders.example/api1/personal/refuse_order/" + orderId
				+ "?sessionid=" + sessionid;
		
		http.configRequestRetryCount(0);
		http.configCurrentHttpCacheExpiry(0);
		http.configSoTimeout(20000);
		
		httpHandler = http.send(HttpRequest.HttpMethod.GET, url, 
				new RequestCallBack<String>() {
         
					@Override
					public void onStart() {
						super.onStart();
						progressDialog.show();
						progressDialog.setMsg("加载中...");
						progressDialog.setCancelable(false);
					}
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if(null == getActivity()) return;
						JSONTokener jsonParser = new JSONTokener(responseInfo.result);
						
						try {
							JSONObject info = (JSONObject) jsonParser.nextValue();

							boolean success = info.getBoolean("success");
							
							if (success) {
								// This branch does not cancel the progress dialog itself; the
								// page-1 reload shows it again and cancels it when that request
								// returns.
								Toast.makeText(getActivity(), "订单已拒绝！", Toast.LENGTH_LONG).show();
								
								getOrderList(true, true);
							} else {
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
					private void showError(String error) {
						if(null == getActivity()) return;
						progressDialog.cancel();
						Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT)
								.show();
					}

				});
	}

	/*
	 * 取消订单
	 */
	private void cancelOrder() {
		// Cancels the order whose code myShowDialog stored; on success it reloads page 1 in the
		// same way as refuseOrder.
		HttpUtils http = new HttpUtils();
		String url = "https://d.orders.example/api1/main/cancel_order"
				+ "?order_code=" + orderCode
				+ "&sessionid=" + sessionid;
		
		http.configRequestRetryCount(0);
		http.configCurrentHttpCacheExpiry(0);
		http.configTimeout(20000);
		
		httpHandler = http.send(HttpRequest.HttpMethod.GET,url, 
				new RequestCallBack<String>() {
            
					@Override
					public void onStart() {
						super.onStart();
						progressDialog.show();
						progressDialog.setMsg("加载中...");
						progressDialog.setCancelable(false);
					}
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if(null == getActivity()) return;
						JSONTokener jsonParser = new JSONTokener(responseInfo.result);
						try {
							JSONObject info = (JSONObject) jsonParser.nextValue();

							boolean success = info.getBoolean("success");
							
							if (success) {
								// The reload that follows replaces the list, so the cancelled
								// order appears with its new status.
								Toast.makeText(getActivity(), "订单已取消！", Toast.LENGTH_LONG).show();
								getOrderList(true, true);
							} else {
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
					private void showError(String error) {
						if(null == getActivity()) return;
						progressDialog.cancel();
						Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT)
								.show();
					}

				});
	}
	
	/*
	 * 申请退款
	 */
	private void applayForRefund() {
		// Submits a refund request for the stored orderId. On success the list is reloaded before
		// the confirmation toast.
		HttpUtils http = new HttpUtils();
		String url = "https://d.orders.example/api1/personal/apply_refund/" + orderId
				+ "?sessionid=" + sessionid;
		
		http.configRequestRetryCount(0);
		http.configCurrentHttpCacheExpiry(0);
		http.configTimeout(20000);
		
		httpHandler = http.send(HttpRequest.HttpMethod.GET,url, 
				new RequestCallBack<String>() {
            
					@Override
					public void onStart() {
						super.onStart();
						progressDialog.show();
						progressDialog.setMsg("加载中...");
						progressDialog.setCancelable(false);
					}
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if(null == getActivity()) return;
						JSONTokener jsonParser = new JSONTokener(responseInfo.result);
						try {
							JSONObject info = (JSONObject) jsonParser.nextValue();

							boolean success = info.getBoolean("success");
							
							if (success) {
								getOrderList(true, true);
								
								Toast.makeText(getActivity(), "申请已提交！", Toast.LENGTH_LONG).show();
								
							} else {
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
					private void showError(String error) {
						if(null == getActivity()) return;
						progressDialog.cancel();
						Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT)
								.show();
					}

				});
	}
	
	/*
	 * 获取支付宝支付所需参数并发起支付
	 */
	private void getNeedPay() {
		// Fetches the payment string for orderId and hands it to the Alipay SDK. The payment
		// result returns to mHandler, not to this callback.
		HttpUtils http = new HttpUtils();
		String url = 
				"https://d.orders.example/api1/alis/get_addon_info/" + orderId
				+ "?sessionid=" + sessionid;
		
		http.configRequestRetryCount(0);
		http.configCurrentHttpCacheExpiry(0);
		http.configTimeout(20000);
		
		httpHandler = http.send(HttpRequest.HttpMethod.GET,url, 
				new RequestCallBack<String>() {
					
					// Kept as a field of the callback so the worker thread below can read it after
					// onSuccess returns.
					private String orderInfo;
					
					@Override
					public void onStart() {
						super.onStart();
						progressDialog.show();
						progressDialog.setMsg("加载中...");
						progressDialog.setCancelable(false);
					}
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if(null == getActivity()) return;
						JSONTokener jsonParser = new JSONTokener(responseInfo.result);
						progressDialog.cancel();
						try {
							
							JSONObject info = (JSONObject) jsonParser.nextValue();

							boolean success = info.getBoolean("success");
							
							if (success) {
								JSONTokener orderParser = new JSONTokener(
										info.get("data").toString());
								
								// The data member is parsed a second time, and its info_str value
								// is passed unchanged to PayTask.pay.
								orderInfo = 
										((JSONObject) orderParser.nextValue())
										.get("info_str").toString();
								
								// 调用支付宝支付
								new Thread() {
									// PayTask.pay blocks until the payment flow ends, so it runs
									// on its own thread. The result string is posted to mHandler,
									// which handles it on the thread whose looper it was created
									// with.
									public void run() {
										
										PayTask alipay = new PayTask(getActivity());
										String result = alipay.pay(orderInfo);


										Message msg = new Message();
										msg.what = RQF_PAY;
										msg.obj = result;
										mHandler.sendMessage(msg);

									}

								}.start();
								
							} else {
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
					private void showError(String error) {
						if(null == getActivity()) return;
						progressDialog.cancel();
						Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT)
								.show();
					}

				});
	}
	
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {

			// Result turns the raw payment string into a status. Any other outcome is ignored and
			// the user stays on the list.
			Result resultObj = new Result((String) msg.obj);
			String resultStatus = resultObj.getStatus();
			
			switch (msg.what) {
			case RQF_PAY:
				// 判断resultStatus 为“9000”则代表支付成功
				if ("9000".equals(resultStatus)) {
					// Only the order id is passed here, unlike the comment action from the list,
					// which also sends seller details.
					Intent intent = new Intent(getActivity(), OrderCommentActivity.class);
					intent.putExtra("order_id", orderId);
					startActivity(intent);
				}
				break;
			default:
				break;
			}
		}

	};
	
	/*
	 * 下拉刷新，上拉加载更多
	 */
	private OnRefreshListener2<ListView> listenerScroll = new OnRefreshListener2<ListView>() {
		// Pull-down reloads page 1 without the progress dialog; pull-up loads the next page, also
		// without it.
		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			// 去掉显示最后一行
			orderListView.setMode(Mode.BOTH);
			
			getOrderList(true, false);
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			getOrderList(false, false);
		}

	};

	/*
	 * 订单项监听事件
	 */
	private OnItemClickListener listenerItem = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int posision,
				long arg3) {
			
			// The click position is taken as one more than the orderList index, so position 1 maps
			// to index 0. The footer placeholder row opens nothing.
			if (PersonalOrderItem.TYPE_NULL != orderList.get(posision - 1).getType()) {
				Intent intent = new Intent(
						getActivity(),
						PersonalOrderDetailActivity.class);
				intent.putExtra("order_id", orderList.get(posision - 1).getOrderId());
				intent.putExtra("if_quick", orderList.get(posision - 1).getIfQuick());
				startActivity(intent);
			}
		}
	};

	// 中转信息
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			// The adapter puts the row index in the data bundle under "posision" and the MSG_
			// action code in arg1.
			int posision = (Integer) (msg.getData().get("posision"));
			
			myShowDialog(msg.arg1, posision);
		}

	};
	
}

/*
 * Shows a paid personal order and lets the buyer complete it, pay the remainder, request a refund
 * or open the seller's page. The order string comes in through the fragment arguments. initValues
 * parses it into orderDetail, and orderId and sessionid are filled in from that parse and from
 * UserInfoShared; every click handler and request reads these fields, so they only work after
 * onCreateView has run. Completing the order calls the server, and the returned code picks the
 * next step. When the balance is short, getNeedPay fetches an Alipay order string and pays on a
 * worker thread, and mHandler brings the result back to the main thread.
 */
package com.example.order_detail;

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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.example.etc.Result;
import com.example.etc.StringOperate;
import com.example.item.PersonalOrderDetail;
import com.example.item.PersonalOrderItem;
import com.example.my_view.CustomDialog;
import com.example.my_view.CustomProgressDialog;
import com.example.shared_prefs.UserInfoShared;
import com.example.tuier.BalanceEnoughActivity;
import com.example.tuier.OrderCommentActivity;
import com.example.tuier.PersonalOrderDetailActivity;
import com.example.tuier.PersonalOrderLastPayActivity;
import com.example.tuier.R;
import com.example.tuier.SellerHomePageActivity;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@SuppressLint({ "ValidFragment", "CutPasteId" })
public class PersonalOrderPaidFragment extends Fragment {
	
	// Values of the "code" field inside the complete_order response data; only -2 and -1 are
	// checked by name in completeOrder.
	public static final int CODE_SERVICE_ERRER = -1;
	public static final int CODE_PRE_PAY_LACK = 0;
	public static final int CODE_PRE_PAY_SURPLUS = 1;
	public static final int CODE_BALANCE_LACK = -2;

	private View rootView;
	
	private RelativeLayout sellerLayout;
	private ImageView sellerImageView;
	private TextView sellerNameTextView;
	private RelativeLayout remarkLayout;
	private TextView orderCodeTextView;
	private TextView createTimeTextView;
	private TextView payMoneyStatusTextView;
	private TextView depositTextView;
	private TextView remarkTextView;
	private TextView ifVerifiedTextView;
	private TextView ifOursTextView;
	private TextView orderInfoTextView;
	private String sellerImg;
	private String orderCode;
	private String orderId;
	private Button finish,payLast,applayForRefund;
	
	private UserInfoShared userInfoShared;
	private String sessionid;
	
	private PersonalOrderDetail orderDetail;
	private int orderType;
	private String orderInfo;
	
	public PersonalOrderPaidFragment() {
		super();
	}
	
	// Keeps the order string in the arguments Bundle as well as in the field, so a copy the system
	// later rebuilds through the no-argument constructor can still read it.
	public PersonalOrderPaidFragment(String orderInfo) {
		this.orderInfo = orderInfo;
		Bundle args = new Bundle();
		args.putString("orderInfo", orderInfo);
		setArguments(args);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Reads the order string from the arguments, so there must be arguments holding
		// "orderInfo", as the one-argument constructor sets.
		orderInfo = getArguments().getString("orderInfo");
		rootView = inflater.inflate(R.layout.fragment_personal_order_paid,
				container, false);
		initValues();
		return rootView;
	}
	
	// Finds the views, parses orderInfo into orderDetail, copies the ids the requests need into
	// fields, fills the text views and attaches the click listeners; it must run before any
	// listener or request uses orderDetail, orderId or sessionid.
	private void initValues() {
		
		userInfoShared = new UserInfoShared(getActivity());
		sessionid = userInfoShared.getSessionId();
		
		sellerLayout = (RelativeLayout) rootView.findViewById(R.id.seller_info_layout);
		remarkLayout = (RelativeLayout) rootView.findViewById(R.id.remark_layout);
		sellerNameTextView = (TextView) rootView.findViewById(R.id.seller_name_text);
		sellerImageView = (ImageView) rootView.findViewById(R.id.seller_img);
		orderCodeTextView = (TextView) rootView.findViewById(R.id.order_code_text);
		createTimeTextView = (TextView) rootView.findViewById(R.id.create_time_text);
		payMoneyStatusTextView = (TextView) rootView.findViewById(R.id.pay_money_status_text);
		depositTextView = (TextView) rootView.findViewById(R.id.deposit_text);
		remarkTextView = (TextView) rootView.findViewById(R.id.remark_text);
		finish = (Button) rootView.findViewById(R.id.finish);
		payLast = (Button) rootView.findViewById(R.id.pay_last);
		applayForRefund = (Button) rootView.findViewById(R.id.refund);
		ifVerifiedTextView = (TextView) rootView.findViewById(R.id.if_verified);
		ifOursTextView = (TextView) rootView.findViewById(R.id.if_ours);
		orderInfoTextView = (TextView) rootView.findViewById(R.id.order_info_text);
		
		orderDetail = new PersonalOrderDetail(orderInfo);
		
		// The refund button depends on the type derived from the status: TYPE_PAID shows it,
		// TYPE_FINISH hides it, and any other type leaves the visibility set by the layout.
		orderType = PersonalOrderItem.type(orderDetail.getOrderStatus());
		orderId = orderDetail.getOrderId();
		orderCode=orderDetail.getOrderCode();
		sellerImg = orderDetail.getSellerImg();
		sellerNameTextView.setText(orderDetail.getSellerName());
		orderCodeTextView.setText(orderDetail.getOrderCode());
		createTimeTextView.setText(orderDetail.getCreateTime());
		depositTextView.setText("￥"+orderDetail.getDeposit());
		
		finish.setOnClickListener(listenerFinish);
		payLast.setOnClickListener(listenerPayLast);
		applayForRefund.setOnClickListener(listenerRefund);
		sellerLayout.setOnClickListener(listenerSeller);
		switch (orderType) {
		case PersonalOrderItem.TYPE_PAID:
			applayForRefund.setVisibility(View.VISIBLE);
			break;
		case PersonalOrderItem.TYPE_FINISH:
			applayForRefund.setVisibility(View.GONE);
			break;
		default:
			break;
		}
		// A quick order labels its section as payment info and its amount as payment amount; any
		// other order shows transaction info and the escrowed deposit instead.
		if(orderDetail.getIfQuick()){
			orderInfoTextView.setText("付款信息");
			payMoneyStatusTextView.setText("付款金额");
		}else{
			orderInfoTextView.setText("交易信息");
			payMoneyStatusTextView.setText("托管订金");
		}
		
		if(orderDetail.getIfVerified()){
			ifVerifiedTextView.setVisibility(View.VISIBLE);
		}else{
			ifVerifiedTextView.setVisibility(View.GONE);
		}
		
		if(orderDetail.getIfOurs()){
			ifOursTextView.setVisibility(View.VISIBLE);
		}else{
			ifOursTextView.setVisibility(View.GONE);
		}
		

		// The image is loaded only when the order has a seller image path, which is appended to a
		// fixed host; the default user image shows while loading, for an empty URI and on failure,
		// and corners are rounded with radius 20.
		if (StringOperate.notNull(sellerImg)) {
			ImageLoader imageLoader = ImageLoader.getInstance();
			String imageUrl = "http://d.shop.example" + sellerImg;
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.defaultuserimg)
					.showImageForEmptyUri(R.drawable.defaultuserimg)
					.showImageOnFail(R.drawable.defaultuserimg).cacheInMemory(true)
					.cacheOnDisk(true)
					.displayer(new RoundedBitmapDisplayer(20)).build();
			imageLoader.displayImage(imageUrl, sellerImageView, options, null);
		}
		// The remark row is shown only when the buyer left a remark; otherwise the whole layout is
		// hidden, not just emptied.
		if(StringOperate.notNull(orderDetail.getBuyerRemark())){
			remarkLayout.setVisibility(View.VISIBLE);
			remarkTextView.setText(orderDetail.getBuyerRemark());
		}else{
			remarkLayout.setVisibility(View.GONE);
		}
		
	}
	
	// The listener fields are built when the fragment is constructed, before initValues, but they
	// read orderDetail only when clicked.
	private View.OnClickListener listenerFinish = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// 完成订单
			
			CustomDialog.Builder builder = new CustomDialog.Builder(
					getActivity());
			// The dialog asks the user to confirm payment; confirming calls completeOrder before
			// dismissing, and cancelling only dismisses.
			builder.setTitle("确认支付？");
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int arg1) {
							completeOrder();
							dialog.dismiss();
						}
					});
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			Dialog dialog = builder.create();
			dialog.show();
		}
	};

	private View.OnClickListener listenerSeller = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// Passes the seller id and name so the seller page can open without parsing the order
			// again.
			Intent i = new Intent(getActivity(), SellerHomePageActivity.class);
			i.putExtra("uid", orderDetail.getSellerId());
			i.putExtra("seller_name", orderDetail.getSellerName());
			startActivity(i);
		}
	};
	private View.OnClickListener listenerPayLast = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// 支付尾款
			Intent i = new Intent(getActivity(),
					PersonalOrderLastPayActivity.class);
			i.putExtra("seller_name", orderDetail.getSellerName());
			i.putExtra("order_id", orderId);
			i.putExtra("order_code", orderCode);
			// Sends the constant 2 as pay_type along with the order's id, code and seller name.
			i.putExtra("pay_type", 2);
			startActivity(i);
		}
	};
	private View.OnClickListener listenerRefund = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// 申请退款
			CustomDialog.Builder builder = new CustomDialog.Builder(
					getActivity());
			// The title asks whether to cancel the transaction; only the confirm button starts the
			// refund request.
			builder.setTitle("申请取消交易？");
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int arg1) {
							applayForRefund();
							dialog.dismiss();
						}
					});
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			Dialog dialog = builder.create();
			dialog.show();
		}
	};
	
	// Sends a GET with the session id and order code, with retries off, the HTTP cache off and a
	// 20000 ms timeout. On success, data.code picks the outcome: -2 offers Alipay payment with the
	// server's message as the title, -1 shows a connection-failure toast, and any other code,
	// including 0 and 1, opens BalanceEnoughActivity. For example, code 1 with more "x" starts
	// that activity with code 1, more "x" and the order's deposit, total, seller and badge fields.
	private void completeOrder(){
		HttpUtils http = new HttpUtils();
		String url = "https://d.shop.example/api1/personal/complete_order?"
				+ "sessionid="+ sessionid
				+"&order_code=" + orderDetail.getOrderCode();
		http.configRequestRetryCount(0);
		http.configCurrentHttpCacheExpiry(0);
		http.configTimeout(20000);
		http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

			// The progress dialog is created with the current activity when the callback object is
			// built, which happens as the request is sent.
			private CustomProgressDialog progressDialog = new CustomProgressDialog(
					getActivity());

			public void onStart() {
				super.onStart();
				progressDialog.show();
				progressDialog.setMsg("加载中...");
				// Setting it non-cancelable keeps the user from dismissing the spinner while the
				// request is still pending.
				progressDialog.setCancelable(false);
			};

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// Returns at once if the fragment is no longer attached, since the dialogs, toasts
				// and intents below all need the activity.
				if(null == getActivity()) return;
				progressDialog.cancel();
				try {
					System.out.println(responseInfo.result);
					JSONTokener jsonParser = new JSONTokener(
							responseInfo.result);
					JSONObject info = (JSONObject) jsonParser.nextValue();
					if (info.getBoolean("success")) {
						// The "data" value is turned back into text and tokenized again to get the
						// nested object holding code, msg and more.
						JSONTokener jsonParser2 = new JSONTokener(info.get(
								"data").toString());
						JSONObject info2 = (JSONObject) jsonParser2.nextValue();
						final int code = info2.getInt("code");
						switch (code) {
						case CODE_BALANCE_LACK:
							CustomDialog.Builder builder = new CustomDialog.Builder(
									getActivity());
							builder.setTitle(info2.getString("msg"));
							builder.setPositiveButton("支付宝支付",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int arg1) {
											getNeedPay();
											dialog.dismiss();
										}
									});
							builder.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
							Dialog dialog = builder.create();
							dialog.show();
							break;
						case CODE_SERVICE_ERRER:
							// Any exception from showing the toast is swallowed, so this branch
							// never reaches the catch below.
							try {
								Toast.makeText(getActivity(), "连接服务器失败",
										Toast.LENGTH_SHORT).show();
							} catch (Exception e) {
							}
							break;
						default:
							final Intent i = new Intent(getActivity(),
									BalanceEnoughActivity.class);
							// If "more" is missing, getString throws JSONException, and the outer
							// catch shows the network error toast instead of opening the activity.
							String more2 = info2.getString("more");
							i.putExtra("code", code);
							i.putExtra("more", more2);
							i.putExtra("deposit", orderDetail.getDeposit());
							i.putExtra("total_price", orderDetail.getTotalPay());
							i.putExtra("order_id", orderId);
							i.putExtra("seller_id", orderDetail.getSellerId());
							i.putExtra("seller_name",orderDetail.getSellerName());
							i.putExtra("seller_img",orderDetail.getSellerImg());
							i.putExtra("if_verified", orderDetail.getIfVerified());
							i.putExtra("if_ours", orderDetail.getIfOurs());
							startActivity(i);
							break;
						}

					} else {
						// When success is false, the server's own msg is shown as the toast text.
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

			// Shared by the failure paths of this request: it cancels the spinner and toasts the
			// message, but only while the fragment is still attached.
			private void showError(String error) {
				if(null == getActivity()) return;
				progressDialog.cancel();
				Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	// Requests a refund with the order id in the path and the session id in the query, using the
	// same no-retry, no-cache, 20000 ms settings as completeOrder.
	private void applayForRefund(){
		HttpUtils http = new HttpUtils();
		String url = "https://d.shop.example/api1/personal/apply_refund/"
				+ orderId+ "?sessionid=" + sessionid;
		http.configRequestRetryCount(0);
		http.configCurrentHttpCacheExpiry(0);
		http.configTimeout(20000);
		http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

			private CustomProgressDialog progressDialog = new CustomProgressDialog(
					getActivity());

			public void onStart() {
				super.onStart();
				progressDialog.show();
				progressDialog.setMsg("加载中...");
				progressDialog.setCancelable(false);
			};

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if(null == getActivity()) return;
				progressDialog.cancel();
				try {
					JSONTokener jsonParser = new JSONTokener(
							responseInfo.result);
					JSONObject info = (JSONObject) jsonParser.nextValue();
					if (info.getBoolean("success")) {
						Toast.makeText(getActivity(), "申请已提交！",Toast.LENGTH_SHORT)
								.show();
						((PersonalOrderDetailActivity)getActivity()).loadOrderInfo();
					}else{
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
				Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	// Reached only from the balance-short dialog. It fetches the Alipay order string for this
	// order from data.info_str, then starts the payment.
	private void getNeedPay() {
		HttpUtils http = new HttpUtils();
		String url = "https://d.shop.example/api1/alis/get_addon_info/"
				+ orderId+ "?sessionid=" + sessionid;
		http.configRequestRetryCount(0);
		http.configCurrentHttpCacheExpiry(0);
		http.configTimeout(20000);
		http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

			private CustomProgressDialog progressDialog = new CustomProgressDialog(
					getActivity());
			// This field hides the fragment's orderInfo inside the callback, so the payment thread
			// uses the fetched info_str and not the order JSON.
			private String orderInfo;

			public void onStart() {
				super.onStart();
				progressDialog.show();
				progressDialog.setMsg("加载中...");
				progressDialog.setCancelable(false);
			};

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if(null == getActivity()) return;
				JSONTokener jsonParser = new JSONTokener(responseInfo.result);
				progressDialog.cancel();
				try {
					JSONObject info = (JSONObject) jsonParser.nextValue();
					if (info.getBoolean("success")) {
						JSONTokener orderParser = new JSONTokener(info.get(
								"data").toString());
						JSONObject data = (JSONObject) orderParser.nextValue();
						orderInfo = data.get("info_str").toString();
						// PayTask.pay blocks until the Alipay flow returns, so it runs on a new
						// thread, and the result travels back as a message.
						new Thread() {
							public void run() {

								PayTask alipay = new PayTask(getActivity());
								String result = alipay.pay(orderInfo);
								Message msg = new Message();
								// The what value lets handleMessage tell this payment result
								// apart; RQF_PAY is the only case it handles.
								msg.what = RQF_PAY;
								msg.obj = result;
								mHandler.sendMessage(msg);

							}
						}.start();

					}else{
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
				Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	// Message tag shared by the payment thread and mHandler.
	private static final int RQF_PAY = 1;
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// The raw result string is parsed by Result before the switch, so the status can be
			// compared below.
			Result result = new Result((String) msg.obj);
			switch (msg.what) {
			
			case RQF_PAY: {
				// 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签

				if("9000".equals(result.getStatus())){
					Intent intent = new Intent(getActivity(),OrderCommentActivity.class);
					intent.putExtra("order_id",orderId);
					startActivity(intent);
				}
				
			}
				break;
			}

		};
	};

}

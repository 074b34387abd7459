/*
 * Shows one personal order from a JSON string kept in the fragment arguments, and lets the buyer
 * finish the trade, pay the balance, ask for a refund or open the seller's page. onCreateView
 * parses the string into a PersonalOrderDetail and fills the views. The click listeners then
 * either start other screens or send GET requests built from the session id and the order id or
 * code. Finishing the order branches on a server code, and a balance shortfall leads through
 * getNeedPay to an Alipay PayTask on a worker thread. Its result comes back through mHandler and,
 * on status 9000, opens the comment screen.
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
public class PersonalOrderUnrefundFragment extends Fragment {
	// Raw order JSON. After the framework re-creates the fragment through the empty constructor,
	// only the copy in the arguments bundle holds it, so onCreateView reads it back from there.
	private String orderInfo;
	private View rootView;

	// 完成订单返回码
	public static final int CODE_PRE_PAY_SURPLUS = 1;
	// The switch in completeOrder names only -1 and -2, so codes 1 and 0 land in its default
	// branch and open BalanceEnoughActivity like any other unlisted value.
	public static final int CODE_PRE_PAY_LACK = 0;
	public static final int CODE_SERVICE_ERRER = -1;
	public static final int CODE_BALANCE_LACK = -2;
	
	// 支付结果消息
	private static final int RQF_PAY = 1;
	
	private RelativeLayout sellerLayout; // 商家布局
	private RelativeLayout remarkLayout; // 订单备注布局

	private TextView sellerNameTextView; // 商家名称
	private ImageView sellerImageView; // 商家头像
	private TextView orderCodeTextView; // 订单编号
	private TextView createTimeTextView; // 成交时间
	private TextView orderInfoTextView; // 订单信息
	private TextView payMoneyStatusTextView; // 付款状态
	private TextView depositTextView; // 预付款
	private TextView remarkTextView; // 订单备注
	private TextView ifVerifiedTextView; // if该订单经过第三方认证
	private TextView ifOursTextView; // if该订单由我方发起

	private Button finish; // 交易完成
	private Button payLast; // 支付尾款
	private Button applayForRefund; // 申请退款

	private UserInfoShared userInfoShared;
	// Read once in initValues and appended to every request URL, so a session changed later is not
	// seen until the view is created again.
	private String sessionid;

	private PersonalOrderDetail orderDetail;
	// Used by the refund and payment requests and by the intents, while completeOrder sends the
	// order code instead.
	private String orderId;
	private String orderCode;

	private String sellerImg;

	// Stores the JSON in the arguments as well, so the value is still there when the fragment is
	// rebuilt through the empty constructor.
	public PersonalOrderUnrefundFragment(String orderInfo) {
		super();
		this.orderInfo = orderInfo;
		Bundle args = new Bundle();
		args.putString("orderInfo", orderInfo);
		setArguments(args);
	}

	// Used when the framework rebuilds the fragment; all state then comes from the arguments saved
	// by the other constructor.
	public PersonalOrderUnrefundFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Precondition: the arguments must hold "orderInfo", which is true when the fragment was
		// built with the one-argument constructor or restored from one.
		orderInfo = getArguments().getString("orderInfo");
		rootView = inflater.inflate(
				R.layout.fragment_personal_order_unrefund, container, false);
		// initValues needs rootView to be set first, because every view lookup goes through it.
		initValues();
		return rootView;
	}

	// Looks up the views, parses the order and fills the views, then wires the clicks. The
	// listeners read orderDetail, orderId and orderCode, and all three are set here before any
	// click can happen.
	private void initValues() {
		userInfoShared = new UserInfoShared(getActivity());
		sessionid = userInfoShared.getSessionId();

		sellerLayout = (RelativeLayout) rootView
				.findViewById(R.id.seller_info_layout);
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

		orderInfoTextView = (TextView) rootView.findViewById(R.id.order_info_text);
		ifVerifiedTextView = (TextView) rootView.findViewById(R.id.if_verified);
		ifOursTextView = (TextView) rootView.findViewById(R.id.if_ours);

		// All later getters read from this parsed object, and the raw string is not parsed again.
		orderDetail = new PersonalOrderDetail(orderInfo);
		
		orderId = orderDetail.getOrderId();
		orderCode = orderDetail.getOrderCode();
		sellerImg = orderDetail.getSellerImg();
		
		sellerNameTextView.setText(orderDetail.getSellerName());
		orderCodeTextView.setText(orderDetail.getOrderCode());
		createTimeTextView.setText(orderDetail.getCreateTime());
		// The deposit is shown exactly as the parser returns it, with a yuan sign in front and no
		// formatting; for example, a deposit of 50 displays as ￥50.
		depositTextView.setText("￥" + orderDetail.getDeposit());

		// イベント
		finish.setOnClickListener(listenerFinish);
		payLast.setOnClickListener(listenerPayLast);
		applayForRefund.setOnClickListener(listenerRefund);
		sellerLayout.setOnClickListener(listenerSeller);

		// 更新サタス
		if (orderDetail.getIfQuick()) {
			orderInfoTextView.setText(("付款信息"));
			payMoneyStatusTextView.setText("付款金额");
		} else {
			orderInfoTextView.setText(("交易信息"));
			payMoneyStatusTextView.setText("托管订金");
		}
		if (orderDetail.getIfVerified()) {
			ifVerifiedTextView.setVisibility(View.VISIBLE);
		} else {
			ifVerifiedTextView.setVisibility(View.GONE);
		}
		if (orderDetail.getIfOurs()) {
			ifOursTextView.setVisibility(View.VISIBLE);
		} else {
			ifOursTextView.setVisibility(View.GONE);
		}
		
		//イメージロード
		//画像があればロード
		if(StringOperate.notNull(sellerImg)){
			ImageLoader imageLoader = ImageLoader.getInstance();
			String imageUrl = "http://d.shop.example" + sellerImg;
			DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.defaultuserimg)
			.showImageForEmptyUri(R.drawable.defaultuserimg)
			.showImageOnFail(R.drawable.defaultuserimg)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.displayer(new RoundedBitmapDisplayer(20))
			.build();
			
			imageLoader.displayImage(imageUrl,sellerImageView, options, null);
		}
	
		//備考欄
		if(StringOperate.notNull(orderDetail.getBuyerRemark())){
			remarkLayout.setVisibility(View.VISIBLE);
			remarkTextView.setText(orderDetail.getBuyerRemark());
		}else{
			remarkLayout.setVisibility(View.GONE);
		}
		
	}

	private View.OnClickListener listenerFinish = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			completeOrder();
		}
	};

	private View.OnClickListener listenerSeller = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			Intent intentHome = new Intent(getActivity(),
					SellerHomePageActivity.class);
			intentHome.putExtra("uid", orderDetail.getSellerId());
			intentHome.putExtra("seller_name", orderDetail.getSellerName());
			startActivity(intentHome);
		}
	};

	private View.OnClickListener listenerPayLast = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			// Opens the balance payment screen with the seller name, order id, order code, remark
			// and a fixed pay_type of 2; no request is sent from here.
			Intent intentLastPay = new Intent(getActivity(),
					PersonalOrderLastPayActivity.class);
			intentLastPay.putExtra("seller_name", orderDetail.getSellerName());
			intentLastPay.putExtra("order_id", orderId);
			intentLastPay.putExtra("order_code", orderCode);
			intentLastPay.putExtra("remark", orderDetail.getBuyerRemark());
			intentLastPay.putExtra("pay_type", 2);
			startActivity(intentLastPay);
		}
	};
	
	
	//退款
	private View.OnClickListener listenerRefund = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			// The refund request goes out only after the user confirms; the cancel button just
			// closes the dialog.
			CustomDialog.Builder builder = new CustomDialog.Builder(
					getActivity());
			builder.setTitle("申请取消交易？");
			builder.setPositiveButton("确定",
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(
								final DialogInterface dialog, final int which) {
							applayForRefund();
							dialog.dismiss();
						}
					});
			builder.setNegativeButton("取消",
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(
								final DialogInterface dialog, final int which) {
							dialog.dismiss();
						}
					});

			Dialog dialog = builder.create();
			dialog.show();
		}
	};

	//完成
	private void completeOrder() {
		// Sends the finish request keyed by the order code. Retries are off, caching is disabled
		// and the timeout is twenty seconds, so a failed request is reported once and not sent
		// again.
		HttpUtils http = new HttpUtils();
		String url = "https://d.shop.example/api1" + "/personal/complete_order"
				+ "?sessionid=" + sessionid + "&"
				+ "order_code=" + orderDetail.getOrderCode();
		http.configRequestRetryCount(0);
		http.configCurrentHttpCacheExpiry(0);
		http.configTimeout(20000);
		// Get Request
		http.send(HttpRequest.HttpMethod.GET, url,
				new RequestCallBack<String>() {
					// Built when completeOrder creates the callback, using the activity attached
					// at that moment.
					private CustomProgressDialog progressDialog = new CustomProgressDialog(
							getActivity());

					@Override
					public void onStart() {
						super.onStart();
						progressDialog.show();
						progressDialog.setMsg("加载中...");
						// Not cancelable, so the dialog stays until onSuccess or showError closes
						// it.
						progressDialog.setCancelable(false);
					}

					@Override
					public void onSuccess(
							final ResponseInfo<String> responseInfo) {
						// If the fragment has lost its activity, the response is dropped before
						// any UI work.
						if(null == getActivity()) return;
						JSONTokener jsonParser = new JSONTokener(responseInfo.result);
						progressDialog.cancel();
						try {
							JSONObject info = (JSONObject) jsonParser
									.nextValue();
							if (info.getBoolean("success")) {
								// The data field is turned back into a string and parsed again as
								// an object carrying code, msg and more.
								JSONTokener dataParser = new JSONTokener(info.get("data").toString());
								JSONObject dataInfo = (JSONObject) dataParser.nextValue();
								int code = dataInfo.getInt("code");
								
								// Default is written first but still catches only codes that match
								// no case. For example, code 1 opens BalanceEnoughActivity with
								// more, the order's last-payment amount and the order id.
								switch(code){
								default:
									Intent intent = new Intent(getActivity(), BalanceEnoughActivity.class);
									String more = dataInfo.getString("more");
									intent.putExtra("code", code);
									intent.putExtra("more", more);
									intent.putExtra("total_price", orderDetail.getLastPay());
									intent.putExtra("order_id",orderId);
									startActivity(intent);
									break;
									
								// Shows the server message and offers payment by Alipay, which
								// fetches the payment string through getNeedPay.
								case CODE_BALANCE_LACK:
									//余额不足
									CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
									builder.setTitle(dataInfo.getString("msg"));
									builder.setPositiveButton("支付宝支付",
											new android.content.DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														final DialogInterface dialog, final int which) {
													getNeedPay();
													dialog.dismiss();
												}
											});
									builder.setNegativeButton("取消",
											new android.content.DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														final DialogInterface dialog, final int which) {
													dialog.dismiss();
												}
											});

									Dialog dialog = builder.create();
									dialog.show();
									break;
									
								case CODE_SERVICE_ERRER:
									// Any exception thrown while showing this toast is swallowed
									// inside the callback.
									try {
										Toast.makeText(
												getActivity(),
												"连接服务器失败", Toast.LENGTH_SHORT)
												.show();
									} catch (Exception e) {

									}
									break;
								}
								
								} else {
									// success is false: the server's msg is shown, and showError
									// also closes the progress dialog.
									showError(info.getString("msg"));
								}
						} catch (JSONException e) {
							e.printStackTrace();
							// A missing key or an unparsable body raises JSONException and ends
							// here with a generic network message.
							showError("网络不给力！");
						}
					}

					@Override
					public void onFailure(final HttpException error,
							final String msg) {
						showError("网络不给力！");
					}

					// Shared by the error paths of this callback. It closes the progress dialog
					// and shows a short toast, and does nothing when the fragment has no activity.
					private void showError(String error) {
						if(null == getActivity()) return;
						progressDialog.cancel();
						Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT)
								.show();
					}
				});
	}
	
	
	
	//申请退款
	private void applayForRefund() {
		HttpUtils http = new HttpUtils();
		// The refund request puts orderId in the path, with the same no-retry, no-cache and
		// twenty-second settings as completeOrder.
		String url = "https://d.shop.example/api1" + "/personal/apply_refund/" + orderId
				+ "?sessionid=" + sessionid;
		http.configRequestRetryCount(0);
		http.configCurrentHttpCacheExpiry(0);
		http.configTimeout(20000);
		// Get Request
		http.send(HttpRequest.HttpMethod.GET, url,
				new RequestCallBack<String>() {
					private CustomProgressDialog progressDialog = new CustomProgressDialog(
							getActivity());

					@Override
					public void onStart() {
						super.onStart();
						progressDialog.show();
						progressDialog.setMsg("加载中...");
						progressDialog.setCancelable(false);
					}

					@Override
					public void onSuccess(
							final ResponseInfo<String> responseInfo) {
						// Same detach guard as in completeOrder, so nothing below runs once the
						// activity is gone.
						if(null == getActivity()) return;
						JSONTokener jsonParser = new JSONTokener(
								responseInfo.result);
						progressDialog.cancel();
						try {
							JSONObject info = (JSONObject) jsonParser
									.nextValue();
							if (info.getBoolean("success")) {
								Toast.makeText(
										getActivity(),
										"申请已提交！",
										Toast.LENGTH_LONG).show();
								((PersonalOrderDetailActivity) getActivity())
								.loadOrderInfo();
							} else {
								showError(info.getString("msg"));

							}
						} catch (JSONException e) {
							e.printStackTrace();
							showError("网络不给力！");
						}
					}

					@Override
					public void onFailure(final HttpException error,
							final String msg) {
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
	
	
	
	private void getNeedPay() {
		HttpUtils http = new HttpUtils();
		// Asks the server for this order's payment string, then hands it to the Alipay SDK.
		String url = "https://d.shop.example/api1" + "/alis/get_addon_info/" + orderId
				+ "?sessionid=" + sessionid;
		http.configRequestRetryCount(0);
		http.configCurrentHttpCacheExpiry(0);
		http.configTimeout(20000);
		// Get Request
		http.send(HttpRequest.HttpMethod.GET, url,
				new RequestCallBack<String>() {
					private CustomProgressDialog progressDialog = new CustomProgressDialog(
							getActivity());

					// Shadows the fragment's orderInfo field. The payment thread reads this field,
					// which holds the payment string and not the order JSON.
					private String orderInfo;

					@Override
					public void onStart() {
						super.onStart();
						progressDialog.show();
						progressDialog.setMsg("加载中...");
						progressDialog.setCancelable(false);
					}

					@Override
					public void onSuccess(
							final ResponseInfo<String> responseInfo) {
						if(null == getActivity()) return;
						JSONTokener jsonParser = new JSONTokener(responseInfo.result);
						progressDialog.cancel();
						try {
							JSONObject info = (JSONObject) jsonParser
									.nextValue();
							if (info.getBoolean("success")) {
								JSONTokener orderParser = new JSONTokener(info
										.get("data").toString());
								JSONObject chargeObject = (JSONObject) orderParser.nextValue();
								// info_str from the data object is the string passed to
								// PayTask.pay unchanged.
								this.orderInfo = chargeObject.get("info_str")
										.toString();

								// pay blocks until the payment flow ends, so it runs on a new
								// thread; the raw result goes to mHandler as a message with what
								// set to RQF_PAY.
								new Thread() {
									public void run() {
										// 构造PayTask 对象
										PayTask alipay = new PayTask(
												getActivity());
										// 调用支付接口
										String result = alipay.pay(orderInfo);
										// 返回值处理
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
					public void onFailure(final HttpException error,
							final String msg) {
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

	// Created along with the fragment and bound to the looper of that thread, so handleMessage
	// runs there and can start activities.
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			// Result parses the raw payment string, and only its status is checked below.
			Result result = new Result((String) msg.obj);
			switch (msg.what) { // 检查结果
			case PersonalOrderUnrefundFragment.RQF_PAY:
				// Only the exact status "9000" opens the comment screen for this order; any other
				// status ends silently, with no message to the user.
				if ("9000".equals(result.getStatus()))
				{
					Intent intent = new Intent(getActivity(),OrderCommentActivity.class);
					intent.putExtra("order_id",orderId);
					startActivity(intent);
					}
				break;
			}
		}
	};
}

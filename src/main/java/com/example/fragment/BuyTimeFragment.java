/*
 * Shows the payment screen for one order and pays it either through the Alipay SDK or from the
 * account's unfrozen balance. Each onStart runs initValues, which binds the views, has initPayFor
 * build the two request URLs for the chosen payFor mode, and fetches the balance. The balance
 * toggle sets payWay and shows any shortfall; the pay button asks for confirmation and then calls
 * pay(), which routes to payByAli or prePay. Both paths fetch an info_str from the server and run
 * PayTask with it on a worker thread, and mHandler takes the result back to the host
 * BuyTimeActivity. One progress dialog and one activity reference are shared by every request.
 */
package com.example.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.example.etc.Result;
import com.example.etc.StringOperate;
import com.example.my_view.CustomDialog;
import com.example.my_view.CustomProgressDialog;
import com.example.shared_prefs.UserInfoShared;
import com.example.tuier.BuyTimeActivity;
import com.example.tuier.LoginActivity;
import com.example.tuier.R;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import org.json.JSONObject;
import org.json.JSONTokener;

@SuppressLint("ValidFragment")
public class BuyTimeFragment extends Fragment {

	/**
	 * PAY_BY_ALI and PAY_BY_BALANCE are the two values payWay can take; pay() switches on them.
	 */
	private final int PAY_BY_ALI = 0;
	private final int PAY_BY_BALANCE = 1;
	/**
	 * Message code used to tag PayTask results sent to mHandler; handleMessage ignores any other
	 * code.
	 */
	private final int RQF_PAY = 1;

	private RelativeLayout payByBalanceLayout;
	private RelativeLayout needMoreLayout;

	private Button prePay;
	private TextView needMoreTextView;
	private TextView sellerNameTextView;
	private TextView remarkTextView;
	private TextView balanceTextView;
	private TextView payMoney;
	private TextView orderInfoTextView;
	private TextView payForTextView;

	/**
	 * Unfrozen balance as the server's string; it stays "0.00" until loadBalance succeeds, so a
	 * shortfall computed before then equals the full amount.
	 */
	private String unfreezeFee = "0.00";
	private String urlPayByBalance;
	private String urlGetAliPayInfo;

	private int payFor = 0;// 0代表买担保金 1代表买支付额 2代表买卖家完成金额
	private int payWay = PAY_BY_ALI;

	private UserInfoShared userInfoShared;
	private CustomProgressDialog progressDialog;

	private Activity activity;
	private String sellerName;
	private String orderId;
	private String orderCode;
	private String money;
	private String remark;

	private ImageView payByBalance;
	/**
	 * Tracks the toggle state and changes together with payWay, so true always pairs with
	 * PAY_BY_BALANCE.
	 */
	private boolean ifPayByBalance = false;

	private View rootView;

	/**
	 * Toggles between balance and Alipay payment. Switching off hides the shortfall row; switching
	 * on recomputes it through showNeedPay.
	 */
	private OnClickListener listenerPayByBalance = new OnClickListener() {

		public void onClick(View v) {
			payByBalance.setVisibility(View.VISIBLE);
			if (ifPayByBalance) {
				ifPayByBalance = false;
				needMoreLayout.setVisibility(View.GONE);
				payByBalance.setImageResource(R.drawable.select);
				payWay = PAY_BY_ALI;
			} else {
				ifPayByBalance = true;
				payByBalance.setImageResource(R.drawable.selected);
				payWay = PAY_BY_BALANCE;
				showNeedPay();
			}
		}
	};

	/**
	 * Opens a confirmation dialog only when money passes StringOperate.notNull; pay() runs only
	 * from its positive button, otherwise a toast asks for an amount.
	 */
	private OnClickListener listenerPrePay = new OnClickListener() {
		public void onClick(View v) {
			if (StringOperate.notNull(money)) {
				CustomDialog.Builder builder;
				Dialog dialog;
				builder = new CustomDialog.Builder(getActivity());
				builder.setTitle("确认支付？");
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int arg1) {
								pay();
								dialog.dismiss();
							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int arg1) {
								dialog.dismiss();
							}
						});
				dialog = builder.create();
				dialog.show();
			} else
				Toast.makeText(activity, "请填入支付金额", Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Leaves every order field null and payFor at 0, so initPayFor then takes the PAY_FOR_DEPOSIT
	 * branch only if that constant is 0.
	 */
	public BuyTimeFragment() {
	}

	/**
	 * Stores the order details that initValues and initPayFor later read; payFor decides which
	 * URLs and labels are used.
	 */
	public BuyTimeFragment(Activity activity, String sellerName,
			String orderId, String orderCode, String money, String remark,
			int payFor) {
		this.activity = activity;
		this.sellerName = sellerName;
		this.orderId = orderId;
		this.orderCode = orderCode;
		this.money = money;
		this.remark = remark;
		this.payFor = payFor;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_buy_time, container,
				false);
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, not once, so returning to this screen rebinds the listeners, shows
		// the progress dialog again and reloads the balance.
		initValues();
	}

	private void initValues() {
		// Replaces the activity passed to the constructor with the currently attached one, which
		// the PayTask threads and mHandler use later.
		activity = getActivity();
		userInfoShared = new UserInfoShared(activity);
		progressDialog = new CustomProgressDialog(activity);

		payByBalanceLayout = (RelativeLayout) rootView
				.findViewById(R.id.pay_by_balance_layout);
		needMoreLayout = (RelativeLayout) rootView.findViewById(R.id.need_more_layout);
		orderInfoTextView = (TextView) rootView.findViewById(R.id.order_info_text);
		payForTextView = (TextView) rootView.findViewById(R.id.pay_for_text);
		sellerNameTextView = (TextView) rootView
				.findViewById(R.id.seller_name_text);
		balanceTextView = (TextView) rootView.findViewById(R.id.balance_text);
		payMoney = (TextView) rootView.findViewById(R.id.deposit_text);
		payByBalance = (ImageView) rootView.findViewById(R.id.pay_by_balance);
		prePay = (Button) rootView.findViewById(R.id.pay);
		needMoreTextView = (TextView) rootView
				.findViewById(R.id.need_more_text);
		remarkTextView = (TextView) rootView.findViewById(R.id.remark_text);

		sellerNameTextView.setText(sellerName);

		payByBalanceLayout.setOnClickListener(listenerPayByBalance);

		prePay.setOnClickListener(listenerPrePay);

		payMoney.setText("￥" + money);
		if (StringOperate.notNull(remark))
			remarkTextView.setText(remark);
		// The dialog is non-cancelable so the user cannot act before the balance arrives;
		// loadBalance's callbacks close it.
		progressDialog.setCancelable(false);
		progressDialog.setMsg("加载中");
		progressDialog.show();

		// Must come after userInfoShared and the views are set, because it reads the session id
		// and writes the labels and the button text.
		initPayFor();

		loadBalance();
	}

	private void initPayFor() {
		// DEPOSIT and QUICK build the same two URLs and differ only in labels. LAST uses orderCode
		// for the balance URL and orderId for the Alipay URL, and adds money as last_pay. Any
		// other payFor value leaves both URLs null.
		switch (payFor) {
		case BuyTimeActivity.PAY_FOR_DEPOSIT:
			urlPayByBalance = "https://api.shop.example/api1/main/buy_order_by_fee/"
					+ orderId + "?sessionid=" + userInfoShared.getSessionId();
			urlGetAliPayInfo = "https://api.shop.example/api1/alis/get_info/"
					+ orderId + "?sessionid=" + userInfoShared.getSessionId();

			orderInfoTextView.setText("托管信息");
			payForTextView.setText("托管金额");
			prePay.setText("确认支付托管金");

			break;
		case BuyTimeActivity.PAY_FOR_QUICK:
			urlPayByBalance = "https://api.shop.example/api1/main/buy_order_by_fee/"
					+ orderId + "?sessionid=" + userInfoShared.getSessionId();
			urlGetAliPayInfo = "https://api.shop.example/api1/alis/get_info/"
					+ orderId + "?sessionid=" + userInfoShared.getSessionId();

			orderInfoTextView.setText("支付信息");
			payForTextView.setText("支付金额");
			prePay.setText("确认付款");

			break;
		case BuyTimeActivity.PAY_FOR_LAST:
			urlPayByBalance = "https://api.shop.example/api1/personal/add_complete_order"
					+ "?order_code=" + orderCode + "&last_pay=" + money
					+ "&sessionid=" + userInfoShared.getSessionId();
			urlGetAliPayInfo = "https://api.shop.example/api1/alis/get_complete_pay_info"
					+ "?order_id=" + orderId + "&last_pay=" + money
					+ "&sessionid=" + userInfoShared.getSessionId();

			orderInfoTextView.setText("支付信息");
			payForTextView.setText("支付金额");
			prePay.setText("确认支付尾款");

			break;
		}
	}

	@SuppressLint("UseValueOf")
	private void showNeedPay() {
		// Falls back to 0 when this.money does not parse, so the comparison below is never
		// positive and the shortfall row stays hidden.
		Float money = new Float(0);
		Float balance = Float.valueOf(unfreezeFee);
		try {
			money = Float.valueOf(this.money);
		} catch (Exception e) {
		}
		int result = money.compareTo(balance);
		// Shows money minus balance to two decimals only when paying by balance and the order
		// costs more than the balance; for example money 50.00 and balance 30.00 give ¥20.00.
		if (ifPayByBalance && result > 0) {
			needMoreLayout.setVisibility(View.VISIBLE);
			needMoreTextView.setText("￥"
					+ String.format("%.2f", money.floatValue() - balance.floatValue()));
		} else
			needMoreLayout.setVisibility(View.GONE);
	}

	/**
	 * Fetches the personal summary to learn the unfrozen balance. Cache expiry 0 makes each call
	 * go to the network rather than reuse an earlier response.
	 */
	private void loadBalance() {
		HttpUtils http = new HttpUtils();
		String url = "https://api.shop.example/api1/personal/index"
				+ "?sessionid=" + userInfoShared.getSessionId();
		http.configCurrentHttpCacheExpiry(0);
		http.send(HttpMethod.GET, url, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				progressDialog.cancel();
				try {
					JSONTokener jsonParser = new JSONTokener(
							responseInfo.result);
					JSONObject info = (JSONObject) jsonParser.nextValue();
					// The balance is read from data.unfreeze_fee only when success is true.
					// Otherwise the server's msg is shown, and unfreezeFee keeps its previous
					// value.
					if (info.getBoolean("success")) {
						jsonParser = new JSONTokener(info.get("data")
								.toString());
						JSONObject info1 = (JSONObject) jsonParser.nextValue();
						unfreezeFee = info1.getString("unfreeze_fee");
						balanceTextView.setText("￥" + unfreezeFee);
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
				switch (error.getExceptionCode()) {
				// Exception code 410 is treated as a lost session. It closes the progress dialog
				// and offers a non-cancelable dialog whose positive button opens LoginActivity.
				case 410:
					progressDialog.cancel();
					CustomDialog.Builder builder = new CustomDialog.Builder(
							getActivity());
					builder.setTitle("请重新登陆");
					builder.setPositiveButton("登陆",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent(getActivity(),
											LoginActivity.class);
									startActivity(intent);
									dialog.dismiss();
								}
							});
					builder.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					Dialog dialog = builder.create();
					dialog.setCancelable(false);
					dialog.show();
					break;
				default:
					showError("网络不给力！");
					break;
				}
			}

			// Shared by the success and failure paths so the progress dialog is always closed
			// before the toast.
			private void showError(String error) {
				progressDialog.cancel();
				Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Called only from the confirmation dialog; payWay at that moment decides the route.
	 */
	private void pay() {
		switch (payWay) {
		case PAY_BY_ALI:
			payByAli();
			break;
		case PAY_BY_BALANCE:
			prePay();
			break;
		}
	}

	/**
	 * Balance route. It sends urlPayByBalance with a 20-second timeout, and when the reply's data
	 * carries an info_str it still starts PayTask with it, the same way payByAli does.
	 */
	private void prePay() {
		HttpUtils http = new HttpUtils();
		http.configCurrentHttpCacheExpiry(0);
		http.configTimeout(20000);
		http.send(HttpRequest.HttpMethod.GET, urlPayByBalance,
				new RequestCallBack<String>() {
					@Override
					public void onStart() {
						super.onStart();
						// Shows the progress dialog when the request starts; every callback path
						// closes it again through cancel or showError.
						progressDialog.setCancelable(false);
						progressDialog.setMsg("加载中");
						progressDialog.show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						progressDialog.cancel();
						try {
							JSONTokener jsonParser = new JSONTokener(
									responseInfo.result);
							JSONObject info = (JSONObject) jsonParser
									.nextValue();
							if (info.getBoolean("success")) {
								// If data cannot be read as an object with info_str, this catch
								// does not show an error. It moves the host to REPLACE_FLAG_2, the
								// same step mHandler takes after status 9000.
								try {
									jsonParser = new JSONTokener(info
											.get("data").toString());
									info = (JSONObject) jsonParser.nextValue();
									final String infoStr = info
											.getString("info_str");

									// A Thread object used only as a Runnable, then wrapped in a
									// new Thread, because PayTask.pay blocks until the Alipay flow
									// ends and must stay off the main thread.
									Runnable payRunnable = new Thread() {

										@Override
										public void run() {
											// 构造PayTask 对象
											PayTask alipay = new PayTask(
													activity);
											// 调用支付接口，获取支付结果
											String result = alipay.pay(infoStr);

											Message msg = new Message();
											msg.what = RQF_PAY;
											msg.obj = result;
											// The worker thread cannot touch views, so it passes
											// the raw result string to mHandler.
											mHandler.sendMessage(msg);
										}
									};

									Thread payThread = new Thread(payRunnable);
									payThread.start();

								} catch (Exception e) {
									((BuyTimeActivity) activity)
											.replaceFragment(BuyTimeActivity.REPLACE_FLAG_2);
								}
							} else
								showError(info.getString("msg"));
						} catch (Exception e) {
							e.printStackTrace();
							showError("连接服务器失败");
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						switch (error.getExceptionCode()) {
						// Same lost-session handling as in loadBalance, but this dialog keeps the
						// default cancelable setting.
						case 410:
							progressDialog.cancel();
							CustomDialog.Builder builder = new CustomDialog.Builder(
									getActivity());
							builder.setTitle("请重新登陆");
							builder.setPositiveButton("登陆",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											Intent intent = new Intent(
													getActivity(),
													LoginActivity.class);
											startActivity(intent);
											dialog.dismiss();
										}
									});
							builder.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									});
							Dialog dialog = builder.create();
							dialog.show();
							break;
						default:
							showError("网络不给力！");
							break;
						}
					}

					// Catches any exception from closing the dialog or showing the toast, so a
					// failure there only prints a stack trace.
					private void showError(String error) {
						try {
							progressDialog.cancel();
							Toast.makeText(getActivity(), error,
									Toast.LENGTH_SHORT).show();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Alipay route. It fetches the signed order string from urlGetAliPayInfo with a 20-second
	 * socket timeout, then runs PayTask with it on a worker thread.
	 */
	private void payByAli() {
		// 将订单信息通过异步get方式发送到服务器
		HttpUtils http = new HttpUtils();
		http.configCurrentHttpCacheExpiry(0);
		http.configSoTimeout(20000);
		http.send(HttpMethod.GET, urlGetAliPayInfo,
				new RequestCallBack<String>() {

					// Holds info_str on the callback object so the worker thread started in
					// onSuccess can read it after onSuccess returns.
					String orderInfo;

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						progressDialog.cancel();
						try {
							JSONTokener jsonParser = new JSONTokener(
									responseInfo.result);
							JSONObject info = (JSONObject) jsonParser
									.nextValue();
							// A false success flag shows the server's msg and starts no payment. A
							// body that fails to parse, or lacks data or info_str, shows the
							// connection error instead.
							if (info.getBoolean("success")) {
								jsonParser = new JSONTokener(info.get("data")
										.toString());
								info = (JSONObject) jsonParser.nextValue();
								orderInfo = info.get("info_str").toString();
								Runnable payRunnable = new Thread() {

									@Override
									public void run() {
										// 构造PayTask 对象
										PayTask alipay = new PayTask(activity);
										// 调用支付接口，获取支付结果
										String result = alipay.pay(orderInfo);

										Message msg = new Message();
										msg.what = RQF_PAY;
										msg.obj = result;
										mHandler.sendMessage(msg);
									}
								};
								Thread payThread = new Thread(payRunnable);
								payThread.start();
							} else {
								showError(info.getString("msg"));
							}
						} catch (Exception e) {
							showError("连接服务器失败");
						}
					}

					@Override
					public void onStart() {
						super.onStart();
						progressDialog.setMsg("加载中...");
						progressDialog.setCancelable(false);
						progressDialog.show();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						switch (error.getExceptionCode()) {
						// Same lost-session dialog as in prePay.
						case 410:
							progressDialog.cancel();
							CustomDialog.Builder builder = new CustomDialog.Builder(
									getActivity());
							builder.setTitle("请重新登陆");
							builder.setPositiveButton("登陆",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											Intent intent = new Intent(
													getActivity(),
													LoginActivity.class);
											startActivity(intent);
											dialog.dismiss();
										}
									});
							builder.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									});
							Dialog dialog = builder.create();
							dialog.show();
							break;
						default:
							showError("网络不给力！");
							break;
						}
					}

					// Uses the stored activity as the toast context instead of getActivity().
					private void showError(String error) {
						progressDialog.cancel();
						Toast.makeText(activity, error, Toast.LENGTH_SHORT)
								.show();
					}
				});

	}

	/**
	 * Created with the no-argument Handler constructor, so it is tied to the looper of the thread
	 * that builds the fragment, and handleMessage runs there.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Result parses the string PayTask returned. Only status 9000 leads anywhere, by
			// moving to REPLACE_FLAG_2; any other status leaves this screen as it is, with no
			// message shown.
			Result result = new Result((String) msg.obj);
			switch (msg.what) {
			case RQF_PAY:
				// resultStatus 为“9000”则代表支付成功
				String resultStatus = result.getStatus();
				if (TextUtils.equals(resultStatus, "9000")) {
					((BuyTimeActivity) activity).replaceFragment(BuyTimeActivity.REPLACE_FLAG_2);
				}
				break;
			}
		}
	};
}

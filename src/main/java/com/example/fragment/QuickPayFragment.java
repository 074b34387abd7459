/*
 * Lets the user pay a seller, either by creating a new order for a typed amount (first
 * constructor) or by paying an existing order whose amount is fixed (second constructor).
 * onCreateView binds the views and starts loadBalance, which fills unfreezeFee; showNeedPay
 * compares the typed amount with that balance while balance payment is toggled on. The pay button
 * calls createOrder for a new order, whose confirm dialog then calls pay, or calls pay directly
 * for an existing one. pay picks payByAli or quickPay from payWay; both fetch an info_str from the
 * server and run PayTask.pay on a worker thread, posting the result string to mHandler. mHandler
 * reads the status and either asks QuickPayActivity to replace the fragment, shows the memo, or
 * finishes the activity.
 */
package com.example.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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
import com.example.tuier.QuickPayActivity;
import com.example.tuier.R;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.Locale;

/**
 * The lint check is suppressed because the fragment keeps non-default constructors; their values
 * live only in fields, so a fragment rebuilt by the system through the no-argument constructor has
 * null seller and order fields and ifAddOrder false.
 */
@SuppressLint("ValidFragment")
public class QuickPayFragment extends Fragment{

	/**
	 * money holds the fixed amount of an existing order and is overwritten with the typed text
	 * when pay is pressed; orderId and orderCode come from the constructor or from createOrder's
	 * response.
	 */
	private String sellerName,sellerId,orderId,money,orderCode;
	private TextView sellerNameTextView,balanceTextView,needMoreTextView;
	private EditText payMoney;
	private RelativeLayout payByBalanceLayout,needMoreLayout;
	private ImageView clear,payByBalance;
	private Button quickPay,back;
	private View rootView;
	
	private UserInfoShared userInfoShared;
	private String uid;
	private CustomProgressDialog progressDialog;
	
	
	/**
	 * Values of payWay that pay switches on.
	 */
	private final int PAY_BY_ALI = 0;
	private final int PAY_BY_BALANCE = 1;
	
	/**
	 * Message.what used by both payment threads when posting the PayTask result to mHandler.
	 */
	private final int RQF_PAY = 1;
	/**
	 * Balance text from the server; it starts as "0.00" so showNeedPay can parse it before
	 * loadBalance answers.
	 */
	private String unfreezeFee = "0.00";
	
	private int payWay = PAY_BY_ALI;
	/**
	 * ifAddOrder chooses createOrder over a direct pay; ifPayByBalance mirrors the balance toggle;
	 * ifEditAble lets showNeedPay show the clear icon only while the amount can be edited.
	 */
	private boolean ifAddOrder = false,ifPayByBalance = false,ifEditAble = true;
	
	//一次支付
	public QuickPayFragment(String sellerName, String sellerId) {
		this.sellerName = sellerName;
		this.sellerId = sellerId;
		// A new order must be created on the server before pay can run, since pay needs an
		// orderId.
		ifAddOrder = true;
	}
	
	//二次支付
	public QuickPayFragment(String sellerName, String sellerId, String orderId, String orderCode,
			String money) {
		this.sellerId = sellerId;
		this.sellerName = sellerName;
		this.orderId = orderId;
		this.orderCode = orderCode;
		this.money = money;
		// For an existing order the amount is known, so initValues shows it read-only.
		ifAddOrder = false;
	}

	public QuickPayFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_quick_pay, container, false);
		// initValues looks every view up from rootView, so rootView must be inflated first.
		initValues();
		return rootView;
	}
		
	private void initValues(){
		userInfoShared = new UserInfoShared(getActivity());
		uid = userInfoShared.getUserId();
		
		progressDialog = new CustomProgressDialog(getActivity());
		
		back = (Button)rootView.findViewById(R.id.back);
		payByBalanceLayout = (RelativeLayout)rootView.findViewById(R.id.pay_by_balance_layout);
		needMoreLayout = (RelativeLayout)rootView.findViewById(R.id.need_more_layout);
		sellerNameTextView = (TextView)rootView.findViewById(R.id.seller_name_text);
		balanceTextView = (TextView)rootView.findViewById(R.id.balance_text);
		payMoney = (EditText)rootView.findViewById(R.id.money_edit);
		clear = (ImageView)rootView.findViewById(R.id.clear);
		payByBalance = (ImageView)rootView.findViewById(R.id.pay_by_balance);
		quickPay = (Button)rootView.findViewById(R.id.quick_pay);
		needMoreTextView = (TextView)rootView.findViewById(R.id.need_more_text);
		
		sellerNameTextView.setText(sellerName);
		
		back.setOnClickListener(listenerBack);
		clear.setOnClickListener(listenerClear);
		payByBalanceLayout.setOnClickListener(listenerPayByBalance);
		quickPay.setOnClickListener(listenerQuickPay);
		
		// An existing order's amount is preset and locked with no watcher attached, so showNeedPay
		// then runs only when the balance toggle is turned on.
		if (!ifAddOrder) {
			payMoney.setText(money);
			payMoney.setEnabled(false);
			ifEditAble = false;
		}else {
			payMoney.addTextChangedListener(watcherMoney);
			ifEditAble = true;
		}
			
		// The dialog cannot be dismissed by the user and stays until one of loadBalance's
		// callbacks cancels it.
		progressDialog.setCancelable(false);
		progressDialog.setMsg("加载中");
		progressDialog.show();
		
		loadBalance();
	}
	
	private OnClickListener listenerBack = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			getActivity().finish();
		}
	};
	
	private TextWatcher watcherMoney = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// Recomputes the clear icon and the shortfall row after every edit.
			showNeedPay();
		}
	};
	
	private OnClickListener listenerClear = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Clearing fires the watcher, which then hides the clear icon.
			payMoney.setText("");
		}
	};
	
	private OnClickListener listenerPayByBalance = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Each tap flips between balance and Ali payment; turning balance off hides the
			// shortfall row, turning it on recomputes it from the current amount.
			payByBalance.setVisibility(View.VISIBLE);
			if (ifPayByBalance) {
				ifPayByBalance = false;
				needMoreLayout.setVisibility(View.GONE);
				payByBalance.setImageResource(R.drawable.select);
				payWay = PAY_BY_ALI;
			}else {
				ifPayByBalance = true;
				payByBalance.setImageResource(R.drawable.selected);
				payWay = PAY_BY_BALANCE;
				showNeedPay();
			}
		}
	};
	
	private OnClickListener listenerQuickPay = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The raw text, not a parsed number, becomes money and is what createOrder sends as
			// the amount.
			money = payMoney.getText().toString();
			if (StringOperate.notNull(money)) {
				if (ifAddOrder)
					createOrder();
				else 
					pay();
			}else {
				Toast.makeText(getActivity(), "请填入支付金额", Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	/**
	 * Empty or non-numeric text leaves the amount at 0. With balance on, amount 50 and balance
	 * 30.5 show ￥19.50; amount 20 hides the row. Locale.US keeps a period as the decimal
	 * separator.
	 */
	private void showNeedPay(){
		String moneyStr = payMoney.getText().toString();
		float money = 0;
		try {
			money = Float.valueOf(moneyStr);
		} catch (Exception e) {
		}
		float balance = Float.valueOf(unfreezeFee);
		
		// The clear icon appears only when there is text and the field is editable.
		if (moneyStr.length()>0 && ifEditAble)
			clear.setVisibility(View.VISIBLE);
		else 
			clear.setVisibility(View.GONE);
			
		if (ifPayByBalance) {
				if (balance<money) {
					needMoreLayout.setVisibility(View.VISIBLE);
					needMoreTextView.setText("￥"+String.format(Locale.US, "%.2f", money-balance));
				}else {
					needMoreLayout.setVisibility(View.GONE);
				}
		}else {
			needMoreLayout.setVisibility(View.GONE);
		}
	}
	
	//获取余额信息
	private void loadBalance(){
		// Fetches the user's profile with the stored session id; on success unfreeze_fee inside
		// data becomes unfreezeFee and the balance label. Cache expiry 0 keeps a cached response
		// from being reused.
		HttpUtils http = new HttpUtils();
		String url = "https://api.service.example/api1/personal/index?sessionid=" + userInfoShared.getSessionId();
		http.configCurrentHttpCacheExpiry(0);
		http.send(HttpMethod.GET, url, new RequestCallBack<String>() {
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// Cancels the loading dialog shown in initValues.
				progressDialog.cancel();
				try {
					JSONTokener jsonParser = new JSONTokener(responseInfo.result);
			           JSONObject info = (JSONObject) jsonParser.nextValue();
			           boolean ifSuccess = info.getBoolean("success");
			           if (ifSuccess) {
			        	   // data is re-read from its string form, so it must be a JSON object for
			        	   // the cast to hold.
			        	   JSONTokener jsonParser1 = new JSONTokener(info.get("data").toString());
				           JSONObject info1 = (JSONObject) jsonParser1.nextValue();
				           unfreezeFee = info1.getString("unfreeze_fee");
				           balanceTextView.setText("￥"+unfreezeFee);
							
			           }else {
							showError(info.getString("msg"));
					   }
				} catch (Exception e) {
					e.printStackTrace();
					showError("网络不给力！");
				}
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				// Code 410 gets its own message; every path here ends in showError, which only
				// cancels the dialog and shows no text.
				switch (error.getExceptionCode()) {
				case 410:
					showError("请先登陆");
					break;

				default:
					showError("网络不给力！");
					break;
				}
			}
			
			private void showError(String error){
				progressDialog.cancel();
			}
		});
	}
	
	//创建订单
	private void createOrder(){
		// Creates a quick order for the current user and seller with money as the pre-payment,
		// with a 20-second timeout.
		HttpUtils http = new HttpUtils();
		String url = "https://api.service.example/api1/main/add_order?buyer_id="+uid+"&seller_id="+sellerId+"&pre_pay="+money+"&if_quick="+true+"&remark="+""+"&sessionid="+userInfoShared.getSessionId();
		http.configCurrentHttpCacheExpiry(0);
		http.configTimeout(20000);
		http.send(HttpMethod.GET, url, new RequestCallBack<String>() {
			
			@Override
			public void onStart() {
				super.onStart();
				progressDialog.setCancelable(false);
				progressDialog.setMsg("加载中");
				progressDialog.show();
			}
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				progressDialog.cancel();
				try {
					JSONTokener jsonParser = new JSONTokener(responseInfo.result);
			           JSONObject info = (JSONObject) jsonParser.nextValue();
			           boolean ifSuccess = info.getBoolean("success");
			           if (ifSuccess) {
			        	   CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
			        	   JSONTokener dataTokener = new JSONTokener(info.getString("data"));
			        	   JSONObject data = (JSONObject) dataTokener.nextValue();
			        	   // Kept in fields because pay and the payment helpers read orderId, and
			        	   // the dialog shows orderCode.
			        	   orderId = data.getString("order_id");
			        	   orderCode = data.getString("order_code");
			        	   builder.setTitle("确认付款");
			        	   builder.setMessage("订单号:"+orderCode);
			        	   // Confirming hands the order to QuickPayActivity before pay, so the
			        	   // activity already holds it when the payment result leads to a fragment
			        	   // replacement.
			        	   builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								((QuickPayActivity)getActivity()).setOrderInfo(orderId, orderCode, money);
								pay();
								dialog.cancel();
							}
						});
			        	   // Cancelling finishes the activity without paying the order just
			        	   // created.
			        	   builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
								getActivity().finish();
							}
						});
			        	   Dialog dialog = builder.create();
			        	   // Not cancelable, so the user must pick one of the two buttons.
			        	   dialog.setCancelable(false);
			        	   dialog.show();
			        	   
			           }else {
							showError("连接服务器失败");
			           }
				} catch (Exception e) {
					e.printStackTrace();
					showError("连接服务器失败");
				}
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				switch (error.getExceptionCode()) {
				case 410:
					showError("请先登陆");
					break;

				default:
					showError("网络不给力！");
					break;
				}
			}
			
			private void showError(String error){
				progressDialog.cancel();
				Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
			}
		});
		
	}
	
	private void pay(){
		// payWay is switched by listenerPayByBalance and defaults to Ali.
		switch (payWay) {
		case PAY_BY_ALI:
			payByAli();
			break;
		case PAY_BY_BALANCE:
			quickPay();
			break;

		default:
			break;
		}
	}
	
	private void quickPay(){
		HttpUtils http = new HttpUtils();
		// Asks the server to pay orderId from balance; its data carries an info_str that is still
		// passed to PayTask, as in payByAli. If that data cannot be read, the activity moves
		// straight to the REPLACE_FLAG_2 fragment.
		String url = "https://api.service.example/api1/main/buy_order_by_fee/"+orderId+"?sessionid="+userInfoShared.getSessionId();
		http.configCurrentHttpCacheExpiry(0);
		http.configTimeout(20000);
		http.send(HttpMethod.GET, url, new RequestCallBack<String>() {
			
			@Override
			public void onStart() {
				super.onStart();
				progressDialog.setCancelable(false);
				progressDialog.setMsg("加载中");
				progressDialog.show();
			}
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				progressDialog.cancel();
				try {
					JSONTokener jsonParser = new JSONTokener(responseInfo.result);
			           JSONObject info = (JSONObject) jsonParser.nextValue();
			           boolean ifSuccess = info.getBoolean("success");
			           // A failed request shows the server's msg and goes no further.
			           if (!ifSuccess)
			        	   Toast.makeText(getActivity(), info.getString("msg"), Toast.LENGTH_SHORT).show();
			           if (ifSuccess) {
			        	   try {
			        		   JSONTokener jsonParser1 = new JSONTokener(info.get("data").toString());
					           info = (JSONObject) jsonParser1.nextValue();
					           final String infoStr = info.getString("info_str");
					           // PayTask.pay blocks until the payment ends, so it runs off the
					           // main thread and returns its result through mHandler.
					           new Thread(){
				    			   public void run() {
				    				 //获取支付宝的实例
				    				   PayTask alipay = new PayTask(getActivity());
				    				   // 调用支付接口，获取支付结果
				    				   String result = alipay.pay(infoStr);
				    				   //发送消息
				    				   Message msg = new Message();
				    				   msg.what = RQF_PAY;
				    				   msg.obj = result;
				    				   mHandler.sendMessage(msg);
				    			   }
				    		   }.start();
						} catch (Exception e) {
							((QuickPayActivity)getActivity()).replaceFragment(QuickPayActivity.REPLACE_FLAG_2);
						}
			        	   
			           }
					
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				progressDialog.cancel();
				Toast.makeText(getActivity(), "网络不给力！", Toast.LENGTH_SHORT).show();
			}
		});
		
	}
	
	
	private void payByAli(){
		HttpUtils http = new HttpUtils();
		// Fetches the order string for orderId from the server and hands it to PayTask on a worker
		// thread.
		String url = "https://api.service.example/api1/alis/get_info/"+orderId+"?sessionid="+userInfoShared.getSessionId();
		http.configCurrentHttpCacheExpiry(0);
		http.configSoTimeout(20000);
		http.send(HttpMethod.GET, url, new RequestCallBack<String>() {
			
			// Held as a field of the callback so the worker thread's run method can read it.
			String orderInfo;
			
			@Override
			public void onStart() {
				super.onStart();
				progressDialog.setMsg("加载中...");
	    		progressDialog.setCancelable(false);
	    		progressDialog.show();
			}
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				progressDialog.cancel();
				 try {
					JSONTokener jsonParser = new JSONTokener(responseInfo.result);
			           JSONObject info = (JSONObject) jsonParser.nextValue();
			           boolean ifSuccess = info.getBoolean("success");
			           if (ifSuccess) {
			        	   JSONTokener jsonParser1 = new JSONTokener(info.get("data").toString());
				           JSONObject info1 = (JSONObject) jsonParser1.nextValue();
			        	   orderInfo = info1.get("info_str").toString();
			        	   System.out.println(orderInfo);
			        	 //确定后调起支付宝进行支付
			    		   new Thread(){
			    			   public void run() {
			    				   PayTask alipay = new PayTask(getActivity());
			    				   String result = alipay.pay(orderInfo);
			    				   //发送消息
			    				   Message msg = new Message();
			    				   msg.what = RQF_PAY;
			    				   msg.obj = result;
			    				   mHandler.sendMessage(msg);
			    			   }
			    		   }.start();
			           }else {
							// success false shows the server's msg; a parse error falls to the
							// catch below.
							showError(info.getString("msg"));
			           }
				} catch (Exception e) {
					showError("网络不给力！");
				}
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				showError("网络不给力！");
			}
			
			private void showError(String error){
				progressDialog.cancel();
				Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	@SuppressLint("HandlerLeak") 
	private Handler mHandler  = new Handler(){
		
		@Override
		public void handleMessage(android.os.Message msg) {
			// The fragment may have been detached while PayTask ran; with no activity there is
			// nothing to update.
			if (getActivity() == null)
				return;
			// Result parses the raw string from PayTask into a status and a memo.
			Result result = new Result((String)msg.obj);//最终支付结果信息
			switch (msg.what) {
			case RQF_PAY://支付宝支付结果
				// Status "9000" moves on to the REPLACE_FLAG_2 fragment; any other status shows
				// the memo when present and otherwise finishes the activity.
				if("9000".equals(result.getStatus())){
					((QuickPayActivity)getActivity()).replaceFragment(QuickPayActivity.REPLACE_FLAG_2);
				}else {
					if (StringOperate.notNull(result.getMemo()))
						Toast.makeText(getActivity(), result.getMemo(), Toast.LENGTH_SHORT).show();
					else 
						getActivity().finish();
				}
				break;

			default:
				break;
			}
		};
	};
}

/*
 * Shows one order's details. onStart reads the order id from the intent and requests the order
 * with the stored session id. It then picks a detail fragment by the order's status, passing each
 * fragment the whole raw response text. A progress dialog covers the request and is closed on
 * success, on cancel, and through showError on any error. The request handle is kept so that
 * leaving the screen cancels a request still running.
 */
package com.example.tuier;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.example.item.PersonalOrderItem;
import com.example.my_view.CustomProgressDialog;
import com.example.order_detail.PersonalOrderCanceledFragment;
import com.example.order_detail.PersonalOrderCommentedFragment;
import com.example.order_detail.PersonalOrderNotPaidFragment;
import com.example.order_detail.PersonalOrderPaidFragment;
import com.example.order_detail.PersonalOrderRefundingFragment;
import com.example.order_detail.PersonalOrderToCommentFragment;
import com.example.order_detail.PersonalOrderUnrefundFragment;
import com.example.shared_prefs.UserInfoShared;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PersonalOrderDetailActivity extends FragmentActivity {

	/**
	 * Extra keys callers use to pass the order id and the quick-settlement flag.
	 */
	public static final String ORDER_ID = "order_id"; 
	public static final String IF_QUICK = "if_quick";
	private TextView titalTextView;
	private Button back;
	private UserInfoShared userInfoShared;
	private String sessionid;
	private String orderId;
	/**
	 * Read in onCreate to pick the title, and read again in onStart.
	 */
	private boolean ifQuick = false;
	/**
	 * Replaced by each loadOrderInfo call; onBackPressed and onDestroy cancel only the latest
	 * request.
	 */
	private HttpHandler<String> httpHandler;//http请求句柄
	
	private OnClickListener listenerBack = new OnClickListener() {
		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_order_detail);
		// 标题依赖该标志，需在初始化控件前读取
		ifQuick = this.getIntent().getBooleanExtra(IF_QUICK, false);
		initValues();
	}
	
	@Override
	protected void onStart() {
		// Runs on every start, including returns from other screens, so the order is fetched again
		// each time. A missing extras bundle is caught and logged, and the request is still sent
		// with orderId as it was (null on the first start).
		super.onStart();
		try{
			orderId = this.getIntent().getExtras().getString(ORDER_ID);
			ifQuick = this.getIntent().getExtras().getBoolean(IF_QUICK);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		loadOrderInfo();
	}
	
	/**
	 * 初始化控件
	 */
	private void initValues() {
		back = (Button) findViewById(R.id.back);
		titalTextView = (TextView) findViewById(R.id.tital_text);
		userInfoShared = new UserInfoShared(this);
		// Read once here and reused by every reload in onStart.
		sessionid = userInfoShared.getSessionId();
		back.setOnClickListener(listenerBack);
		if (ifQuick) {
			titalTextView.setText("结算详情");
		} else {
			titalTextView.setText("交易详情");
		}
	}

	/**
	 * 加载订单详情并显示
	 */
	public void loadOrderInfo() {
		HttpUtils http = new HttpUtils();
		// The session id and order id travel in the query string of a GET.
		String url = "https://api.app.example/api1/personal/order_detail/new" + "?" + "sessionid=" + sessionid + "&order_id=" + orderId;
		// 延时缓存
		http.configCurrentHttpCacheExpiry(0);
		// 设置请求超时的时间
		http.configSoTimeout(20000);
		// A cache expiry of 0 makes each reload go to the server. The returned handle is stored so
		// the request can be cancelled.
		httpHandler = http.send(HttpRequest.HttpMethod.GET, url,
		new RequestCallBack<String>() {

			// Each request gets its own dialog, held by its callback.
			private CustomProgressDialog progressDialog = new CustomProgressDialog(PersonalOrderDetailActivity.this);
			
			@Override
			public void onStart() {
				super.onStart();
				progressDialog.show();
			}
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// Closed before parsing, so the dialog goes away even when parsing fails.
				progressDialog.cancel();
				FragmentTransaction fragmentManager;
				
				try {
					JSONTokener jsonParser = new JSONTokener(responseInfo.result);
					JSONObject info = (JSONObject) jsonParser.nextValue();
					if (info.getBoolean("success")) {
						// "data" is turned to text and parsed again, which works whether it is a
						// nested object or a JSON string.
						JSONTokener jsonData = new JSONTokener(info.get("data").toString());
						JSONObject dataObject = (JSONObject) jsonData.nextValue();
						// PersonalOrderItem.type maps the status string to a type constant. A
						// status matching no case leaves the layout as it was.
						switch (PersonalOrderItem.type(dataObject.getString("status"))) {
						case PersonalOrderItem.TYPE_NOT_PAID://未支付
							fragmentManager = getSupportFragmentManager().beginTransaction();  
							PersonalOrderNotPaidFragment personalOrderNotPaidFragment = new PersonalOrderNotPaidFragment(responseInfo.result);
							fragmentManager.replace(R.id.order_layout, personalOrderNotPaidFragment);
							// commitAllowingStateLoss lets a reply that arrives after the activity
							// saved its state still replace the fragment without an exception;
							// that replacement may be lost if the activity is restored.
							fragmentManager.commitAllowingStateLoss();
							break;
						case PersonalOrderItem.TYPE_PAID:// 已付款
							fragmentManager = getSupportFragmentManager().beginTransaction();  
							PersonalOrderPaidFragment personalOrderPaidFrgment = new PersonalOrderPaidFragment(responseInfo.result);
							fragmentManager.replace(R.id.order_layout, personalOrderPaidFrgment);
							fragmentManager.commitAllowingStateLoss();
							break;
						// A finished order uses the same fragment as a paid one.
						case PersonalOrderItem.TYPE_FINISH:
							fragmentManager = getSupportFragmentManager().beginTransaction();  
							PersonalOrderPaidFragment personalOrderPaidFrgment2 = new PersonalOrderPaidFragment(responseInfo.result);
							fragmentManager.replace(R.id.order_layout, personalOrderPaidFrgment2);
							fragmentManager.commitAllowingStateLoss();
							break;
						case PersonalOrderItem.TYPE_SETTLED:// 待评论
							fragmentManager = getSupportFragmentManager().beginTransaction();  
							PersonalOrderToCommentFragment personalOrderToCommentFragment = new PersonalOrderToCommentFragment(responseInfo.result);
							fragmentManager.replace(R.id.order_layout, personalOrderToCommentFragment);
							fragmentManager.commitAllowingStateLoss();
							break;
						// Refused falls through to cancelled, so both show the cancelled fragment.
						case PersonalOrderItem.TYPE_REFUSE:
						case PersonalOrderItem.TYPE_CANCLED:// 取消的订单
							fragmentManager = getSupportFragmentManager().beginTransaction();  
							PersonalOrderCanceledFragment personalOrderCanceledFragment = new PersonalOrderCanceledFragment(responseInfo.result);
							fragmentManager.replace(R.id.order_layout, personalOrderCanceledFragment);
							fragmentManager.commitAllowingStateLoss();
							break;
						case PersonalOrderItem.TYPE_COMMENTED:// 已评论
							fragmentManager = getSupportFragmentManager().beginTransaction();  
							PersonalOrderCommentedFragment personalOrderToCommentFragment2 = new PersonalOrderCommentedFragment(responseInfo.result);
							fragmentManager.replace(R.id.order_layout, personalOrderToCommentFragment2);
							fragmentManager.commitAllowingStateLoss();
							break;
						case PersonalOrderItem.TYPE_REFUNDING:// 退款中
							fragmentManager = getSupportFragmentManager().beginTransaction();  
							PersonalOrderRefundingFragment personalOrderRefundingFragment = new PersonalOrderRefundingFragment(responseInfo.result);
							fragmentManager.replace(R.id.order_layout, personalOrderRefundingFragment);
							fragmentManager.commitAllowingStateLoss();
							break;
						case PersonalOrderItem.TYPE_UNREFUND:
							fragmentManager = getSupportFragmentManager().beginTransaction();  
							PersonalOrderUnrefundFragment personalOrderUnrefundFragment = new PersonalOrderUnrefundFragment(responseInfo.result);
							fragmentManager.replace(R.id.order_layout, personalOrderUnrefundFragment);
							fragmentManager.commitAllowingStateLoss();
							break;
						// A refunded order also reuses the cancelled fragment.
						case PersonalOrderItem.TYPE_REFUNDED:
							fragmentManager = getSupportFragmentManager().beginTransaction();  
							PersonalOrderCanceledFragment personalOrderCanceledFragment2 = new PersonalOrderCanceledFragment(responseInfo.result);
							fragmentManager.replace(R.id.order_layout, personalOrderCanceledFragment2);
							fragmentManager.commitAllowingStateLoss();
							break;
						}
					}else{
						// When "success" is false, the server's "msg" text is shown as the toast.
						showError(info.getString("msg"));
					}
				}catch(JSONException e){
					e.printStackTrace();
					showError("连接服务器失败");
				}
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				// Error code 410 asks the user to log in; any other code shows a generic network
				// message. Both go through showError, which also closes the dialog.
				switch (error.getExceptionCode()) {
				case 410://session过期
					showError("请先登陆");
					break;
				default:
					showError("网络不给力！");
					break;
				}
			}
			
			@Override
			public void onCancelled() {
				progressDialog.cancel();
			}

			// Closes the dialog before the toast, so every error path ends with the dialog gone.
			private void showError(String error) {
				progressDialog.cancel();
				Toast.makeText(PersonalOrderDetailActivity.this, error, Toast.LENGTH_SHORT).show();
			}
			
		});
	}
	
	@Override
	public void onBackPressed() {
		// The cancel is wrapped in a try so that an exception from it cannot stop the screen from
		// closing.
		try{
			if (null != httpHandler) {
				httpHandler.cancel();
			}
		} catch (Exception e) {
			
		}
		super.onBackPressed();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Also cancels when the activity is destroyed by other means than back, so the callback
		// does not run against a destroyed screen.
		if (null != httpHandler) {
			httpHandler.cancel();
		}
	}
}

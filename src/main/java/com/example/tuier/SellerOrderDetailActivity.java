/*
 * Shows the detail screen for one seller order: the order id and a quick-pay flag arrive as intent
 * extras, and each time the activity starts it fetches the order from the server with the stored
 * session id. The JSON reply's status and if_quick fields choose which fragment fills
 * order_layout, and that fragment receives the whole raw reply text to render. The pending request
 * is held in httpHandler so that leaving the screen, by back press or destruction, can cancel it.
 * The intent flag only sets the title, while the server's own flag picks the fragment.
 */
package com.example.tuier;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.example.item.PersonalOrderItem;
import com.example.my_view.CustomProgressDialog;
import com.example.order_detail.SellerOrderCanceledFragment;
import com.example.order_detail.SellerOrderCommentedFragment;
import com.example.order_detail.SellerOrderNotPaidFragment;
import com.example.order_detail.SellerOrderPaidFragment;
import com.example.order_detail.SellerOrderQuickPayFailFragment;
import com.example.order_detail.SellerOrderQuickPaySuccessFragment;
import com.example.order_detail.SellerOrderRefundingFragment;
import com.example.order_detail.SellerOrderSettledFragment;
import com.example.order_detail.SellerOrderUnrefundFragment;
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

public class SellerOrderDetailActivity extends FragmentActivity {
	/**
	 * Intent extra keys read in initValues; callers put the order id as a String and the quick-pay
	 * flag as a boolean.
	 */
	public static final String ORDER_ID = "order_id";
	public static final String IF_QUICK = "if_quick";
	
	public Button back;

	// 属性
	private TextView titalTextView;

	private String sessionid;
	private String orderId;
	/**
	 * Set from the intent and used only to choose the title text; stays false when the extra is
	 * absent, since getBoolean then returns its default.
	 */
	private boolean ifQuick = false;
	private UserInfoShared userInfoShared;
	/**
	 * Handle of the latest request, kept so onBackPressed and onDestroy can cancel it; null until
	 * the first load starts.
	 */
	private HttpHandler<String> httpHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_order_detail);
		initValues();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Loading here rather than in onCreate means the order is fetched again each time the
		// activity becomes visible, for example after returning from another screen, so the shown
		// fragment follows the latest status.
		loadOrderInfo();
	}

	private void initValues() {
		back = (Button)findViewById(R.id.back);
		titalTextView = (TextView)findViewById(R.id.tital_text);
		userInfoShared = new UserInfoShared(this);
		// The session id is read once at creation and reused for every reload while the activity
		// lives.
		sessionid = userInfoShared.getSessionId();
		orderId = getIntent().getExtras().getString(ORDER_ID);
		
		try {
			orderId = getIntent().getExtras().getString(ORDER_ID);
			ifQuick = getIntent().getExtras().getBoolean(IF_QUICK);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		back.setOnClickListener(listenerBack);
		// When quick, the title reads as settlement details, otherwise as order details.
		if (ifQuick) {
			titalTextView.setText("结算详情");
		} else {
			titalTextView.setText("订单详情");
		}
	}
	
	
	/**
	 * 返回
	 */
	private View.OnClickListener listenerBack = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Routed through onBackPressed so the pending request is cancelled before leaving.
			onBackPressed();
		}
	};
	
	
	
	
	
	
	public void loadOrderInfo() {
		HttpUtils http = new HttpUtils();
		String url = "https://d.shop.example/api1/personal/order_detail/new?sessionid="
				+ sessionid + "&order_id=" + orderId;
		// A cache expiry of zero keeps the library from answering a repeated GET from its cache,
		// so each reload reaches the server; after 20000 ms without data the socket times out and
		// onFailure runs.
		http.configCurrentHttpCacheExpiry(0L);
		http.configSoTimeout(20000);
		httpHandler = http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
			// A new dialog is built for each request, shown in onStart and closed by success,
			// failure (through showError) or cancellation.
			private CustomProgressDialog progressDialog = new CustomProgressDialog(
					SellerOrderDetailActivity.this);

			@Override
			public void onStart() {
				super.onStart();
				// 加载时
				progressDialog.show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				progressDialog.cancel();
				try {
					JSONTokener jsonParser = new JSONTokener(responseInfo.result);
					JSONObject info = (JSONObject) jsonParser.nextValue();
					// 判断是否成功
					if (info.getBoolean("success")) {
						// 获取主要的内容
						// 开始转成json
						JSONTokener jsonData;
						JSONObject data;

						// 获取data中的内容
						jsonData = new JSONTokener(info.get("data").toString());
						data = (JSONObject) jsonData.nextValue();

						// The status string is mapped to a PersonalOrderItem type constant; a
						// value matching no case falls to the default branch and leaves the
						// current content unchanged.
						int orderStatus = PersonalOrderItem.type(data
								.getString("status"));
						// This local shadows the field, so the fragment choice follows the
						// server's if_quick value, not the intent extra.
						boolean ifQuick = data.getBoolean("if_quick");

						// Each branch replaces whatever is in order_layout, so reloads swap the
						// fragment instead of stacking. For quick-pay orders, not paid, refused
						// and cancelled give the fail fragment, while paid, finished, settled and
						// commented give the success fragment; the three refund states ignore the
						// flag.
						switch (orderStatus) {
						case PersonalOrderItem.TYPE_NOT_PAID:
							FragmentTransaction fragmentManager = getSupportFragmentManager()
									.beginTransaction();
							if (ifQuick) {
								SellerOrderQuickPayFailFragment sellerOrderQuickFailFragment = 
										new SellerOrderQuickPayFailFragment(responseInfo.result);
								fragmentManager.replace(R.id.order_layout,
										sellerOrderQuickFailFragment);
							} else {
								SellerOrderNotPaidFragment sellerOrderNotPaidFragment = 
										new SellerOrderNotPaidFragment(responseInfo.result);
								fragmentManager.replace(R.id.order_layout,
										sellerOrderNotPaidFragment);
							}

							// commitAllowingStateLoss lets the commit go through even when the
							// reply arrives after the activity saved its state, where a plain
							// commit would throw IllegalStateException.
							fragmentManager.commitAllowingStateLoss();
							break;
						case PersonalOrderItem.TYPE_FINISH:
						case PersonalOrderItem.TYPE_PAID:
							fragmentManager = getSupportFragmentManager().beginTransaction();
							if (ifQuick) {
								SellerOrderQuickPaySuccessFragment sellerOrderQuickPaySuccessFragment = 
										new SellerOrderQuickPaySuccessFragment(responseInfo.result);
								fragmentManager.replace(R.id.order_layout,
										sellerOrderQuickPaySuccessFragment);
							} else {
								SellerOrderPaidFragment sellerOrderPaidFragment = 
										new SellerOrderPaidFragment(responseInfo.result);
								fragmentManager.replace(R.id.order_layout,
										sellerOrderPaidFragment);
							}
							
							fragmentManager.commitAllowingStateLoss();
							
							break;
						case PersonalOrderItem.TYPE_SETTLED:
							fragmentManager = getSupportFragmentManager().beginTransaction();

							if (ifQuick) {
								SellerOrderQuickPaySuccessFragment sellerOrderQuickPaySuccessFragment = 
										new SellerOrderQuickPaySuccessFragment(responseInfo.result);
								fragmentManager.replace(R.id.order_layout,
										sellerOrderQuickPaySuccessFragment);
							} else {
								SellerOrderSettledFragment  sellerOrderSettledFragment = 
									new SellerOrderSettledFragment(responseInfo.result);
								fragmentManager.replace(R.id.order_layout,
										sellerOrderSettledFragment);
							}
							
							fragmentManager.commitAllowingStateLoss();
							break;
						case PersonalOrderItem.TYPE_REFUSE:
						case PersonalOrderItem.TYPE_CANCLED:
							fragmentManager = getSupportFragmentManager().beginTransaction();
							if (ifQuick) {
								SellerOrderQuickPayFailFragment sellerOrderQuickFailFragment = 
										new SellerOrderQuickPayFailFragment(responseInfo.result);
								fragmentManager.replace(R.id.order_layout,
										sellerOrderQuickFailFragment);
							} else {
								SellerOrderCanceledFragment sellerOrderCanceledFragment = 
										new SellerOrderCanceledFragment(responseInfo.result);
								fragmentManager.replace(R.id.order_layout,
										sellerOrderCanceledFragment);
							}
							
							fragmentManager.commitAllowingStateLoss();
							break;
						case PersonalOrderItem.TYPE_COMMENTED:

							fragmentManager = getSupportFragmentManager().beginTransaction();
							if (ifQuick) {
								SellerOrderQuickPaySuccessFragment sellerOrderQuickPaySuccessFragment = 
										new SellerOrderQuickPaySuccessFragment(responseInfo.result);
								fragmentManager.replace(R.id.order_layout,
										sellerOrderQuickPaySuccessFragment);
							} else {
								SellerOrderCommentedFragment orderSellerCommentedFragment = 
										new SellerOrderCommentedFragment(responseInfo.result);
								fragmentManager.replace(R.id.order_layout,
										orderSellerCommentedFragment);
							}
							
							fragmentManager.commitAllowingStateLoss();
							break;
						case PersonalOrderItem.TYPE_REFUNDING:

							fragmentManager = getSupportFragmentManager().beginTransaction();
							SellerOrderRefundingFragment orderSellerRefundingFragment = 
									new SellerOrderRefundingFragment(responseInfo.result);
							fragmentManager.replace(R.id.order_layout,
									orderSellerRefundingFragment);
							fragmentManager.commitAllowingStateLoss();
							break;
						case PersonalOrderItem.TYPE_UNREFUND:

							fragmentManager = getSupportFragmentManager().beginTransaction();
							SellerOrderUnrefundFragment orderSellerUnrefundFragment = 
									new SellerOrderUnrefundFragment(responseInfo.result);
							fragmentManager.replace(R.id.order_layout,
									orderSellerUnrefundFragment);
							fragmentManager.commitAllowingStateLoss();
							break;
						// Refunded orders reuse the cancelled-order fragment.
						case PersonalOrderItem.TYPE_REFUNDED:

							fragmentManager = getSupportFragmentManager().beginTransaction();
							SellerOrderCanceledFragment orderSellerCanceledFragment = 
									new SellerOrderCanceledFragment(responseInfo.result);
							fragmentManager.replace(R.id.order_layout,
									orderSellerCanceledFragment);
							fragmentManager.commitAllowingStateLoss();
							break;

						default:
							break;
						}

					} else {
						// When success is false the server's msg text is shown as a toast.
						showError(info.getString("msg"));
					}

				} catch (JSONException e) {
					// Malformed JSON or a missing key such as success, data, status or if_quick
					// lands here and shows a generic server connection error.
					e.printStackTrace();
					showError("连接服务器失败");
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// Covers network errors and the 20-second read timeout; showError also closes the
				// dialog.
				showError("网络不给力！");
			}

			@Override
			public void onCancelled() {
				progressDialog.cancel();
			}

			private void showError(String error) {
				progressDialog.cancel();
				Toast.makeText(SellerOrderDetailActivity.this, error,
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// The cancel is wrapped so that an exception from it cannot stop the back navigation.
		try {
			if (httpHandler != null) {
				httpHandler.cancel();
			}
		} catch (Exception e) {
		}

		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling here as well covers destruction without a back press; the null check covers
		// destruction before onStart ran.
		if (httpHandler != null) {
			httpHandler.cancel();
		}
	}

}

/*
 * Shows one unpaid order and lets the user pay for it or cancel it. The order arrives as a
 * serialized string in the fragment arguments, is parsed into a PersonalOrderDetail in initValues,
 * and that parsed object fills the views and is read later by every click listener. Paying opens
 * QuickPayActivity for quick orders and BuyTimeActivity otherwise. Cancelling sends a GET request
 * carrying the order code and stored session id, then asks the hosting PersonalOrderDetailActivity
 * to reload the order. Listeners are attached only after orderDetail is assigned, so their reads
 * never see it unset.
 */
package com.example.order_detail;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.etc.StringOperate;
import com.example.item.PersonalOrderDetail;
import com.example.my_view.CustomProgressDialog;
import com.example.shared_prefs.UserInfoShared;
import com.example.tuier.BuyTimeActivity;
import com.example.tuier.PersonalOrderDetailActivity;
import com.example.tuier.QuickPayActivity;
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

/**
 * The lint suppression is needed because of the one-argument constructor, which also copies its
 * value into the arguments Bundle so a re-created fragment can still read it.
 */
@SuppressLint("ValidFragment")
public class PersonalOrderNotPaidFragment extends Fragment {
	private View rootView;
	/**
	 * Holds a server-relative path; it is appended to the host to build the avatar URL.
	 */
	private String sellerImg;

	private RelativeLayout sellerLayout;
	private RelativeLayout remarkLayout;
	private TextView sellerNameTextView;
	private ImageView sellerImageView;
	private TextView orderCodeTextView;
	private TextView createTimeTextView;
	private TextView payMoneyStatusTextView;
	private TextView depositTextView;
	private TextView remarkTextView;
	private TextView orderInfoTextView;
	private TextView orderStatusTextView;
	private TextView orderRemarkTextView;
	private Button pay;
	private Button cancelOrder;
	private TextView ifVerifiedTextView;
	private TextView ifOursTextView;

	/**
	 * Assigned once per view creation in initValues and then read by all three listeners and by
	 * cancelOrder.
	 */
	private PersonalOrderDetail orderDetail;
	private String orderInfo;
	/**
	 * Opens the seller's home page, passing the seller id under the key "uid" along with the
	 * seller name.
	 */
	private View.OnClickListener listenerSeller = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), SellerHomePageActivity.class);
			intent.putExtra("uid", orderDetail.getSellerId());
			intent.putExtra("seller_name",orderDetail.getSellerName());
			startActivity(intent);
		}
	};
	/**
	 * Both branches pass the same order fields, with the deposit sent as "money". Quick orders
	 * also get if_add_order=false, and the others get pay_type=0.
	 */
	private View.OnClickListener clickListenerPay=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent;
			if(orderDetail.getIfQuick()){
				intent = new Intent(getActivity(), QuickPayActivity.class);
				intent.putExtra("seller_id", orderDetail.getSellerId());
				intent.putExtra("seller_name", orderDetail.getSellerName());
				intent.putExtra("order_id", orderDetail.getOrderId());
				intent.putExtra("order_code", orderDetail.getOrderCode());
				intent.putExtra("money", orderDetail.getDeposit());
				intent.putExtra("remark", orderDetail.getBuyerRemark());
				intent.putExtra("if_add_order", false);
			}else{
				intent = new Intent(getActivity(), BuyTimeActivity.class);
				intent.putExtra("seller_name", orderDetail.getSellerName());
				intent.putExtra("seller_id", orderDetail.getSellerId());
				intent.putExtra("order_id", orderDetail.getOrderId());
				intent.putExtra("order_code", orderDetail.getOrderCode());
				intent.putExtra("money", orderDetail.getDeposit());
				intent.putExtra("remark", orderDetail.getBuyerRemark());
				intent.putExtra("pay_type", 0);
			}
			startActivity(intent);
		}
	};
	private View.OnClickListener listenerCancelOrder= new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			cancelOrder();
		}

	};
	/**
	 * Used when the system re-creates the fragment; orderInfo is then restored from the arguments
	 * rather than from this constructor.
	 */
	public PersonalOrderNotPaidFragment() {
		super();
	}

	public PersonalOrderNotPaidFragment(String orderInfo) {
		this.orderInfo = orderInfo;
		Bundle args = new Bundle();
		args.putString("orderInfo", orderInfo);
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Reads from the arguments instead of the field so the value survives re-creation. This
		// requires arguments to have been set, as the one-argument constructor does.
		orderInfo = getArguments().getString("orderInfo");
		// Inflate the layout for this fragment
		rootView = inflater.inflate(
				R.layout.fragment_personal_order_not_paid, container, false);
		// 在这个方法里初始化 view 控件
		initValues();
		return rootView;
	}
	private void initValues(){
		sellerLayout=(RelativeLayout)rootView.findViewById(R.id.seller_info_layout);
		remarkLayout=(RelativeLayout)rootView.findViewById(R.id.remark_layout);

		sellerNameTextView = (TextView)rootView.findViewById(R.id.seller_name_text);
		sellerImageView=(ImageView) rootView.findViewById(R.id.seller_img);
		orderCodeTextView = (TextView)rootView.findViewById(R.id.order_code_text);
		createTimeTextView = (TextView)rootView.findViewById(R.id.create_time_text);
		payMoneyStatusTextView = (TextView)rootView.findViewById(R.id.pay_money_status_text);
		depositTextView = (TextView)rootView.findViewById(R.id.deposit_text);
		remarkTextView = (TextView)rootView.findViewById(R.id.remark_text);
		orderInfoTextView=(TextView)rootView.findViewById(R.id.order_info_text);
		orderStatusTextView=(TextView)rootView.findViewById(R.id.order_status_text);
		orderRemarkTextView=(TextView)rootView.findViewById(R.id.order_remark_text);
		pay=(Button) rootView.findViewById(R.id.pay_button);
		cancelOrder=(Button) rootView.findViewById(R.id.cancel_button);

		ifVerifiedTextView=(TextView)rootView.findViewById(R.id.if_verified);
		ifOursTextView =(TextView)rootView.findViewById(R.id.if_ours);

		// Parses the raw order string into typed accessors; every view setting below reads from
		// this object.
		orderDetail = new PersonalOrderDetail(orderInfo);

		sellerImg = orderDetail.getSellerImg();

		sellerNameTextView.setText(orderDetail.getSellerName());
		orderCodeTextView.setText(orderDetail.getOrderCode());
		createTimeTextView.setText(orderDetail.getCreateTime());
		// Prefixes the deposit value with a currency sign; the value is shown as stored and is not
		// formatted.
		depositTextView.setText("￥" + orderDetail.getDeposit());

		pay.setOnClickListener(clickListenerPay);
		cancelOrder.setOnClickListener(listenerCancelOrder);
		sellerLayout.setOnClickListener(listenerSeller);
		// Quick orders get payment-style header and amount labels, and other orders get
		// escrow-deposit labels.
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
		// The image is only requested when a path exists, otherwise the ImageView keeps whatever
		// the layout defines.
		if (StringOperate.notNull(sellerImg)) {
			ImageLoader imageLoader = ImageLoader.getInstance();
			//showImageOnLoading()，即设置预加载显示的图片
			//showImageForEmptyUri()，即设置为空或null时显示的图片
			//showImageOnFail()，即设置加载失败后显示的图片
			//cacheOnDisk()，即缓存至本地
			//displayer()，除了设置显示的图片，还可以对图片进行额外的处理，这里设置了圆角
			//displayImage()的第一个参数是图片的URL，
			//第二个参数是需要显示图片的ImageView，
			//第三个参数是显示选项，第四个ImageLoadingListener，可以接收图片加载的回调。
			String imageUrl="http://app.example" + sellerImg;
			// Loading, empty and failed states all fall back to the same default avatar, results
			// are cached in memory and on disk, and corners are rounded with radius 20.
			DisplayImageOptions options=new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.defaultuserimg)
					.showImageForEmptyUri(R.drawable.defaultuserimg)
					.showImageOnFail(R.drawable.defaultuserimg)
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.displayer(new RoundedBitmapDisplayer(20))
					.build();
			imageLoader.displayImage(imageUrl,sellerImageView,options,null);
		}
		// Hides the whole remark block when the buyer left no remark, so no empty row is shown.
		if (StringOperate.notNull(orderDetail.getBuyerRemark()) ) {
			remarkLayout.setVisibility(View.VISIBLE);
			remarkTextView.setText(orderDetail.getBuyerRemark());
		}else{
			remarkLayout.setVisibility(View.GONE);
		}
		// For quick orders the cancel button and status texts are hidden, so cancelOrder can only
		// be triggered for non-quick orders.
		if(orderDetail.getIfQuick()){
			pay.setText("重新付款");
			cancelOrder.setVisibility(View.GONE);
			orderStatusTextView.setVisibility(View.GONE);
			orderRemarkTextView.setVisibility(View.GONE);
		}else{
			pay.setText("支付并托管");
			cancelOrder.setVisibility(View.VISIBLE);
			orderStatusTextView.setVisibility(View.VISIBLE);
			orderRemarkTextView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Sends the cancel request for the current order code and drives a blocking progress dialog
	 * through the xUtils callback lifecycle.
	 */
	private void cancelOrder() {
		HttpUtils http = new HttpUtils();
		String url = "https://app.example/api1/main/cancel_order?order_code="
				+ orderDetail.getOrderCode() + "&sessionid="+ new UserInfoShared(getActivity()).getSessionId();

		// A zero cache expiry keeps a repeated GET to the same URL from being answered out of the
		// HTTP cache.
		http.configCurrentHttpCacheExpiry(0L);
		// Sets the socket read timeout to 20000 ms, which is 20 seconds, before onFailure fires.
		http.configSoTimeout(20000);
		http.send(HttpRequest.HttpMethod.GET,url,new RequestCallBack<String>() {
					// The dialog is built when the callback object is created, using the activity
					// attached at that moment.
					private CustomProgressDialog progressDialog = new CustomProgressDialog(getActivity());

					@Override
					public void onStart() {
						super.onStart();
						// The dialog is not cancelable, so the user cannot dismiss it while the
						// request is still pending.
						progressDialog.setCancelable(false);
						progressDialog.setMsg("正在取消订单");
						progressDialog.show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// A callback that arrives after the fragment has detached is ignored,
						// because the toast and the host cast both need an activity.
						if(null == getActivity()) return;
						JSONTokener jsonParser = new JSONTokener(
								responseInfo.result);
						try {
							JSONObject info = (JSONObject) jsonParser
									.nextValue();
							// Expects a JSON object with a boolean "success" field and, on
							// failure, a "msg" field that is shown to the user. On success the
							// host is cast to PersonalOrderDetailActivity to reload, so the
							// fragment must live in that activity.
							if (info.getBoolean("success")) {
								progressDialog.cancel();
								Toast.makeText(getActivity(), "订单已取消！",Toast.LENGTH_LONG).show();
								((PersonalOrderDetailActivity)getActivity()).loadOrderInfo();
							} else {
								showError(info.getString("msg"));
							}
						} catch (JSONException e) {
							// Malformed JSON or a missing key is reported with the same generic
							// network message that onFailure uses.
							e.printStackTrace();
							showError("网络不给力！");
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// Transport errors and timeouts show a generic message; the server's msg
						// is only available on a parsed response.
						showError("网络不给力！");
					}

					// Closes the progress dialog before showing a short toast, and does nothing if
					// the fragment is no longer attached.
					private void showError(String error) {
						if(null == getActivity()) return;
						progressDialog.cancel();
						Toast.makeText(getActivity(), error,Toast.LENGTH_SHORT).show();
					}
				});
	}
}

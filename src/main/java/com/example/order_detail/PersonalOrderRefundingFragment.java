/*
 * Shows an order whose refund is in progress and lets the buyer withdraw the refund request.
 * onCreateView reads the raw order text from the arguments, inflates the layout and calls
 * initValues. initValues parses that text into a PersonalOrderDetail, fills the views and wires
 * two click listeners. The seller row opens the seller's home page. The cancel text opens a
 * confirm dialog whose positive button calls cancelRefund, which posts the session id and order id
 * and, on a successful reply, asks the hosting PersonalOrderDetailActivity to reload the order.
 * Both listeners read orderDetail, so initValues must have run before any click is handled.
 */
package com.example.order_detail;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.etc.StringOperate;
import com.example.item.PersonalOrderDetail;
import com.example.my_view.CustomDialog;
import com.example.my_view.CustomProgressDialog;
import com.example.shared_prefs.UserInfoShared;
import com.example.tuier.PersonalOrderDetailActivity;
import com.example.tuier.R;
import com.example.tuier.SellerHomePageActivity;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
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
 * The lint check is suppressed because a constructor with an argument is declared. That
 * constructor also stores its value in the arguments Bundle, so a fragment the system rebuilds
 * through the empty constructor still finds it.
 */
@SuppressLint("ValidFragment")
public class PersonalOrderRefundingFragment extends Fragment {
	private View rootView;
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
	private TextView cancelTextView;
	private TextView ifVerifiedTextView;
	private TextView ifOursTextView;
	/**
	 * Raw order text as handed to the constructor; it is parsed only by PersonalOrderDetail.
	 */
	private String orderInfo;
	/**
	 * Set in initValues and read later by listenerSeller, listenerCancel and cancelRefund.
	 */
	private PersonalOrderDetail orderDetail;
	private String sellerImg;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Reads the arguments instead of relying on the field, so the value is also present after
		// the system recreates the fragment through the empty constructor.
		orderInfo = getArguments().getString("orderInfo");
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		this.rootView = inflater.inflate(R.layout.fragment_personal_order_refunding, container, false);
		initValues();
		return this.rootView;
	}
	
	public PersonalOrderRefundingFragment() {}

	public PersonalOrderRefundingFragment(String orderInfo) {
		this.orderInfo = orderInfo;
		Bundle args = new Bundle();
		args.putString("orderInfo", orderInfo);
		setArguments(args);
	}
	
	//初始化值
	private void initValues(){
		sellerLayout = (RelativeLayout) rootView.findViewById(R.id.seller_info_layout);
		remarkLayout = (RelativeLayout) rootView.findViewById(R.id.remark_layout);
		sellerNameTextView = (TextView) rootView.findViewById(R.id.seller_name_text);
		sellerImageView = (ImageView) rootView.findViewById(R.id.seller_img);
		orderCodeTextView = (TextView) rootView.findViewById(R.id.order_code_text);
		createTimeTextView = (TextView) rootView.findViewById(R.id.create_time_text);
		payMoneyStatusTextView = (TextView) rootView.findViewById(R.id.pay_money_status_text);
		depositTextView = (TextView) rootView.findViewById(R.id.deposit_text);
		remarkTextView = (TextView) rootView.findViewById(R.id.remark_text);
		orderInfoTextView = (TextView) rootView.findViewById(R.id.order_info_text);
		cancelTextView = (TextView) rootView.findViewById(R.id.cancel_text);
		ifVerifiedTextView = (TextView) rootView.findViewById(R.id.if_verified);
		ifOursTextView = (TextView) rootView.findViewById(R.id.if_ours);
		
		// Every view below is filled from this parsed object, so it must be built before any
		// setText call.
		orderDetail = new PersonalOrderDetail(orderInfo);
		sellerImg = orderDetail.getSellerImg();
		
		sellerNameTextView.setText(orderDetail.getSellerName());
		orderCodeTextView.setText(orderDetail.getOrderCode());
		createTimeTextView.setText(orderDetail.getCreateTime());
		// The yuan sign is prefixed to the raw deposit string, e.g. a deposit of "50" displays as
		// "￥50".
		depositTextView.setText("￥"+orderDetail.getDeposit());
		
		sellerLayout.setOnClickListener(listenerSeller);
		cancelTextView.setOnClickListener(listenerCancel);
		
		// Quick orders label the section "付款信息" and the amount "付款金额". Other orders use "交易信息" and
		// "托管订金".
		if(orderDetail.getIfQuick()){
			orderInfoTextView.setText("付款信息");
			payMoneyStatusTextView.setText("付款金额");
		}else{
			orderInfoTextView.setText("交易信息");
			payMoneyStatusTextView.setText("托管订金");
		}
		
		// GONE, not INVISIBLE, so the badge takes no space when the flag is false.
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
				
		//载入商家图像
		if(StringOperate.notNull(sellerImg)){
			ImageLoader imageLoader = ImageLoader.getInstance();
			String imageUrl = "http://app.example" + sellerImg;
			DisplayImageOptions options = new DisplayImageOptions.Builder()
											.showImageOnLoading(R.drawable.defaultuserimg)
											.showImageForEmptyUri(R.drawable.defaultuserimg)
											.showImageOnFail(R.drawable.defaultuserimg)
											.cacheInMemory(true)
											.cacheOnDisk(true)
											.displayer(new RoundedBitmapDisplayer(20))
											.build();
			imageLoader.displayImage(imageUrl, sellerImageView, options, null);
		}
		
		// The remark block is hidden entirely when there is no buyer remark, rather than showing
		// an empty row.
		if(StringOperate.notNull(orderDetail.getBuyerRemark())){
			remarkLayout.setVisibility(View.VISIBLE);
			remarkTextView.setText(orderDetail.getBuyerRemark());
		}else{
			remarkLayout.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Opens the seller's home page, passing the seller id as "uid" and the seller name as
	 * "seller_name".
	 */
	private View.OnClickListener listenerSeller = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), SellerHomePageActivity.class);
			intent.putExtra("uid", orderDetail.getSellerId());
			intent.putExtra("seller_name", orderDetail.getSellerName());
			startActivity(intent);
		}
	};
	
	/**
	 * Asks for confirmation before withdrawing the refund request. The negative button only closes
	 * the dialog.
	 */
	private View.OnClickListener listenerCancel = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
			builder.setTitle("取消申请？");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// cancelRefund returns as soon as the request is queued, so this dialog closes
					// at once and the progress dialog from the callback takes over.
					cancelRefund();
					
					dialog.dismiss();
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			
			Dialog dialog = builder.create();
			dialog.show();
		}
	};
	
	/**
	 * Posts the current session id and the order id. All outcomes are reported through toasts.
	 * Only a reply with success true triggers a reload of the order.
	 */
	private void cancelRefund(){
		HttpUtils http = new HttpUtils();
		String url = "https://app.example/api1/personal/cancel_refund";
		RequestParams params = new RequestParams();
		params.addBodyParameter("sessionid", new UserInfoShared(getActivity()).getSessionId());
		params.addBodyParameter("order_id", orderDetail.getOrderId());
		
		// A cache expiry of 0 keeps xUtils from answering a repeated request from its cache. The
		// socket timeout is 20000 ms, i.e. 20 seconds.
		http.configCurrentHttpCacheExpiry(0L);//不允许缓存
		http.configSoTimeout(20000);//设置超时时间
		http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

			// Created together with the callback, so each request owns its own progress dialog.
			private CustomProgressDialog progressDialog = new CustomProgressDialog(getActivity());
			
			@Override
			public void onStart() {
				super.onStart();
				progressDialog.setMsg("申请中...");
				// Not cancelable, so the user cannot dismiss it and act on the screen while the
				// request is in flight.
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// The reply can arrive after the fragment has left its activity; returning early
				// avoids showing a toast without a context.
				if(null == getActivity()) return;
				progressDialog.cancel();
				
				try {
					// The reply is read as a JSON object with a boolean "success" and, when false,
					// a string "msg". Malformed text or a missing key throws JSONException and is
					// reported as a network error.
					JSONTokener jsonParser = new JSONTokener(responseInfo.result);
					JSONObject info = (JSONObject) jsonParser.nextValue();
					if(info.getBoolean("success")){
						Toast.makeText(getActivity(), "申请已取消！", Toast.LENGTH_SHORT).show();
						
						//刷新界面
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
			public void onFailure(HttpException exception, String message) {
				showError("网络不给力！");
			}
			
			// Shared by three paths: a server rejection, a parse failure and a transport failure.
			// Each closes the progress dialog and toasts the message, unless the fragment is
			// detached.
			private void showError(String error){
				if(null == getActivity()) return;
				progressDialog.cancel();
				
				Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
			}
		});
	}
}

/*
 * Shows a seller's order while the buyer's cancellation request is pending and lets the seller
 * agree to it or refuse it. Display setup follows the quick-pay fragment: the order string from
 * the arguments is parsed into a SellerOrderDetail and bound to the views. Each decision button
 * opens a CustomDialog, and confirming it sends a GET request carrying the order id and the stored
 * session id. A progress dialog that cannot be cancelled stays up while the request runs. On
 * success the fragment shows a toast and asks the hosting SellerOrderDetailActivity to reload the
 * order, so this fragment expects that activity as its host; any failure shows a toast and removes
 * the dialog.
 */
package com.example.order_detail;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.etc.StringOperate;
import com.example.item.SellerOrderDetail;
import com.example.my_view.CustomDialog;
import com.example.my_view.CustomProgressDialog;
import com.example.shared_prefs.OtherInfoShared;
import com.example.shared_prefs.UserInfoShared;
import com.example.tuier.AddRemarkActivity;
import com.example.tuier.ChatActivity;
import com.example.tuier.R;
import com.example.tuier.SellerOrderDetailActivity;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The lint suppression covers the one-argument constructor, which also stores its value in the
 * arguments so that a recreated fragment can read it in onCreateView.
 */
@SuppressLint("ValidFragment")
public class SellerOrderRefundingFragment extends Fragment{

	private View rootView;
	private String orderInfo;
	//控件
	private RelativeLayout buyerRemarkLayout;
	private RelativeLayout phoneLayout;
	private RelativeLayout msgLayout;
	private RelativeLayout sellerRemarkLayout;
	private TextView buyerNameTextView;
	private TextView orderCodeTextView;
	private ImageView buyerImageView;
	private TextView createTimeTextView;
	private TextView depositTextView;
	private TextView buyerRemarkTextView;
	private TextView sellerRemarkTextView;
	/**
	 * This label changes with the quick flag in initValues, between a paid-amount caption and an
	 * escrowed-deposit caption.
	 */
	private TextView payMoneyStatusTextView;
	private TextView orderInfoTextView;
	/**
	 * These buttons only open a confirmation dialog; the requests are sent by agreeRefund and
	 * refuseRefund.
	 */
	private Button agree;
	private Button refuse;
	
	private SellerOrderDetail orderDetail;
	private String sellerImg;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Precondition: the fragment needs arguments with "orderInfo". With the no-argument
		// constructor alone, getArguments() returns null.
		orderInfo = getArguments().getString("orderInfo");
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.fragment_seller_order_refunding, container, false);
		initValues();
		return rootView;
	}

	/**
	 * Needed for recreation by the framework; any instance made this way must have its arguments
	 * set separately.
	 */
	public SellerOrderRefundingFragment(){
		
	}
	
	public SellerOrderRefundingFragment(String orderInfo){
		this.orderInfo = orderInfo;
		Bundle args = new Bundle();
		args.putString("orderInfo", orderInfo);
		setArguments(args);
	}
	
	private void initValues(){
		buyerRemarkLayout = (RelativeLayout) rootView.findViewById(R.id.remark_layout);
		sellerRemarkLayout = (RelativeLayout) rootView.findViewById(R.id.seller_remark_layout);
		phoneLayout = (RelativeLayout) rootView.findViewById(R.id.call_phone_layout);
		msgLayout = (RelativeLayout) rootView.findViewById(R.id.call_msg_layout);
		
		buyerNameTextView = (TextView) rootView.findViewById(R.id.buyer_name_text);
		buyerImageView = (ImageView) rootView.findViewById(R.id.buyer_img);
		orderCodeTextView = (TextView) rootView.findViewById(R.id.order_code_text);
		createTimeTextView = (TextView) rootView.findViewById(R.id.create_time_text);
		payMoneyStatusTextView = (TextView) rootView.findViewById(R.id.pay_money_status_text);
		depositTextView = (TextView) rootView.findViewById(R.id.deposit_text);
		buyerRemarkTextView = (TextView) rootView.findViewById(R.id.buyer_remarktext);
		sellerRemarkTextView = (TextView) rootView.findViewById(R.id.seller_remark_text);
		agree = (Button) rootView.findViewById(R.id.agree);
		refuse = (Button) rootView.findViewById(R.id.refuse);
		orderInfoTextView = (TextView) rootView.findViewById(R.id.order_info_text);
		
		// Every getter called below and in the listeners reads from this parsed object.
		orderDetail = new SellerOrderDetail(orderInfo);
		// Despite its name, this field holds the buyer's image path.
		sellerImg = orderDetail.getBuyerImg();
		
		//设置点击事件
		phoneLayout.setOnClickListener(listenerMobile);
		msgLayout.setOnClickListener(listenerMsg);
		sellerRemarkLayout.setOnClickListener(listenerSellerRemark);
		//加载数据
		buyerNameTextView.setText(orderDetail.getBuyerName());
		orderCodeTextView.setText(orderDetail.getOrderCode());
		createTimeTextView.setText(orderDetail.getCreateTime());
		// The deposit is shown after a yuan sign, so "120" becomes "￥120".
		depositTextView.setText("￥" + orderDetail.getDeposit());
		agree.setOnClickListener(clickListenerAgree);
		refuse.setOnClickListener(clickListenerRefuse);
		// The quick flag picks both the section heading and the amount caption, so the two always
		// match.
		if(orderDetail.getIfQuick()){
			orderInfoTextView.setText("付款信息");
			payMoneyStatusTextView.setText("付款金额");
		}
		else{
			orderInfoTextView.setText("交易信息");
			payMoneyStatusTextView.setText("托管订金");
		}
		//显示买家头像
		if(StringOperate.notNull(sellerImg)){
			ImageLoader imageLoader = ImageLoader.getInstance();  
	        // The stored path is appended to the image host; the default avatar covers loading, an
	        // empty URI and failure.
	        String imageUrl = "http://d.shop.example" + sellerImg;
	  
	        DisplayImageOptions options = new DisplayImageOptions.Builder()    
	            .showImageOnLoading(R.drawable.defaultuserimg)   
	            .showImageForEmptyUri(R.drawable.defaultuserimg)    
	            .showImageOnFail(R.drawable.defaultuserimg)    
	            .cacheInMemory(true)      
	            .cacheOnDisk(true)    
	            .displayer(new RoundedBitmapDisplayer(200))
	            .build();
	          
	        imageLoader.displayImage(imageUrl, buyerImageView, options, null);
		}
		//买家留言
		if(StringOperate.notNull(orderDetail.getBuyerRemark())){
			buyerRemarkLayout.setVisibility(View.VISIBLE);
			buyerRemarkTextView.setText(orderDetail.getBuyerRemark());
		}
		else{
			buyerRemarkLayout.setVisibility(View.GONE);
		}
		//卖家留言
		if(StringOperate.notNull(orderDetail.getSellerRemark())){
			sellerRemarkTextView.setText(orderDetail.getSellerRemark());
		}
	}
	//联系买家
	private OnClickListener listenerMsg = new OnClickListener(){

		@Override
		public void onClick(View arg0) {
			// The chat partner is passed through OtherInfoShared rather than through intent
			// extras, so these four values are stored before the activity starts.
			Intent intent = new Intent(getActivity(),ChatActivity.class);
			OtherInfoShared otherInfoShared = new OtherInfoShared(getActivity());
			otherInfoShared.setOtherId(orderDetail.getBuyerId());
			otherInfoShared.setOtherName(orderDetail.getBuyerName());
			otherInfoShared.setOtherMobile(orderDetail.getBuyerMobile());
			otherInfoShared.setOtherImg(orderDetail.getBuyerImg());
			startActivity(intent);
		}
		
	};
	//拨打电话
	private OnClickListener listenerMobile = new OnClickListener(){

		@Override
		public void onClick(View arg0) {
			// ACTION_DIAL opens the dialer with the buyer's number filled in and places no call.
			Intent intent = new Intent(Intent.ACTION_DIAL);
			intent.setData(Uri.parse("tel:" + orderDetail.getBuyerMobile()));
			startActivity(intent);
		}
		
	};
	//同意取消
	private OnClickListener clickListenerAgree = new OnClickListener(){

		@Override
		public void onClick(View v) {
			// Builder对象
			CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
			
			builder.setTitle("取消交易？");
			// 确定按钮
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int arg1) {
							// agreeRefund only starts an asynchronous request, so the dialog
							// closes right away and the progress dialog takes over.
							agreeRefund();
							dialog.dismiss();
						}
			});
			// 取消按钮
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int arg1) {
							dialog.dismiss();
						}
			});
			Dialog dialog = builder.create();
			// 显示dialog
			dialog.show();
		}
		
	};
	
	/**
	 * Same confirmation flow as the agree button; only the title and the action differ.
	 */
	private OnClickListener clickListenerRefuse = new OnClickListener(){

		@Override
		public void onClick(View v) {
			// Builder对象
			CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
			
			builder.setTitle("拒绝取消交易？");
			// 确定按钮
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int arg1) {
							// refuseRefund runs asynchronously, so the dialog closes before any
							// response arrives.
							refuseRefund();
							dialog.dismiss();
						}
			});
			// 取消按钮
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int arg1) {
							dialog.dismiss();
						}
			});
			Dialog dialog = builder.create();
			// 显示dialog
			dialog.show();
		}
		
	};
	
	private OnClickListener listenerSellerRemark = new OnClickListener(){

		@Override
		public void onClick(View v) {
			// Sends the order id and the current seller remark, which may be null, to the remark
			// editor.
			Intent intent = new Intent(getActivity(),AddRemarkActivity.class);
			intent.putExtra("order_id", orderDetail.getOrderId());
			intent.putExtra("remark", orderDetail.getSellerRemark());
			startActivity(intent);
		}
		
	};
	
	/**
	 * 同意取消交易
	 */
	private void agreeRefund(){
		HttpUtils http = new HttpUtils();
		// The order id is added as a path segment and the session id from UserInfoShared as a
		// query parameter.
		String url = "https://d.shop.example/api1/seller/agree_refund/" + orderDetail.getOrderId() + "?sessionid=" + new UserInfoShared(getActivity()).getSessionId();
		// A cache expiry of zero keeps a repeated GET to this URL from being answered out of the
		// xUtils response cache.
		http.configCurrentHttpCacheExpiry(0);
		// The socket timeout is 20000 ms, that is 20 s; a timeout is reported through onFailure.
		http.configSoTimeout(20000);
		http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>(){
			// One progress dialog is made per request and tied to the activity present when the
			// callback is created.
			private CustomProgressDialog progressDialog = new CustomProgressDialog(getActivity());
			@Override
			public void onStart() {
				super.onStart();
				// The dialog cannot be cancelled, so the user cannot dismiss it while the request
				// is pending.
				progressDialog.setCancelable(false);
				progressDialog.setMsg("加载中...");
				progressDialog.show();
			}
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONTokener jsonParser = new JSONTokener(responseInfo.result);
					JSONObject info = (JSONObject) jsonParser.nextValue();
					// For {"success":true} the dialog closes, a toast confirms and the host
					// reloads. For {"success":false,"msg":m} the text m is shown. A response that
					// is not a JSON object or lacks the keys throws and falls to the generic
					// message.
					if(info.getBoolean("success")){
						progressDialog.cancel();
						Toast.makeText(getActivity(), "已同意取消交易！", Toast.LENGTH_LONG).show();
						((SellerOrderDetailActivity)getActivity()).loadOrderInfo();
					}
					else{
						// The server's own message is shown; showError also closes the progress
						// dialog.
						showError(info.getString("msg"));
					}
				} catch (Exception e) {
					// This catch also takes a failed cast of the host activity, so that case shows
					// the network message too.
					e.printStackTrace();
					showError("网络不给力！");
				}
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				// Transport failures, including the timeout, end with the same generic message.
				showError("网络不给力！");
			}
			
			// Both failure paths close the progress dialog here and then show a short toast.
			private void showError(String error){
				// getActivity() returns null once the fragment is detached, so the method returns
				// before touching the dialog or showing a toast.
				if(null == getActivity()) return;
				progressDialog.cancel();
				Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * 拒绝取消交易
	 */
	private void refuseRefund(){
		HttpUtils http = new HttpUtils();
		// The same request flow as agreeRefund, against the refuse endpoint and with its own
		// success message.
		String url = "https://d.shop.example/api1/seller/refuse_refund/" + orderDetail.getOrderId() + "?sessionid=" + new UserInfoShared(getActivity()).getSessionId();
		http.configCurrentHttpCacheExpiry(0);
		http.configSoTimeout(20000);
		http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>(){
			private CustomProgressDialog progressDialog = new CustomProgressDialog(getActivity());
			@Override
			public void onStart() {
				super.onStart();
				progressDialog.setCancelable(false);
				progressDialog.setMsg("加载中...");
				progressDialog.show();
			}
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONTokener jsonParser = new JSONTokener(responseInfo.result);
					JSONObject info = (JSONObject) jsonParser.nextValue();
					if(info.getBoolean("success")){
						progressDialog.cancel();
						Toast.makeText(getActivity(), "已拒绝取消交易", Toast.LENGTH_LONG).show();
						((SellerOrderDetailActivity)getActivity()).loadOrderInfo();
					}
					else{
						showError(info.getString("msg"));
					}
				} catch (Exception e) {
					// Unlike agreeRefund, this catch does not print the stack trace; it only shows
					// the generic message.
					showError("网络不给力！");
				}
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				showError("网络不给力！");
			}
			
			// Returns early when the fragment is detached; otherwise it closes the dialog and
			// shows the error briefly.
			private void showError(String error){
				if(null == getActivity()) return;
				progressDialog.cancel();
				Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
}

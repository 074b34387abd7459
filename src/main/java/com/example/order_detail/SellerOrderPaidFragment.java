/*
 * Shows a paid order to the seller and lets the seller message or call the buyer, edit the seller
 * remark, finish the order, or cancel it with a refund. The order arrives as a string in the
 * fragment arguments, onCreateView reads it back, and initValues parses it once into orderDetail,
 * so every click listener reads from that parsed object and none of them can be used before
 * initValues has run. Cancelling goes through a confirm dialog to agreeRefund, which sends an
 * asynchronous GET request. If the JSON reply carries a true success flag, it asks the hosting
 * SellerOrderDetailActivity to reload the order.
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
import android.view.ViewGroup;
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
import com.example.tuier.SellerFinishOrderActivity;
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
 * The lint check is silenced because of the one-argument constructor; the order still survives
 * recreation by the framework because that constructor also copies the string into the arguments
 * bundle.
 */
@SuppressLint("ValidFragment")
public class SellerOrderPaidFragment extends Fragment {

	private View rootView;
	/**
	 * Raw order string; it is only ever turned into fields through SellerOrderDetail.
	 */
	private String orderInfo;
	private SellerOrderDetail  orderDetail;
	
	private RelativeLayout buyerRemarkLayout,sellerRemarkLayout,
							msgLayout,phoneLayout;
	private TextView buyerNameTextView,depositTextView,
							orderCodeTextView,cancelOrder,
							buyerRemarkTextView,orderInfoTextView,
							sellerRemarkTextView,payMoneyStatusTextView,
							createTimeTextView;
	private ImageView buyerImageView;
	
	/**
	 * Holds the buyer's image path as returned by getBuyerImg, a path that is appended to the
	 * image host.
	 */
	private String sellerImg;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Read from the arguments rather than the field, because after recreation only the
		// no-argument constructor runs and the field is null; the fragment must therefore always
		// be given arguments holding this key.
		orderInfo = getArguments().getString("orderInfo");
		rootView = inflater.inflate(R.layout.fragment_seller_order_paid,
				container, false);
		
		// Must follow the inflate call, since initValues looks up every view inside rootView.
		initValues();
		return rootView;
	}

	/**
	 * Used by the framework when it rebuilds the fragment; the saved arguments are restored
	 * alongside it.
	 */
	public SellerOrderPaidFragment() {

	}

	public SellerOrderPaidFragment(String orderInfo) {
		this.orderInfo = orderInfo;
		Bundle args = new Bundle();
		args.putString("orderInfo", orderInfo);
		setArguments(args);
	}

	/**
	 * 初始化控件
	 */
	private void initValues(){
		buyerRemarkLayout = (RelativeLayout)rootView.findViewById(R.id.remark_layout);
		sellerRemarkLayout = (RelativeLayout)rootView.findViewById(R.id.seller_remark_layout);
		
		phoneLayout = (RelativeLayout)rootView.findViewById(R.id.call_phone_layout);
		msgLayout = (RelativeLayout)rootView.findViewById(R.id.call_msg_layout);
		
		buyerNameTextView = (TextView)rootView.findViewById(R.id.buyer_name_text);
		buyerNameTextView = (TextView)rootView.findViewById(R.id.buyer_name_text);
		buyerImageView = (ImageView)rootView.findViewById(R.id.buyer_img);
		orderCodeTextView = (TextView)rootView.findViewById(R.id.order_code_text);
		createTimeTextView = (TextView)rootView.findViewById(R.id.create_time_text);
		payMoneyStatusTextView = (TextView)rootView.findViewById(R.id.pay_money_status_text);
		depositTextView = (TextView)rootView.findViewById(R.id.deposit_text);
		buyerRemarkTextView = (TextView)rootView.findViewById(R.id.buyer_remarktext);
		sellerRemarkTextView = (TextView)rootView.findViewById(R.id.seller_remark_text);
		cancelOrder = (TextView)rootView.findViewById(R.id.cancel_order);
		orderInfoTextView = (TextView)rootView.findViewById(R.id.order_info_text);
		
		// Parsed once here; every listener below reads this object at click time.
		orderDetail = new SellerOrderDetail(orderInfo);
		
		sellerImg = orderDetail.getBuyerImg();
		
		phoneLayout.setOnClickListener(listenerMobile);
		msgLayout.setOnClickListener(listenerMsg);
		cancelOrder.setOnClickListener(listenerRefund);
		rootView.findViewById(R.id.finish_order).setOnClickListener(listenerFinish);
		
		buyerNameTextView.setText(orderDetail.getBuyerName());
		orderCodeTextView.setText(orderDetail.getOrderCode());
		createTimeTextView.setText(orderDetail.getCreateTime());
		// Shows the deposit after a yuan sign, so a deposit of 50 displays as ￥50.
		depositTextView.setText("￥"+orderDetail.getDeposit());
		sellerRemarkLayout.setOnClickListener(listenerSellerRemark);
		// Quick orders and ordinary orders get different section and amount labels over the same
		// deposit value.
		if(orderDetail.getIfQuick()){
			orderInfoTextView.setText("付款信息");
			payMoneyStatusTextView.setText("付款金额");
		}else{
			orderInfoTextView.setText("交易信息");
			payMoneyStatusTextView.setText("托管订金");
		}
        
		// The image is loaded only when a path is present; otherwise the view keeps whatever the
		// layout sets.
		if (StringOperate.notNull(sellerImg)) {
			
			ImageLoader imageLoader = ImageLoader.getInstance();
			String imageUrl = "http://d.shop.example"+sellerImg;
	        // The default avatar covers loading, empty URI and failure, results are cached in
	        // memory and on disk, and the rounded displayer with radius 200 draws the avatar with
	        // rounded corners.
	        DisplayImageOptions options = new DisplayImageOptions.Builder()
	                .showImageOnLoading(R.drawable.defaultuserimg) 
	                .showImageForEmptyUri(R.drawable.defaultuserimg)
	                .showImageOnFail(R.drawable.defaultuserimg) 
	                .cacheInMemory(true)
	                .cacheOnDisk(true)
	                .displayer(new RoundedBitmapDisplayer(200))
	                .build();
			imageLoader.displayImage(imageUrl, buyerImageView,options,null);
		} 
		
		// The buyer remark row is hidden entirely when there is no remark.
		if(StringOperate.notNull(orderDetail.getBuyerRemark())){
			buyerRemarkLayout.setVisibility(View.VISIBLE);
			buyerRemarkTextView.setText(orderDetail.getBuyerRemark());
		}else{
			buyerRemarkLayout.setVisibility(View.GONE);
		}
		// The seller remark row stays visible and clickable even when empty, so a remark can still
		// be added through listenerSellerRemark.
		if(StringOperate.notNull(orderDetail.getSellerRemark()))
			sellerRemarkTextView.setText(orderDetail.getSellerRemark());
	}
	/**
	 * 发消息给买家
	 */
	private View.OnClickListener listenerMsg = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			
			// The intent carries no extras; the buyer's id, name, mobile and image are written to
			// OtherInfoShared before startActivity instead.
			Intent intent = new Intent(getActivity(),ChatActivity.class);
			
			//保存对方信息到本地
			OtherInfoShared otherInfo = new OtherInfoShared(getActivity());
			otherInfo.setOtherId(orderDetail.getBuyerId());
			otherInfo.setOtherName(orderDetail.getBuyerName());
			otherInfo.setOtherMobile(orderDetail.getBuyerMobile());
			otherInfo.setOtherImg(orderDetail.getBuyerImg());
			
			startActivity(intent);
			
		}
	};
	/**
	 * 拨打买家电话
	 */
	private View.OnClickListener listenerMobile = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			
			// ACTION_DIAL only opens the dialer with the number filled in and does not place the
			// call itself.
			Intent intent = new Intent(Intent.ACTION_DIAL);
		    intent.setData(Uri.parse("tel:"+orderDetail.getBuyerMobile()));
		    
		    startActivity(intent);
			
		}
	};
	
	/**
	 * 结帐
	 */
	private View.OnClickListener listenerFinish = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Passes the order id and the deposit as the prepaid amount to the finishing screen.
			Intent intent = new Intent(getActivity(), SellerFinishOrderActivity.class);
			intent.putExtra("order_id", orderDetail.getOrderId());
			intent.putExtra("pre_pay", orderDetail.getDeposit());
			startActivity(intent);
		}
	};
	
	/**
	 * 取消订单
	 */
	private View.OnClickListener listenerRefund = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Only the positive button starts the refund; the negative button just closes the
			// dialog.
			CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
			builder.setTitle("取消订单并退还预付款？");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//取消订单
					agreeRefund();
					// agreeRefund only queues the request, so the dialog closes at once and the
					// request's own progress dialog then covers the wait.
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
	 * 卖家备注
	 */
	private View.OnClickListener listenerSellerRemark = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Sends the current seller remark along with the order id, so the remark screen
			// receives the existing text.
			Intent intent = new Intent(getActivity(), AddRemarkActivity.class);
			intent.putExtra("order_id", orderDetail.getOrderId());
			intent.putExtra("remark", orderDetail.getSellerRemark());
			startActivity(intent);
		}
	};
	/**
	 * 同意退款
	 */
	private void agreeRefund() {
		// Asks the server to cancel the order and refund the buyer. With order id 12 and session
		// id abc, the path ends in agree_refund/12?sessionid=abc.
		HttpUtils http = new HttpUtils();
		StringBuilder path = new StringBuilder("https://d.shop.example/api1/seller/agree_refund/");
		path.append(orderDetail.getOrderId())
		.append("?sessionid=")
		.append(new UserInfoShared(getActivity()).getSessionId());

		// Socket read timeout of 20000 ms, that is 20 seconds.
		http.configSoTimeout(20000);
		http.send(HttpRequest.HttpMethod.GET, path.toString(),
				new RequestCallBack<String>() {

					// One progress dialog per request, shared by onStart, onSuccess and showError.
					CustomProgressDialog progressDialog = new CustomProgressDialog(
							getActivity());

					@Override
					public void onStart() {
						super.onStart();
						progressDialog.setMsg("加载中...");
						progressDialog.setCancelable(false);
						progressDialog.show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {

						// Cancelled first so the dialog goes away whatever the parsing below does.
						progressDialog.cancel();
						JSONObject info = null;

						try {
							
							JSONTokener jsonParser = new JSONTokener(
									responseInfo.result);
							// A reply that is not a JSON object makes the cast throw, and a
							// missing success key makes getBoolean throw; both land in the catch
							// below.
							info = (JSONObject) jsonParser.nextValue();
							
							if(info.getBoolean("success")){
								progressDialog.cancel();
								// The cast assumes the host activity is SellerOrderDetailActivity,
								// whose loadOrderInfo refreshes the screen to the new order state.
								Toast.makeText(getActivity(), "已取消订单", Toast.LENGTH_LONG)
												.show();
								((SellerOrderDetailActivity)getActivity()).loadOrderInfo();
								
							}else{
								// Shows the server's own msg text when success is false.
								showError(info.getString("msg"));
							}
							
						} catch (Exception e) {
							e.printStackTrace();
							// Any parse problem is reported with the same message as a network
							// failure.
							showError("网络不给力！");
						}

					}

					@Override
					public void onFailure(HttpException error, String msg) {
						showError("网络不给力！");
					}
					
					// The empty catch drops the toast if it cannot be shown, for example when
					// getActivity returns null after the fragment has been detached.
					private void showError(String error){
						progressDialog.cancel();
						try {
							Toast.makeText(getActivity(), error,
									Toast.LENGTH_SHORT).show();
						} catch (Exception e) {
						}
					}

				});
	}
}

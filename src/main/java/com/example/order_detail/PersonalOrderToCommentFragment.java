/*
 * Shows a completed order that is waiting for the buyer's review and offers a button to write it.
 * onCreateView reads the raw order text from the arguments and inflates the layout. initValues
 * then parses the text into a PersonalOrderDetail, fills the views and wires two listeners. The
 * seller row opens the seller's home page. The comment button hands the order and seller fields to
 * OrderCommentActivity. The labels, the status text and whether the balance-payment line shows all
 * depend on the order's ifQuick flag.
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

import com.example.etc.StringOperate;
import com.example.item.PersonalOrderDetail;
import com.example.tuier.OrderCommentActivity;
import com.example.tuier.R;
import com.example.tuier.SellerHomePageActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * Suppressed because of the argument constructor. Its value is also kept in the arguments Bundle
 * so it survives recreation through the empty constructor.
 */
@SuppressLint("ValidFragment")
public class PersonalOrderToCommentFragment extends Fragment {
	private View rootView;
	private RelativeLayout sellerLayout;
	private RelativeLayout remarkLayout;
	private TextView sellerNameTextView;
	private ImageView sellerImageView;
	private TextView orderCodeTextView;
	private TextView orderStatusTextView;
	private TextView createTimeTextView;
	private TextView payMoneyStatusTextView;
	private TextView depositTextView;
	private TextView lastPayTextView;
	private TextView remarkTextView;
	private TextView orderInfoTextView;
	private TextView ifVerifiedTextView;
	private TextView ifOursTextView;
	private Button comment;
	private String orderInfo;
	/**
	 * Filled in initValues and read by both click listeners.
	 */
	private PersonalOrderDetail orderDetail;
	private String sellerImg;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Read from the arguments so the value is there even when the system created the fragment
		// through the empty constructor.
		orderInfo = getArguments().getString("orderInfo");
		this.rootView = inflater.inflate(R.layout.fragment_personal_order_to_comment, container, false);
		initValues();
		return this.rootView;
	}
	
	public PersonalOrderToCommentFragment() {}

	public PersonalOrderToCommentFragment(String orderInfo) {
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
		orderStatusTextView = (TextView) rootView.findViewById(R.id.order_status_text);
		createTimeTextView = (TextView) rootView.findViewById(R.id.create_time_text);
		payMoneyStatusTextView = (TextView) rootView.findViewById(R.id.pay_money_status_text);
		depositTextView = (TextView) rootView.findViewById(R.id.deposit_text);
		lastPayTextView = (TextView) rootView.findViewById(R.id.last_pay_text);
		remarkTextView = (TextView) rootView.findViewById(R.id.remark_text);
		comment = (Button) rootView.findViewById(R.id.comment);
		orderInfoTextView = (TextView) rootView.findViewById(R.id.order_info_text);
		ifVerifiedTextView = (TextView) rootView.findViewById(R.id.if_verified);
		ifOursTextView = (TextView) rootView.findViewById(R.id.if_ours);
		
		// Parsing happens here, so all text and visibility below comes from this object.
		orderDetail = new PersonalOrderDetail(orderInfo);
		sellerImg = orderDetail.getSellerImg();
		
		sellerNameTextView.setText(orderDetail.getSellerName());
		orderCodeTextView.setText(orderDetail.getOrderCode());
		createTimeTextView.setText(orderDetail.getCreateTime());
		// Shows the raw deposit behind a yuan sign, e.g. "80" becomes "￥80".
		depositTextView.setText("￥"+orderDetail.getDeposit());
		
		comment.setOnClickListener(listenerComment);
		sellerLayout.setOnClickListener(listenerSeller);
		
		// Quick orders use the payment labels "付款信息" and "付款金额". Other orders use "交易信息" and
		// "托管订金".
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
		
		// Sets the balance text, e.g. a last pay of "150" shows "已成功支付尾款￥150". The ifQuick check
		// below runs last, so it decides the final visibility of this line.
		if(StringOperate.notNull(orderDetail.getLastPay())){
			lastPayTextView.setVisibility(View.VISIBLE);
			lastPayTextView.setText("已成功支付尾款￥"+orderDetail.getLastPay());
		}else{
			lastPayTextView.setVisibility(View.GONE);
		}
		
		if(StringOperate.notNull(orderDetail.getBuyerRemark())){
			remarkLayout.setVisibility(View.VISIBLE);
			remarkTextView.setText(orderDetail.getBuyerRemark());
		}else{
			remarkLayout.setVisibility(View.GONE);
		}
		
		// Quick orders read "付款成功" and hide the balance line. Others read "已确认完成" and show it.
		if(orderDetail.getIfQuick()){
			orderStatusTextView.setText("付款成功");
			lastPayTextView.setVisibility(View.GONE);
		}else{
			orderStatusTextView.setText("已确认完成");
			lastPayTextView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Opens the seller's home page with the seller id under "uid" and the name under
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
	 * Starts the review screen. It passes the order id, deposit and seller fields as string
	 * extras, and the verified and ours flags as boolean extras.
	 */
	private View.OnClickListener listenerComment = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), OrderCommentActivity.class);
			intent.putExtra("order_id", orderDetail.getOrderId());
			intent.putExtra("deposit", orderDetail.getDeposit());
			intent.putExtra("seller_id", orderDetail.getSellerId());
			intent.putExtra("seller_name", orderDetail.getSellerName());
			intent.putExtra("seller_img", orderDetail.getSellerImg());
			intent.putExtra("if_verified", orderDetail.getIfVerified());
			intent.putExtra("if_ours", orderDetail.getIfOurs());
			startActivity(intent);
		}
	};
}

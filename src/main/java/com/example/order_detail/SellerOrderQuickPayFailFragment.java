/*
 * Shows a cancelled order to the seller; the seller can only message or call the buyer and edit
 * the seller remark. As on the paid screen, the order string comes from the fragment arguments,
 * initValues parses it into orderDetail, and the click listeners read that object when tapped, so
 * they rely on initValues having run. The cancellation banner is chosen by passing the order
 * status through PersonalOrderItem.type, and separate text is shown when the deposit has been
 * returned.
 */
package com.example.order_detail;

import android.annotation.SuppressLint;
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

import com.example.etc.StringOperate;
import com.example.item.PersonalOrderItem;
import com.example.item.SellerOrderDetail;
import com.example.shared_prefs.OtherInfoShared;
import com.example.tuier.AddRemarkActivity;
import com.example.tuier.ChatActivity;
import com.example.tuier.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * Silenced because of the one-argument constructor, which also stores the order string in the
 * arguments bundle so it survives recreation.
 */
@SuppressLint("ValidFragment")
public class SellerOrderQuickPayFailFragment extends Fragment {

	private View rootView;
	private String orderInfo;
	private SellerOrderDetail  orderDetail;
	
	private RelativeLayout buyerRemarkLayout,sellerRemarkLayout,
							msgLayout,phoneLayout;
	private TextView buyerNameTextView,depositTextView,
							orderCodeTextView,canceledTextView,
							buyerRemarkTextView,orderInfoTextView,
							sellerRemarkTextView,
							createTimeTextView;
	private ImageView buyerImageView;
	
	/**
	 * Raw status string from the parsed order, used only to pick the cancellation text.
	 */
	private String orderStatus;
	private String sellerImg;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Taken from the arguments so a fragment rebuilt through the no-argument constructor still
		// finds its order; arguments are therefore required.
		orderInfo = getArguments().getString("orderInfo");
		rootView = inflater.inflate(R.layout.fragment_seller_order_quick_pay_fail,
				container, false);
		
		// Runs after inflation because every view lookup goes through rootView.
		initValues();
		return rootView;
	}

	public SellerOrderQuickPayFailFragment() {

	}

	public SellerOrderQuickPayFailFragment(String orderInfo) {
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
		buyerImageView = (ImageView)rootView.findViewById(R.id.buyer_img);
		orderCodeTextView = (TextView)rootView.findViewById(R.id.order_code_text);
		createTimeTextView = (TextView)rootView.findViewById(R.id.create_time_text);
		depositTextView = (TextView)rootView.findViewById(R.id.deposit_text);
		buyerRemarkTextView = (TextView)rootView.findViewById(R.id.buyer_remarktext);
		sellerRemarkTextView = (TextView)rootView.findViewById(R.id.seller_remark_text);
		canceledTextView = (TextView)rootView.findViewById(R.id.canceled_text);
		orderInfoTextView = (TextView)rootView.findViewById(R.id.order_info_text);
		
		// Parsed once; the listeners read this object when they are clicked.
		orderDetail = new SellerOrderDetail(orderInfo);
		
		orderStatus = orderDetail.getOrderStatus();
		sellerImg = orderDetail.getBuyerImg();
		
		phoneLayout.setOnClickListener(listenerMobile);
		msgLayout.setOnClickListener(listenerMsg);
		// Only the contact and remark actions are wired here, with no finish or cancel action.
		sellerRemarkLayout.setOnClickListener(listenerSellerRemark);
		
		buyerNameTextView.setText(orderDetail.getBuyerName());
		orderCodeTextView.setText(orderDetail.getOrderCode());
		createTimeTextView.setText(orderDetail.getCreateTime());
		// A deposit of 50 displays as ￥50.
		depositTextView.setText("￥"+orderDetail.getDeposit());
		
		// Only the section heading depends on whether the order was a quick order.
		if(orderDetail.getIfQuick()){
			orderInfoTextView.setText("付款信息");
		}else{
			orderInfoTextView.setText("交易信息");
		}
        
		// Loads the buyer avatar with the default image on loading, empty URI or failure, cached
		// in memory and on disk.
		if (StringOperate.notNull(sellerImg)) {
			
			ImageLoader imageLoader = ImageLoader.getInstance();
			String imageUrl = "http://d.shop.example"+sellerImg;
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
		
		// A cancelled status gives a single line, a refunded status adds a second line saying the
		// held deposit was returned, and any other status leaves the text from the layout.
		switch (PersonalOrderItem.type(orderStatus)) {
			case PersonalOrderItem.TYPE_CANCLED://交易取消
				canceledTextView.setText("交易已取消");
				break;
			case PersonalOrderItem.TYPE_REFUNDED://已取消已退款
				canceledTextView.setText("交易已取消\n已退还托管订金");
				break;
			default:
				break;
		}
		
		// The buyer remark row is hidden entirely when the buyer left no remark.
		if(StringOperate.notNull(orderDetail.getBuyerRemark())){
			buyerRemarkLayout.setVisibility(View.VISIBLE);
			buyerRemarkTextView.setText(orderDetail.getBuyerRemark());
		}else{
			buyerRemarkLayout.setVisibility(View.GONE);
		}
		// The seller remark row stays visible and clickable even when empty.
		if(StringOperate.notNull(orderDetail.getSellerRemark()))
			sellerRemarkTextView.setText(orderDetail.getSellerRemark());
	}
	
	/**
	 * 发消息给买家
	 */
	private View.OnClickListener listenerMsg = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			
			// The intent carries no extras; the buyer's details are saved to OtherInfoShared
			// before startActivity.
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
			
			// Opens the dialer with the buyer's number filled in and does not place the call
			// itself.
			Intent intent = new Intent(Intent.ACTION_DIAL);
		    intent.setData(Uri.parse("tel:"+orderDetail.getBuyerMobile()));
		    
		    startActivity(intent);
			
		}
	};
	/**
	 * 卖家备注
	 */
	private View.OnClickListener listenerSellerRemark = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Passes the order id and the current seller remark to the remark screen.
			Intent intent = new Intent(getActivity(), AddRemarkActivity.class);
			intent.putExtra("order_id", orderDetail.getOrderId());
			intent.putExtra("remark", orderDetail.getSellerRemark());
			startActivity(intent);
		}
	};
	
}

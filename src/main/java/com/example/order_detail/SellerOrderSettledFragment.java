/*
 * Shows one settled seller order from a single order string. onCreateView takes the string from
 * the fragment arguments and inflates the layout, then hands off to initValues, which parses it
 * into a SellerOrderDetail, fills every field and attaches three click listeners. The listeners
 * are built with the instance but read orderDetail only when clicked, so they depend on initValues
 * having run. The chat click passes the buyer through OtherInfoShared, while the remark click uses
 * intent extras.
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
import com.example.item.SellerOrderDetail;
import com.example.shared_prefs.OtherInfoShared;
import com.example.tuier.AddRemarkActivity;
import com.example.tuier.ChatActivity;
import com.example.tuier.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * The string constructor sets orderInfo and keeps it in the fragment arguments, from which an
 * instance that the framework rebuilds through the no-argument constructor reads it back.
 */
@SuppressLint("ValidFragment")
public class SellerOrderSettledFragment extends Fragment{

	private View rootView;
	private SellerOrderDetail orderDetail;
	private String orderInfo;
	private RelativeLayout buyerRemarkLayout;//买家备注的Layout，如果为空，这个Layout不显示
	private RelativeLayout sellerRemarkLayout;//卖家备注的Layout，可以一直显示
	private RelativeLayout phoneLayout;//打电话的Layout
	private RelativeLayout msgLayout;//发消息的Layout
	private TextView buyerNameTextView;//买家姓名
	private ImageView buyerImageView;//买家头像
	private TextView orderCodeTextView;//订单编号
	private TextView createTimeTextView;//创建时间
	private TextView depositTextView;//订金
	private TextView orderInfoTextView;//交易信息or付款信息
	private TextView payMoneyStatusTextView;//付款金额or托管订金
	private TextView lastPayTextView;//尾款
	private TextView buyerRemarkTextView;//买家备注文本
	private TextView sellerRemarkTextView;//卖家备注文本
	/**
	 * Holds the buyer's image path taken from orderDetail; it is appended to a fixed host to form
	 * the avatar URL.
	 */
	private String sellerImg;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Read before inflating so initValues parses the same string whichever constructor made
		// this instance.
		orderInfo = getArguments().getString("orderInfo");
		//重新加载布局，重新初始化控件
		rootView = inflater.inflate(R.layout.fragment_seller_order_settled, container, false);
		// Must follow inflation, because every lookup inside goes through rootView.
		initValues();
		return rootView;
	}
	
	public SellerOrderSettledFragment(){}
	
	public SellerOrderSettledFragment(String orderInfo){
		this.orderInfo = orderInfo;
		Bundle args = new Bundle();
		args.putString("orderInfo", orderInfo);
		setArguments(args);
	}
	
	//本函数只可是在onCreateView之后调用
	private void initValues(){
		
		buyerRemarkLayout = (RelativeLayout) rootView.findViewById(R.id.remark_layout);
		sellerRemarkLayout = (RelativeLayout) rootView.findViewById(R.id.seller_remark_layout);
		phoneLayout = (RelativeLayout) rootView.findViewById(R.id.call_phone_layout);
		msgLayout = (RelativeLayout) rootView.findViewById(R.id.call_msg_layout);
		buyerNameTextView = (TextView) rootView.findViewById(R.id.buyer_name_text);
		buyerImageView = (ImageView) rootView.findViewById(R.id.buyer_img);
		orderCodeTextView = (TextView) rootView.findViewById(R.id.order_code_text);
		createTimeTextView = (TextView) rootView.findViewById(R.id.create_time_text);
		depositTextView = (TextView) rootView.findViewById(R.id.deposit_text);
		payMoneyStatusTextView = (TextView) rootView.findViewById(R.id.pay_money_status_text);
		lastPayTextView = (TextView) rootView.findViewById(R.id.last_pay_text);
		buyerRemarkTextView = (TextView) rootView.findViewById(R.id.buyer_remarktext);
		sellerRemarkTextView = (TextView) rootView.findViewById(R.id.seller_remark_text);
		orderInfoTextView = (TextView) rootView.findViewById(R.id.order_info_text);
		
		// Parsed once per view creation; every field shown below and every listener reads this
		// object.
		orderDetail = new SellerOrderDetail(orderInfo);
		sellerImg = orderDetail.getBuyerImg();
		//监听器
		phoneLayout.setOnClickListener(listenerMobile);
		msgLayout.setOnClickListener(listenerMsg);
		sellerRemarkLayout.setOnClickListener(listenerSellerRemark);
		
		buyerNameTextView.setText(orderDetail.getBuyerName());
		orderCodeTextView.setText(orderDetail.getOrderCode());
		createTimeTextView.setText(orderDetail.getCreateTime());
		// Prefixes the yuan sign to the raw deposit string, so a deposit of 50 shows as ￥50.
		depositTextView.setText("￥" + orderDetail.getDeposit());
		// The quick flag picks the label pair: quick orders show payment info and amount paid,
		// others show trade info and escrowed deposit.
		if (orderDetail.getIfQuick()) {
			orderInfoTextView.setText("付款信息");
			payMoneyStatusTextView.setText("付款金额");
		} else {
			orderInfoTextView.setText("交易信息");
			payMoneyStatusTextView.setText("托管订金");
		}
		
		//设置头像
		if(StringOperate.notNull(sellerImg)){
			// The avatar is requested only when StringOperate.notNull accepts the path; otherwise
			// the image view keeps what the layout gives it.
			String url = "http://images.example" + sellerImg;
			ImageLoader imageLoader = ImageLoader.getInstance();
			// The default user image covers loading, an empty URI and a failed load, and caching
			// lets a reopened order reuse the avatar.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.defaultuserimg)
			.showImageForEmptyUri(R.drawable.defaultuserimg)  // 设置图片Uri为空或是错误的时候显示的图片  
			.showImageOnFail(R.drawable.defaultuserimg)  // 设置图片加载/解码过程中错误时候显示的图片
			.cacheInMemory(true)//设置在内存中缓存
			.cacheOnDisk(true)//设置在外存中缓存
			.displayer(new RoundedBitmapDisplayer(200))  
			.build();
			imageLoader.displayImage(url, buyerImageView, options, null);
		}
		
		// Visibility is set in both branches, so the final-payment line shows only with a value; a
		// value of 30 gives the paid-balance message ending in ￥30.
		if (StringOperate.notNull(orderDetail.getLastPay())) {
			lastPayTextView.setVisibility(View.VISIBLE);
			lastPayTextView.setText("已成功支付尾款￥" + orderDetail.getLastPay());
		} else {
			lastPayTextView.setVisibility(View.GONE);
		}
		
		// Without a buyer remark the whole block is hidden, not just its text.
		if(StringOperate.notNull(orderDetail.getBuyerRemark())){
			buyerRemarkLayout.setVisibility(View.VISIBLE);
			buyerRemarkTextView.setText(orderDetail.getBuyerRemark());
		}else{
			buyerRemarkLayout.setVisibility(View.GONE);
		}
		
		// With no seller remark the text keeps the layout's default, and its layout stays visible
		// and clickable so a remark can still be added.
		if(StringOperate.notNull(orderDetail.getSellerRemark())){
			sellerRemarkTextView.setText(orderDetail.getSellerRemark());
		}
	}
	
	/*********************监听器************************/

	//点击事件监听器-进入聊天
	private View.OnClickListener listenerMsg = new View.OnClickListener(){

		@Override
		public void onClick(View arg0) {
			// The intent carries no extras; the buyer's id, name, mobile and image reach the chat
			// screen only through OtherInfoShared, written before it starts.
			Intent intent = new Intent(getActivity(),ChatActivity.class);
			OtherInfoShared otherInfoShared = new OtherInfoShared(getActivity());
			otherInfoShared.setOtherId(orderDetail.getBuyerId());
			otherInfoShared.setOtherName(orderDetail.getBuyerName());
			otherInfoShared.setOtherMobile(orderDetail.getBuyerMobile());
			otherInfoShared.setOtherImg(orderDetail.getBuyerImg());
			startActivity(intent);
		}};
		
	//点击事件监听器-打电话
	private View.OnClickListener listenerMobile = new View.OnClickListener(){//打电话的监听器
		
		@Override
		public void onClick(View arg0) {
			// ACTION_DIAL opens the dialer with the buyer's number filled in; the user still has
			// to place the call.
			Intent intent = new Intent(Intent.ACTION_DIAL);
			intent.setData(Uri.parse("tel:" + orderDetail.getBuyerMobile()));
			startActivity(intent);
		}
	};
	
	//点击事件监听器-添加备注
	private View.OnClickListener listenerSellerRemark = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Sends the order id and the current seller remark so the remark screen can start from
			// the existing text.
			Intent intent = new Intent(getActivity(), AddRemarkActivity.class);
			intent.putExtra("order_id", orderDetail.getOrderId());
			intent.putExtra("remark", orderDetail.getSellerRemark());
			startActivity(intent);
		}
	};
	
}

/*
 * Shows one seller order whose refund is not yet settled, using the same flow as the settled view
 * but a different layout and no final-payment line. onCreateView reads the order string from the
 * arguments, inflates the layout and calls initValues. That call parses the string once, fills the
 * buyer, code, time, deposit and remark fields and wires the chat, dial and remark listeners.
 * Those listeners read orderDetail at click time, so a click before initValues has run would find
 * it unset.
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
 * 订单的信息展示
 *
 */
@SuppressLint("ValidFragment")
public class SellerOrderUnrefundFragment extends Fragment{

	private View rootView;
	/**
	 * Rebuilt from orderInfo on each view creation and shared by initValues and all three
	 * listeners.
	 */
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
	private TextView buyerRemarkTextView;//买家备注文本
	private TextView sellerRemarkTextView;//卖家备注文本
	/**
	 * The buyer's image path, despite the name; it becomes the avatar URL suffix.
	 */
	private String sellerImg;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Taken from the arguments rather than the field, since an instance rebuilt through the
		// no-argument constructor never sets the field.
		orderInfo = getArguments().getString("orderInfo");
		//重新加载布局，重新初始化控件
		rootView = inflater.inflate(R.layout.fragment_seller_order_unrefunded, container, false);
		// Runs after inflation because each findViewById call inside needs rootView.
		initValues();
		return rootView;
	}
	
	/**
	 * orderInfo is set by the string constructor, which also keeps it in the fragment arguments.
	 * An instance that the framework rebuilds through this one reads it back from them.
	 */
	public SellerOrderUnrefundFragment(){}
	
	public SellerOrderUnrefundFragment(String orderInfo){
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
		payMoneyStatusTextView = (TextView) rootView.findViewById(R.id.pay_money_status_text);
		depositTextView = (TextView) rootView.findViewById(R.id.deposit_text);
		buyerRemarkTextView = (TextView) rootView.findViewById(R.id.buyer_remarktext);
		sellerRemarkTextView = (TextView) rootView.findViewById(R.id.seller_remark_text);
		orderInfoTextView = (TextView) rootView.findViewById(R.id.order_info_text);
		
		// Every value shown below and every later click comes from this single parse of orderInfo.
		orderDetail = new SellerOrderDetail(orderInfo);
		sellerImg = orderDetail.getBuyerImg();
		//监听器
		phoneLayout.setOnClickListener(listenerMobile);
		msgLayout.setOnClickListener(listenerMsg);
		sellerRemarkLayout.setOnClickListener(listenerSellerRemark);
		
		buyerNameTextView.setText(orderDetail.getBuyerName());
		orderCodeTextView.setText(orderDetail.getOrderCode());
		createTimeTextView.setText(orderDetail.getCreateTime());
		// The deposit string is shown as is after the yuan sign, for example 50 becomes ￥50.
		depositTextView.setText("￥" + orderDetail.getDeposit());
		// Quick orders get the payment-info and amount-paid labels; all others get trade-info and
		// escrowed-deposit labels.
		if (orderDetail.getIfQuick()) {
			orderInfoTextView.setText("付款信息");
			payMoneyStatusTextView.setText("付款金额");
		} else {
			orderInfoTextView.setText("交易信息");
			payMoneyStatusTextView.setText("托管订金");
		}
		
		//设置头像
		if(StringOperate.notNull(sellerImg)){
			// Reached only when StringOperate.notNull accepts the path, so an empty path leaves
			// the layout's own image in place.
			String url = "http://images.example" + sellerImg;
			ImageLoader imageLoader = ImageLoader.getInstance();
			// Loading, an empty URI and a failed decode all show the default user image; results
			// are cached in memory and on disk.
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
		
		// The buyer remark block is shown with its text or hidden whole.
		if(StringOperate.notNull(orderDetail.getBuyerRemark())){
			buyerRemarkLayout.setVisibility(View.VISIBLE);
			buyerRemarkTextView.setText(orderDetail.getBuyerRemark());
		}else{
			buyerRemarkLayout.setVisibility(View.GONE);
		}
		
		// No else branch: the seller remark layout stays visible so its click can still open the
		// remark screen.
		if(StringOperate.notNull(orderDetail.getSellerRemark())){
			sellerRemarkTextView.setText(orderDetail.getSellerRemark());
		}
	}
	
	/*********************监听器************************/

	//点击事件监听器-进入聊天
	private View.OnClickListener listenerMsg = new View.OnClickListener(){

		@Override
		public void onClick(View arg0) {
			// No extras are put on the intent; the buyer's details are written to OtherInfoShared
			// before the chat screen starts.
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
				// The dialer opens with the buyer's mobile number filled in and does not place the
				// call itself.
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse("tel:"+orderDetail.getBuyerMobile()));
				startActivity(intent);
			}
		};
	
	//点击事件监听器-添加备注
	private View.OnClickListener listenerSellerRemark = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The existing seller remark travels with the order id so the remark screen can show
			// it for editing.
			Intent intent = new Intent(getActivity(), AddRemarkActivity.class);
			intent.putExtra("order_id", orderDetail.getOrderId());
			intent.putExtra("remark", orderDetail.getSellerRemark());
			startActivity(intent);
		}
	};
	
}

/*
 * Shows the details of a canceled personal order from one order string, with links to the seller's
 * page and to placing the same order again. The string arrives in the constructor's arguments
 * Bundle. onCreateView reads it back, inflates the layout and calls initValues. initValues wraps
 * the string in a PersonalOrderDetail, fills the views from its getters, and picks labels and
 * visibility from the order status, payment mode and flags. The two click listeners read the
 * orderDetail field that initValues sets; they can only fire after it has run, because initValues
 * is what attaches them.
 */
package com.example.order_detail;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.etc.StringOperate;
import com.example.item.PersonalOrderDetail;
import com.example.item.PersonalOrderItem;
import com.example.tuier.BuyTimeCreateOrderActivity;
import com.example.tuier.R;
import com.example.tuier.SellerHomePageActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * The lint check is suppressed because this class has a constructor with arguments. orderInfo
 * is also kept in the arguments Bundle, so an instance that the framework rebuilds through the
 * no-arg constructor reads it back when its view is created.
 */
@SuppressLint("ValidFragment")
public class PersonalOrderCanceledFragment extends Fragment {
	
	/**
	 * Inflated layout root; initValues finds every view through it, so it has to be assigned
	 * before initValues is called.
	 */
	private View rootView;
	private String orderInfo;
	private String orderStatus;
	private String sellerImg;
	
	private RelativeLayout sellerLayout;
	private RelativeLayout remarkLayout;
	private TextView sellerNameTextView;
	private ImageView sellerImageView;
	private TextView orderCodeTextView;
	private TextView orderStatusTextView;
	private TextView createTimeTextView;
	private TextView payMoneyStatusTextView;
	private TextView depositTextView;
	private TextView remarkTextView;
	private TextView orderInfoTextView;
	private TextView reOrderTextView;
	private TextView ifVerifiedTextView;
	private TextView ifOursTextView;
	
	/**
	 * Shared by initValues and both click listeners; it stays null until onCreateView has run.
	 */
	private PersonalOrderDetail orderDetail;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Reads the arguments rather than the field, so an instance rebuilt through the no-arg
		// constructor still gets its order string.
		orderInfo = getArguments().getString("orderInfo");
		rootView = inflater.inflate(R.layout.fragment_personal_order_canceled,
				container, false);
		
		initValues();
		
		return rootView;
	}
	
	/**
	 * Used when the framework recreates the fragment; orderInfo stays null until onCreateView
	 * restores it from the arguments.
	 */
	public PersonalOrderCanceledFragment() {
		
	}
	public PersonalOrderCanceledFragment(String orderInfo) {
		this.orderInfo = orderInfo;
		Bundle args = new Bundle();
		args.putString("orderInfo", orderInfo);
		setArguments(args);
	}
	
	// 初始化各个变量
	private void initValues() {
		sellerLayout = (RelativeLayout) rootView.findViewById(R.id.seller_info_layout);
		remarkLayout = (RelativeLayout) rootView.findViewById(R.id.remark_layout);
		sellerNameTextView = (TextView) rootView.findViewById(R.id.seller_name_text);
		sellerImageView = (ImageView) rootView.findViewById(R.id.seller_img);
		orderCodeTextView = (TextView) rootView.findViewById(R.id.order_code_text);
		orderStatusTextView = (TextView) rootView.findViewById(R.id.order_status_text);
		createTimeTextView = (TextView) rootView.findViewById(R.id.create_time_text);
		payMoneyStatusTextView = (TextView) rootView.findViewById(R.id.pay_money_status_text);
		depositTextView = (TextView) rootView.findViewById(R.id.deposit_text);
		remarkTextView = (TextView) rootView.findViewById(R.id.remark_text);
		reOrderTextView = (TextView) rootView.findViewById(R.id.re_order_text);
		orderInfoTextView = (TextView) rootView.findViewById(R.id.order_info_text);
		ifVerifiedTextView = (TextView) rootView.findViewById(R.id.if_verified);
		ifOursTextView = (TextView) rootView.findViewById(R.id.if_ours);
		
		// Every value shown below comes from this one object, so a change to the order string
		// format affects all of them at once.
		orderDetail = new PersonalOrderDetail(orderInfo);
		
		orderStatus = orderDetail.getOrderStatus();
		sellerImg = orderDetail.getSellerImg();
		sellerNameTextView.setText(orderDetail.getSellerName());
		orderCodeTextView.setText(orderDetail.getOrderCode());
		createTimeTextView.setText(orderDetail.getCreateTime());
		// The deposit is shown exactly as the getter returns it, after a currency sign and with no
		// number formatting.
		depositTextView.setText("￥" + orderDetail.getDeposit());
		
		reOrderTextView.setOnClickListener(listenerReOrder);	// 再次下单
		sellerLayout.setOnClickListener(listenerSeller);		// 卖家主页
		
		// 加载卖家头像
		if(StringOperate.notNull(sellerImg)) {
			ImageLoader imageLoader = ImageLoader.getInstance();
			// sellerImg is appended directly to a fixed base with no separator added, so any
			// separator has to come from sellerImg itself.
			String imageUrl = "http://img.app.example" + sellerImg;
			DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.defaultuserimg)
			.showImageForEmptyUri(R.drawable.defaultuserimg)
			.showImageOnFail(R.drawable.defaultuserimg)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.displayer(new RoundedBitmapDisplayer(20))
			.build();
			// The default avatar covers loading, an empty URI and failure, and results are cached
			// in memory and on disk; when notNull rejects sellerImg, no request is made and the
			// layout's own image stays.
			imageLoader.displayImage(imageUrl, sellerImageView, options, null);
		}
		
		
		
		
		// Only the plain canceled type and the refunded type set a status text; any other type
		// leaves whatever text the layout defines.
		switch(PersonalOrderItem.type(orderStatus)) {
		// 已取消
		case PersonalOrderItem.TYPE_CANCLED:
			orderStatusTextView.setText("交易已取消");
			break;
		// 已取消并退还订金
		case PersonalOrderItem.TYPE_REFUNDED:
			orderStatusTextView.setText("交易已取消\n已退还托管订金");	
			break;
		}
		
		// 是否已认证
		if(orderDetail.getIfVerified())
			ifVerifiedTextView.setVisibility(View.VISIBLE);
		else
			ifVerifiedTextView.setVisibility(View.GONE);
		
		// 是否已付自己号
		if(orderDetail.getIfOurs())
			ifOursTextView.setVisibility(View.VISIBLE);
		else
			ifOursTextView.setVisibility(View.GONE);
		
		// 即时到账
		if(orderDetail.getIfQuick()) {
			// Quick-payment orders get payment wording and no re-order button, while deposit
			// orders get trade and deposit wording and keep the button visible.
			orderInfoTextView.setText("付款信息");
			payMoneyStatusTextView.setText("付款金额");
			
			reOrderTextView.setVisibility(View.GONE);
		}
		// 托管订金
		else {
			orderInfoTextView.setText("交易信息");
			payMoneyStatusTextView.setText("托管订金");
			reOrderTextView.setVisibility(View.VISIBLE);
		}
		
		
		// 备注
		if(StringOperate.notNull(orderDetail.getBuyerRemark())) {
			// When notNull rejects the buyer remark, the whole remark block is hidden so no empty
			// row is left.
			remarkLayout.setVisibility(View.VISIBLE);
			remarkTextView.setText(orderDetail.getBuyerRemark());
		}
		else
			remarkLayout.setVisibility(View.GONE);
	}
	
	// 再次下单
	private View.OnClickListener listenerReOrder = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Opens order creation prefilled with this order's seller id, seller name and deposit,
			// then finishes the host activity so Back does not return to the canceled order.
			Intent intent = new Intent(getActivity(), BuyTimeCreateOrderActivity.class);
			intent.putExtra(BuyTimeCreateOrderActivity.SELLER_ID, orderDetail.getSellerId());
			intent.putExtra(BuyTimeCreateOrderActivity.SELLER_NAME, orderDetail.getSellerName());
			intent.putExtra(BuyTimeCreateOrderActivity.DEPOSIT, orderDetail.getDeposit());
			startActivity(intent);
			getActivity().finish();
		}
	};
	
	// 卖家主页
	private View.OnClickListener listenerSeller = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Opens the seller's home page; the commented-order fragment uses the same "uid" and
			// "seller_name" extra keys.
			Intent intent = new Intent(getActivity(), SellerHomePageActivity.class);
			intent.putExtra("uid", orderDetail.getSellerId());
			intent.putExtra("seller_name", orderDetail.getSellerName());
			startActivity(intent);
		}
	};
}

/*
 * Shows an unfinished-then-canceled order to the seller. onCreateView reads the order string from
 * the fragment arguments, inflates the layout and calls initValues, which parses the string into a
 * SellerOrderDetail, fills the buyer, code, time, deposit and remark views, and picks the cancel
 * message from the order status. The three click listeners are field initializers and read
 * orderDetail only when tapped, so they depend on initValues having run first; they open the chat
 * screen, the phone dialer and the seller-remark editor.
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
 * Seller view of a canceled order, built from the order string given to the constructor. The lint
 * suppression permits that constructor. A fragment rebuilt by the framework goes through the empty
 * one and reads orderInfo back from its arguments.
 */
@SuppressLint("ValidFragment")
public class SellerOrderCanceledFragment extends Fragment {

	/**
	 * Root of the inflated layout; every findViewById in initValues searches inside it, so
	 * onCreateView must assign it before calling initValues.
	 */
	private View rootView;

	// 订单信息
	private String orderInfo;
	/**
	 * Parsed form of orderInfo, built in initValues and read later by all three listeners; it is
	 * null until the view has been created.
	 */
	private SellerOrderDetail orderDetail;

	// 订单信息
	private RelativeLayout buyerRemarkLayout, sellerRemarkLayout,
			phoneLayout, msgLayout;
	private TextView buyerNameTextView, orderCodeTextView, createTimeTextView,
			payMoneyStatusTextView, depositTextView, buyerRemarkTextView,
			sellerRemarkTextView, canceledTextView, orderInfoTextView;
	private ImageView buyerImageView;

	// 订单信息
	private String orderStatus;
	private String sellerImg;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Overwrites the field from the arguments bundle, so the value is the same whether the
		// one-argument or the empty constructor built this instance.
		orderInfo = getArguments().getString("orderInfo");
		rootView = inflater.inflate(R.layout.fragment_seller_order_canceled,
				container, false);
		initValues();

		return rootView;
	}

	public SellerOrderCanceledFragment() {

	}

	/**
	 * Puts the string under the key "orderInfo", the same key onCreateView reads back.
	 */
	public SellerOrderCanceledFragment(String info) {
		orderInfo = info;
		Bundle args = new Bundle();
		args.putString("orderInfo", info);
		setArguments(args);
	}

	/**
	 * Looks up all views first, then parses the order, then binds text and listeners, since
	 * binding needs both the views and orderDetail.
	 */
	private void initValues() {
		buyerRemarkLayout = (RelativeLayout) rootView
				.findViewById(R.id.remark_layout);
		sellerRemarkLayout = (RelativeLayout) rootView
				.findViewById(R.id.seller_remark_layout);
		phoneLayout = (RelativeLayout) rootView
				.findViewById(R.id.call_phone_layout);
		msgLayout = (RelativeLayout) rootView.findViewById(R.id.call_msg_layout);

		buyerNameTextView = (TextView) rootView
				.findViewById(R.id.buyer_name_text);
		buyerImageView = (ImageView) rootView.findViewById(R.id.buyer_img);
		orderCodeTextView = (TextView) rootView
				.findViewById(R.id.order_code_text);
		createTimeTextView = (TextView) rootView
				.findViewById(R.id.create_time_text);
		payMoneyStatusTextView = (TextView) rootView
				.findViewById(R.id.pay_money_status_text);
		depositTextView = (TextView) rootView.findViewById(R.id.deposit_text);
		buyerRemarkTextView = (TextView) rootView
				.findViewById(R.id.buyer_remarktext);
		sellerRemarkTextView = (TextView) rootView
				.findViewById(R.id.seller_remark_text);
		canceledTextView = (TextView) rootView.findViewById(R.id.canceled_text);
		orderInfoTextView = (TextView) rootView.findViewById(R.id.order_info_text);

		// Parsed again on every view creation, so a rebuilt view re-reads the stored string.
		orderDetail = new SellerOrderDetail(orderInfo);
		orderStatus = orderDetail.getOrderStatus();
		// Holds the buyer's image path despite the field name; it drives the avatar load below.
		sellerImg = orderDetail.getBuyerImg();

		phoneLayout.setOnClickListener(listenerMobile);
		msgLayout.setOnClickListener(listenerMsg);
		sellerRemarkLayout.setOnClickListener(listenerSellerRemark);

		buyerNameTextView.setText(orderDetail.getBuyerName());
		orderCodeTextView.setText(orderDetail.getOrderCode());
		createTimeTextView.setText(orderDetail.getCreateTime());
		// Prefixes the deposit with a currency sign, e.g. a deposit of "50" shows as "￥50".
		depositTextView.setText("￥" + orderDetail.getDeposit());
		// getIfQuick only chooses which pair of labels the section header and amount caption get;
		// the amount shown is the deposit in both cases.
		if (orderDetail.getIfQuick()) {
			orderInfoTextView.setText("付款信息");
			payMoneyStatusTextView.setText("付款金额");
		} else {
			orderInfoTextView.setText("交易信息");
			payMoneyStatusTextView.setText("托管订金");
		}
		
		// The image is requested only when StringOperate.notNull accepts the path; otherwise the
		// ImageView keeps whatever the layout gives it.
		if (StringOperate.notNull(sellerImg)) {
			ImageLoader imageLoader = ImageLoader.getInstance();
			String imageUrl = "http://img.shop.example" + sellerImg;
			// The default avatar covers loading, an empty URI and a failed load; caching in memory
			// and on disk lets a reopened order reuse the picture, and the displayer rounds
			// corners with a 200 px radius.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.defaultuserimg)
					.showImageForEmptyUri(R.drawable.defaultuserimg)
					.showImageOnFail(R.drawable.defaultuserimg)

					.cacheInMemory(true).cacheOnDisk(true)
					.displayer(new RoundedBitmapDisplayer(200)).build();
			imageLoader.displayImage(imageUrl, buyerImageView, options, null);
		}
		
		// Maps the status string to a type constant; only the canceled and refunded types change
		// the text, any other type leaves the layout's own text.
		switch (PersonalOrderItem.type(orderStatus)) {
		case PersonalOrderItem.TYPE_CANCLED:
			canceledTextView.setText("交易已取消");
			break;
		case PersonalOrderItem.TYPE_REFUNDED:
			// A refunded order gets a second line stating that the held deposit was returned.
			canceledTextView.setText("交易已取消" + "\n" + "已退还托管订金");
			break;
		default:
			break;
		}

		// The buyer remark row is hidden entirely when there is no remark.
		if (StringOperate.notNull(orderDetail.getBuyerRemark())) {
			buyerRemarkLayout.setVisibility(View.VISIBLE);
			buyerRemarkTextView.setText(orderDetail.getBuyerRemark());
		} else {
			buyerRemarkLayout.setVisibility(View.GONE);
		}

		// The seller remark row is never hidden, because it carries the tap target for editing the
		// remark; its text is only filled when a remark exists.
		if (StringOperate.notNull(orderDetail.getSellerRemark())) {
			sellerRemarkTextView.setText(orderDetail.getSellerRemark());
		}
	}

	/**
	 * The chat partner is handed over through OtherInfoShared, not intent extras; all four setters
	 * run before startActivity.
	 */
	private View.OnClickListener listenerMsg = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// 联系买家
			Intent intent = new Intent(getActivity(), ChatActivity.class);
			OtherInfoShared otherInfoShared = new OtherInfoShared(getActivity());
			otherInfoShared.setOtherId(orderDetail.getBuyerId());
			otherInfoShared.setOtherName(orderDetail.getBuyerName());
			otherInfoShared.setOtherMobile(orderDetail.getBuyerMobile());
			otherInfoShared.setOtherImg(orderDetail.getBuyerImg());
			startActivity(intent);
		}
	};

	/**
	 * ACTION_DIAL opens the dialer with the buyer's number filled in and leaves placing the call
	 * to the user.
	 */
	private View.OnClickListener listenerMobile = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// 拨打电话
			Intent intent = new Intent(Intent.ACTION_DIAL);
			intent.setData(Uri.parse("tel:"
					+ orderDetail.getBuyerMobile()));
			startActivity(intent);
		}
	};

	/**
	 * Sends the order id and the current seller remark, which may be null, to AddRemarkActivity;
	 * the remark shown here only changes when the view is rebuilt and initValues runs again.
	 */
	private View.OnClickListener listenerSellerRemark = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), AddRemarkActivity.class);
			intent.putExtra("order_id", orderDetail.getOrderId());
			intent.putExtra("remark", orderDetail.getSellerRemark());
			startActivity(intent);
		}
	};

}

/*
 * Shows a completed, reviewed order to the seller. onCreateView reads the order string from the
 * arguments, inflates the layout and calls initValues, which parses it into a SellerOrderDetail,
 * binds the buyer and payment views, and additionally decodes the buyer's review from a nested
 * JSON string into a star value and a text. The final payment line and the review text appear or
 * fall back depending on which values are present. The click listeners read orderDetail when
 * tapped, so initValues must have run first.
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

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Seller view of a commented order, built from the order string given to the constructor. A
 * fragment rebuilt by the framework goes through the empty constructor and reads orderInfo back
 * from its arguments.
 */
@SuppressLint("ValidFragment")
public class SellerOrderCommentedFragment extends Fragment {

	/**
	 * Root of the inflated layout; all view lookups in initValues depend on onCreateView setting
	 * it first.
	 */
	private View rootView;

	// 订单信息
	private String orderInfo;
	/**
	 * Built in initValues and shared with the three listeners; null before the view exists.
	 */
	private SellerOrderDetail orderDetail;

	// 订单信息
	private RelativeLayout buyerRemarkLayout, sellerRemarkLayout,
			phoneLayout, msgLayout;
	private TextView buyerNameTextView, orderCodeTextView, createTimeTextView,
			payMoneyStatusTextView, depositTextView, lastPayTextView,
			buyerRemarkTextView, sellerRemarkTextView, commentTextView,
			commentDescTextView, orderInfoTextView;
	private ImageView buyerImageView;

	// 订单信息
	private String sellerImg, comment, commentStar, commentDesc;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Reads the string back from the arguments, so both constructors lead to the same value
		// here.
		orderInfo = getArguments().getString("orderInfo");
		rootView = inflater.inflate(R.layout.fragment_seller_order_commented,
				container, false);
		initValues();

		return rootView;
	}

	public SellerOrderCommentedFragment() {

	}

	/**
	 * Stores the string under "orderInfo", the key onCreateView reads.
	 */
	public SellerOrderCommentedFragment(String info) {
		orderInfo = info;
		Bundle args = new Bundle();
		args.putString("orderInfo", info);
		setArguments(args);
	}

	/**
	 * View lookups come first, then parsing of the order and the review, then binding, since
	 * binding needs both.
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
		lastPayTextView = (TextView) rootView.findViewById(R.id.last_pay_text);
		buyerRemarkTextView = (TextView) rootView
				.findViewById(R.id.buyer_remarktext);
		sellerRemarkTextView = (TextView) rootView
				.findViewById(R.id.seller_remark_text);
		commentTextView = (TextView) rootView.findViewById(R.id.comment_text);
		commentDescTextView = (TextView) rootView
				.findViewById(R.id.comment_desc_text);
		orderInfoTextView = (TextView) rootView.findViewById(R.id.order_info_text);

		orderDetail = new SellerOrderDetail(orderInfo);
		sellerImg = orderDetail.getBuyerImg();
		comment = orderDetail.getComment();

		phoneLayout.setOnClickListener(listenerMobile);
		msgLayout.setOnClickListener(listenerMsg);
		sellerRemarkLayout.setOnClickListener(listenerSellerRemark);

		buyerNameTextView.setText(orderDetail.getBuyerName());
		orderCodeTextView.setText(orderDetail.getOrderCode());
		createTimeTextView.setText(orderDetail.getCreateTime());
		// The deposit is shown with a currency sign, e.g. "80" becomes "￥80".
		depositTextView.setText("￥" + orderDetail.getDeposit());
		// Only the labels depend on getIfQuick; the amount shown is the deposit either way.
		if (orderDetail.getIfQuick()) {
			orderInfoTextView.setText("付款信息");
			payMoneyStatusTextView.setText("付款金额");
		} else {
			orderInfoTextView.setText("交易信息");
			payMoneyStatusTextView.setText("托管订金");
		}

		// Example: a comment of {"star":"5","content":"good"} sets commentStar to "5" and
		// commentDesc to "good"; if "content" is missing, getString throws after star was already
		// read, so the star still shows and the description falls back to the default text.
		if (StringOperate.notNull(comment)) {
			JSONTokener commentTokener = new JSONTokener(comment);
			JSONObject commentObject;
			try {
				commentObject = (JSONObject) commentTokener.nextValue();
				commentStar = commentObject.getString("star");
				commentDesc = commentObject.getString("content");
			} catch (JSONException e) {
				// On a parse failure the stack trace is printed and both review fields keep what
				// they had, null on a first run.
				e.printStackTrace();
			}
		}

		// The avatar is loaded only for a path StringOperate.notNull accepts; the default image
		// covers loading, empty URI and failure, and the displayer rounds corners with a 200 px
		// radius.
		if (StringOperate.notNull(sellerImg)) {
			ImageLoader imageLoader = ImageLoader.getInstance();
			String imageUrl = "http://img.shop.example" + sellerImg;
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.defaultuserimg)
					.showImageForEmptyUri(R.drawable.defaultuserimg)
					.showImageOnFail(R.drawable.defaultuserimg)

					.cacheInMemory(true).cacheOnDisk(true)
					.displayer(new RoundedBitmapDisplayer(200)).build();
			imageLoader.displayImage(imageUrl, buyerImageView, options, null);
		}

		// The final payment line shows only when a value exists, e.g. a last pay of "120" yields
		// text ending in "￥120"; otherwise the view is removed from layout.
		if (StringOperate.notNull(orderDetail.getLastPay())) {
			lastPayTextView.setVisibility(View.VISIBLE);
			lastPayTextView.setText("已成功支付尾款￥"
					+ orderDetail.getLastPay());
		} else {
			lastPayTextView.setVisibility(View.GONE);
		}

		// Buyer remark row is hidden when there is no remark.
		if (StringOperate.notNull(orderDetail.getBuyerRemark())) {
			buyerRemarkLayout.setVisibility(View.VISIBLE);
			buyerRemarkTextView.setText(orderDetail.getBuyerRemark());
		} else {
			buyerRemarkLayout.setVisibility(View.GONE);
		}

		// The seller remark row stays visible as the tap target for editing; only its text depends
		// on a remark existing.
		if (StringOperate.notNull(orderDetail.getSellerRemark())) {
			sellerRemarkTextView.setText(orderDetail.getSellerRemark());
		}

		// getCommentRate turns the star value into display text; with no star the layout's own
		// text stays.
		if (StringOperate.notNull(commentStar)) {
			commentTextView.setText(StringOperate.getCommentRate(commentStar));
		}

		if (StringOperate.notNull(commentDesc)) {
			commentDescTextView.setText(commentDesc);
		} else {
			// With no review text, a fixed default-review message is shown instead of leaving the
			// view empty.
			commentDescTextView.setText("系统默认评价");
		}
	}

	/**
	 * The chat partner goes to ChatActivity through OtherInfoShared rather than intent extras, and
	 * all four values are written before startActivity.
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
	 * ACTION_DIAL opens the dialer with the buyer's number filled in; the user still places the
	 * call.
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
	 * Passes the order id and the current seller remark, possibly null, to AddRemarkActivity; the
	 * remark text here refreshes only when initValues runs again.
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

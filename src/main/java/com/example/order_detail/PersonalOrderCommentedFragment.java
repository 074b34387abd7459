/*
 * Shows the details of a completed personal order that carries a comment, including its rating and
 * text. The order string travels through the arguments Bundle: onCreateView reads it back, and
 * initValues builds a PersonalOrderDetail from it and fills the views. The comment is itself a
 * JSON string, which initValues parses into a star value and a description before showing them,
 * falling back to a default message when there is no description. The status line set at the end
 * depends only on whether the order used quick payment. The seller listener reads the orderDetail
 * field assigned during initValues.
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
import com.example.tuier.R;
import com.example.tuier.SellerHomePageActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The lint check is suppressed because this class has a constructor with arguments. orderInfo is
 * also kept in the arguments, so a fragment rebuilt through the no-arg constructor reads it back.
 */
@SuppressLint("ValidFragment")
public class PersonalOrderCommentedFragment extends Fragment {
	
	private View rootView;
	private String orderInfo;
	/**
	 * Raw JSON text of the comment; commentStar and commentDesc are parsed out of it in initValues
	 * and stay null if it is absent or unreadable.
	 */
	private String comment;
	private String commentStar;
	private String commentDesc;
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
	private TextView lastPayTextView;
	private TextView remarkTextView;
	private TextView commentTextView;
	private TextView commentDescTextView;
	private TextView orderInfoTextView;
	private TextView ifVerifiedTextView;
	private TextView ifOursTextView;
	
	private PersonalOrderDetail orderDetail;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Read from the arguments rather than the field, so a fragment recreated through the
		// no-arg constructor still has its order string.
		orderInfo = getArguments().getString("orderInfo");
		rootView = inflater.inflate(R.layout.fragment_personal_order_commented,
				container, false);
		
		initValues();
		
		return rootView;
	}
	
	/**
	 * Framework constructor; orderInfo is filled in from the arguments in onCreateView.
	 */
	public PersonalOrderCommentedFragment() {
		
	}
	public PersonalOrderCommentedFragment(String orderInfo) {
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
		lastPayTextView = (TextView) rootView.findViewById(R.id.last_pay_text);
		remarkTextView = (TextView) rootView.findViewById(R.id.remark_text);
		commentTextView = (TextView) rootView.findViewById(R.id.comment_text);
		commentDescTextView = (TextView) rootView.findViewById(R.id.comment_desc_text);
		orderInfoTextView = (TextView) rootView.findViewById(R.id.order_info_text);
		ifVerifiedTextView = (TextView) rootView.findViewById(R.id.if_verified);
		ifOursTextView = (TextView) rootView.findViewById(R.id.if_ours);
		
		orderDetail = new PersonalOrderDetail(orderInfo);
		
		sellerImg = orderDetail.getSellerImg();
		// Kept as text here and parsed further down; when notNull rejects it, parsing is skipped
		// entirely.
		comment = orderDetail.getComment();
		sellerNameTextView.setText(orderDetail.getSellerName());
		orderCodeTextView.setText(orderDetail.getOrderCode());
		createTimeTextView.setText(orderDetail.getCreateTime());
		depositTextView.setText("￥" + orderDetail.getDeposit());
		
		sellerLayout.setOnClickListener(listenerSeller);		// 卖家主页
		
		// 即时到账
		if(orderDetail.getIfQuick()){
			// The same quick-payment flag later picks the status text: a payment-success message
			// for quick orders, or a completed-and-deposit-paid-to-seller message otherwise.
			orderInfoTextView.setText("付款信息");
			payMoneyStatusTextView.setText("付款金额");
		}
		// 托管订金
		else {
			orderInfoTextView.setText("交易信息");
			payMoneyStatusTextView.setText("托管订金");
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
		
		// 解析评价内容
		if(StringOperate.notNull(comment)) {
			// For {"star":"5","content":"good"}, this sets commentStar to "5" and commentDesc to
			// "good". getString throws on a missing key, so a comment with "star" but no "content"
			// keeps the star and leaves the description null. A JSONException is only printed.
			// With commentStar still null, the rating view keeps its layout text, and a null
			// description falls back to the default message.
			JSONTokener commentTokener = new JSONTokener(comment);
			JSONObject commentObject;
			try {
				commentObject = (JSONObject) commentTokener.nextValue();
				commentStar = commentObject.getString("star");
				commentDesc = commentObject.getString("content");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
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
			// Uses the default avatar while loading, for an empty URI and on failure, with memory
			// and disk caching; no request is made when notNull rejects sellerImg.
			imageLoader.displayImage(imageUrl, sellerImageView, options, null);
		}
		
		// 显示尾款信息
		if(StringOperate.notNull(orderDetail.getLastPay()))	{
			// The final-payment line is shown only when a last-pay value exists, after a success
			// prefix and a currency sign; otherwise the line is hidden.
			lastPayTextView.setVisibility(View.VISIBLE);
			lastPayTextView.setText("已成功支付尾款￥" + orderDetail.getLastPay());
		}
		else
			lastPayTextView.setVisibility(View.GONE);
		
		// 备注
		if(StringOperate.notNull(orderDetail.getBuyerRemark())) {
			// When notNull rejects the buyer remark, the whole remark block is hidden so no empty
			// row is left.
			remarkLayout.setVisibility(View.VISIBLE);
			remarkTextView.setText(orderDetail.getBuyerRemark());
		}
		else
			remarkLayout.setVisibility(View.GONE);
		
		// 评价
		if(StringOperate.notNull(commentStar))
			commentTextView.setText(StringOperate.getCommentRate(commentStar));
		// 评价描述
		if(StringOperate.notNull(commentDesc))
			commentDescTextView.setText(commentDesc);
		else
			commentDescTextView.setText("没有评价描述");
		
		// 根据支付模式显示交易状态
		if(orderDetail.getIfQuick())
			orderStatusTextView.setText("付款成功");
		else
			orderStatusTextView.setText("已确认完成\n托管订金已支付给卖家");
	}
	
	// 卖家主页
	private View.OnClickListener listenerSeller = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Opens the seller's home page; the canceled-order fragment uses the same "uid" and
			// "seller_name" extra keys.
			Intent intent = new Intent(getActivity(), SellerHomePageActivity.class);
			intent.putExtra("uid", orderDetail.getSellerId());
			intent.putExtra("seller_name", orderDetail.getSellerName());
			startActivity(intent);
		}
	};
}

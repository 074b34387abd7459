/*
 * Shows a seller's read-only view of an order after quick payment. onCreateView takes the raw
 * order string from the fragment arguments, and initValues parses it into a SellerOrderDetail,
 * binds it to the views and wires three click listeners. The optional buyer comment is a second
 * JSON string that initValues parses into a star value and a text. The listeners use orderDetail,
 * which initValues assigns, so they work only after the view has been created.
 */
package com.example.order_detail;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
 * The lint suppression is needed for the one-argument constructor; that constructor also copies
 * its value into the argument Bundle, so a fragment the framework recreates through the
 * no-argument constructor still finds it in onCreateView.
 */
@SuppressLint("ValidFragment")
public class SellerOrderQuickPaySuccessFragment extends Fragment{
	
	private View rootView;
	/**
	 * Raw order text handed to SellerOrderDetail; onCreateView reads it again from the arguments.
	 */
	private String orderInfo;
	//控件
	private RelativeLayout buyerRemarkLayout;
	private RelativeLayout phoneLayout;
	private RelativeLayout msgLayout;
	private RelativeLayout commentLayout;
	private RelativeLayout sellerRemarkLayout;
	private TextView buyerNameTextView;
	private TextView orderCodeTextView;
	private ImageView buyerImageView;
	private TextView createTimeTextView;
	private TextView depositTextView;
	private TextView buyerRemarkTextView;
	private TextView sellerRemarkTextView;
	private TextView commentTextView;
	private TextView commentDescTextView;
	private TextView orderInfoTextView;

	
	/**
	 * Parsed order; read by initValues and by every click listener.
	 */
	private SellerOrderDetail orderDetail;
	private String sellerImg;
	/**
	 * Raw comment JSON; commentStar and commentDesc stay null when it is empty or fails to parse.
	 */
	private String comment;
	private String commentStar;
	private String commentDesc;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Precondition: the fragment must be created with arguments holding "orderInfo". The
		// no-argument constructor alone sets none, so getArguments() would return null here.
		orderInfo = getArguments().getString("orderInfo");
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.fragment_seller_order_quick_pay_success, container, false);
		initValues();
		return rootView;
	}

	/**
	 * Kept for the framework, which recreates fragments through a public no-argument constructor.
	 */
	public SellerOrderQuickPaySuccessFragment(){
		
	}
	
	public SellerOrderQuickPaySuccessFragment(String orderInfo){
		this.orderInfo = orderInfo;
		Bundle args = new Bundle();
		args.putString("orderInfo", orderInfo);
		setArguments(args);
	}
	
	private void initValues(){
		buyerRemarkLayout = (RelativeLayout) rootView.findViewById(R.id.remark_layout);
		sellerRemarkLayout = (RelativeLayout) rootView.findViewById(R.id.seller_remark_layout);
		commentLayout = (RelativeLayout) rootView.findViewById(R.id.comment_layout);
		phoneLayout = (RelativeLayout) rootView.findViewById(R.id.call_phone_layout);
		msgLayout = (RelativeLayout) rootView.findViewById(R.id.call_msg_layout);
		
		buyerNameTextView = (TextView) rootView.findViewById(R.id.buyer_name_text);
		buyerImageView = (ImageView) rootView.findViewById(R.id.buyer_img);
		orderCodeTextView = (TextView) rootView.findViewById(R.id.order_code_text);
		createTimeTextView = (TextView) rootView.findViewById(R.id.create_time_text);
		depositTextView = (TextView) rootView.findViewById(R.id.deposit_text);
		buyerRemarkTextView = (TextView) rootView.findViewById(R.id.buyer_remarktext);
		sellerRemarkTextView = (TextView) rootView.findViewById(R.id.seller_remark_text);
		commentTextView = (TextView) rootView.findViewById(R.id.comment_text);
		commentDescTextView = (TextView) rootView.findViewById(R.id.comment_desc_text);
		orderInfoTextView = (TextView) rootView.findViewById(R.id.order_info_text);
		
		orderDetail = new SellerOrderDetail(orderInfo);
		// Holds the buyer's image path, taken from getBuyerImg.
		sellerImg = orderDetail.getBuyerImg();
		comment = orderDetail.getComment();
		
		//设置点击事件
		phoneLayout.setOnClickListener(listenerMobile);
		msgLayout.setOnClickListener(listenerMsg);
		sellerRemarkLayout.setOnClickListener(listenerSellerRemark);
		//加载数据
		buyerNameTextView.setText(orderDetail.getBuyerName());
		orderCodeTextView.setText(orderDetail.getOrderCode());
		createTimeTextView.setText(orderDetail.getCreateTime());
		// The deposit is shown after a yuan sign, so "50" becomes "￥50".
		depositTextView.setText("￥" + orderDetail.getDeposit());
		if(orderDetail.getIfQuick()){
			orderInfoTextView.setText("付款信息");
		}
		else{
			orderInfoTextView.setText("交易信息");
		}
		//确定是否有评价，无则隐藏评价布局
		if(StringOperate.notNull(comment)){
			JSONTokener commentTokener = new JSONTokener(comment);
			try {
				JSONObject commentObject = (JSONObject) commentTokener.nextValue();
				// getString throws when a key is missing. For {"star":"5"} the star is kept,
				// "content" throws, and commentDesc stays null, so the default description is
				// shown.
				commentStar = commentObject.getString("star");
				commentDesc = commentObject.getString("content");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			commentLayout.setVisibility(View.VISIBLE);
		}
		else{
			commentLayout.setVisibility(View.GONE);
		}
		//显示买家头像
		if(StringOperate.notNull(sellerImg)){
			ImageLoader imageLoader = ImageLoader.getInstance();  
	        // The stored image value is a path that gets appended to the image host.
	        String imageUrl = "http://d.shop.example" + sellerImg;
	  
	        // The default avatar covers loading, an empty URI and failure. Results are cached in
	        // memory and on disk and drawn with a corner radius of 200.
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
		
		if(StringOperate.notNull(commentStar)){
			commentTextView.setText(StringOperate.getCommentRate(commentStar));
		}
		//评论
		if(StringOperate.notNull(commentDesc)){
			commentDescTextView.setText(commentDesc);
		}
		else{
			commentDescTextView.setText("系统默认评价");
		}
	}
	//联系买家
	private OnClickListener listenerMsg = new OnClickListener(){

		@Override
		public void onClick(View arg0) {
			// The chat intent carries no extras. Instead, the buyer's id, name, mobile and image
			// are written to OtherInfoShared before the activity starts.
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
			// ACTION_DIAL only opens the dialer with the number filled in and places no call.
			Intent intent = new Intent(Intent.ACTION_DIAL);
			intent.setData(Uri.parse("tel:" + orderDetail.getBuyerMobile()));
			startActivity(intent);
		}
		
	};
	
	private OnClickListener listenerSellerRemark = new OnClickListener(){

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(),AddRemarkActivity.class);
			// Sends the order id and the current seller remark, which may be null, to the remark
			// editor.
			intent.putExtra("order_id", orderDetail.getOrderId());
			intent.putExtra("remark", orderDetail.getSellerRemark());
			startActivity(intent);
		}
		
	};
	
}

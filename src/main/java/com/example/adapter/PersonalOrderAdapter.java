/*
 * Binds a list of PersonalOrderItem orders to ListView rows, with one row layout for each order
 * state. getItemViewType returns each item's getType(), and getView switches on that code. Each
 * case inflates a row or reuses one, caches its child views in a holder stored as the view tag,
 * and then fills in the seller avatar through ImageLoader, a status label, the seller name and the
 * deposit. Row buttons do no work themselves: each posts a Message to the constructor's Handler,
 * with a code in arg1 and the row position in a Bundle under "posision", so the Handler's owner
 * carries out the action. The list, Activity and Handler are held by reference and shared with the
 * caller.
 */
package com.example.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.etc.StringOperate;
import com.example.item.PersonalOrderItem;
import com.example.tuier.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Silences the lint check for repeated findViewById calls with the same id, which the not-paid
 * case makes for R.id.seller_img.
 */
@SuppressLint("CutPasteId")
public class PersonalOrderAdapter extends BaseAdapter{

	/**
	 * Status labels written into orderStatusTextView. getView chooses among them by type code and,
	 * for some types, by getIfQuick(); ORDER_REFUNDED and ORDER_CANCELED hold the same text, so
	 * refunded and canceled rows show the same label.
	 */
	public static final String ORDER_DEPOSIT_NOT_PAID="订金未托管";
	public static final String ORDER_DEPOSIT_PAID="订金已托管";
	public static final String ORDER_REFUNDED="交易已取消";
	public static final String ORDER_SETTLED="已确认完成";
	public static final String ORDER_UNREFUND="卖家拒绝退款";
	public static final String ORDER_QUICK_FAIL="付款失败";
	public static final String ORDER_QUICK_SUCCESS="付款成功";
	public static final String ORDER_REFUNDING="等待卖家退款";
	public static final String ORDER_CANCELED="交易已取消";
	
	/**
	 * The caller's list itself, not a copy, so edits the caller makes to it appear after
	 * notifyDataSetChanged. A null list gives getCount() of 0, so the ListView then never calls
	 * getView, which reads the list without a null check.
	 */
	private List<PersonalOrderItem> list;
	/**
	 * Used only for getLayoutInflater when a row has to be inflated.
	 */
	private Activity activity;
	/**
	 * Receives every button tap as a Message; onClick calls sendMessage on it directly, so it must
	 * be non-null by the time any row button can be tapped.
	 */
	private Handler handler;
	/**
	 * Built once in the constructor and shared by every avatar load: a default picture while
	 * loading, for an empty URI and on failure, cached in memory and on disk, with corners rounded
	 * at radius 10.
	 */
	private DisplayImageOptions userImgOptions;

	
	/**
	 * Stores the three collaborators and builds the avatar display options once, so getView does
	 * not rebuild them for each row.
	 */
	public PersonalOrderAdapter(ArrayList<PersonalOrderItem> list,
			Activity activity,Handler handler) {
		super();
		this.list = list;
		this.activity = activity;
		this.handler=handler;
		//用户头像显示选项
		userImgOptions=new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.defaultuserimg)
				.showImageForEmptyUri(R.drawable.defaultuserimg).showImageOnFail(R.drawable.defaultuserimg)
				.cacheInMemory(true).cacheOnDisk(true).displayer(new RoundedBitmapDisplayer(10))
				.build();
	}
	/**
	 * 数据项数量
	 */
	@Override
	public int getCount() {
		// Returns 0 for a null list, so the ListView asks for no rows at all.
		return list!=null?list.size():0;
	}
	
	/**
	 * 对应位置上的数据内容
	 */
	@Override
	public Object getItem(int posision) {
		// Returns null rather than throwing when the list is null or the position is at or past
		// its end; with three items, for example, position 2 gives the last item and position 3
		// gives null.
		return list!=null&&posision<list.size()?list.get(posision):null;
	}
	/**
	 * 对应位置的Item的id
	 */
	@Override
	public long getItemId(int posision) {
		// The position doubles as the id, so an id stays tied to an order only while the list
		// order stays the same.
		return posision;
	}
	/**
	 * 对应位置上Item的type
	 */
	@Override
	public int getItemViewType(int posision) {
		// The item's own type code picks the row layout. ListView recycles views only between rows
		// with the same code, and that keeps the holder casts in getView valid. With no item, the
		// BaseAdapter default is returned.
		return list!=null&&posision<list.size()?list.get(posision).getType():super.getItemViewType(posision);
	}
	/**
	 * Must be greater than every value getType() can return, since ListView keeps a separate
	 * recycle pool for each type code.
	 */
	@Override
	public int getViewTypeCount() {
		return PersonalOrderItem.TYPE_COUNT;
	}
	@SuppressLint("CutPasteId")
	@Override
	public View getView(final int posision, View convertView, ViewGroup parent) {
		// The click listeners capture this copy of the position. They are set again on every bind,
		// so a recycled row reports the position it now shows, not the one it was first built for.
		final int POSISION=posision;
		int type=getItemViewType(posision);
		// Each case runs in the same order: get a holder from a reused view or inflate a fresh
		// row, then overwrite every field the row shows, because a recycled convertView still
		// carries the previous order's text, image and listeners.
		switch (type) {
		case PersonalOrderItem.TYPE_NOT_PAID:
			NotPaidHolder notPaidHolder=null;
			if(convertView==null){
				convertView=activity.getLayoutInflater().inflate(R.layout.item_personal_order_not_paid, null);
				notPaidHolder=new NotPaidHolder();
				// sellerImg and sellerImageView are looked up with the same id and so point to the
				// same ImageView; the binding below goes through sellerImageView.
				notPaidHolder.sellerImg=(ImageView)convertView.findViewById(R.id.seller_img);//显示商家头像
				notPaidHolder.orderStatusTextView=(TextView)convertView.findViewById(R.id.order_status_text);//显示订单状态
				notPaidHolder.sellerNameTextView=(TextView)convertView.findViewById(R.id.seller_name_text);//显示商家名称
				notPaidHolder.sellerImageView=(ImageView)convertView.findViewById(R.id.seller_img);//显示商家头像
				notPaidHolder.depositTextView=(TextView)convertView.findViewById(R.id.deposit_text);//显示订金数额
				notPaidHolder.payButton=(Button)convertView.findViewById(R.id.pay_button);//支付按钮
				convertView.setTag(notPaidHolder);
			}else {
				notPaidHolder=(NotPaidHolder)convertView.getTag();
			}
			String sellerImg0=list.get(posision).getSellerImg();//显示商家头像
			// A path that StringOperate.notNull accepts is appended to the image host prefix.
			// Otherwise null is passed, so the loader shows the default avatar from
			// showImageForEmptyUri instead of leaving the old picture in a recycled view.
			if (StringOperate.notNull(sellerImg0)) {
				ImageLoader.getInstance().displayImage(
						"http://images.example" + sellerImg0,
						notPaidHolder.sellerImageView, userImgOptions, null);
			} else {
				ImageLoader.getInstance().displayImage(null,
						notPaidHolder.sellerImageView, userImgOptions, null);
			}
			// Quick-payment orders in this state show the payment-failed label, and the button
			// below gets the retry-payment text; other orders show the deposit-not-escrowed label
			// and the pay-and-escrow text.
			if (list.get(posision).getIfQuick()) {
				notPaidHolder.orderStatusTextView.setText(ORDER_QUICK_FAIL);
			} else {
				notPaidHolder.orderStatusTextView
						.setText(ORDER_DEPOSIT_NOT_PAID);
			}
			notPaidHolder.sellerNameTextView.setText(list.get(posision)
					.getSellerName());//显示商家名称
			
			// The deposit gets a yuan sign in front of it; a prePay of 200, for example, is shown
			// as ￥200.
			notPaidHolder.depositTextView.setText("￥"+list.get(posision).getPrePay());//显示订金数额
			
			if (list.get(posision).getIfQuick()) {
				notPaidHolder.payButton.setText("重新付款");
			}else{
				notPaidHolder.payButton.setText("支付并托管");
			}
			//支付按钮
			notPaidHolder.payButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Code 10 in arg1 marks a tap on the pay button. Every button puts the
					// position under the same "posision" key, so the receiver reads it the same
					// way whatever the code.
					Message msg=new Message();
					msg.arg1=10;
					Bundle bundle=new Bundle();
					bundle.putInt("posision", POSISION);
					msg.setData(bundle);					
					handler.sendMessage(msg);
				}
			});
            break;
		// Paid orders get two actions: the finish button sends code 20 and the pay-balance button
		// sends code 70, both with the row position.
		case PersonalOrderItem.TYPE_PAID:
			PaidHolder paidHolder=null;
			if(convertView==null){
				convertView=activity.getLayoutInflater().inflate(R.layout.item_presonal_order_paid, null);
				paidHolder=new PaidHolder();
				paidHolder.orderStatusTextView=(TextView)convertView.findViewById(R.id.order_status_text);//显示订单状态
				paidHolder.orderFlagTextView=(TextView)convertView.findViewById(R.id.order_flag_text);//显示分隔标志
				paidHolder.sellerNameTextView=(TextView)convertView.findViewById(R.id.seller_name_text);//显示商家名称
				paidHolder.sellerImageView=(ImageView)convertView.findViewById(R.id.seller_img);//显示商家头像
				paidHolder.depositTextView=(TextView)convertView.findViewById(R.id.deposit_text);//显示订金数额
				paidHolder.finishButton=(Button)convertView.findViewById(R.id.finish);//确认完成按钮
				paidHolder.lastPayButton=(Button)convertView.findViewById(R.id.pay_last);//支付尾款按钮
				convertView.setTag(paidHolder);
			}else {
				paidHolder=(PaidHolder)convertView.getTag();
			}
			String sellerImg1=list.get(posision).getSellerImg();//显示商家头像
			if (StringOperate.notNull(sellerImg1)) {
				ImageLoader.getInstance().displayImage(
						"http://images.example" + sellerImg1,
						paidHolder.sellerImageView, userImgOptions, null);
			} else {
				ImageLoader.getInstance().displayImage(null,
						paidHolder.sellerImageView, userImgOptions, null);
			}
			paidHolder.orderStatusTextView.setText(ORDER_DEPOSIT_PAID);//显示订单状态
			// The separator flag is hidden here, while TYPE_UNREFUND shows it on the same layout.
			// It is set on every bind, not only when the row is inflated.
			paidHolder.orderFlagTextView.setVisibility(View.GONE);
			paidHolder.sellerNameTextView.setText(list.get(posision).
					getSellerName());//显示商家名称
			paidHolder.depositTextView.setText("￥"+list.get(posision).getPrePay());//显示订金数额
			//确认完成按钮
			paidHolder.finishButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Message msg=new Message();
					Bundle bundle=new Bundle();
					// Code 20 marks the finish button in all three types that use PaidHolder.
					msg.arg1=20;
					bundle.putInt("posision", POSISION);
					msg.setData(bundle);
					handler.sendMessage(msg);
				}
			});
			//支付尾款按钮
			paidHolder.lastPayButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Message msg=new Message();
					Bundle bundle=new Bundle();
					// Code 70 marks the pay-balance button in all three types that use PaidHolder.
					msg.arg1=70;
					bundle.putInt("posision", POSISION);
					msg.setData(bundle);
					handler.sendMessage(msg);
				}
			});
		    break;
		// Inflates the same layout and sets the same labels and button codes as TYPE_PAID.
		// orderFlagTextView is never looked up here, so the flag keeps the visibility the layout
		// declares.
		case PersonalOrderItem.TYPE_FINISH:
			PaidHolder paidQuickHolder=null;
			if(convertView==null){
				convertView=activity.getLayoutInflater().inflate(R.layout.item_presonal_order_paid, null);
				paidQuickHolder=new PaidHolder();
				paidQuickHolder.orderStatusTextView=(TextView)convertView.findViewById(R.id.order_status_text);//显示订单状态
				paidQuickHolder.sellerNameTextView=(TextView)convertView.findViewById(R.id.seller_name_text);//显示商家名称
				paidQuickHolder.sellerImageView=(ImageView)convertView.findViewById(R.id.seller_img);//显示商家头像
				paidQuickHolder.depositTextView=(TextView)convertView.findViewById(R.id.deposit_text);//显示订金数额
				paidQuickHolder.finishButton=(Button)convertView.findViewById(R.id.finish);//确认完成按钮
				paidQuickHolder.lastPayButton=(Button)convertView.findViewById(R.id.pay_last);//支付尾款按钮
				convertView.setTag(paidQuickHolder);
			}else {
				paidQuickHolder=(PaidHolder)convertView.getTag();
			}
			String sellerImg2=list.get(posision).getSellerImg();//显示商家头像
			if (StringOperate.notNull(sellerImg2)) {
				ImageLoader.getInstance().displayImage(
						"http://images.example" + sellerImg2,
						paidQuickHolder.sellerImageView, userImgOptions, null);
			} else {
				ImageLoader.getInstance().displayImage(null,
						paidQuickHolder.sellerImageView, userImgOptions, null);
			}
			paidQuickHolder.orderStatusTextView.setText(ORDER_DEPOSIT_PAID);//显示订单状态
			paidQuickHolder.sellerNameTextView.setText(list.get(posision).
					getSellerName());//显示商家名称
			paidQuickHolder.depositTextView.setText("￥"+list.get(posision).getPrePay());//显示订金数额
			//确认完成按钮
			paidQuickHolder.finishButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Message msg=new Message();
					Bundle bundle=new Bundle();
					msg.arg1=20;
					bundle.putInt("posision", POSISION);
					msg.setData(bundle);
					handler.sendMessage(msg);
				}
			});
			//支付尾款按钮
			paidQuickHolder.lastPayButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Message msg=new Message();
					Bundle bundle=new Bundle();
					msg.arg1=70;
					bundle.putInt("posision", POSISION);
					msg.setData(bundle);
					handler.sendMessage(msg);
				}
			});
			break;
		// Same layout, labels and button codes as TYPE_PAID. The only difference is that the
		// separator flag is made visible.
		case PersonalOrderItem.TYPE_UNREFUND:
			PaidHolder paidFlagHolder=null;
			if(convertView==null){
				convertView=activity.getLayoutInflater().inflate(R.layout.item_presonal_order_paid, null);
				paidFlagHolder=new PaidHolder();
				paidFlagHolder.orderStatusTextView=(TextView)convertView.findViewById(R.id.order_status_text);//显示订单状态
				paidFlagHolder.orderFlagTextView=(TextView)convertView.findViewById(R.id.order_flag_text);//显示分隔标志
				paidFlagHolder.sellerNameTextView=(TextView)convertView.findViewById(R.id.seller_name_text);//显示商家名称
				paidFlagHolder.sellerImageView=(ImageView)convertView.findViewById(R.id.seller_img);//显示商家头像
				paidFlagHolder.depositTextView=(TextView)convertView.findViewById(R.id.deposit_text);//显示订金数额
				paidFlagHolder.finishButton=(Button)convertView.findViewById(R.id.finish);//确认完成按钮
				paidFlagHolder.lastPayButton=(Button)convertView.findViewById(R.id.pay_last);//支付尾款按钮
				convertView.setTag(paidFlagHolder);
			}else {
				paidFlagHolder=(PaidHolder)convertView.getTag();
			}
			String sellerImg8=list.get(posision).getSellerImg();//显示商家头像
			if (StringOperate.notNull(sellerImg8)) {
				ImageLoader.getInstance().displayImage(
						"http://images.example" + sellerImg8,
						paidFlagHolder.sellerImageView, userImgOptions, null);
			} else {
				ImageLoader.getInstance().displayImage(null,
						paidFlagHolder.sellerImageView, userImgOptions, null);
			}
			paidFlagHolder.orderStatusTextView.setText(ORDER_DEPOSIT_PAID);//显示订单状态
			// Paired with the GONE in the TYPE_PAID case; this is what marks these rows apart on
			// the shared layout.
			paidFlagHolder.orderFlagTextView.setVisibility(View.VISIBLE);
			paidFlagHolder.sellerNameTextView.setText(list.get(posision).
					getSellerName());//显示商家名称
			paidFlagHolder.depositTextView.setText("￥"+list.get(posision).getPrePay());//显示订金数额
			//确认完成按钮
			paidFlagHolder.finishButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Message msg=new Message();
					Bundle bundle=new Bundle();
					msg.arg1=20;
					bundle.putInt("posision", POSISION);
					msg.setData(bundle);
					handler.sendMessage(msg);
				}
			});
			//支付尾款按钮
			paidFlagHolder.lastPayButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Message msg=new Message();
					Bundle bundle=new Bundle();
					msg.arg1=70;
					bundle.putInt("posision", POSISION);
					msg.setData(bundle);
					handler.sendMessage(msg);
				}
			});
			break;
        // Settled orders show both amounts and a comment button, which sends code 50.
        case PersonalOrderItem.TYPE_SETTLED:
        	SettledHolder settledHolder=null;
			if(convertView==null){
				convertView=activity.getLayoutInflater().inflate(R.layout.item_personal_order_to_comment, null);
				settledHolder=new SettledHolder();
				settledHolder.orderStatusTextView=(TextView)convertView.findViewById(R.id.order_status_text);//显示订单状态
				settledHolder.depositTextView=(TextView)convertView.findViewById(R.id.deposit_text);//显示订金数额
				settledHolder.lastPayTextView=(TextView)convertView.findViewById(R.id.last_pay_text);//显示尾金数额
				settledHolder.sellerNameTextView=(TextView)convertView.findViewById(R.id.seller_name_text);//显示商家名称
				settledHolder.sellerImageView=(ImageView)convertView.findViewById(R.id.seller_img);//显示商家头像
				settledHolder.comment=(Button)convertView.findViewById(R.id.comment);//评价按钮
				convertView.setTag(settledHolder);
			}else {
				settledHolder=(SettledHolder)convertView.getTag();
			}
			String sellerImg3=list.get(posision).getSellerImg();//显示商家头像
			if (StringOperate.notNull(sellerImg3)) {
				ImageLoader.getInstance().displayImage(
						"http://images.example" + sellerImg3,
						settledHolder.sellerImageView, userImgOptions, null);
			} else {
				ImageLoader.getInstance().displayImage(null,
						settledHolder.sellerImageView, userImgOptions, null);
			}
			
			// Quick-payment orders show the payment-success label; the others show the
			// confirmed-complete label.
			if (list.get(posision).getIfQuick()) {
				settledHolder.orderStatusTextView.setText(ORDER_QUICK_SUCCESS);
			}else{
				settledHolder.orderStatusTextView.setText(ORDER_SETTLED);//显示订单状态
			}
			
			
			settledHolder.sellerNameTextView.setText(list.get(posision)
					.getSellerName());//显示商家名称
			settledHolder.depositTextView.setText("￥"+list.get(posision).getPrePay());//显示订金数额
			// The balance line appears only when StringOperate.notNull accepts getLastPay(); a
			// lastPay of 300, for example, is shown as 支付尾款￥300. Otherwise the line is hidden, so
			// a recycled row doesn't keep another order's balance.
			if (StringOperate.notNull(list.get(posision).getLastPay())) {
				settledHolder.lastPayTextView.setVisibility(View.VISIBLE);
				settledHolder.lastPayTextView.setText("支付尾款￥"+list.get(posision).getLastPay()); //显示尾金数量
			} else {
				settledHolder.lastPayTextView.setVisibility(View.GONE);
			}
			//评价按钮
			settledHolder.comment.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Message msg=new Message();
					// Code 50 marks a tap on the comment button.
					msg.arg1=50;						
					Bundle bundle=new Bundle();
					bundle.putInt("posision", POSISION);
					msg.setData(bundle);
					handler.sendMessage(msg);
				}
			});
            break;	
        // Display-only row with no buttons, so it never sends a message to the Handler.
        case PersonalOrderItem.TYPE_REFUNDED:
        	RefundedHolder refundedHolder=null;
			if(convertView==null){
				convertView=activity.getLayoutInflater().inflate(R.layout.item_personal_order_refunded, null);
				refundedHolder=new RefundedHolder();
				refundedHolder.orderStatusTextView=(TextView)convertView.findViewById(R.id.order_status_text);//显示订单状态
				refundedHolder.sellerNameTextView=(TextView)convertView.findViewById(R.id.seller_name_text);//显示商家名称
				refundedHolder.sellerImageView=(ImageView)convertView.findViewById(R.id.seller_img);//显示商家头像
				refundedHolder.depositTextView=(TextView)convertView.findViewById(R.id.deposit_text);//显示订金数额
				convertView.setTag(refundedHolder);
			}else {
				refundedHolder=(RefundedHolder)convertView.getTag();
			}
			String sellerImg4=list.get(posision).getSellerImg();//显示商家头像
			if (StringOperate.notNull(sellerImg4)) {
				ImageLoader.getInstance().displayImage(
						"http://images.example" + sellerImg4,
						refundedHolder.sellerImageView, userImgOptions, null);
			} else {
				ImageLoader.getInstance().displayImage(null,
						refundedHolder.sellerImageView, userImgOptions, null);
			}
			refundedHolder.orderStatusTextView.setText(ORDER_REFUNDED);//显示订单状态
			refundedHolder.sellerNameTextView.setText(list.get(posision)
					.getSellerName());//显示商家名称
			refundedHolder.depositTextView.setText("￥"+list.get(posision).getPrePay());//显示订金数额
			break;
	    // Display-only row like the refunded one, differing only in layout and in showing
	    // ORDER_REFUNDING.
	    case PersonalOrderItem.TYPE_REFUNDING:
	    	RefundingHolder refundingHolder=null;
			if(convertView==null){
				convertView=activity.getLayoutInflater().inflate(R.layout.item_personal_order_refunding, null);
				refundingHolder=new RefundingHolder();
				refundingHolder.orderStatusTextView=(TextView)convertView.findViewById(R.id.order_status_text);//显示订单状态
				refundingHolder.sellerNameTextView=(TextView)convertView.findViewById(R.id.seller_name_text);//显示商家名称
				refundingHolder.sellerImageView=(ImageView)convertView.findViewById(R.id.seller_img);//显示商家头像
				refundingHolder.depositTextView=(TextView)convertView.findViewById(R.id.deposit_text);//显示订金数额
				convertView.setTag(refundingHolder);
			}else {
				refundingHolder=(RefundingHolder)convertView.getTag();
			}
			String sellerImg5=list.get(posision).getSellerImg();//显示商家头像
			if (StringOperate.notNull(sellerImg5)) {
				ImageLoader.getInstance().displayImage(
						"http://images.example" + sellerImg5,
						refundingHolder.sellerImageView, userImgOptions, null);
			} else {
				ImageLoader.getInstance().displayImage(null,
						refundingHolder.sellerImageView, userImgOptions, null);
			}
			refundingHolder.orderStatusTextView.setText(ORDER_REFUNDING);//显示订单状态
			refundingHolder.sellerNameTextView.setText(list.get(posision)
					.getSellerName());//显示商家名称
			refundingHolder.depositTextView.setText("￥"+list.get(posision).getPrePay());//显示订金数额
	    	break;
	    // Completed orders that already have a comment: same status and amount logic as
	    // TYPE_SETTLED, plus a rating parsed from the item's comment.
	    case PersonalOrderItem.TYPE_COMMENTED:
	    	CommentedHolder commentedHolder=null;
			if(convertView==null){
				convertView=activity.getLayoutInflater().inflate(R.layout.item_personal_order_commented, null);
				commentedHolder=new CommentedHolder();
				commentedHolder.orderStatusTextView=(TextView)convertView.findViewById(R.id.order_status_text);//显示订单状态
				commentedHolder.depositTextView=(TextView)convertView.findViewById(R.id.deposit_text);//显示订金数额
				commentedHolder.lastPayTextView=(TextView)convertView.findViewById(R.id.last_pay_text);//显示尾金数额
				commentedHolder.commentTextView=(TextView)convertView.findViewById(R.id.comment_text);//显示评价
				commentedHolder.sellerNameTextView=(TextView)convertView.findViewById(R.id.seller_name_text);//显示商家名称
				commentedHolder.sellerImageView=(ImageView)convertView.findViewById(R.id.seller_img);//显示商家头像
				convertView.setTag(commentedHolder);
			}else {
				commentedHolder=(CommentedHolder)convertView.getTag();
			}
			String sellerImg6=list.get(posision).getSellerImg();//显示商家头像
			if (StringOperate.notNull(sellerImg6)) {
				ImageLoader.getInstance().displayImage(
						"http://images.example" + sellerImg6,
						commentedHolder.sellerImageView, userImgOptions, null);
			} else {
				ImageLoader.getInstance().displayImage(null,
						commentedHolder.sellerImageView, userImgOptions, null);
			}
			String star="";//评分
			// Expected to be a JSON object whose "star" field holds the rating that is passed to
			// StringOperate.getCommentRate.
			String comment=list.get(posision).getComment();//返回的订单评论的json数据
			
			if (list.get(posision).getIfQuick()) {
				commentedHolder.orderStatusTextView.setText(ORDER_QUICK_SUCCESS);
			}else{
				commentedHolder.orderStatusTextView.setText(ORDER_SETTLED);//显示订单状态
			}
			commentedHolder.sellerNameTextView.setText(list.get(posision)
					.getSellerName());//显示商家名称
			commentedHolder.depositTextView.setText("￥"+list.get(posision).getPrePay());//显示订金数额
			if (StringOperate.notNull(list.get(posision).getLastPay())) {
				commentedHolder.lastPayTextView.setVisibility(View.VISIBLE);
				commentedHolder.lastPayTextView.setText("支付尾款￥"+list.get(posision).getLastPay()); //显示尾金数量
			} else {
				commentedHolder.lastPayTextView.setVisibility(View.GONE);
			}
			// Cleared before parsing, so a row whose comment is empty or won't parse doesn't show
			// the rating of the order it was recycled from.
			commentedHolder.commentTextView.setText("");
			if (StringOperate.notNull(comment)) {
				JSONTokener commentTokener=new JSONTokener(comment);				
				try {
					// For a comment of {"star":"4"}, star becomes "4" and the text becomes the
					// already-rated label, a space, and getCommentRate("4").
					JSONObject commentJson=(JSONObject) commentTokener.nextValue();					
					star=commentJson.getString("star");//返回评分
					commentedHolder.commentTextView.setText("已评价 "+
							StringOperate.getCommentRate(star));
				} catch (JSONException e) {
					// On malformed JSON or a missing "star" key, the exception is only logged.
					// commentTextView then stays empty.
					e.printStackTrace();
				}
			}
			break;
	    // Display-only row for canceled orders; its status text is the same as for refunded
	    // orders.
	    case PersonalOrderItem.TYPE_CANCLED:
           CanceledHolder canceledHolder=null;
			if(convertView==null){
				convertView=activity.getLayoutInflater().inflate(R.layout.item_personal_order_canceled, null);
				canceledHolder=new CanceledHolder();
				canceledHolder.orderStatusTextView=(TextView)convertView.findViewById(R.id.order_status_text);//显示订单状态
				canceledHolder.sellerNameTextView=(TextView)convertView.findViewById(R.id.seller_name_text);//显示商家名称
				canceledHolder.sellerImageView=(ImageView)convertView.findViewById(R.id.seller_img);//显示商家头像
				canceledHolder.depositTextView=(TextView)convertView.findViewById(R.id.deposit_text);//显示订金数额
				convertView.setTag(canceledHolder);
			}else {
				canceledHolder=(CanceledHolder)convertView.getTag();
			}
			String sellerImg7=list.get(posision).getSellerImg();//显示商家头像
			if (StringOperate.notNull(sellerImg7)) {
				ImageLoader.getInstance().displayImage(
						"http://images.example" + sellerImg7,
						canceledHolder.sellerImageView, userImgOptions, null);
			} else {
				ImageLoader.getInstance().displayImage(null,
						canceledHolder.sellerImageView, userImgOptions, null);
			}
			canceledHolder.orderStatusTextView.setText(ORDER_CANCELED);//显示订单状态
			canceledHolder.sellerNameTextView.setText(list.get(posision)
					.getSellerName());//显示商家名称
			canceledHolder.depositTextView.setText("￥"+list.get(posision).getPrePay());//显示订金数额
			break;
	    // Placeholder row: inflates an empty layout and binds no data. A new NullHolder is made on
	    // each call and, for a reused view, replaced by the one in its tag.
	    case PersonalOrderItem.TYPE_NULL:
	    	NullHolder nullHolder=new NullHolder();
	    	if(convertView==null){
				convertView=activity.getLayoutInflater().inflate(R.layout.item_null, null);
				convertView.setTag(nullHolder);
			}else {
				nullHolder=(NullHolder)convertView.getTag();
			}	    	
	    	break;
	     // Any type code without a case gets the bad_item layout, so an unknown state still yields
	     // a row instead of a null view.
	     default:
	    	BadHolder badHolder=new BadHolder();
	    	if(convertView==null){
				convertView=activity.getLayoutInflater().inflate(R.layout.bad_item, null);
				convertView.setTag(badHolder);
			}else {
				badHolder=(BadHolder)convertView.getTag();
			}
	    	break;
		}
		// Never null: every branch either reuses convertView or inflates a new one.
		return convertView;
	}

	/**
	 * Child views of a not-paid row. Kept in the row's tag, so findViewById runs only when the row
	 * is first inflated.
	 */
	static class NotPaidHolder{
		public ImageView sellerImg;//显示商家头像
		public TextView orderStatusTextView;//显示订单状态
		public TextView sellerNameTextView;//显示商家名称
		public ImageView sellerImageView;//显示商家头像
		public TextView depositTextView;//显示订金数额
		public Button payButton;//支付按钮
	}

	/**
	 * Shared by TYPE_PAID, TYPE_FINISH and TYPE_UNREFUND, all of which inflate
	 * item_presonal_order_paid; their distinct type codes still keep their recycled views apart.
	 */
	static class PaidHolder{
		public TextView orderStatusTextView;//显示订单状态
		public TextView orderFlagTextView;//显示分隔标志
		public TextView sellerNameTextView;//显示商家名称
		public ImageView sellerImageView;//显示商家头像
		public TextView depositTextView;//显示订金数额
		public Button finishButton;//确认完成按钮
		public Button lastPayButton;//支付尾款按钮
	}

	static class UnRefundHolder{
		public TextView orderStatusTextView;//显示订单状态
		public TextView orderFlagTextView;//显示分隔标志
		public TextView sellerNameTextView;//显示商家名称
		public ImageView sellerImageView;//显示商家头像
		public TextView depositTextView;//显示订金数额
		public Button finishButton;//确认完成按钮
		public Button lastPayButton;//支付尾款按钮
	}

	/**
	 * Holder for settled rows; lastPayTextView's visibility is set on every bind, and comment
	 * carries the listener that sends code 50.
	 */
	static class SettledHolder{
		public TextView orderCodeTextView;//显示订单编号
		public TextView orderStatusTextView;//显示订单状态
		public TextView sellerNameTextView;//显示商家名称
		public ImageView sellerImageView;//显示商家头像
		public TextView depositTextView;//显示订金数额
		public TextView lastPayTextView;//显示尾金数额
		public Button comment;//评价按钮
	}

	/**
	 * Like the settled holder but without a button; commentTextView receives the label built from
	 * the parsed rating.
	 */
	static class CommentedHolder{
		public TextView orderStatusTextView;//显示订单状态
		public TextView sellerNameTextView;//显示商家名称
		public ImageView sellerImageView;//显示商家头像
		public TextView depositTextView;//显示订金数额
		public TextView lastPayTextView;//显示尾金数额
		public TextView commentTextView;//显示评论
	}

	/**
	 * Holds only the four fields shared by all row types; the same shape is used for refunding and
	 * canceled rows.
	 */
	static class RefundedHolder{
		public TextView orderStatusTextView;//显示订单状态
		public TextView sellerNameTextView;//显示商家名称
		public ImageView sellerImageView;//显示商家头像
		public TextView depositTextView;//显示订金数额
	}

	static class RefundingHolder{
		public TextView orderStatusTextView;//显示订单状态
		public TextView sellerNameTextView;//显示商家名称
		public ImageView sellerImageView;//显示商家头像
		public TextView depositTextView;//显示订金数额
	}

	static class CanceledHolder{
		public TextView orderStatusTextView;//显示订单状态
		public TextView sellerNameTextView;//显示商家名称
		public ImageView sellerImageView;//显示商家头像
		public TextView depositTextView;//显示订金数额
	}
	
	/**
	 * Empty marker holder; rows of this type have nothing to bind.
	 */
	static class NullHolder{
		
	}

	/**
	 * Empty marker holder for the fallback row, which also binds nothing.
	 */
	static class BadHolder{
	
	}
}

/*
 * Turns a list of SellerOrderItem records into seller-side order rows for an Android list, with
 * one layout per order state. getItemViewType reads each item's type, and getView switches on it
 * to inflate that state's layout, or to reuse a recycled row of the same type. It then caches the
 * child views in a holder stored as the view tag and fills in the buyer avatar, status label,
 * buyer name and deposit. Avatars load through the shared ImageLoader singleton, and the quick-pay
 * flag on an item changes which status label is shown.
 */
package com.example.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.etc.StringOperate;
import com.example.item.SellerOrderItem;
import com.example.tuier.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

public class SellerOrderAdapter extends BaseAdapter {

    public static final String POSISION = "posision";

    /**
     * Status labels shown on rows. Some constants hold the same text: ORDER_REFUNDING equals
     * ORDER_PAID and ORDER_COMMENTED equals ORDER_SETTELED, so rows in those states show identical
     * labels.
     */
    public static final String ORDER_PAID = "订金已托管";
    public static final String ORDER_NOT_PAID = "订金未托管";
    public static final String ORDER_QUICK_SUCCESS = "付款成功";
    public static final String ORDER_QUICK_FAIL = "付款失败";
    public static final String ORDER_SETTELED = "已确认完成";
    public static final String ORDER_COMMENTED = "已确认完成";
    public static final String ORDER_REFUNDING = "订金已托管";
    public static final String ORDER_REFUNDED = "交易取消";
    public static final String ORDER_UNREFUND = "已拒绝取消交易";

    /**
     * Held by reference as passed in, so changes the caller makes to the list appear on the next
     * refresh. It may be null: getCount, getItem and getItemViewType check for that, while getView
     * indexes it directly and relies on being called only for positions below getCount().
     */
    private List<SellerOrderItem> list;
    /**
     * Used only to get the layout inflater for new rows.
     */
    private Activity activity;

    public SellerOrderAdapter(ArrayList<SellerOrderItem> list, Activity activity) {
	this.list = list;
	this.activity = activity;
    }

    @Override
    public int getCount() {
	// A null list reports zero rows, so the list asks for no views at all.
	return list != null ? list.size() : 0;
    }

    @Override
    public Object getItem(int posision) {
	// Returns null for a null list or a position at or past the end, e.g. position 3 in a 3-item
	// list.
	return list != null && posision < list.size() ? list.get(posision) : null;
    }

    @Override
    public long getItemId(int posision) {
	// The id is just the position, so ids shift when items are inserted or removed.
	return posision;
    }

    @Override
    public int getItemViewType(int posision) {
	// The item's own type drives both layout choice and view recycling. It must be at least 0 and
	// below getViewTypeCount(), because the list keeps recycled views per type. Past the end, the
	// BaseAdapter default type is returned.
	return list != null && posision < list.size() ? list.get(posision).getType() : super.getItemViewType(posision);
    }

    @Override
    public int getViewTypeCount() {
	// Must be larger than every type value any item can return, or the list's recycler fails when
	// it files a view under that type.
	return SellerOrderItem.TYPE_COUNT;
    }

    @Override
    public View getView(int posision, View convertView, ViewGroup parent) {
	// The list hands back as convertView only a view that was created for this same type. That is
	// why each branch below can cast the tag to the holder class it set when inflating.
	int type = getItemViewType(posision);
	switch (type) {
	case SellerOrderItem.TYPE_NOT_PAID: // 订金未托管
	    NotPaidHolder notPaidholder;
	    // New row: inflate once and look up the child views once. Later binds then skip
	    // findViewById by reading the holder from the tag.
	    if (convertView == null) {
		convertView = activity.getLayoutInflater().inflate(R.layout.item_seller_order_not_paid, null);

		notPaidholder = new NotPaidHolder();
		notPaidholder.orderStatusTextView = (TextView) convertView.findViewById(R.id.order_status_text);
		notPaidholder.buyerNameTextView = (TextView) convertView.findViewById(R.id.buyer_name_text);
		notPaidholder.buyerImg = (ImageView) convertView.findViewById(R.id.buyer_img);
		notPaidholder.depositTextView = (TextView) convertView.findViewById(R.id.deposit_text);
		convertView.setTag(notPaidholder);
	    } else {
		notPaidholder = (NotPaidHolder) convertView.getTag();
	    }

	    // 设置头像与订单状态
	    String nimgurl = list.get(posision).getBuyerImg();
	    boolean ifQuick = list.get(posision).getIfQuick();
	    // The avatar path is relative. It is loaded only when StringOperate.notNull accepts it,
	    // and the default user image is shown otherwise.
	    if (StringOperate.notNull(nimgurl)) {
		ImageLoader imageLoader = ImageLoader.getInstance();
		// The full URL is the image host prefix plus the stored path, e.g. a path "/u/1.jpg" is
		// appended directly after the prefix.
		String url = "http://images.example" + nimgurl;
		// The default user image covers loading, empty URI and failure. Bitmaps are cached in
		// memory and on disk, and are drawn with rounded corners of radius 200 px, which turns
		// small avatars into circles.
		DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.userimage)
			.showImageForEmptyUri(R.drawable.userimage).showImageOnFail(R.drawable.userimage).cacheInMemory(true).cacheOnDisk(true)
			.displayer(new RoundedBitmapDisplayer(200)).build();
		imageLoader.displayImage(url, notPaidholder.buyerImg, options, null);
	    } else {
		// A recycled row may still have a download pending from its previous item. Cancelling it
		// stops that image from landing on this row after the default is set.
		ImageLoader.getInstance().cancelDisplayTask(notPaidholder.buyerImg);
		notPaidholder.buyerImg.setImageResource(R.drawable.userimage);
	    }

	    // For quick-pay orders in the not-paid state, the label reports a failed payment instead
	    // of an unpaid deposit.
	    if (ifQuick) {
		notPaidholder.orderStatusTextView.setText(ORDER_QUICK_FAIL);
	    } else {
		notPaidholder.orderStatusTextView.setText(ORDER_NOT_PAID);
	    }
	    notPaidholder.buyerNameTextView.setText(list.get(posision).getBuyerName());
	    // The deposit is shown as the yen sign followed by the pre-pay value, e.g. 50 becomes
	    // "￥50".
	    notPaidholder.depositTextView.setText("￥" + list.get(posision).getPrePay());
	    break;

	// TYPE_FINISH has no branch of its own and falls through, so finished orders render exactly
	// like paid ones.
	case SellerOrderItem.TYPE_FINISH:
	case SellerOrderItem.TYPE_PAID: // 订金已托管
	    PaidHolder paidHolder;
	    if (convertView == null) {
		convertView = activity.getLayoutInflater().inflate(R.layout.item_seller_order_paid, null);

		paidHolder = new PaidHolder();
		paidHolder.orderStatusTextView = (TextView) convertView.findViewById(R.id.order_status_text);
		paidHolder.buyerNameTextView = (TextView) convertView.findViewById(R.id.buyer_name_text);
		paidHolder.buyerImg = (ImageView) convertView.findViewById(R.id.buyer_img);
		paidHolder.depositTextView = (TextView) convertView.findViewById(R.id.deposit_text);
		convertView.setTag(paidHolder);
	    } else {
		paidHolder = (PaidHolder) convertView.getTag();
	    }

	    // 设置头像与订单状态
	    String pimgurl = list.get(posision).getBuyerImg();
	    boolean pifQuick = list.get(posision).getIfQuick();
	    if (StringOperate.notNull(pimgurl)) {
		ImageLoader imageLoader = ImageLoader.getInstance();
		String url = "http://images.example" + pimgurl;
		DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.userimage)
			.showImageForEmptyUri(R.drawable.userimage).showImageOnFail(R.drawable.userimage).cacheInMemory(true).cacheOnDisk(true)
			.displayer(new RoundedBitmapDisplayer(200)).build();
		imageLoader.displayImage(url, paidHolder.buyerImg, options, null);
	    } else {
		ImageLoader.getInstance().cancelDisplayTask(paidHolder.buyerImg);
		paidHolder.buyerImg.setImageResource(R.drawable.userimage);
	    }

	    if (pifQuick) {
		// Quick-pay orders here show the payment-success label instead of the deposit-held one.
		paidHolder.orderStatusTextView.setText(ORDER_QUICK_SUCCESS);

	    } else {
		paidHolder.orderStatusTextView.setText(ORDER_PAID);
	    }
	    paidHolder.buyerNameTextView.setText(list.get(posision).getBuyerName());
	    paidHolder.depositTextView.setText("￥" + list.get(posision).getPrePay());

	    break;

	// This branch reuses PaidHolder with its own layout. It sets a fixed status text, the buyer
	// name and the deposit, and leaves the avatar view untouched.
	case SellerOrderItem.TYPE_REFUSE: // 买家拒绝付款
	    PaidHolder quickFailHolder;
	    if (convertView == null) {
		convertView = activity.getLayoutInflater().inflate(R.layout.seller_order_refuse, null);

		quickFailHolder = new PaidHolder();
		quickFailHolder.orderStatusTextView = (TextView) convertView.findViewById(R.id.order_status_text);
		quickFailHolder.buyerNameTextView = (TextView) convertView.findViewById(R.id.buyer_name_text);
		quickFailHolder.buyerImg = (ImageView) convertView.findViewById(R.id.buyer_img);
		quickFailHolder.depositTextView = (TextView) convertView.findViewById(R.id.deposit_text);
		convertView.setTag(quickFailHolder);
	    } else {
		quickFailHolder = (PaidHolder) convertView.getTag();
	    }

	    quickFailHolder.orderStatusTextView.setText("买家拒绝付款");
	    quickFailHolder.buyerNameTextView.setText(list.get(posision).getBuyerName());
	    quickFailHolder.depositTextView.setText("￥" + list.get(posision).getPrePay());
	    break;

	case SellerOrderItem.TYPE_UNREFUND: // 已拒绝取消交易
	    UnRefundHolder unRefundHolder;
	    if (convertView == null) {
		// This branch inflates the same layout as the paid rows but tags it with UnRefundHolder.
		// The list keeps the two types apart, so the tag cast below matches.
		convertView = activity.getLayoutInflater().inflate(R.layout.item_seller_order_paid, null);

		unRefundHolder = new UnRefundHolder();
		unRefundHolder.orderStatusTextView = (TextView) convertView.findViewById(R.id.order_status_text);
		unRefundHolder.buyerNameTextView = (TextView) convertView.findViewById(R.id.buyer_name_text);
		unRefundHolder.buyerImg = (ImageView) convertView.findViewById(R.id.buyer_img);
		unRefundHolder.depositTextView = (TextView) convertView.findViewById(R.id.deposit_text);
		convertView.setTag(unRefundHolder);
	    } else {
		unRefundHolder = (UnRefundHolder) convertView.getTag();
	    }

	    // 设置头像与订单状态
	    String unimgurl = list.get(posision).getBuyerImg();
	    if (StringOperate.notNull(unimgurl)) {
		ImageLoader imageLoader = ImageLoader.getInstance();
		String url = "http://images.example" + unimgurl;
		DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.userimage)
			.showImageForEmptyUri(R.drawable.userimage).showImageOnFail(R.drawable.userimage).cacheInMemory(true).cacheOnDisk(true)
			.displayer(new RoundedBitmapDisplayer(200)).build();
		imageLoader.displayImage(url, unRefundHolder.buyerImg, options, null);
	    } else {
		ImageLoader.getInstance().cancelDisplayTask(unRefundHolder.buyerImg);
		unRefundHolder.buyerImg.setImageResource(R.drawable.userimage);
	    }

	    // The label is fixed to ORDER_UNREFUND; the quick-pay flag is not read in this state.
	    unRefundHolder.orderStatusTextView.setText(ORDER_UNREFUND);
	    unRefundHolder.buyerNameTextView.setText(list.get(posision).getBuyerName());
	    unRefundHolder.depositTextView.setText("￥" + list.get(posision).getPrePay());

	    break;

	// Refunding rows set only the label, name and deposit; the avatar is not loaded in this
	// branch.
	case SellerOrderItem.TYPE_REFUNDING: // 退款中
	    RefundingHolder refundingHolder;
	    if (convertView == null) {
		convertView = activity.getLayoutInflater().inflate(R.layout.item_seller_order_refunding, null);

		refundingHolder = new RefundingHolder();
		refundingHolder.orderStatusTextView = (TextView) convertView.findViewById(R.id.order_status_text);
		refundingHolder.buyerNameTextView = (TextView) convertView.findViewById(R.id.buyer_name_text);
		refundingHolder.buyerImg = (ImageView) convertView.findViewById(R.id.buyer_img);
		refundingHolder.depositTextView = (TextView) convertView.findViewById(R.id.deposit_text);
		convertView.setTag(refundingHolder);
	    } else {
		refundingHolder = (RefundingHolder) convertView.getTag();
	    }

	    // The label uses ORDER_REFUNDING, whose text is the same as ORDER_PAID.
	    refundingHolder.orderStatusTextView.setText(ORDER_REFUNDING);
	    refundingHolder.buyerNameTextView.setText(list.get(posision).getBuyerName());
	    refundingHolder.depositTextView.setText("￥" + list.get(posision).getPrePay());

	    break;

	case SellerOrderItem.TYPE_REFUNDED: // 交易取消
	    RefundedHolder refundedHolder;
	    if (convertView == null) {
		convertView = activity.getLayoutInflater().inflate(R.layout.item_seller_order_refunded, null);

		refundedHolder = new RefundedHolder();
		refundedHolder.orderStatusTextView = (TextView) convertView.findViewById(R.id.order_status_text);
		refundedHolder.buyerNameTextView = (TextView) convertView.findViewById(R.id.buyer_name_text);
		refundedHolder.buyerImg = (ImageView) convertView.findViewById(R.id.buyer_img);
		refundedHolder.depositTextView = (TextView) convertView.findViewById(R.id.deposit_text);
		convertView.setTag(refundedHolder);
	    } else {
		refundedHolder = (RefundedHolder) convertView.getTag();
	    }

	    // 设置头像与订单状态
	    String refreurl = list.get(posision).getBuyerImg();
	    if (StringOperate.notNull(refreurl)) {
		ImageLoader imageLoader = ImageLoader.getInstance();
		String url = "http://images.example" + refreurl;
		DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.userimage)
			.showImageForEmptyUri(R.drawable.userimage).showImageOnFail(R.drawable.userimage).cacheInMemory(true).cacheOnDisk(true)
			.displayer(new RoundedBitmapDisplayer(200)).build();
		imageLoader.displayImage(url, refundedHolder.buyerImg, options, null);
	    } else {
		ImageLoader.getInstance().cancelDisplayTask(refundedHolder.buyerImg);
		refundedHolder.buyerImg.setImageResource(R.drawable.userimage);
	    }

	    // Cancelled-by-refund rows always show ORDER_REFUNDED, whatever the quick-pay flag.
	    refundedHolder.orderStatusTextView.setText(ORDER_REFUNDED);
	    refundedHolder.buyerNameTextView.setText(list.get(posision).getBuyerName());
	    refundedHolder.depositTextView.setText("￥" + list.get(posision).getPrePay());

	    break;

	// Settled rows also carry a balance-payment line, so their holder has one extra view.
	case SellerOrderItem.TYPE_SETTLED: // 已确认完成
	    SettledHolder settledHolder;
	    if (convertView == null) {
		convertView = activity.getLayoutInflater().inflate(R.layout.item_seller_order_setteled, null);

		settledHolder = new SettledHolder();
		settledHolder.orderStatusTextView = (TextView) convertView.findViewById(R.id.order_status_text);
		settledHolder.buyerNameTextView = (TextView) convertView.findViewById(R.id.buyer_name_text);
		settledHolder.buyerImg = (ImageView) convertView.findViewById(R.id.buyer_img);
		settledHolder.depositTextView = (TextView) convertView.findViewById(R.id.deposit_text);
		settledHolder.lastPayTextView = (TextView) convertView.findViewById(R.id.last_pay_text);
		convertView.setTag(settledHolder);
	    } else {
		settledHolder = (SettledHolder) convertView.getTag();

	    }

	    // 设置头像与订单状态
	    String simgurl = list.get(posision).getBuyerImg();
	    boolean sifQuick = list.get(posision).getIfQuick();
	    if (StringOperate.notNull(simgurl)) {
		ImageLoader imageLoader = ImageLoader.getInstance();
		String url = "http://images.example" + simgurl;
		DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.userimage)
			.showImageForEmptyUri(R.drawable.userimage).showImageOnFail(R.drawable.userimage).cacheInMemory(true).cacheOnDisk(true)
			.displayer(new RoundedBitmapDisplayer(200)).build();
		imageLoader.displayImage(url, settledHolder.buyerImg, options, null);
	    } else {
		ImageLoader.getInstance().cancelDisplayTask(settledHolder.buyerImg);
		settledHolder.buyerImg.setImageResource(R.drawable.userimage);
	    }

	    if (sifQuick) {
		// Quick-pay settled orders show the payment-success label in place of the settled one.
		settledHolder.orderStatusTextView.setText(ORDER_QUICK_SUCCESS);
	    } else {
		settledHolder.orderStatusTextView.setText(ORDER_SETTELED);
	    }
	    settledHolder.buyerNameTextView.setText(list.get(posision).getBuyerName());
	    settledHolder.depositTextView.setText("￥" + list.get(posision).getPrePay());
	    // 设置尾款
	    if (StringOperate.notNull(list.get(posision).getLastPay())) {
		// The balance line shows only when the item has a last payment, as its prefix text plus
		// the yen sign and the amount, e.g. 120 ends with "￥120".
		settledHolder.lastPayTextView.setVisibility(View.VISIBLE);
		settledHolder.lastPayTextView.setText("支付尾款￥" + list.get(posision).getLastPay());
	    } else {
		// GONE rather than only clearing the text, so a recycled row does not keep the previous
		// item's amount or leave an empty gap.
		settledHolder.lastPayTextView.setVisibility(View.GONE);
	    }

	    break;

	// Commented rows reuse SettledHolder and the same binding as settled rows, with a different
	// layout and the ORDER_COMMENTED label.
	case SellerOrderItem.TYPE_COMMENTED: // 已评价
	    SettledHolder comentHolder;
	    if (convertView == null) {
		convertView = activity.getLayoutInflater().inflate(R.layout.item_seller_order_commented, null);

		comentHolder = new SettledHolder();
		comentHolder.orderStatusTextView = (TextView) convertView.findViewById(R.id.order_status_text);
		comentHolder.buyerNameTextView = (TextView) convertView.findViewById(R.id.buyer_name_text);
		comentHolder.buyerImg = (ImageView) convertView.findViewById(R.id.buyer_img);
		comentHolder.depositTextView = (TextView) convertView.findViewById(R.id.deposit_text);
		comentHolder.lastPayTextView = (TextView) convertView.findViewById(R.id.last_pay_text);
		convertView.setTag(comentHolder);
	    } else {
		comentHolder = (SettledHolder) convertView.getTag();

	    }

	    // 设置头像与订单状态
	    String comentimgurl = list.get(posision).getBuyerImg();
	    boolean comentifQuick = list.get(posision).getIfQuick();
	    if (StringOperate.notNull(comentimgurl)) {
		ImageLoader imageLoader = ImageLoader.getInstance();
		String url = "http://images.example" + comentimgurl;
		DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.userimage)
			.showImageForEmptyUri(R.drawable.userimage).showImageOnFail(R.drawable.userimage).cacheInMemory(true).cacheOnDisk(true)
			.displayer(new RoundedBitmapDisplayer(200)).build();
		imageLoader.displayImage(url, comentHolder.buyerImg, options, null);
	    } else {
		ImageLoader.getInstance().cancelDisplayTask(comentHolder.buyerImg);
		comentHolder.buyerImg.setImageResource(R.drawable.userimage);
	    }

	    if (comentifQuick) {
		comentHolder.orderStatusTextView.setText(ORDER_QUICK_SUCCESS);

	    } else {
		comentHolder.orderStatusTextView.setText(ORDER_COMMENTED);
	    }
	    comentHolder.buyerNameTextView.setText(list.get(posision).getBuyerName());
	    comentHolder.depositTextView.setText("￥" + list.get(posision).getPrePay());

	    if (StringOperate.notNull(list.get(posision).getLastPay())) {
		comentHolder.lastPayTextView.setVisibility(View.VISIBLE);
		comentHolder.lastPayTextView.setText("支付尾款￥" + list.get(posision).getLastPay());
	    } else {
		comentHolder.lastPayTextView.setVisibility(View.GONE);
	    }
	    break;

	case SellerOrderItem.TYPE_CANCLED: // 已取消
	    // A holder is built up front on every call. When a row is recycled, it is replaced by the
	    // one stored in the tag, and only a new row keeps it.
	    CancleHolder cancleHolder = new CancleHolder();
	    if (convertView == null) {
		convertView = activity.getLayoutInflater().inflate(R.layout.item_seller_order_canceled, null);

		cancleHolder.orderStatusTextView = (TextView) convertView.findViewById(R.id.order_status_text);
		cancleHolder.buyerNameTextView = (TextView) convertView.findViewById(R.id.buyer_name_text);
		cancleHolder.buyerImg = (ImageView) convertView.findViewById(R.id.buyer_img);
		cancleHolder.depositTextView = (TextView) convertView.findViewById(R.id.deposit_text);
		convertView.setTag(cancleHolder);
	    } else {
		cancleHolder = (CancleHolder) convertView.getTag();
	    }

	    // 设置订单状态与头像
	    String cimgurl = list.get(posision).getBuyerImg();
	    boolean cifQuick = list.get(posision).getIfQuick();
	    if (StringOperate.notNull(cimgurl)) {
		ImageLoader imageLoader = ImageLoader.getInstance();
		String url = "http://images.example" + cimgurl;
		DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.userimage)
			.showImageForEmptyUri(R.drawable.userimage).showImageOnFail(R.drawable.userimage).cacheInMemory(true).cacheOnDisk(true)
			.displayer(new RoundedBitmapDisplayer(200)).build();
		imageLoader.displayImage(url, cancleHolder.buyerImg, options, null);
	    } else {
		ImageLoader.getInstance().cancelDisplayTask(cancleHolder.buyerImg);
		cancleHolder.buyerImg.setImageResource(R.drawable.userimage);
	    }

	    if (cifQuick) {
		// Cancelled quick-pay orders show the payment-success label; other cancelled orders show
		// ORDER_REFUNDED.
		cancleHolder.orderStatusTextView.setText(ORDER_QUICK_SUCCESS);
	    } else {
		cancleHolder.orderStatusTextView.setText(ORDER_REFUNDED);
	    }
	    cancleHolder.buyerNameTextView.setText(list.get(posision).getBuyerName());
	    cancleHolder.depositTextView.setText("￥" + list.get(posision).getPrePay());
	    break;

	// Placeholder row for an empty list: it inflates item_null and binds nothing, so its tag
	// holder carries no views.
	case SellerOrderItem.TYPE_NULL: // 空列表占位
	    final NullHolder nullHolder = new NullHolder();
	    if (convertView == null) {
		convertView = activity.getLayoutInflater().inflate(R.layout.item_null, null);
		convertView.setTag(nullHolder);
	    } else {
		final NullHolder h = (NullHolder) convertView.getTag();
	    }
	    break;

	// Any type value not matched above gets the bad_item layout with nothing bound, so unexpected
	// item types still produce a row.
	default:
	    BadHolder badHolder = new BadHolder();
	    if (convertView == null) {
		convertView = activity.getLayoutInflater().inflate(R.layout.bad_item, null);
		convertView.setTag(badHolder);
	    } else {
		final BadHolder h = (BadHolder) convertView.getTag();
	    }
	    break;
	}
	// convertView is either the recycled view or the one inflated in the branch, so a non-null
	// view is returned for every type.
	return convertView;
    }

    /**
     * Each holder caches one row's child views so they are found once per inflated view; its class
     * also marks which branch built the view.
     */
    static class NotPaidHolder {
	public TextView orderStatusTextView;
	public TextView buyerNameTextView;
	public TextView depositTextView;
	public ImageView buyerImg;
    }

    static class PaidHolder {
	public TextView orderStatusTextView;
	public TextView buyerNameTextView;
	public TextView depositTextView;
	public ImageView buyerImg;
    }

    static class UnRefundHolder {
	public TextView orderStatusTextView;
	public TextView buyerNameTextView;
	public TextView depositTextView;
	public ImageView buyerImg;
    }

    /**
     * Same four views as the other holders, with the text views at package access.
     */
    static class RefundingHolder {
	TextView orderStatusTextView;
	TextView buyerNameTextView;
	TextView depositTextView;
	public ImageView buyerImg;
    }

    static class RefundedHolder {
	public TextView orderStatusTextView;
	public TextView buyerNameTextView;
	public TextView depositTextView;
	public ImageView buyerImg;
    }

    /**
     * Holder for settled and commented rows, with the extra balance-payment text view.
     */
    static class SettledHolder {
	public TextView orderStatusTextView;
	public TextView buyerNameTextView;
	public TextView depositTextView;
	public ImageView buyerImg;
	public TextView lastPayTextView;
    }

    /**
     * Same fields as SettledHolder.
     */
    static class CommentedHolder {
	public TextView orderStatusTextView;
	public TextView buyerNameTextView;
	public TextView depositTextView;
	public ImageView buyerImg;
	public TextView lastPayTextView;
    }

    /**
     * Holder for cancelled rows; it is always created in getView, though only a newly inflated row
     * keeps it.
     */
    static class CancleHolder {
	public TextView orderStatusTextView;
	public TextView buyerNameTextView;
	public TextView depositTextView;
	public ImageView buyerImg;

    }

    /**
     * An empty holder that only marks a bad_item row.
     */
    static class BadHolder {
    }

    /**
     * An empty holder that only marks a placeholder row.
     */
    static class NullHolder {
    }

}

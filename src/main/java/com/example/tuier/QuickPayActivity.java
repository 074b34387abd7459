package com.example.tuier;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.example.fragment.QuickPayFragment;
import com.example.fragment.QuickPaySuccessFragment;

/**
 * Shows the quick pay form, then the success page, in R.id.frame_layout. With if_add_order false
 * the form pays the existing order from the extras; otherwise it creates a new order for the
 * seller. The form has its own back button.
 */
public class QuickPayActivity extends FragmentActivity {

	private QuickPayFragment quickPayFragment;
	private QuickPaySuccessFragment quickPaySuccessFragment;

	private String sellerName;//订单卖家姓名
	private String sellerId;//订单卖家id
	private String orderId;//订单id
	private String orderCode;//订单编号
	private String money;//订单金额
	private boolean ifAddOrder = true;//是否新建订单

	public static final String SELLER_NAME="seller_name";
	public static final String SELLER_ID="seller_id";
	public static final String ORDER_CODE="order_code";
	public static final String ORDER_ID="order_id";
	public static final String MONEY="money";
	public static final String IF_ADD_ORDER="if_add_order";

	public static final int REPLACE_FLAG_1=1;
	public static final int REPLACE_FLAG_2=2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_quick_pay);

		initValues();
	}

	private void initValues(){
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			sellerName=extras.getString(SELLER_NAME);
			sellerId=extras.getString(SELLER_ID);
			orderId=extras.getString(ORDER_ID);
			orderCode=extras.getString(ORDER_CODE);
			money=extras.getString(MONEY);
			ifAddOrder=extras.getBoolean(IF_ADD_ORDER, true);
		}

		replaceFragment(REPLACE_FLAG_1);
	}

	/**
	 * The form keeps the order it created here, so the success page can show it.
	 */
	public void setOrderInfo(String orderId, String orderCode, String money){
		this.orderId = orderId;
		this.orderCode = orderCode;
		this.money = money;
	}

	/**
	 * REPLACE_FLAG_1 shows the pay form and REPLACE_FLAG_2 shows the success page. Other flags
	 * do nothing.
	 */
	public void replaceFragment(int flag){
		switch (flag) {
		case REPLACE_FLAG_1:
			FragmentTransaction fragmentManager=getSupportFragmentManager().beginTransaction();
			if (ifAddOrder) {
				quickPayFragment=new QuickPayFragment(sellerName, sellerId);
			} else {
				quickPayFragment=new QuickPayFragment(sellerName, sellerId, orderId, orderCode, money);
			}
			fragmentManager.replace(R.id.frame_layout, quickPayFragment);
			fragmentManager.commit();
			break;

		case REPLACE_FLAG_2:
			FragmentTransaction fragmentManager2=getSupportFragmentManager().beginTransaction();
			quickPaySuccessFragment=new QuickPaySuccessFragment(orderId, orderCode, money);
			fragmentManager2.replace(R.id.frame_layout, quickPaySuccessFragment);
			// The pay result arrives from a handler, possibly after the state is saved.
			fragmentManager2.commitAllowingStateLoss();
			break;
		default:
			break;
		}
	}
}

/*
 * Hosts a two-step payment screen for one order. initValues reads the order details from the
 * launching Intent extras, sets a title based on payFor, and shows BuyTimeFragment in
 * option_layout. replaceFragment(REPLACE_FLAG_2) later swaps in BuyTimeSuccessFragment with the
 * same order fields and a success title. Both fragments are built from the fields set in
 * initValues, so those fields must be read before any replaceFragment call.
 */
package com.example.tuier;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.example.fragment.BuyTimeFragment;
import com.example.fragment.BuyTimeSuccessFragment;

public class BuyTimeActivity extends FragmentActivity {
	private Button back;
	private TextView titalTextView;

	private BuyTimeFragment buyTimePrePayFragment;
	private BuyTimeSuccessFragment buyTimeSuccessFragment;


	private String sellerName;//订单卖家姓名
	private String sellerId;//订单卖家id
	private String orderId;//订单id
	private String orderCode;//订单编号
	private String money;//订单金额
	private String remark;//订单留言
	/**
	 * Compared against PAY_FOR_DEPOSIT, PAY_FOR_QUICK and PAY_FOR_LAST; a missing extra gives
	 * getInt's default of 0, which selects the deposit case.
	 */
	private int payFor;//支付方式
	
	public static final String SELLER_NAME="seller_name";
	public static final String SELLER_ID="seller_id";
	public static final String ORDER_CODE="order_code";
	public static final String ORDER_ID="order_id";
	public static final String MONEY="money";
	public static final String REMARK="remark";
	public static final String PAY_TYPE="pay_type";
	public static final String PAY_FOR="pay_for";
	
	/**
	 * Values for replaceFragment: 1 shows the payment fragment, 2 the success fragment, and any
	 * other value changes nothing.
	 */
	public static final int REPLACE_FLAG_1=1;
	public static final int REPLACE_FLAG_2=2;
	
	//支付订金定
	public static final int PAY_FOR_DEPOSIT=0;
	//支付快捷支付款
	public static final int PAY_FOR_QUICK=1;
	//支付最后的尾款
	public static final int PAY_FOR_LAST=2;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_buy_time);

		initValues();
	}

	private void initValues(){

		// If there are no extras, getExtras returns null and the first read throws. The exception
		// is only printed, so every field read after the failure stays null and payFor stays 0,
		// and the screen still opens.
		try {
			sellerName=getIntent().getExtras().getString(SELLER_NAME);
			sellerId=getIntent().getExtras().getString(SELLER_ID);
			orderId=getIntent().getExtras().getString(ORDER_ID);
			orderCode=getIntent().getExtras().getString(ORDER_CODE);
			money=getIntent().getExtras().getString(MONEY);
			payFor=getIntent().getExtras().getInt(PAY_FOR);
			remark=getIntent().getExtras().getString(REMARK);
		} catch (Exception e) {
			e.printStackTrace();
		}

		back=(Button)findViewById(R.id.back);
		titalTextView=(TextView)findViewById(R.id.tital_text);

		back.setOnClickListener(listenerBack);
		// An unrecognised payFor leaves whatever title the layout already shows.
		switch (payFor) {
		case PAY_FOR_DEPOSIT:
			titalTextView.setText("确认支付托管金");
			break;
		case PAY_FOR_QUICK:
			titalTextView.setText("确认付款");
			break;
		case PAY_FOR_LAST:
			titalTextView.setText("确认支付尾款");
			break;
		default:
			break;
		}


		replaceFragment(REPLACE_FLAG_1);		
	}

	public void replaceFragment(int flag){
		switch (flag) {
		case REPLACE_FLAG_1:
			FragmentTransaction fragmentManager=getSupportFragmentManager().beginTransaction();
			// Order data goes in through the constructor, not a fragment arguments bundle. This
			// activity is passed too, and sellerId is not.
			buyTimePrePayFragment=new BuyTimeFragment(this,sellerName, orderId, orderCode, money, remark,payFor);

			fragmentManager.replace(R.id.option_layout, buyTimePrePayFragment);
			fragmentManager.commit();
			
			
			
			break;

		case REPLACE_FLAG_2:
			FragmentTransaction fragmentManager2=getSupportFragmentManager().beginTransaction();
			buyTimeSuccessFragment=new BuyTimeSuccessFragment(money,orderCode,orderId,sellerName,sellerId,payFor);
			// The quick-payment and final-payment cases share the same success title.
			switch (payFor) {
			case PAY_FOR_DEPOSIT:
				titalTextView.setText("托管成功");
				break;
			case PAY_FOR_QUICK:
				titalTextView.setText("付款成功");
				break;
			case PAY_FOR_LAST:
				titalTextView.setText("付款成功");
				break;
			default:
				break;
			}
			
			fragmentManager2.replace(R.id.option_layout, buyTimeSuccessFragment);

			// Unlike commit, which throws IllegalStateException after the activity's state is
			// saved, this lets the success swap go through even when it is requested after that
			// point.
			fragmentManager2.commitAllowingStateLoss();

			break;
		default:
			break;
		}
	}

	private View.OnClickListener listenerBack=new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			finish();
		}
	};
}

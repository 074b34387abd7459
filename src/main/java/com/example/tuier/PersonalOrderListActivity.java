/*
 * Shows a customer's order list inside a ViewPager, titled as either settlement records or deposit
 * transactions depending on the boolean IF_QUICK extra. The pager adapter builds a single page: a
 * PersonalOrderListFragment for ORDER_ALL that also receives the same flag. Fragments hand
 * themselves back through setOptionFragment, keyed by list type. This lets the back button and the
 * system back key cancel each registered fragment's httpHandler before the activity finishes.
 */
package com.example.tuier;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.example.fragment.PersonalOrderListFragment;

public class PersonalOrderListActivity extends FragmentActivity{
	//完整订单列表页面的ViewPager
	private ViewPager viewPager;
	//完整订单列表页面的ViewPager的adapter
	private TabFragmentPagerAdapter mAdapter;
	//返回按钮
	private Button back;
	//标题
	private TextView titalTextView;
	//所有订单表的fragment
	private PersonalOrderListFragment allFragment;
	//已付订金表fragment
	private PersonalOrderListFragment paidFragment;
	//已完结订单表fragment
	private PersonalOrderListFragment finishedFragment;
	//申请终止订单表fragment
	private PersonalOrderListFragment applyCancelFragment;
	//是否是快捷消费的订单
	private boolean ifQuick = false;
	
	/**
	 * Extra key for the boolean that PersonalOrderManagerActivity sets to choose between deposit
	 * orders and quick-pay orders.
	 */
	public static String IF_QUICK = "if_quick";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_order_list);
		initValues();
	}

	private void initValues() {
		// The launching intent must carry extras, or getExtras() returns null and this line
		// throws. An absent IF_QUICK key reads as false.
		ifQuick = getIntent().getExtras().getBoolean(IF_QUICK);
		viewPager = (ViewPager)this.findViewById(R.id.viewpage);
		back = (Button)findViewById(R.id.back);
		titalTextView = (TextView)findViewById(R.id.tital_text);
		mAdapter = new TabFragmentPagerAdapter(getSupportFragmentManager());
		if(ifQuick)
		{
			titalTextView.setText("结算记录");
		}
		else
		{
			titalTextView.setText("订金交易");
		}
		viewPager.setAdapter(mAdapter);
		setListener();
	}

	private void setListener() {
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int posision) {
				// Every case breaks without doing anything, so selecting a page has no effect
				// beyond the swipe itself.
				switch(posision)
				{
				case 0:
					break;
				case 1:
					break;
				case 2:
					break;
				case 3:
					break;
				}
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageScrollStateChanged(int state) { 
			}
		});
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Each fragment is null until it registers through setOptionFragment, hence the
				// checks. With this adapter, only allFragment is ever created.
				if(allFragment != null)
				{
					allFragment.httpHandler.cancel();
				}
				if(paidFragment != null)
				{
					paidFragment.httpHandler.cancel();
				}
				if(finishedFragment != null)
				{
					finishedFragment.httpHandler.cancel();
				}
				if(applyCancelFragment != null)
				{
					applyCancelFragment.httpHandler.cancel();
				}
				finish();
			}
		});
	}
	
	/*
	 * 完整订单表ViewPager的adapter
	 */
	public class TabFragmentPagerAdapter extends FragmentPagerAdapter {
		public TabFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public Fragment getItem(int position) {
			// Any position other than 0 would get null, and getCount of 1 keeps that from
			// happening.
			Fragment ft = null;
			switch(position)
			{
			case 0:
				//完整订单表fragment
				ft = new PersonalOrderListFragment(PersonalOrderListFragment.ORDER_ALL,ifQuick);
				break;
			}
			return ft;
		}
		@Override
		public int getCount() {
			// One page only, matching the single case in getItem.
			return 1;
		}
	}

	/*
	 * 传入Activity中必须要具备获取fragment类引用类
	 */
	public void setOptionFragment(PersonalOrderListFragment optionFragment,int orderListType) {
		// A list type not matched here is ignored, and registering the same type again replaces
		// the earlier fragment.
		switch(orderListType)
		{
		//所有订单
		case PersonalOrderListFragment.ORDER_ALL:
			allFragment = optionFragment;
			break;
		//已付订金
		case PersonalOrderListFragment.ORDER_PAID:
			paidFragment = optionFragment;
			break;
		//已完结订单
		case PersonalOrderListFragment.ORDER_FINISHED:
			finishedFragment = optionFragment;
			break;
		//申请取消订单
		case PersonalOrderListFragment.ORDER_APPLY_CANCEL:
			applyCancelFragment = optionFragment;
			break;
		}
			
	}
	
	@Override
	public void onBackPressed() {
		// Same cancellation as the back button, followed by finish() without calling super.
		if(allFragment != null)
		{
			allFragment.httpHandler.cancel();
		}
		if(paidFragment != null)
		{
			paidFragment.httpHandler.cancel();
		}
		if(finishedFragment != null)
		{
			finishedFragment.httpHandler.cancel();
		}
		if(applyCancelFragment != null)
		{
			applyCancelFragment.httpHandler.cancel();
		}
		finish();
	}
}

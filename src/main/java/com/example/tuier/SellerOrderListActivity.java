/*
 * Shows the seller's orders as four paged tabs (all, paid, apply-cancel, finished), each a
 * SellerOrderListFragment built with its list type and the quick-pay flag from the intent. In
 * quick-pay mode the tab bar and divider are hidden and the title changes. setOptionFragment
 * stores each list by its type; once stored, a tab click refreshes it and leaving the screen
 * cancels its request. setOrderCount writes counts into two tab labels, and current tracks the
 * selected tab for the buttons.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.fragment.SellerOrderListFragment;
import com.example.my_view.CustomViewPager;

/**
 * 商家交易
 *
 */
public class SellerOrderListActivity extends FragmentActivity {

	/**
	 * Intent extra key for the quick-pay flag; SellerOrderManagerActivity sets it to false for
	 * deposit orders and true for quick-pay orders.
	 */
	public static String IF_QUICK = "if_quick";
	

	private Button back;

	private Button orderAll, orderPaid, orderApplyCancel, orderFinished;
	private CustomViewPager viewPager;
	private TabFragmentPagerAdapter mAdapter;
	/**
	 * Each stays null until setOptionFragment stores the list of that type, hence the null checks
	 * before use.
	 */
	private SellerOrderListFragment paidFragment, finishedFragment, applyCancelFragment, allFragment;
	private LinearLayout optionLayout;
	private TextView titalTextView;
	private View spliteView;
	
	
	private boolean ifQuick;
	/**
	 * Index of the selected tab, 0 to 3, matching the pager positions; starting at 0 means a first
	 * click on the all tab does nothing.
	 */
	private int current = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_seller_order_list);
		initValues();
	}

	/**
	 * 初始化
	 */
	private void initValues() {
		try {
			// If the intent has no extras the resulting exception is caught and ifQuick stays
			// false, so the screen opens in deposit mode.
			ifQuick = getIntent().getExtras().getBoolean(IF_QUICK);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		viewPager = (CustomViewPager) findViewById(R.id.viewpage);
		optionLayout = (LinearLayout)findViewById(R.id.option_layout);
		spliteView = findViewById(R.id.splite_view);
		titalTextView = (TextView)findViewById(R.id.tital_text);
		back = (Button) findViewById(R.id.back);
		orderAll = (Button) findViewById(R.id.order_all);
		orderPaid = (Button) findViewById(R.id.order_paid);
		orderApplyCancel = (Button) findViewById(R.id.order_apply_cancel);
		orderFinished = (Button) findViewById(R.id.order_finished);
		mAdapter = new TabFragmentPagerAdapter(getSupportFragmentManager());
		
		// Quick-pay mode hides the tab bar, so the buttons are not shown; the title becomes
		// settlement records instead of deposit deals.
		if (ifQuick) {
			optionLayout.setVisibility(View.GONE);
			spliteView.setVisibility(View.GONE);
			titalTextView.setText("结算记录");
		} else { 
			optionLayout.setVisibility(View.VISIBLE);
			spliteView.setVisibility(View.VISIBLE);
			titalTextView.setText("订金交易");
		}
		
		viewPager.setAdapter(mAdapter);

		setListener();
	}

	private void setListener() {
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int posision) {
				// Page selection changes nothing here; current and the tab colours are updated
				// only by the tab buttons.
				switch (posision) {
				case 0:
					break;
					
				case 1:
					break;

				case 2:
					break;
				case 3:
					break;

				default:
					break;
				}
			}

			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			public void onPageScrollStateChanged(int arg0) {
			}
		});

		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				paidFragment.httpHandler.cancel();
				finishedFragment.httpHandler.cancel();
				finish();
			}
		});
		
		// Cancels the request of every list stored so far, then finishes the activity.
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (allFragment != null) {
					allFragment.httpHandler.cancel();
				}
				
				if (paidFragment != null) {
					paidFragment.httpHandler.cancel();
				}
				
				if (finishedFragment != null) {
					finishedFragment.httpHandler.cancel();
				}
				
				if (applyCancelFragment != null) {
					applyCancelFragment.httpHandler.cancel();
				}
				
				finish();
				
			}
		});

		orderAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// A click on the already selected tab is ignored. Otherwise the clicked tab gets
				// the highlight colour and the others the normal one, its list is refreshed if
				// stored, and the pager jumps without animation; the other three buttons follow
				// the same pattern with positions 1, 2 and 3.
				if (current != 0) {
					current = 0;
					orderAll.setTextColor(0xFFFF5001);
					orderPaid.setTextColor(0xFF545454);
					orderFinished.setTextColor(0xFF545454);
					orderApplyCancel.setTextColor(0xFF545454);
					if (allFragment != null) {
						allFragment.refresh();
					}
					viewPager.setCurrentItem(0, false);
				}

			}
		});
		orderPaid.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (1 != current) {
					current = 1;
					orderAll.setTextColor(0xFF545454);
					orderPaid.setTextColor(0xFFFF5001);
					orderFinished.setTextColor(0xFF545454);
					orderApplyCancel.setTextColor(0xFF545454);
					if (paidFragment != null) {
						paidFragment.refresh();
					}
					viewPager.setCurrentItem(1, false);

				}
			}

		});
		orderApplyCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (2 != current) {
					current = 2;
					orderAll.setTextColor(0xFF545454);
					orderPaid.setTextColor(0xFF545454);
					orderFinished.setTextColor(0xFF545454);
					orderApplyCancel.setTextColor(0xFFFF5001);
					if (applyCancelFragment != null) {
						applyCancelFragment.refresh();
					}
					viewPager.setCurrentItem(2, false);

				}
			}

		});
		orderFinished.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (3 != current) {
					current = 3;

					orderAll.setTextColor(0xFF545454);
					orderPaid.setTextColor(0xFF545454);
					orderFinished.setTextColor(0xFFFF5001);
					orderApplyCancel.setTextColor(0xFF545454);
					if (finishedFragment != null) {
						finishedFragment.refresh();
					}
					viewPager.setCurrentItem(3, false);

				}
			}

		});

	}

	public class TabFragmentPagerAdapter extends FragmentPagerAdapter {
		
		public TabFragmentPagerAdapter(FragmentManager fm) {
			super(fm);

		}

		/**
		 * FragmentPagerAdapter calls this only when it holds no fragment for the position yet; a
		 * position past 3 would give null, but getCount limits the pager to positions 0 to 3.
		 */
		public Fragment getItem(int arg0) {
			Fragment ft = null;
			// 第2页对应类型3，第3页对应类型2
			switch (arg0) {
			case 0:
				ft = new SellerOrderListFragment(SellerOrderListFragment.ORDER_ALL, ifQuick);
				break;
			case 1:
				ft = new SellerOrderListFragment(SellerOrderListFragment.ORDER_PAID, ifQuick);
				break;
			case 2:
				ft = new SellerOrderListFragment(SellerOrderListFragment.ORDER_APPLY_CANCEL, ifQuick);
				break;
			case 3:
				ft = new SellerOrderListFragment(SellerOrderListFragment.ORDER_FINISHED, ifQuick);
				break;

			}
			return ft;
		}

		public int getCount() {

			return 4;
		}
	}
	
	
	/**
	 * Stores a list fragment in the field for its type; an unknown type is ignored, and a second
	 * call with the same type replaces the earlier one.
	 */
	public void setOptionFragment(SellerOrderListFragment optionFragment, int orderListType) {
		
		switch (orderListType) {
		case SellerOrderListFragment.ORDER_ALL:
			allFragment = optionFragment;
			break;
		case SellerOrderListFragment.ORDER_PAID:
			paidFragment = optionFragment;
			break;
		case SellerOrderListFragment.ORDER_FINISHED:
			finishedFragment = optionFragment;
			break;
		case SellerOrderListFragment.ORDER_APPLY_CANCEL:
			applyCancelFragment = optionFragment;
			break;

		default:
			break;
		}
	}
	
	/**
	 * Only the paid and apply-cancel labels carry counts; for example 3 and 1 give 已托管(3) and
	 * 申请取消(1).
	 */
	public void setOrderCount(int orderPaidCount, int orderApplyCancelCount) {
		orderPaid.setText("已托管(" + orderPaidCount + ")"); 
		orderApplyCancel.setText("申请取消(" + orderApplyCancelCount + ")"); 
	}
	
	
	@Override
	public void onBackPressed() {
		// Cancels the pending requests of all stored lists and finishes directly instead of
		// calling super.onBackPressed.
		if (allFragment != null) {
			allFragment.httpHandler.cancel();
		}
		
		if (paidFragment != null) {
			paidFragment.httpHandler.cancel();
		}
		
		if (finishedFragment != null) {
			finishedFragment.httpHandler.cancel();
		}
		
		if (applyCancelFragment != null) {
			applyCancelFragment.httpHandler.cancel();
		}
		
		finish();
	}

}

/*
 * Shows the confirmation screen after a quick payment. The three-argument constructor stores the
 * order id and order code, and keeps the amount as a two-decimal string. onCreateView inflates the
 * layout, then initValues fills the amount and code texts and wires three buttons. Each button
 * finishes the host activity. Two of them first start another screen with the order id: one for
 * the order detail, flagged as a quick order, and one for commenting on the order.
 */
package com.example.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.example.tuier.OrderCommentActivity;
import com.example.tuier.PersonalOrderDetailActivity;
import com.example.tuier.R;

import java.text.DecimalFormat;

@SuppressLint("ValidFragment")
public class QuickPaySuccessFragment extends Fragment {
	/*variables*/
	private String orderId;
	private String orderCode;
	private float money;
	private String moneyStr;
	/*view*/
	private View rootView;
	private Button back;
	private Button orderDetail;
	private Button comment;
	private TextView moneyTextView; 
	private TextView orderCodeTextView;
	/*listener*/
	private OnClickListener listenerBack = new OnClickListener() {
		@Override
		public void onClick(View v) {
			getActivity().finish();
		}
	};
	private OnClickListener listenerOrderDetail = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Starting the detail screen and then finishing the host means pressing back on the
			// detail screen does not return to this confirmation.
			Intent intent = new Intent(getActivity(), PersonalOrderDetailActivity.class);
			intent.putExtra("order_id", orderId);
			// Tells the detail screen to treat the order as a quick order.
			intent.putExtra("if_quick", true);
			getActivity().startActivity(intent);
			getActivity().finish();
		}
	};
	private OnClickListener listenerComment = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), OrderCommentActivity.class);
			intent.putExtra("order_id", orderId);
			getActivity().startActivity(intent);
			getActivity().finish();
		}
	};
	
	public QuickPaySuccessFragment() {
		super();
	}
	
	public QuickPaySuccessFragment(String orderId, String orderCode, String money) {
		// Pattern ##0.00 always keeps at least one integer digit and exactly two decimals, e.g.
		// "12.5" gives 12.5f and then "12.50", and "0.5" gives "0.50".
		DecimalFormat fnum = new DecimalFormat("##0.00");   
		this.orderId = orderId;
		this.orderCode = orderCode;
		// Float.valueOf throws NumberFormatException for non-numeric text and NullPointerException
		// for null, so callers must pass a numeric string.
		this.money = Float.valueOf(money);
		this.moneyStr = fnum.format(this.money); 
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_quick_pay_success, container, false);
		initValues();
		return rootView;
	}

	private void initValues() {
		back = (Button) rootView.findViewById(R.id.back);
		moneyTextView = (TextView) rootView.findViewById(R.id.money_text);
		orderCodeTextView = (TextView) rootView.findViewById(R.id.order_code_text);
		orderDetail = (Button) rootView.findViewById(R.id.order_list);
		comment = (Button) rootView.findViewById(R.id.comment);
		
		// The two-decimal string is wrapped in currency characters, e.g. "￥12.50元".
		moneyTextView.setText("￥" + moneyStr + "元");
		orderCodeTextView.setText(orderCode);

		back.setOnClickListener(listenerBack);
		orderDetail.setOnClickListener(listenerOrderDetail);
		comment.setOnClickListener(listenerComment);
	}
	
}

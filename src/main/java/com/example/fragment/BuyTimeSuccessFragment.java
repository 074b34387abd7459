/*
 * Shows the result screen after a payment. The constructor receives the amount, order code, order
 * id, seller details and a payFor mode; onCreateView inflates the layout, and initValues fills the
 * texts and wires two buttons. One button opens the order detail screen and the other opens the
 * seller's home page. Both then finish the host activity, so going back skips this screen. payFor
 * chooses both the message text and the if_quick extra.
 */
package com.example.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.example.tuier.PersonalOrderDetailActivity;
import com.example.tuier.R;
import com.example.tuier.SellerHomePageActivity;

@SuppressLint("ValidFragment")
public class BuyTimeSuccessFragment extends Fragment{

	private View rootView;
	private TextView moneyTextView;
	private TextView orderCodeTextView;
	private Button orderDetail;
	private Button seller;
	private String money;
	private String orderCode;
	private String orderId;
	private String sellerId;
	private String sellerName;
	private int payFor;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_buy_time_success, container, false);	
		initValues();
		return rootView;
	}

	public BuyTimeSuccessFragment(){
		
	}
	
	/**
	 * The fields set here are read later by initValues and by both click listeners; the
	 * no-argument constructor leaves them all null or zero.
	 */
	public BuyTimeSuccessFragment(String money, String orderCode, String orderId, String sellerName, String sellerId, int payFor){
		this.money=money;
		this.orderCode=orderCode;
		this.orderId=orderId;
		this.sellerName=sellerName;
		this.sellerId=sellerId;
		this.payFor=payFor;
	}
	private void initValues(){
		moneyTextView=(TextView)rootView.findViewById(R.id.money_text);
		orderCodeTextView=(TextView)rootView.findViewById(R.id.order_code_text);
		orderDetail=(Button)rootView.findViewById(R.id.order_detail);
		seller=(Button)rootView.findViewById(R.id.seller);
		orderDetail.setOnClickListener(listenerOrderDetail);
		seller.setOnClickListener(listenerSeller);
		orderCodeTextView.setText("交易号:"+orderCode);
		// payFor 0 names the seller instead of the amount; every other value, including 1 and 2,
		// shows the money paid.
		switch(payFor){
		case 0:
			//托管
			moneyTextView.setText("您成功托管购买了"+sellerName+"的服务");
			break;
		default:
			//其他
			moneyTextView.setText("您已成功支付￥"+money+"元");
			break; 
		}
	}
	private View.OnClickListener listenerOrderDetail = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), PersonalOrderDetailActivity.class);
			intent.putExtra("order_id", orderId);
			// Only payFor 1 sends if_quick true; 0 and 2 send false, and any other value adds no
			// if_quick extra at all.
			switch(payFor){
			case 0:
				//托管
				intent.putExtra("if_quick", false);
				break;
			case 1:
				intent.putExtra("if_quick", true);
				break;
			case 2:
				intent.putExtra("if_quick", false);
				break;
			}
			getActivity().startActivity(intent);	
			getActivity().finish();
		}
		
	};
	private View.OnClickListener listenerSeller = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), SellerHomePageActivity.class);
			// REORDER_TO_FRONT brings an existing seller page instance forward instead of stacking
			// a second one.
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("uid", sellerId);
			intent.putExtra("seller_name", sellerName);
			startActivity(intent);
			getActivity().finish();
		}
		
	};
	
}

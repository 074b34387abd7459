/*
 * Collects a withdrawal request: it shows the balance passed in by the launching intent, fetches
 * the fee rules from the server, and lets the user pick a bank card through
 * SelectBankCardActivity. The draw button checks the typed amount against the balance, the 100
 * minimum and the chosen card. It then hands the card id and the amount to
 * DrawMoneySubmitActivity. The activity publishes itself in the static instance field so the
 * submit screen can close it once the request succeeds; onDestroy clears that field again.
 */
package com.example.tuier;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.my_view.CustomDialog;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;
import org.json.JSONTokener;

import java.math.BigDecimal;

public class DrawMoneyActivity extends Activity {
	private Button backButton;
	private Button drawMoneyButton;
	private RelativeLayout selectBankCard;
	private TextView balanceTextView;
	private TextView bankCardTextView;
	private TextView serviceChargeLawTextView;
	private EditText moneyEditText;
	/**
	 * Raw balance text from the "balance" extra; it is shown with a currency sign and re-parsed as
	 * a float on every draw-button click.
	 */
	private String balance;
	private String serviceCharge;
	/**
	 * Minimum fee and minimum withdrawal from the fee-rule response; they are only used to build
	 * the rule text and are never checked against the typed amount.
	 */
	private String lessServiceCharge;
	private String lessDraw;
	private String bankName;
	private String cardNum;
	/**
	 * Stays null until a card result arrives in onActivityResult; the draw button refuses to
	 * continue while it is null.
	 */
	private String cardId;
	private String drawMoney;
	
	private static final int BANK_CARD = 1;
	/**
	 * Set in initValues and read by DrawMoneySubmitActivity, which finishes this screen after a
	 * successful submission.
	 */
	public static DrawMoneyActivity instance = null;
	
	//申请提现界面
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_draw_money);
		initValues();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("申请体现，输入提现金额");
        MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("申请体现，输入提现金额");
        MobclickAgent.onPause(this);
	}
	@Override
	protected void onDestroy() {
		// Cleared only if it still points to this object, so a newer instance that registered
		// itself is not erased by an older one being destroyed.
		if (DrawMoneyActivity.instance == this) {
			DrawMoneyActivity.instance = null;
		}
		super.onDestroy();
	}
	
	private void initValues(){
		DrawMoneyActivity.instance = this;
		// The launching intent must carry a "balance" string extra; the fields below depend on it
		// being set first.
		balance = getIntent().getExtras().getString("balance").toString();
		backButton = (Button) findViewById(R.id.back);
		drawMoneyButton = (Button) findViewById(R.id.draw_maney);
		selectBankCard = (RelativeLayout) findViewById(R.id.bank_card);
		balanceTextView = (TextView) findViewById(R.id.balance_text);
		bankCardTextView = (TextView) findViewById(R.id.bank_card_text);
		serviceChargeLawTextView = (TextView) findViewById(R.id.service_charge_law_text);
		moneyEditText = (EditText) findViewById(R.id.money_edit);
		balanceTextView.setText("￥"+balance);
		
		backButton.setOnClickListener(listenerBack);
		drawMoneyButton.setOnClickListener(listenerDrawMoney);
		selectBankCard.setOnClickListener(listenerSelectBankCard);
		// The fee rule is requested once per creation; the rule text view stays as laid out until
		// the response arrives.
		loadDrawMoneylaw();
	}
	private void loadDrawMoneylaw(){
		//拼装请求地址
		HttpUtils http = new HttpUtils();//XUtils提供的方法
    	String url = "http://api.shop.example/api1/personal/get_crash_msg";
    	http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
    		//http请求成功
    		@Override
    		public void onSuccess(ResponseInfo<String> responseInfo) {
    			try {
    		    	JSONTokener jsonParser = new JSONTokener(responseInfo.result);
    		    	JSONObject info = (JSONObject) jsonParser.nextValue();
    		    	if (info.getBoolean("success")) {
    		    		// The "data" member is turned back into text and tokenized again to get
    		    		// its JSONObject.
    		    		JSONTokener jsonParser_data = new JSONTokener(info.get("data").toString());
    		    		JSONObject data = (JSONObject)jsonParser_data.nextValue();
    		    		serviceCharge = data.getString("fee");
    		    		// The fee arrives as a fraction and is turned into a percentage, e.g.
    		    		// "0.005" becomes 0.500 after moving the point, 0.5 after stripping zeros,
    		    		// then "0.5%".
    		    		serviceCharge = new BigDecimal(serviceCharge).movePointRight(2).stripTrailingZeros().toPlainString()+"%";
    		    		lessServiceCharge = data.getString("money");
    		    		lessDraw = data.getString("mini_money");
    		    		String law = "每次提现最低收取"+lessServiceCharge+"元手续费，最高收取"+serviceCharge+"的手续费，"+"\n"+"提现最低金额"+lessDraw+"元。";
    		    		serviceChargeLawTextView.setText(law);
    				}else {
    					showError(info.getString("msg")); 
    				}
    			} catch (Exception e) {
    				e.printStackTrace();
    				showError("网络不给力！");
    			}
    		}
    		//http请求失败网络不给力
    		@Override
    		public void onFailure(HttpException error, String msg) {
    			showError("网络不给力！");
    		}
    		private void showError(String error)
    		{
    			Toast.makeText(DrawMoneyActivity.this, error, Toast.LENGTH_SHORT).show();
    		}
    	});
	}
	//返回
		private View.OnClickListener listenerBack = new View.OnClickListener() {
			public void onClick(View v) { 
				System.out.println("back");
				DrawMoneyActivity.this.finish();
			}
		};
		//选择银行卡
		private View.OnClickListener listenerSelectBankCard = new View.OnClickListener() {
			public void onClick(View v) { 
				Intent intent = new Intent(DrawMoneyActivity.this, SelectBankCardActivity.class);
				// The picked card comes back through onActivityResult.
				startActivityForResult(intent, BANK_CARD);
			}
		};
		
		/**
		 * Minimum withdrawal amount; the comparison below accepts exactly 100.
		 */
		private final int DRAW_MONEY = 100;
		
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Branches on the result code, not the request code: only a result of 1 (BANK_CARD) is
			// read, so a cancelled pick (result code 0) leaves any earlier card selection in
			// place.
			switch (resultCode) {
			case BANK_CARD:
				cardId = data.getExtras().getString("card_id").toString();
				cardNum = data.getExtras().getString("card_number").toString();
				bankName = data.getExtras().getString("bank_name").toString();
				// Both branches show the same "bank:number" text.
				if ("支付宝".equals(bankName)) {
					bankCardTextView.setText(bankName+":"+cardNum);
				}else {
					bankCardTextView.setText(bankName+":"+cardNum);
				}
				break;
			}
		}
		//判断提现金额是否大于余额
		private View.OnClickListener listenerDrawMoney = new View.OnClickListener() {
			public void onClick(View view) { 
				CustomDialog.Builder builder = new CustomDialog.Builder(DrawMoneyActivity.this);
				
				// The amount is read when the button is clicked, so later edits to the field are
				// picked up on the next click.
				drawMoney = moneyEditText.getText().toString();
				builder.setPositiveButton("确定",
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int arg1) {
								dialog.dismiss();
							}
						});
				float bl = Float.parseFloat(balance);
				// Checks run in order: empty field, amount above balance, amount below 100, no
				// card; only the first failing check shows its dialog. For example, with balance
				// "250", "300" hits the balance check before the minimum is tested.
				if ("".equals(drawMoney)) {
					builder.setTitle("请填入提现金额");
					Dialog d1 = builder.create();
					d1.show();
				} else {
					if (bl < Float.parseFloat(drawMoney)) {
						builder.setTitle("提现金额已大于您的余额");
						Dialog d2 = builder.create();
						d2.show();
					} else {
						// "99.9" is rejected here, while "100" and "100.0" pass.
						if (DRAW_MONEY > Float.parseFloat(drawMoney)) {
							builder.setTitle("提现金额必须大于100元");
							Dialog d3 = builder.create();
							d3.show();
						} else {
							if (cardId == null) {
								builder.setTitle("请选择银行卡");
								Dialog d4 = builder.create();
								d4.show();
							}else {
								// Passes the amount exactly as typed, not the parsed float.
								Intent intent = new Intent(DrawMoneyActivity.this,DrawMoneySubmitActivity.class);
								intent.putExtra(DrawMoneySubmitActivity.TYPE_CARD_ID, cardId);
								intent.putExtra(DrawMoneySubmitActivity.TyPE_DRAW_MONEY, drawMoney);
								startActivity(intent);
							}
						}
					}
				}
			}
		};
}

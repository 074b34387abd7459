/*
 * Collects a bank branch, a cardholder name and a card number for the bank passed in the "bank"
 * extra, validates them, and registers the card with a GET request carrying the stored session id.
 * A TextWatcher inserts and removes spaces so the number shows in groups of four, and the spaces
 * are stripped again before validation and sending. Success closes SelectBankActivity through its
 * static instance and then this screen. A server refusal or a network failure keeps the form and
 * shows a toast.
 */
package com.example.tuier;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.etc.StringOperate;
import com.example.my_view.CustomDialog;
import com.example.my_view.LoadingBar;
import com.example.shared_prefs.UserInfoShared;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;
import org.json.JSONTokener;

public class AddBankCardActivity extends Activity {

	private TextView bankTextView;
	private TextView addBankCard;
	private Button backButton;
	private LoadingBar loadingBar;
	private EditText bankNameEditText;
	private EditText cardHolderNameEditText;
	private EditText cardNumEditText;
	/**
	 * Set only once addCard runs; both back paths cancel it inside a try, so a null handler before
	 * any request is tolerated.
	 */
	private HttpHandler<String> httpHandler;
	private String bankName;
	private String cardHolderName;
	private String cardNum;
	private String sessionid;
	private String bank;
	private UserInfoShared userInfoShared;

	private OnClickListener listenerBack = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				httpHandler.cancel();
			} catch (Exception e) {

			}
			finish();
		}
	};

	private OnClickListener listenerAddBankCard = new OnClickListener() {
		@Override
		public void onClick(View v) {
			bankName = bankNameEditText.getText().toString();
			cardHolderName = cardHolderNameEditText.getText().toString();
			// Spaces added by the watcher are removed, so "1234 5678 90" becomes "1234567890",
			// length 10, which passes the minimum-length check below.
			cardNum = cardNumEditText.getText().toString().replace(" ", "");

			if ("".equals(bankName)) {
				myShowDialog("开户行不能为空");
			} else if ("".equals(cardHolderName)) {
				myShowDialog("持卡人不能为空");
			} else if ("".equals(cardNum)) {
				myShowDialog("卡号不能为空");
			} else if(10 > cardNum.length()){
				myShowDialog("银行卡号格式错误");
			} else {
				addCard();
			}
		}
	};

	// Groups the card number in blocks of four digits separated by spaces
	private TextWatcher watcherCardNum = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Only single-character insertions trigger grouping. When the 4th, 9th or 14th
			// character is typed, the length is 4, 9 or 14, so (length+1)%5 is 0 and a space is
			// appended with the cursor after it; for example "1234" becomes "1234 " with selection
			// 5. Pasting several characters at once is left unformatted.
			if (count == 1) {
				if ((s.length() + 1) % 5 == 0) {
					// setText re-enters this watcher with count equal to the full new length,
					// which matches neither branch, so the call does not loop.
					cardNumEditText.setText(s + " ");
					cardNumEditText.setSelection(s.length() + 1);
				}
			} else if (count == 0) {
				if ((s.length() > 0) && (s.length() % 5 == 0)) {
					cardNumEditText
							.setText(s.subSequence(0, s.length() - 1));
					cardNumEditText.setSelection(s.length() - 1);
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
		}

		@Override
		public void afterTextChanged(Editable arg0) {

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_bank_card);
		initValues();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("添加银行卡");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("添加银行卡");
		MobclickAgent.onPause(this);
	}

	private void initValues() {
		// The chosen bank is shown in the header and sent as bank_name, while the typed branch
		// goes out as sub_name.
		bank = getIntent().getExtras().getString("bank");

		userInfoShared = new UserInfoShared(this);
		sessionid = userInfoShared.getSessionId();

		loadingBar = (LoadingBar) findViewById(R.id.loading_bar);
		backButton = (Button) findViewById(R.id.back);
		addBankCard = (TextView) findViewById(R.id.add_bank_card);
		bankTextView = (TextView) findViewById(R.id.bank_text);
		bankNameEditText = (EditText) findViewById(R.id.bank_name);
		cardHolderNameEditText = (EditText) findViewById(R.id.cardholder_name);
		cardNumEditText = (EditText) findViewById(R.id.card_num);

		loadingBar.cancel();

		bankTextView.setText(bank);

		cardNumEditText.addTextChangedListener(watcherCardNum);

		backButton.setOnClickListener(listenerBack);
		addBankCard.setOnClickListener(listenerAddBankCard);
	}

	private void myShowDialog(String title) {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(title);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		Dialog dialog = builder.create();
		dialog.show();
	}

	private void addCard() {
		HttpUtils http = new HttpUtils();
		// The branch name goes through replaceBlank and then encoder; the holder name and bank
		// only go through encoder, and the card number and session id go in unchanged.
		bankName = StringOperate.replaceBlank(bankName);
		bankName = StringOperate.encoder(bankName);
		String url = "https://d.shop.example/api1/personal/add_card?"
				+ "account_name=" + StringOperate.encoder(cardHolderName)
				+ "&bank_name=" + StringOperate.encoder(bank)
				+ "&sub_name=" + bankName + "&card_number=" + cardNum
				+ "&sessionid=" + sessionid;
		httpHandler = http.send(HttpRequest.HttpMethod.GET, url,
				new RequestCallBack<String>() {
					@Override
					public void onStart() {
						super.onStart();
						loadingBar.show();
					}
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONTokener jsonParser = new JSONTokener(
									responseInfo.result);
							JSONObject info = (JSONObject) jsonParser
									.nextValue();
							// On success the loading bar is hidden before both activities finish;
							// every failure path goes through showError, which also hides it.
							if (info.getBoolean("success")) {
								loadingBar.cancel();
								SelectBankActivity.instance.finish();
								finish();
							} else {
								showError(info.getString("msg"));
							}
						} catch (Exception e) {
							showError("网络不给力！");
						}
					}
					@Override
					public void onFailure(HttpException error, String msg) {
						showError("网络不给力！");
					}
					private void showError(String error) {
						loadingBar.cancel();
						Toast.makeText(AddBankCardActivity.this, error,
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	@Override
	public void onBackPressed() {
		try {
			httpHandler.cancel();
		} catch (Exception e) {

		}
		finish();
	}
}

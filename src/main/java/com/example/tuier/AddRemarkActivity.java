/*
 * Edits a text remark for the order whose id arrives in the intent extras and saves it with a POST
 * request carrying the session id, order id and remark. A TextWatcher keeps the clear icon and the
 * save button in step with whether the field has text, and the save click checks again before
 * sending. A non-cancelable progress dialog covers the request. Success closes the screen; any
 * failure dismisses the dialog and shows a toast.
 */
package com.example.tuier;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.example.etc.StringOperate;
import com.example.my_view.CustomProgressDialog;
import com.example.shared_prefs.UserInfoShared;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.json.JSONObject;
import org.json.JSONTokener;

public class AddRemarkActivity extends Activity {

	/**
	 * Used both as intent extra keys and as POST body parameter names, so callers and the request
	 * share these names.
	 */
	public static final String ORDER_ID = "order_id";
	public static final String REMARK = "remark";
	
	private Button back;
	private Button save;
	private ImageView clear;
	private EditText remarkEdit;
	private String orderId;
	private String remark;
	
	private OnClickListener listenerBack = new OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	private OnClickListener listenerSave = new OnClickListener() {

		@Override
		public void onClick(View v) {
			remark = remarkEdit.getText().toString();
			// Repeats the watcher's emptiness test with StringOperate.notNull, so an empty remark
			// is never posted and a toast is shown instead.
			if (StringOperate.notNull(remark)) {
				saveRemark();
			} else {
				Toast.makeText(AddRemarkActivity.this, "请添加备注", Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	private OnClickListener listenerClear = new OnClickListener() {

		@Override
		public void onClick(View v) {
			remarkEdit.setText("");
			clear.setVisibility(View.GONE);
		}
	};
	
	/**
	 * Runs after every edit, including the setText("") from the clear icon, so clearing the field
	 * also hides the icon and disables save.
	 */
	private TextWatcher watcherEdit = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {	}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) { }
		
		@Override
		public void afterTextChanged(Editable s) {
			remark = remarkEdit.getText().toString();
			if (StringOperate.notNull(remark)) {
				clear.setVisibility(View.VISIBLE);
				save.setEnabled(true);
			} else {
				clear.setVisibility(View.GONE);
				save.setEnabled(false);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_remark);
		initValues();
	}
	
	private void initValues() {
		try {
			// Missing extras make getExtras() null; the exception is caught and printed, which
			// leaves orderId and remark null.
			orderId  = getIntent().getExtras().getString(ORDER_ID);
			remark = getIntent().getExtras().getString(REMARK);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		back = (Button) findViewById(R.id.back);
		save = (Button) findViewById(R.id.save);
		remarkEdit = (EditText) findViewById(R.id.remark_edit);
		clear = (ImageView) findViewById(R.id.clear);
		
		// The watcher is attached only at the end of this method, so prefilling here does not
		// trigger it; the clear icon and save button are set by hand to match.
		if (StringOperate.notNull(remark)) {
			remarkEdit.setText(remark);
			remarkEdit.setSelection(remark.length());
			save.setEnabled(true);
			clear.setVisibility(View.VISIBLE);
		}
		
		back.setOnClickListener(listenerBack);
		save.setOnClickListener(listenerSave);
		clear.setOnClickListener(listenerClear);
		remarkEdit.addTextChangedListener(watcherEdit);
	}
	
	private void saveRemark() {
		HttpUtils http = new HttpUtils();
		String url = "https://d.shop.example/api1/seller/add_remark";
		RequestParams params = new RequestParams();
		params.addBodyParameter("sessionid",
				new UserInfoShared(this).getSessionId());
		params.addBodyParameter(ORDER_ID, orderId);
		params.addBodyParameter(REMARK, remark);
		// Sets the cache expiry to zero, and a stalled save waits at most 20 s for data before
		// onFailure runs.
		http.configCurrentHttpCacheExpiry(0L);
		http.configSoTimeout(20000);
		http.send(HttpRequest.HttpMethod.POST, url, params,
				new RequestCallBack<String>() {
					
					// Each request gets its own dialog, created with the callback;
					// setCancelable(false) in onStart keeps the user from dismissing it while
					// saving.
					private CustomProgressDialog progressDialog = new CustomProgressDialog(
							AddRemarkActivity.this);
					
					@Override
					public void onStart() {
						super.onStart();
						progressDialog.setMsg("正在保存...");
						progressDialog.setCancelable(false);
						progressDialog.show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONTokener jsonParser = new JSONTokener(
									responseInfo.result);
							JSONObject info = (JSONObject) jsonParser
									.nextValue();
							// Requires a JSON object with a boolean success. A parse or field
							// error shows a server-connection toast, which differs from the
							// network-failure toast in onFailure.
							if (info.getBoolean("success")) {
								progressDialog.cancel();
								finish();
							} else {
								showError(info.getString("msg"));
							}
						} catch (Exception e) {
							showError("连接服务器失败");
						}
					}
					@Override
					public void onFailure(HttpException error, String msg) {
						showError("网络不给力！");
					}

					private void showError(String error) {
						progressDialog.cancel();
						Toast.makeText(AddRemarkActivity.this, error,
								Toast.LENGTH_SHORT).show();
					}
				});
	}
}

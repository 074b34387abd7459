/*
 * Lets a logged-in user change their password. A shared TextWatcher enables the finish button only
 * while all three fields are non-empty; a click checks the fields in order and, if the two new
 * entries match, posts old and new passwords with the stored session id to the server. Success
 * shows a dialog whose button closes the screen; any failure keeps the user here with a toast.
 */
package com.example.tuier;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.example.etc.StringOperate;
import com.example.my_view.CustomDialog;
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

public class ResetPwdActivity extends Activity {
	
	private Button back, finish;
	private EditText oldPwdEditText, newPwdEditText, checkNewPwdEditText;
	private String oldPwd, newPwd, checkNewPwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_pwd);
		initValues();
	}
	
	private void initValues()
	{
		back=(Button)findViewById(R.id.back);
		finish=(Button)findViewById(R.id.finish);
		oldPwdEditText=(EditText)findViewById(R.id.old_pwd_edit);
		newPwdEditText=(EditText)findViewById(R.id.new_pwd_edit);
		checkNewPwdEditText=(EditText)findViewById(R.id.check_new_pwd_edit);
		
		back.setOnClickListener(listenerBack);
		finish.setOnClickListener(listenerFinish);
		oldPwdEditText.addTextChangedListener(watcherEdit);
		newPwdEditText.addTextChangedListener(watcherEdit);
		checkNewPwdEditText.addTextChangedListener(watcherEdit);
	}
	
	private View.OnClickListener listenerBack=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	/**
	 * Checks the fields in order and shows only the first problem: old empty, new empty,
	 * confirmation empty, then mismatch. For example, new "abc" and confirmation "abd" reach the
	 * last check and toast a mismatch.
	 */
	private View.OnClickListener listenerFinish=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			oldPwd=oldPwdEditText.getText().toString();
			newPwd=newPwdEditText.getText().toString();
			checkNewPwd=checkNewPwdEditText.getText().toString();
			if(!StringOperate.notNull(oldPwd))
			{
				Toast.makeText(ResetPwdActivity.this, "请输入原密码", Toast.LENGTH_SHORT).show();
			}
			else
			{
				if(!StringOperate.notNull(newPwd))
				{
					Toast.makeText(ResetPwdActivity.this, "请输入新密码", Toast.LENGTH_SHORT).show();
				}
				else
				{
					if(!StringOperate.notNull(checkNewPwd))
					{
						Toast.makeText(ResetPwdActivity.this, "请确认密码", Toast.LENGTH_SHORT).show();
					}
					else
					{
						if(!newPwd.equals(checkNewPwd))
						{
							Toast.makeText(ResetPwdActivity.this, "两次密码不匹配", Toast.LENGTH_SHORT).show();
						}
						else
						{
							resetPwd();
						}
					}
				}
			}
		}
	};
	
	/**
	 * Shared by all three fields; after every edit it rereads them all, so the button state always
	 * reflects the current text of every field.
	 */
	private TextWatcher watcherEdit=new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// Also refreshes the cached strings that resetPwd later sends.
			oldPwd=oldPwdEditText.getText().toString();
			newPwd=newPwdEditText.getText().toString();
			checkNewPwd=checkNewPwdEditText.getText().toString();
			
			if(StringOperate.notNull(oldPwd)&&StringOperate.notNull(newPwd)&&StringOperate.notNull(checkNewPwd))
			{
				finish.setEnabled(true);
			}
			else
			{
				finish.setEnabled(false);
			}
		}
	};
	
	/**
	 * Posts the form to the server, identifying the user by the session id that UserInfoShared
	 * stored at login. The server receives both new-password entries, even though the click
	 * handler has already checked that they match.
	 */
	private void resetPwd()
	{
		HttpUtils http=new HttpUtils();
		String url="https://d.app-service.example/api1/personal/change_pwd";
		RequestParams params=new RequestParams();
		params.addBodyParameter("sessionid", new UserInfoShared(ResetPwdActivity.this).getSessionId());
		params.addBodyParameter("old_pwd", oldPwd);
		params.addBodyParameter("new_pwd", newPwd);
		params.addBodyParameter("new_pwd_again", checkNewPwd);
		
		// Cache expiry 0 keeps a repeated change request from being answered from the HTTP cache.
		http.configCurrentHttpCacheExpiry(0);
		int timeout = 20000;
		http.configSoTimeout(timeout);
		http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
			
			// Each request gets its own dialog, created when the callback object is built.
			private CustomProgressDialog progressDialog=new CustomProgressDialog(ResetPwdActivity.this);
			
			@Override
			public void onStart() {
				super.onStart();
				progressDialog.setMsg("正在修改...");
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				showError("连接服务器失败");
			}
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try
				{
					JSONTokener jsonParser=new JSONTokener(responseInfo.result);
					JSONObject info=(JSONObject)jsonParser.nextValue();
					if(info.getBoolean("success"))
					{
						progressDialog.cancel();
						CustomDialog.Builder builder=new CustomDialog.Builder(ResetPwdActivity.this);
						builder.setTitle("密码修改成功");
						builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
								ResetPwdActivity.this.finish();
							}
						});
						Dialog dialog=builder.create();
						dialog.show();
					}
					else
					{
						showError(info.getString("msg"));
					}
				}
				catch(Exception e)
				{
					showError("网络不给力！");
				}
			}
			
			// Every failure path comes through here, so the non-cancelable dialog is always
			// dismissed before the toast is shown.
			private void showError(String error)
			{
				progressDialog.cancel();
				Toast.makeText(ResetPwdActivity.this, error, Toast.LENGTH_SHORT).show();
			}
		});
	}

}

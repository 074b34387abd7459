/*
 * Confirms and sends a withdrawal. On creation it asks the server for the fee and net amount of
 * the requested sum and shows them, with a progress dialog up while loading. The finish button
 * sends the session id, card id and amount as a second request. On success a dialog whose button
 * closes both this screen and the DrawMoneyActivity held in its static instance field. httpHandler
 * holds whichever request was started last, so back and cancel stop that one before closing.
 */
package com.example.tuier;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.example.my_view.CustomDialog;
import com.example.my_view.CustomProgressDialog;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;
import org.json.JSONTokener;

public class DrawMoneySubmitActivity extends Activity {
	private SharedPreferences sharedPreferences;
	
	private Button cancel;
	private Button finish;
	private TextView drawMoneyTextView;
	private TextView serviceChargeTextView;
	private TextView canGetTextView;
	
	/**
	 * Read from the "userInfo" preferences; an empty string is used if none is stored.
	 */
	private String sessionid;
	private String cardId;
	/**
	 * Starts as the typed amount from the intent and is replaced by the server's "crash" value
	 * once the info request succeeds.
	 */
	private String drawMoney;
	private String serviceCharge;
	private String canGet;
	
	private CustomProgressDialog customProgressDialog;
	
	public static final String TYPE_CARD_ID="card_id";
	public static final String TyPE_DRAW_MONEY="draw_money";
	
	/**
	 * Reassigned by each send, so it always refers to the most recent of the two requests.
	 */
	private HttpHandler<String> httpHandler;
	
	//提现账号界面
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_draw_money_submit);
		initValues();
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("申请提现，确认提交");
        MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("申请提现，确认提交");
        MobclickAgent.onPause(this);
	}
	
	private void initValues(){
		sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
		sessionid = sharedPreferences.getString("sessionid", "");
		
		// Both extras are put by DrawMoneyActivity under these same key constants.
		cardId = getIntent().getExtras().getString(TYPE_CARD_ID);
		drawMoney = getIntent().getExtras().getString(TyPE_DRAW_MONEY);
		
		cancel = (Button) findViewById(R.id.back);
		finish = (Button) findViewById(R.id.finish);
		drawMoneyTextView = (TextView) findViewById(R.id.draw_money_text);
		serviceChargeTextView = (TextView) findViewById(R.id.service_charge_text);
		canGetTextView = (TextView) findViewById(R.id.can_get_text);
		
		customProgressDialog = new CustomProgressDialog(this);
		  
		cancel.setOnClickListener(listenerCancel);
		finish.setOnClickListener(listenerFinish);
		loadDrawInfo();
	}
	private void loadDrawInfo(){
		HttpUtils http = new HttpUtils();//XUtils提供的方法
    	// The amount is appended to the query exactly as received from the intent.
    	String url = "http://api.shop.example/api1/personal/get_crash_info?crash="+drawMoney;
    	httpHandler = http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
    		@Override
    		public void onStart() {
    			super.onStart();
    			// Setting the message is how the progress dialog is brought up at request start.
    			customProgressDialog.setMsg("加载中...");
    		}
    		//http请求成功
    		@Override
    		public void onSuccess(ResponseInfo<String> responseInfo) {
    			try {
    		    	JSONTokener jsonParser = new JSONTokener(responseInfo.result);
    		    	JSONObject info = (JSONObject) jsonParser.nextValue();
    		    	if (info.getBoolean("success")) {
    		    		JSONTokener jsonParser_data = new JSONTokener(info.get("data").toString());
    		    		JSONObject data = (JSONObject)jsonParser_data.nextValue();
    		    		// The submit request later sends this server-returned amount, not the
    		    		// typed text, if this response arrives first.
    		    		drawMoney = data.getString("crash");
    		    		serviceCharge = data.getString("fee");
    		    		canGet = data.getString("crash_real");
    		    		drawMoneyTextView.setText("￥"+drawMoney);
    		    		serviceChargeTextView.setText("￥"+serviceCharge);
    		    		canGetTextView.setText("￥"+canGet);
    		    		// Success dismisses the progress dialog here; every failure path dismisses
    		    		// it inside showError.
    		    		customProgressDialog.cancel();
    				}else {
    					showError(info.getString("msg")); 
    				}
    			} catch (Exception e) {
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
    			customProgressDialog.cancel();
    			Toast.makeText(DrawMoneySubmitActivity.this, error, Toast.LENGTH_SHORT).show();
    		}
    	});
	}
	
	private View.OnClickListener listenerCancel = new View.OnClickListener() {
		public void onClick(View arg0) {
			try {
				// The empty catch absorbs any exception from cancelling, for example when no
				// request was started or it already ended.
				httpHandler.cancel();
			} catch (Exception e) {}
			DrawMoneySubmitActivity.this.finish();
		}
	};
	
	private View.OnClickListener listenerFinish = new View.OnClickListener() {
		public void onClick(View arg0) {
			// Can be pressed before the info request returns, in which case the intent's amount is
			// still in drawMoney.
			drawMoneySubmit();
		}
	};
	
	private void drawMoneySubmit(){
		HttpUtils http = new HttpUtils();//XUtils提供的方法
    	// Session id, card id and amount are sent together as query parameters in one request.
    	String url = "https://api.shop.example/api1/personal/get_crash?sessionid="+sessionid+"&card_id="+cardId+"&crash="+drawMoney;
    	httpHandler = http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
    		@Override
    		public void onStart() {
    			super.onStart();
    			customProgressDialog.setMsg("加载中...");
    		}
    		//http请求成功
    		@Override
    		public void onSuccess(ResponseInfo<String> responseInfo) {
    			try {
    		    	JSONTokener jsonParser = new JSONTokener(responseInfo.result);
    		    	JSONObject info = (JSONObject) jsonParser.nextValue();
    		    	if (info.getBoolean("success")) {
    		    		CustomDialog.Builder builder = new CustomDialog.Builder(DrawMoneySubmitActivity.this);
    					builder.setTitle("");
    					builder.setMessage("提现申请已提交,将于2到3个工作日内到帐.");
    					// The only button on the success dialog closes both the entry screen and
    					// this screen.
    					builder.setPositiveButton("",
    							new android.content.DialogInterface.OnClickListener() {
    								public void onClick(DialogInterface dialog, int arg1) {
    									// The entry screen may already be gone and have cleared
    									// instance, hence the null check.
    									if (DrawMoneyActivity.instance!=null) {DrawMoneyActivity.instance.finish();}
    									DrawMoneySubmitActivity.this.finish();
    								}
    							});
    					Dialog d = builder.create();
    					// The progress dialog is dismissed before the result dialog appears so the
    					// two do not stack.
    					customProgressDialog.cancel();
    					d.show();
    				}else {
    					showError(info.getString("msg")); 
    				}
    			} catch (Exception e) {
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
    			customProgressDialog.cancel();
    			Toast.makeText(DrawMoneySubmitActivity.this, error, Toast.LENGTH_SHORT).show();
    		}
    	});
	}

	@Override
	public void onBackPressed() {
		try {
			// Back does the same as the cancel button: stop the latest request, then finish.
			httpHandler.cancel();
		} catch (Exception e) {}
		DrawMoneySubmitActivity.this.finish();
	}
}

package com.example.tuier;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Button;

import com.umeng.analytics.MobclickAgent;

/**
 * The user agreement, opened from the first register step; the same page the settings screen
 * shows as 用户协议.
 */
public class RegisterLawActivity extends Activity {

	private WebView webView;
	private Button back;
	private String title = "用户协议";
	private String url = "/api1/get_agreement";
	
	private OnClickListener listenerBack = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_law);
		initValues();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(title);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(title);
		MobclickAgent.onPause(this);
	}
	
	private void initValues() {
		back = (Button) findViewById(R.id.back);
		webView = (WebView) findViewById(R.id.show_law);
		
		webView.loadUrl("http://d.shop.example"+url);
		back.setOnClickListener(listenerBack);
	}
}

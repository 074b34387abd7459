/*
 * Shows a web page in a WebView under a title; both come from the launching intent's "title" and
 * "url" extras, and the url extra is a path appended to a fixed host prefix. The back button and
 * system back both just finish.
 */
package com.example.tuier;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

public class AboutUsActivity extends Activity {

	private WebView webView;
	private TextView titleTextView;
	private Button back;
	private String url;
	private String title;
	
	private OnClickListener listenerBack = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);
		initValues();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The title extra doubles as the analytics page name, so onPageStart here and onPageEnd in
		// onPause report the same page.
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
		// getExtras() is used unchecked, so the activity must be started with both extras present.
		title = getIntent().getExtras().getString("title");
		url = getIntent().getExtras().getString("url");
		back = (Button) findViewById(R.id.back);
		titleTextView = (TextView) findViewById(R.id.title_text);
		webView = (WebView) findViewById(R.id.about_us_web_view);
		
		titleTextView.setText(title);
		webView.loadUrl("http://d.shop.example"+url);
		back.setOnClickListener(listenerBack);
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
}

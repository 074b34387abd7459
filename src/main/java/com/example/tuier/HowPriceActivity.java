/*
 * Picker for how a seller prices a service. Each of the four rows puts a fixed mode string under
 * the "howPrice" extra, returns it with HOWPRICE_RESULT_CODE and finishes. The back button and the
 * back key finish without calling setResult, so the caller receives Activity.RESULT_CANCELED with
 * no data.
 */
package com.example.tuier;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.umeng.analytics.MobclickAgent;

/**
 * 设置定价方式
 */
public class HowPriceActivity extends Activity {
	
	/**
	 * The value 1 equals Activity.RESULT_FIRST_USER, so callers must compare against this
	 * constant, not RESULT_OK (-1).
	 */
	public final static int HOWPRICE_RESULT_CODE=1;
	
	private Button backButton;
	private RelativeLayout hourRelativeLayout,minueRelativeLayout,countRelativeLayout,startRelativeLayout;
	/**
	 * Last chosen mode; it is only used to build the result intent.
	 */
	private String howPrice;
	
	/**
	 * 返回
	 */
	private View.OnClickListener listenerBack=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// No result is set, so the caller sees a cancellation.
			finish();
		}
	};
	
	/**
	 * 按小时定价
	 */
	private View.OnClickListener listenerHour=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The strings "hour", "minute", "count" and "start" are what callers receive, so
			// changing one here changes what callers must match.
			howPrice="hour";
			Intent intent = new Intent();
			intent.putExtra("howPrice", howPrice);
			setResult(HOWPRICE_RESULT_CODE, intent);           //返回howPrice
			finish();
		}
	};
	
	/**
	 * 按分钟定价
	 */
	private View.OnClickListener listenerMinue=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			howPrice="minute";
			Intent intent = new Intent();
			intent.putExtra("howPrice", howPrice);
			setResult(HOWPRICE_RESULT_CODE, intent);           //返回howPrice
			finish();
		}
	};
	
	/**
	 * 按次定价
	 */
	private View.OnClickListener listenerCount=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			howPrice="count";
			Intent intent = new Intent();
			intent.putExtra("howPrice", howPrice);
			setResult(HOWPRICE_RESULT_CODE, intent);           //返回howPrice
			finish();
		}
	};
	
	/**
	 * 按起始价定价
	 */
	private View.OnClickListener listenerStart=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			howPrice="start";
			Intent intent = new Intent();
			intent.putExtra("howPrice", howPrice);
			setResult(HOWPRICE_RESULT_CODE, intent);           //返回howPrice
			finish();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_how_price);
		initValues();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("卖家设置定价"); //统计页面
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("卖家设置定价"); 
		MobclickAgent.onPause(this);
	}

	/**
	 * 初始化变量，为控件设置监听器
	 */
	private void initValues(){
		backButton=(Button) findViewById(R.id.back);
		hourRelativeLayout=(RelativeLayout) findViewById(R.id.hour);
		minueRelativeLayout=(RelativeLayout) findViewById(R.id.minute);
		countRelativeLayout=(RelativeLayout) findViewById(R.id.count);
		startRelativeLayout=(RelativeLayout) findViewById(R.id.start);
		backButton.setOnClickListener(listenerBack);
		hourRelativeLayout.setOnClickListener(listenerHour);
		minueRelativeLayout.setOnClickListener(listenerMinue);
		countRelativeLayout.setOnClickListener(listenerCount);
		startRelativeLayout.setOnClickListener(listenerStart);
	}
	
	@Override
	public void onBackPressed() {
		// Same path as the back button: the activity closes without a result.
		finish();
	}
}

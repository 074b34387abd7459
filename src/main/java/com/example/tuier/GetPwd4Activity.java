/*
 * Success screen of password recovery. Its back button, back key and login button all call
 * finishFreActivity, which closes the earlier recovery screens and the login, personal-center and
 * seller-center screens through their static instance fields. Back then finishes this screen as
 * well, while login opens a fresh LoginActivity.
 */
package com.example.tuier;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.umeng.analytics.MobclickAgent;

/**
 * 此界面用于找回密码：第四步，找回成功
 */
public class GetPwd4Activity extends Activity {
	
	/**
	 * Set in initValues and cleared in onDestroy, like the instance fields of the other screens.
	 */
	public static GetPwd4Activity instance = null ;
	
	private Button back,login;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_get_pwd4);
		initValues();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("修改密码第四步，找回成功点击登陆");  //统计页面
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("修改密码第四步，找回成功点击登陆");
		MobclickAgent.onPause(this);
	}
	
	/**
	 * 初始化变量
	 */
	private void initValues(){
		instance = this;
		back=(Button) findViewById(R.id.back);
		login=(Button) findViewById(R.id.login);
		back.setOnClickListener(listenerBack);
		login.setOnClickListener(listenerLogin);
	}
	
	/**
	 * 返回
	 */
	private View.OnClickListener listenerBack=new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finishFreActivity();
			finish();
		}
	};
	
	/**
	 * 登陆
	 */
	private View.OnClickListener listenerLogin=new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The old LoginActivity is closed first so that only the newly started one remains.
			finishFreActivity();
			Intent intent = new Intent(GetPwd4Activity.this,LoginActivity.class);
			startActivity(intent);
		}
	};
	
	/**
	 * finish掉所有之前的activity
	 */
	private void finishFreActivity(){
		// Each check skips screens that were never opened or are already destroyed, since their
		// instance field is null then.
		if(LoginActivity.instance!=null){
			LoginActivity.instance.finish();
		}
		if(GetPwd1Activity.instance!=null){
			GetPwd1Activity.instance.finish();
		}
		if(GetPwd2Activity.instance!=null){
			GetPwd2Activity.instance.finish();
		}
		if(GetPwd3Activity.instance!=null){
			GetPwd3Activity.instance.finish();
		}
		if(PersonalCenterActivity.instance!=null){
			PersonalCenterActivity.instance.finish();
		}
		if(SellerCenterActivity.instance!=null){
			SellerCenterActivity.instance.finish();
		}
		
	}
	
	@Override
	public void onBackPressed() {
		finishFreActivity();
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The check keeps a later instance's reference if this one is destroyed after it.
		if (instance == this) {
			instance = null;
		}
	}
}

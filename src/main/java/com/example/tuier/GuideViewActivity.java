/*
 * Three-page swipe guide for becoming a seller. The inner adapter builds one guide fragment per
 * position, and this activity listens for page changes to move the dot indicator in
 * SplitePageView. Every onCreate also blanks the stored user and "other" profile values in shared
 * preferences. The back key is ignored, so the screen can only be left through the pages' own
 * controls.
 */
package com.example.tuier;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.example.fragment.Guide1Fragment;
import com.example.fragment.Guide2Fragment;
import com.example.fragment.Guide3Fragment;
import com.example.my_view.SplitePageView;
import com.example.shared_prefs.OtherInfoShared;
import com.example.shared_prefs.UserInfoShared;
import com.umeng.analytics.MobclickAgent;

/**
 * 成为卖家引导界面，实现左右方向滑动效果
 */
public class GuideViewActivity extends FragmentActivity implements ViewPager.OnPageChangeListener{
	
	private ViewPager vp;
	private TabFragmentPagerAdapter adapter;
	private SplitePageView splitePageView;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide_view);
		initValues();
		// This runs on every onCreate, including when the system recreates the activity, so the
		// stored values are blanked again each time.
		releaseUserInfo();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("成为卖家引导页"); //统计页面
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("成为卖家引导页"); 
		MobclickAgent.onPause(this);
	}
	
	/**
	 * 初始化变量
	 */
	private void initValues(){
		vp=(ViewPager)findViewById(R.id.viewpager);
		splitePageView=(SplitePageView)findViewById(R.id.splite);
		adapter = new TabFragmentPagerAdapter(getSupportFragmentManager());
		
		//绑定适配器
		vp.setAdapter(adapter);
		
		//对ViewPager页面切换的监听，主要是切换时更新splitePageView里当前点的位置
		vp.setOnPageChangeListener(this);
		//页面初始化,画出splitePageView上的3个点
		splitePageView.initPoint(this,3);
	}
	
	/**
	 * 当页面选项被改变时，更新splitePageView里当前点的位置
	 */
	@Override
	public void onPageSelected(int arg0) {
		// ViewPager positions start at 0 while the indicator counts from 1, so page 2 highlights
		// point 3; other positions change nothing.
		switch (arg0) {
			case 0:	//第一项
				splitePageView.setPointPosision(1);
				break;
			case 1:	//第二项
				splitePageView.setPointPosision(2);
				break;
			case 2:	//第三项
				splitePageView.setPointPosision(3);
				break;
		}
	}
	
	/**
	 * 当页面状态改变时调用，不做具体处理
	 */
	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}
	
	/**
	 * 当页面滑动时调用，不做具体处理
	 */
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}
	
	class TabFragmentPagerAdapter extends FragmentPagerAdapter {

		
		public TabFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		/**
		 * 重写创建Fragment的方法
		 */
		@Override
		public Fragment getItem(int position) {
			// Positions outside 0 to 2 return null; getCount() keeps the pager inside that range.
			Fragment ft = null;
			switch(position){
			case 0:
				ft = new Guide1Fragment();
				break;
			case 1:
				ft = new Guide2Fragment();
				break;
			case 2:
				ft = new Guide3Fragment();
				break;
			}
			return ft;
		}
		
		/**
		 * 重写返回数量的方法
		 */
		@Override
		public int getCount() {
			// Must stay in step with the switch in getItem and the dot count passed to initPoint.
			return 3 ;
		}

	}
	
	/**
	 * 屏蔽返回键
	 */
	@Override
	public void onBackPressed() {
	}
	
	/**
	 * 清空数据
	 */
	private void releaseUserInfo(){
		// Values are overwritten with empty strings rather than removed, so readers see "" and not
		// a missing key.
		UserInfoShared userInfoShared = new UserInfoShared(this);
		OtherInfoShared otherInfoShared = new OtherInfoShared(this);
		userInfoShared.setUid("");
		userInfoShared.setSessionId("");
		userInfoShared.setUserName("");
		userInfoShared.setUserImg("");
		otherInfoShared.setOtherId("");
		otherInfoShared.setOtherName("");
		otherInfoShared.setOtherMobile("");
		otherInfoShared.setOtherImg("");
	}
}

/*
 * Main screen with two HomeFragment pages in a ViewPager, page 0 for "nearby" and page 1 for
 * "recommend", plus a cursor image that slides under the tab buttons. The pager adapter is
 * attached late: a worker thread sleeps 300 ms, then posts a message to the handler, which calls
 * initViewPager on the main thread. The isNearby, isRecommend and currIndex fields track the
 * visible page and are updated by both the tab clicks and the page-change listener. On every
 * resume the filter button shows the saved skill name from shared preferences, and both fragments
 * are refreshed.
 */
package com.example.tuier;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;

import com.baidu.mapapi.SDKInitializer;
import com.example.adapter.TabFragmentPagerAdapter;
import com.example.etc.StringOperate;
import com.example.fragment.HomeFragment;
import com.example.shared_prefs.UserInfoShared;
import com.umeng.analytics.MobclickAgent;

/**
 * 主界面，有“附近”和“推荐”两个模块，左右滑动切换。
 */
public class HomeActivity extends FragmentActivity {
	/**
	 * Request code used when ScreenActivity is started for a result.
	 */
	public static final int TYPE_SCREEN=1;	//请求切换到筛选界面
	private Button back,nearbyButton,screen,recommendIndexButton;
	private ImageView cursor;
	private ViewPager viewPager;
	private HomeFragment homeNearbyFragment,homeRecommentFragment;
	private int offset=0;
	/**
	 * Last selected page; onPageSelected compares it with the new position to choose the cursor
	 * animation.
	 */
	private int currIndex=0;
	private boolean isNearby=true;				//判断是否是在附近界面
	private boolean isRecommend=false;			//判断是否在推荐界面
	private String skill;					//用于存储skill名字，来自筛选界面
	private UserInfoShared userInfoShared; 	//通过共享参数获得的用户信息
	
	/**
	 * The handler is created on the main thread while the activity is constructed, so
	 * handleMessage runs there and may touch views.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.arg1){
			case 0:				//初始化viewPager
				initViewPager();
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SDKInitializer.initialize(getApplicationContext());
		setContentView(R.layout.activity_home);
		initValues();
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter mFilter=new IntentFilter();
		MobclickAgent.onPageStart("ZhuJieMian");	//统计页面
		MobclickAgent.onResume(this);
		mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		// The filter screen's choice is read back from shared preferences here, because onResume
		// runs again when ScreenActivity returns.
		skill=userInfoShared.getSkillName();
		if(StringOperate.notNull(skill)){			//如果选择的不是“所有技能”
			screen.setText(skill);				//更新skill名字
		} else{
			screen.setText("筛选");				//显示“筛选”（说明“技能”为空）
		}
		// Both fragments are built in initValues, so these calls happen even on the first resume,
		// before the delayed adapter setup has attached them.
		homeNearbyFragment.refreshList();
		homeRecommentFragment.refreshList();
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ZhuJieMian"); 		//统计页面
		MobclickAgent.onPause(this);
	}

	/************************************************  各控件的监听器 *************************************************/
	
	/*返回*/
	private View.OnClickListener listenerBack=new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	/*附近*/
	private View.OnClickListener listenerNearby=new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The flag skips a redundant setCurrentItem when the tab is already showing; the
			// page-change listener also sets the flags after swipes.
			if(!isNearby){
				isNearby=true;
				isRecommend=false;
				viewPager.setCurrentItem(0);
			}
		}
	};
	
	/*推荐*/
	private View.OnClickListener listenerRecommend=new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(!isRecommend){
				isRecommend=true;
				isNearby=false;
				viewPager.setCurrentItem(1);
			}
		}
	};
	
	/*筛选*/
	private View.OnClickListener listenerScreen=new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(HomeActivity.this,ScreenActivity.class);
			// No result code is handled in onActivityResult; the chosen skill reaches this screen
			// through shared preferences instead.
			startActivityForResult(intent,TYPE_SCREEN);
		}
	};
	
	/**************************************** 各控件的监听器(end) ***************************************************/
	
	/**
	 * 初始化变量
	 */
	private void initValues(){
		userInfoShared=new UserInfoShared(this);
		back=(Button) findViewById(R.id.back);		//返回
		nearbyButton=(Button) findViewById(R.id.nearby);			//附近
		recommendIndexButton=(Button) findViewById(R.id.recommend_index);	//推荐
		screen=(Button) findViewById(R.id.screen);
		viewPager=(ViewPager) findViewById(R.id.view_pager);
		cursor=(ImageView) findViewById(R.id.cursor);
		// The two instances differ only in the int argument; the first is the nearby page and the
		// second the recommend page.
		homeNearbyFragment=new HomeFragment(0);
		homeRecommentFragment=new HomeFragment(1);
		/******************************************绑定监听器******************************************************/
		back.setOnClickListener(listenerBack);
		nearbyButton.setOnClickListener(listenerNearby);
		recommendIndexButton.setOnClickListener(listenerRecommend);
		screen.setOnClickListener(listenerScreen);
		
		//生成子线程，并延时300ms，然后再传递数据
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// Delay before the pager is set up; the message is then sent with arg1 = 0 to
					// match case 0 in the handler.
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				//传递数据
				Message msg=new Message();
				msg.arg1=0;
				handler.sendMessage(msg);
			}
		}).start();
		
		
	}
	
	/**
	 * 初始化viewPager
	 */
	private void initViewPager(){
		
		TabFragmentPagerAdapter mAdapter=new TabFragmentPagerAdapter(getSupportFragmentManager());
		
		mAdapter.setFragment(homeNearbyFragment,homeRecommentFragment);
		
		viewPager.setAdapter(mAdapter);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int position) {
				//使滑动条标签一直在标题栏
				float scale=getResources().getDisplayMetrics().density;
				int one=(int) (80*scale+0.5f);
				offset=one;
				Animation animation=null;
				switch(position){
				case 0:		//附近
					// A cursor animation is only built when the position differs from the previous
					// page.
					if(currIndex==1)
						animation=new TranslateAnimation(one, 0, 0, 0);
					break;
				case 1:		//推荐
					if(currIndex==0)
						animation=new TranslateAnimation(offset, one, 0, 0);
					break;
				}
				currIndex=position;
				//滑动切换后同步当前界面的标记
				isNearby=position==0;
				isRecommend=position==1;
				// fillAfter keeps the cursor at its end point once the 300 ms animation finishes,
				// since the view itself does not move.
				animation.setFillAfter(true); 	
				animation.setDuration(300); 
				cursor.startAnimation(animation);
			}
	    });
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(resultCode){
		
		}
	}
}

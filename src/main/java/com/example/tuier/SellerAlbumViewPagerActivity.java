/*
 * Shows album images in a ViewPager, starting at the position passed by the launching intent, and
 * keeps a 1-based "current/total" label in step as pages change. Pages come from
 * AlbumFragmentAdapter, and the position and count come from the "posision" and "total" extras.
 * Before display it makes sure the IMG directory under StringOperate.TuierPath exists.
 */
package com.example.tuier;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.example.adapter.AlbumFragmentAdapter;
import com.example.etc.StringOperate;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class SellerAlbumViewPagerActivity extends FragmentActivity {

	public static final String TOTAL = "total";
	
	/**
	 * Extra key for the starting page; initValues reads the same literal string directly.
	 */
	public static final String POSISION = "posision";
	private TextView back;
	private TextView current;
	private ViewPager viewPager;
	private AlbumFragmentAdapter mAdapter;
	/**
	 * 图片的总数
	 */
	private int total;
	/**
	 * 初始位置
	 */
	private int posision;
	private File imgFile;
	public static final String IMG_PATH = StringOperate.TuierPath + "/IMG/";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_seller_album_view_pager);
		initValues();
	}


	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("卖家首页，查看卖家相册");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("卖家首页，查看卖家相册");
		MobclickAgent.onPause(this);
	}

	private void initValues() {
		back = (TextView) findViewById(R.id.back);
		current = (TextView) findViewById(R.id.current_text);
		viewPager = (ViewPager) findViewById(R.id.viewpage);

		mAdapter = new AlbumFragmentAdapter(getSupportFragmentManager(), this);

		viewPager.setAdapter(mAdapter);
		// getExtras() must not be null, so the launcher has to supply extras; a missing key reads
		// as 0, and the label then shows "1/0".
		posision = getIntent().getExtras().getInt("posision");
		total = getIntent().getExtras().getInt("total");
		imgFile = new File(IMG_PATH);
		if (!imgFile.exists()) {
			// Creates the directory along with any missing parent directories.
			imgFile.mkdirs();
		}
		// The label is 1-based: posision 2 with total 7 shows "3/7".
		current.setText((posision + 1) + "/" + total);
		viewPager.setCurrentItem(posision);
		setListener();
	}

	private void setListener() {
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int posision) {
				// The listener parameter shadows the posision field, so the field keeps the
				// starting page.
				viewPager.setCurrentItem(posision);
				current.setText((posision + 1) + "/" + total);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}
}

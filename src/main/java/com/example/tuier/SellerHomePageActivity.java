/*
 * Shows one seller's profile and fills it in up to three passes: first from the HomeItem held by
 * the application (when the screen is opened from the seller list), then from a JSON response
 * cached in SQLite, then from a fresh GET to the server. Both the cached and the network JSON go
 * through initViews, and only a response whose success flag is true is written back to the cache.
 * Button listeners check the login session and whether the viewer is the seller before they open
 * dialing, chat, follow or purchase screens. Voice playback goes through handler messages (arg1 1
 * starts, 2 stops) and the inner Player. The isPlaying and player fields are shared by the UI
 * thread and a worker thread.
 */
package com.example.tuier;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.SDKInitializer;
import com.example.adapter.SellerAlbumAdapter;
import com.example.db.SellerHomePageSqlite;
import com.example.etc.StringOperate;
import com.example.item.HomeItem;
import com.example.item.SellerAlbumItem;
import com.example.my_view.CustomDialog;
import com.example.my_view.LoadingBar;
import com.example.shared_prefs.OtherInfoShared;
import com.example.shared_prefs.UserInfoShared;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SellerHomePageActivity extends Activity {

	// 关注
	private Button addAttention;
	// 返回
	private Button back;
	// 好评等级
	private final String GOOD = "good";
	/**
	 * These match the comment's "star" value in initViews to choose the rating label; any other
	 * value leaves the label empty.
	 */
	private final String MID = "middle";
	private final String BAD = "bad";
	private final String DEFAULT = "default";
	// 用户Id,文字描述
	private String sellerId, describe;
	/**
	 * Skill names and colors are appended as space-separated strings, then split again and paired
	 * by index, so the name at index i is drawn with the color at index i.
	 */
	private StringBuffer skillsBuffer, skillsColorBuffer;
	private TextView[] skillsTextViews;
	/**
	 * The number of skill labels in the layout; it also caps how many skills are drawn, so extra
	 * skills from the server are dropped.
	 */
	private final int SKILL_SIZE = 12;

	// 卖家基本信息
	private TextView sellerNameTextView, ganderTextView, ageTextView,
			provinceTextView, priceTextView, howPriceTextView,
			serviceCountTextView, goodRateShowTextView, goodRateTextView,
			describeTextView;

	// 最新评论
	private TextView commentNameTextView, commentCountTextView,
			commentContentTextView, commentStarTextView, commentTimeTextView;
	private RelativeLayout commentLayout;
	private String commentNickName, commentMessage, commentImg, commentStar,
			commentTime;
	/**
	 * Read from "comments_count"; zero hides the latest-comment block and leaves the comment
	 * fields unread.
	 */
	private int commentCount;

	// 卖家照片
	private GridView albumGridView;
	private ArrayList<SellerAlbumItem> albumList;
	private SellerAlbumAdapter albumAdapter;

	// 卖家消息
	private String sessionid, userId;
	private ImageView userImageView, commentImageView, voiceImg;
	private String sellerName, location, locationDesc,
			mobile, img, voice, howPrice, price, serviceCount, gander, age,province;
	private int goodRate;
	private String customPhoneNum;
	private TextView locationDescTextView;
	private ImageView callByMessage, call;
	/**
	 * ifFollowed picks the follow or unfollow URL and the button text. noComment and noAlbum start
	 * true and become false only when the response holds a comment or an album image.
	 */
	private boolean ifFollowed = false, noComment = true, noAlbum = true;

	// 预定、私人定制
	private RelativeLayout quickPay, buyTime;

	// 点击位置布局、最新评论布局
	private RelativeLayout locationLayout, noCommentLayout, noAlbumLayout,
			ifVerifiedLayout, ifOursLayout;

	//关于打电话的控件
	private TextView callByMsgTextView, callByPhoneTextView;
	
	// 记录是否从卖家列表那边过来的
	private boolean fromSellerList;
	
	//判断是否是我们的卖家
	private boolean ifOurs;
	//判断是否实名认证了
	private boolean ifVerified;
	//判断是否有电话
	private boolean ifTelephone;
	
	//我们的卖家标志
	private ImageView ourSeller;

	/**
	 * Set by the play message and cleared by stop, completion and onDestroy; the worker's
	 * post-back reads it to see whether playback was cancelled while the clip was being prepared.
	 */
	private boolean isPlaying = false;
	// 语音播放器
	private Player player;
	private LoadingBar loadingBar;
	/**
	 * Holds the most recent request, either the detail load or a follow toggle; back and onDestroy
	 * cancel only this one.
	 */
	private HttpHandler<String> httpHandler;
	private SellerHomePageSqlite sellerHomePageSqlite;
	/**
	 * Both handles come from the same helper; sqlr reads the cached seller JSON and sqlw stores
	 * new responses.
	 */
	private SQLiteDatabase sqlr, sqlw;
	private TuierApplication shareApplication;// 全局

	// 用来保存
	private UserInfoShared userInfoShared;
	private OtherInfoShared otherInfoShared;

	/**
	 * Set in initValues so other code can reach the live screen; onDestroy clears it.
	 */
	public static SellerHomePageActivity instance = null;
	
	/**
	 * Intent extra keys that initValues reads; callers must supply a Bundle with them, because
	 * getExtras() is dereferenced directly.
	 */
	public static final String SELLER_ID="uid";
	public static final String SELLER_NAME="seller_name";
	public static final String FROM_SELLER_LIST="from_seller_list";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Initializes the map SDK with the application context before the layout is inflated.
		SDKInitializer.initialize(getApplicationContext());
		setContentView(R.layout.activity_seller_home_page);
		initValues();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("卖家首页"); // 统计页面
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("卖家首页"); // 统计页面
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Clears the static reference only if it still points here, so a newer instance that
		// already replaced it is not wiped out.
		if (instance == this) {
			instance = null;
		}
		// Clearing the flag first makes a worker post-back that is still pending stop its new
		// player instead of keeping it.
		isPlaying = false;
		if (player != null) {
			player.stop();
		}
		if (httpHandler != null) {
			httpHandler.cancel();
		}
		// Closes the cache helper that both sqlr and sqlw came from.
		sellerHomePageSqlite.close();
		super.onDestroy();
	}

	/**
	 * Order matters: the preferences and the database come first, then the extras, view lookups
	 * and listeners, and only then the content passes, which write into those views.
	 */
	private void initValues() {
		instance = this;
		userInfoShared = new UserInfoShared(this);
		otherInfoShared = new OtherInfoShared(this);
		sessionid = userInfoShared.getSessionId();
		userId = userInfoShared.getUserId();
		shareApplication = (TuierApplication) getApplication();
		sellerHomePageSqlite = new SellerHomePageSqlite(this,
				"seller_homepage_db", null, SellerHomePageSqlite.Version);
		sqlr = sellerHomePageSqlite.getReadableDatabase();
		sqlw = sellerHomePageSqlite.getWritableDatabase();
		// The seller name is shown right away, before any data loads.
		sellerName = getIntent().getExtras().getString(SELLER_NAME);
		sellerId = getIntent().getExtras().getString(SELLER_ID);
		fromSellerList = getIntent().getExtras().getBoolean(FROM_SELLER_LIST);
		// 点击位置，所在位置，等级文字描述，等acticity小部件
		locationLayout = (RelativeLayout) findViewById(R.id.location_layout);
		commentLayout = (RelativeLayout) findViewById(R.id.comment_layout);
		loadingBar = (LoadingBar) findViewById(R.id.loading_bar);
		//暂无评论布局
		noCommentLayout=(RelativeLayout) findViewById(R.id.no_comment_layout);
		noAlbumLayout=(RelativeLayout) findViewById(R.id.no_album_layout);
		// 实名认证，和我们的卖家
		ifVerifiedLayout = (RelativeLayout) findViewById(R.id.plus_v);
		ifOursLayout = (RelativeLayout) findViewById(R.id.if_ours);
		// 姓名
		sellerNameTextView = (TextView) findViewById(R.id.seller_name_text);

		// 返回，关注，预定，私人定制，电话，信息，语音
		back = (Button) findViewById(R.id.back);
		addAttention = (Button) findViewById(R.id.attention);
		buyTime = (RelativeLayout) findViewById(R.id.buy_time);
		quickPay = (RelativeLayout) findViewById(R.id.quick_pay);
		call = (ImageView) findViewById(R.id.call_by_phone);
		callByMessage = (ImageView) findViewById(R.id.call_by_messge);
		voiceImg = (ImageView) findViewById(R.id.voice);

		// 个人头像,最新评论头像,相册
		userImageView = (ImageView) findViewById(R.id.seller_image);
		commentImageView = (ImageView) findViewById(R.id.comment_img);
		albumGridView = (GridView) findViewById(R.id.album_grid);

		// 年龄 ，籍贯，性别,价格，是否中介，卖出次数，好评率 ,位置描述。
		ageTextView = (TextView) findViewById(R.id.age_text);
		provinceTextView = (TextView) findViewById(R.id.native_place_text);
		ganderTextView = (TextView) findViewById(R.id.gander_text);
		priceTextView = (TextView) findViewById(R.id.price_text);
		howPriceTextView = (TextView) findViewById(R.id.how_price_text);
		serviceCountTextView = (TextView) findViewById(R.id.service_count_text);
		goodRateShowTextView = (TextView) findViewById(R.id.good_rate_show_text);
		goodRateTextView = (TextView) findViewById(R.id.good_rate_text);
		locationDescTextView = (TextView) findViewById(R.id.posation_text);

		// 评论名字，评论内容，评论时间,描述内容。
		commentNameTextView = (TextView) findViewById(R.id.comment_phone_num_text);
		commentCountTextView = (TextView) findViewById(R.id.comment_count_text);
		commentContentTextView = (TextView) findViewById(R.id.comment_text);
		commentStarTextView = (TextView) findViewById(R.id.comment_star_text);
		commentTimeTextView = (TextView) findViewById(R.id.comment_time_text);
		describeTextView = (TextView) findViewById(R.id.describe_text);
		callByMsgTextView = (TextView) findViewById(R.id.call_by_msg_text);
		callByPhoneTextView=(TextView) findViewById(R.id.call_by_phone_text);
		
		// 我们的卖家标志
		ourSeller = (ImageView) findViewById(R.id.our_seller);

		//卖家的各种技能
		skillsTextViews=new TextView[SKILL_SIZE];
		skillsTextViews[0] = (TextView) findViewById(R.id.skills_text_1);
		skillsTextViews[1] = (TextView) findViewById(R.id.skills_text_2);
		skillsTextViews[2] = (TextView) findViewById(R.id.skills_text_3);
		skillsTextViews[3] = (TextView) findViewById(R.id.skills_text_4);
		skillsTextViews[4] = (TextView) findViewById(R.id.skills_text_5);
		skillsTextViews[5] = (TextView) findViewById(R.id.skills_text_6);
		skillsTextViews[6] = (TextView) findViewById(R.id.skills_text_7);
		skillsTextViews[7] = (TextView) findViewById(R.id.skills_text_8);
		skillsTextViews[8] = (TextView) findViewById(R.id.skills_text_9);
		skillsTextViews[9] = (TextView) findViewById(R.id.skills_text_10);
		skillsTextViews[10] = (TextView) findViewById(R.id.skills_text_11);
		skillsTextViews[11] = (TextView) findViewById(R.id.skills_text_12);
		
		
		sellerNameTextView.setText(sellerName);
		back.setOnClickListener(listenerBack);
		locationLayout.setOnClickListener(listenerLocation);
		commentLayout.setOnClickListener(listenerComment);
		addAttention.setOnClickListener(listenerAttention);
		call.setOnClickListener(listenerCall);
		callByMessage.setOnClickListener(listenerCallByMessage);
		voiceImg.setOnClickListener(listenerVoice);
		buyTime.setOnClickListener(listenerBuyTime);
		quickPay.setOnClickListener(listenerQuickPay);
		albumGridView.setOnItemClickListener(listenerAlbum);
		

		// Created before any content pass because initViews clears and refills this list and hands
		// it to the album adapter.
		albumList = new ArrayList<>();
		setAlbumParams();
		// 初始化显示内容
		if (fromSellerList) {
			initContent();
		}
		// 尝试从本地加载sellerInfo的加载
		String result = sellerHomePageSqlite.getSeller(sqlr, sellerId);
		if (StringOperate.notNull(result)) {
			initViews(result);
		}

		// 加载从服务器端得到的数据
		loadSellerInfo();
	}
	
	/**
	 * Makes the album grid and its empty placeholder one quarter of the screen width tall; for
	 * example, a width of 1080 px gives 270 px.
	 */
	private void setAlbumParams() {
		WindowManager wm = getWindowManager();
		int width = wm.getDefaultDisplay().getWidth();
		ViewGroup.LayoutParams layoutParams1 = albumGridView.getLayoutParams();
		ViewGroup.LayoutParams layoutParams2 = noAlbumLayout.getLayoutParams();
		layoutParams1.height = width / 4;
		layoutParams2.height = width / 4;
		albumGridView.setLayoutParams(layoutParams1);
		noAlbumLayout.setLayoutParams(layoutParams2);
	}

	/**
	 * The user counts as logged in when the stored session id is non-empty; the value is read
	 * fresh on each call, so a login made after this screen opened is seen.
	 */
	private boolean ifLogin() {
		return StringOperate.notNull(userInfoShared.getSessionId());
	}

	/**
	 * Offers a jump to LoginActivity; this screen stays on the back stack, so the user returns
	 * here after logging in.
	 */
	private void showDialog() {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle("请先登录");
		builder.setPositiveButton("登录", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = new Intent(SellerHomePageActivity.this,
						LoginActivity.class);
				startActivity(intent);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		Dialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * 首页面的各种点击事件
	 */
	// 点击返回，退出界面
	private View.OnClickListener listenerBack = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Cancels the pending request before finishing so its callback does not touch views of
			// a finished screen; any exception from cancel is ignored.
			try {
				if (httpHandler != null) {
					httpHandler.cancel();
				}
			} catch (Exception e) {
			}
			finish();
		}
	};
	// 点击位置到达卖家的预计行程
	private View.OnClickListener listenerLocation = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Passes the raw "location" string from the last parsed response; it is null if no
			// response has been parsed yet.
			Intent intent = new Intent(SellerHomePageActivity.this,
					PathBetweenSellerBuyerActivity.class);
			intent.putExtra("location", location);
			startActivity(intent);
		}
	};

	// 点击评论项，加载所有评论项
	private View.OnClickListener listenerComment = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The full comment list opens only after a response reported at least one comment.
			if(!noComment)
			{
				Intent intent=new Intent(SellerHomePageActivity.this,OrderCommentListActivity.class);
				intent.putExtra("seller_id", sellerId);
				startActivity(intent);
			}
		}
	};

	// 点击关注，加关注
	private View.OnClickListener listenerAttention = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(!ifLogin())
			{
				showDialog();
			}
			else
			{
				// The user id is re-read because the user may have logged in from the dialog after
				// this screen was created.
				userId=userInfoShared.getUserId();
				if(userId.equals(sellerId)){
					CustomDialog.Builder builder = new CustomDialog.Builder(SellerHomePageActivity.this);
					builder.setTitle("怎么能关注自己呢!");
					builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					Dialog dialog = builder.create();
					dialog.show();
				}
				else
				{
					attention();
				}
			}
		}
	};

	// 点击电话标志，拨打电话
	private View.OnClickListener listenerCall = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// ACTION_DIAL only opens the dialer with the number filled in; it does not place the
			// call.
			userId=userInfoShared.getUserId();
			if(userId.equals(sellerId)){
				CustomDialog.Builder builder = new CustomDialog.Builder(SellerHomePageActivity.this);
				builder.setTitle("怎么能打给自己呢!");
				builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				Dialog dialog = builder.create();
				dialog.show();
			}
			else
			{
				Intent intent=new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse("tel:"+mobile));
				startActivity(intent);
			}
		}
	};
	
	// 点击信息标志，调出聊天界面，进行聊天
	private View.OnClickListener listenerCallByMessage = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			userId = userInfoShared.getUserId();
			if(!ifLogin())
			{
				showDialog();
			}
			else
			{
				// For sellers flagged as "ours", this button dials the customer-service number
				// from "serv_mobile" instead of opening chat.
				if(ifOurs)
				{
					Intent intent=new Intent(Intent.ACTION_DIAL);
					intent.setData(Uri.parse("tel:"+customPhoneNum));
					startActivity(intent);
				}
				else if(userId.equals(sellerId))
				{
					CustomDialog.Builder builder = new CustomDialog.Builder(SellerHomePageActivity.this);
					builder.setTitle("怎么能跟自己聊天呢!");
					builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					Dialog dialog = builder.create();
					dialog.show();
				}
				else
				{
					// The chat partner is handed over through OtherInfoShared, not through intent
					// extras; nothing opens until both an id and a mobile number are known.
					if (StringOperate.notNull(sellerId) && StringOperate.notNull(mobile)) {
						otherInfoShared.setOtherId(sellerId);
						otherInfoShared.setOtherName(sellerName);
						otherInfoShared.setOtherMobile(mobile);
						otherInfoShared.setOtherImg(img);
						Intent intent = new Intent(
								SellerHomePageActivity.this,
								ChatActivity.class);
						startActivity(intent);
					}
				}
			}
		}
	};
	
	// 点击语音，播放或停止
	private View.OnClickListener listenerVoice = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// A tap toggles playback by posting to the handler; without a voice path the tap does
			// nothing.
			if (StringOperate.notNull(voice)) {
				if (isPlaying) {
					Message msg = new Message();
					msg.arg1 = 2;
					handler.sendMessage(msg);
				} else {
					Message msg = new Message();
					msg.arg1 = 1;
					handler.sendMessage(msg);
				}
			}
		}
	};

	// 点击相簿跳转到相簿
	private AdapterView.OnItemClickListener listenerAlbum = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int posision,
				long id) {
			Intent intent = new Intent(SellerHomePageActivity.this,
					SellerAlbumViewPagerActivity.class);
			// Only the position and the count go through the intent; the images themselves were
			// stored on the application by initViews.
			intent.putExtra("posision", posision);
			intent.putExtra("total", albumList.size());
			startActivity(intent);
		}
	};

	// 预定按钮,实现按时间买
	private View.OnClickListener listenerBuyTime = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			userId=userInfoShared.getUserId();
			if(!ifLogin()){
				showDialog();
			}
			else{
				if(userId.equals(sellerId)){
					CustomDialog.Builder builder = new CustomDialog.Builder(SellerHomePageActivity.this);
					builder.setTitle("您不能购买自己的服务!");
					builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					Dialog dialog = builder.create();
					dialog.show();
				}
				else
				{
					Intent intent = new Intent(SellerHomePageActivity.this,
							BuyTimeCreateOrderActivity.class);
					// Uses the order screen's own key constants, while the quick-pay path passes
					// literal keys.
					intent.putExtra(BuyTimeCreateOrderActivity.SELLER_ID, sellerId);
					intent.putExtra(BuyTimeCreateOrderActivity.SELLER_NAME, sellerName);
					startActivity(intent);
				}
			}
		}
	};

	// 私人定制按钮，实现快速支付业务
	private View.OnClickListener listenerQuickPay = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			userId=userInfoShared.getUserId();
			if(!ifLogin()){
				showDialog();
			}
			else{
				if(userId.equals(sellerId)){
					CustomDialog.Builder builder = new CustomDialog.Builder(SellerHomePageActivity.this);
					builder.setTitle("您不能购买自己的服务!");
					builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					Dialog dialog = builder.create();
					dialog.show();
				}
				else
				{
					Intent intent = new Intent(SellerHomePageActivity.this, BuyTimeQuickCreateOrderActivity.class);
					// These literal keys must match what BuyTimeQuickCreateOrderActivity reads.
					intent.putExtra("seller_name", sellerName);
					intent.putExtra("seller_id", sellerId);
					startActivity(intent);
				}
			}
		}
	};

	/**
	 * Fills the summary from the HomeItem kept on the application; empty fields show "保密"
	 * (private). The location row is enabled only when a province is present.
	 */
	private void initContent() {
		HomeItem homeItem = shareApplication.getHomeItem();
		mobile = homeItem.getMobile();
		// 性别
		if (StringOperate.notNull(homeItem.getGander())) {
			ganderTextView.setText(homeItem.getGander());
		} else {
			ganderTextView.setText("保密");
		}
		// 年龄
		if (StringOperate.notNull(homeItem.getAge())) {
			ageTextView.setText(homeItem.getAge());
		} else {
			ageTextView.setText("保密");
		}
		// 省份
		if (StringOperate.notNull(homeItem.getProvince())) {
			provinceTextView.setText(homeItem.getProvince());
			locationLayout.setEnabled(true);
		} else {
			provinceTextView.setText("保密");
			locationLayout.setEnabled(false);
		}
		// 位置描述
		if (StringOperate.notNull(homeItem.getLocationDesc())) {
			locationDescTextView.setText(homeItem.getLocationDesc());
		} else {
			locationDescTextView.setText("保密");
		}
		// describe
		if (StringOperate.notNull(homeItem.getDescribe())) {
			describeTextView.setText(homeItem.getDescribe());
		} else {
			describeTextView.setText("卖家还没有文字介绍");
		}
		// Skills and colors come as space-separated strings; the loop stops at the shorter list or
		// at SKILL_SIZE.
		String strings[] = homeItem.getSkills().toString().split(" ");
		String strings2[] = homeItem.getSkillsColor().toString().split(" ");
		for (int i = 0; i < strings.length && i < strings2.length
				&& i < SKILL_SIZE; i++) {
			// Prefixes a full-alpha byte to the hex color: "#3a8ee6" becomes "ff3a8ee6", parsed as
			// 0xff3a8ee6, and the cast to int gives an opaque ARGB color. Parsing throws if the
			// color is not plain hex.
			long color = Long.parseLong(
					"ff" + strings2[i].toString().replace("#", ""), 16);
			skillsTextViews[i].setVisibility(View.VISIBLE);
			skillsTextViews[i].setText(strings[i]);
			skillsTextViews[i].setBackgroundResource(R.drawable.shap_skill);
			// The background set just before is expected to be a shape drawable, so it can be cast
			// to GradientDrawable and recolored per skill.
			GradientDrawable myGrad = (GradientDrawable) skillsTextViews[i].getBackground();
			myGrad.setColor((int) color);
		}
		// 价格
		priceTextView.setText(homeItem.getPrice());
		howPriceTextView.setText("/"+homeItem.getHowPrice());
		// 卖出次数
		serviceCountTextView.setText(homeItem.getServiceCount());
		// 好评率
		goodRateTextView.setText(homeItem.getGoodRate());
		// Hides the loading bar, since usable content is already on screen.
		loadingBar.cancel();
	}

	private void loadSellerInfo() {
		// Builds the detail URL from the seller id and the session id, which may be empty for a
		// guest.
		HttpUtils http = new HttpUtils();
		String url = "https://d.seller-app.example/api1/main/detail/"
				+ sellerId + "?sessionid="
				+ sessionid;
		// Sets the xUtils response cache lifetime for this request, in milliseconds.
		http.configCurrentHttpCacheExpiry(3000);
		httpHandler = http.send(HttpRequest.HttpMethod.GET, url,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// initViews also handles a reply whose success flag is false; only
						// transport failures reach onFailure.
						initViews(responseInfo.result);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						showError("网络不给力！");
					}
				});
	}

	/**
	 * When content from the seller list is already visible, errors show as a toast so that content
	 * stays; otherwise the loading bar shows the message in place of the page.
	 */
	private void showError(String error) {
		if(fromSellerList)
		{
			Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
		}
		else
		{
			loadingBar.setError(error);
		}
	}

	/**
	 * Renders either a cached or a fresh response. Any exception, such as a missing key, wrong
	 * type or non-numeric count, drops the remaining steps and shows one generic error.
	 */
	private void initViews(String result) {
		try {
			JSONTokener jsonParser = new JSONTokener(result);
			JSONObject info = (JSONObject) jsonParser.nextValue();
			if (info.getBoolean("success")) {
				TuierApplication listApplication = (TuierApplication) getApplication();
				ImageLoader userImageLoader = ImageLoader.getInstance();
				ImageLoader imageLoader = ImageLoader.getInstance();
				loadingBar.cancel();
				// Only a response whose success flag is true is cached, and it is cached whole,
				// with its wrapper, so it can go through this method again later.
				sellerHomePageSqlite.insertSeller(sqlw, sellerId, result);

				jsonParser = new JSONTokener(info.get("data").toString());
				info = (JSONObject) jsonParser.nextValue();
				ifFollowed=info.getBoolean("is_followed");
				commentCount=info.getInt("comments_count");
				// "comments" is read as an object even when the count is zero; if the key is
				// missing, parsing fails at this point.
				JSONObject commentObject=(JSONObject) info.get("comments");
				JSONArray jsonArray = info.getJSONArray("verify_files");
				skillsBuffer = new StringBuffer();
				skillsColorBuffer = new StringBuffer();

				// When the count is zero the comment fields keep their earlier values, which are
				// null on the first render.
				if(commentCount!=0)
				{
					noComment=false;
					commentNickName=commentObject.getString("nickname");
					commentImg=commentObject.getString("img");
					commentMessage=commentObject.getString("content");
					commentTime=commentObject.getString("comment_time");
					commentStar=commentObject.getString("star");
				}
				// Clearing first keeps the network render from appending to images already added
				// by the cached render.
				albumList.clear();
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject imageJson = (JSONObject) jsonArray.opt(i);
					SellerAlbumItem item = new SellerAlbumItem(SellerAlbumItem.TYPE_SELLER_IMG,
							imageJson.getString("image_id"),
							imageJson.getString("image_small"),
							imageJson.getString("image_big"), false);
					albumList.add(item);
					noAlbum=false;
				}
				// Shares the album with SellerAlbumViewPagerActivity through the application.
				listApplication.setImageList(albumList);
				jsonParser = new JSONTokener(info.get("user").toString());
				info = (JSONObject) jsonParser.nextValue();
				ifTelephone=info.getBoolean("if_tel");
				ifVerified=info.getBoolean("if_verified");
				ifOurs=info.getBoolean("if_ours");
				mobile = info.getString("mobile");
				img = info.getString("img");
				voice = info.getString("voice");
				age = info.getString("age");
				province=info.getString("province");
				price = info.getString("price");
				// "serv_mobile" is optional; if it is missing, customPhoneNum keeps its earlier
				// value.
				try {
					customPhoneNum = info.getString("serv_mobile");
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Maps the pricing unit to a label; an unknown unit leaves howPrice at its earlier
				// value.
				if ("hour".equals(info.getString("how_price"))) {
					howPrice = "每小时";
				} else if ("count".equals(info.getString("how_price"))) {
					howPrice = "每次";
				} else if ("minute".equals(info.getString("how_price"))) {
					howPrice = "每分钟";
				}
				else if ("start".equals(info.getString("how_price"))) {
					howPrice="起步";
				}
				serviceCount = info.getString("service_count");
				// "good_rate" is a fraction and is truncated to a whole percent: "0.956" gives
				// 95.6, which becomes 95.
				goodRate = (int) (Float.valueOf(info.getString("good_rate"))*100);
				gander = info.getString("sex");
				location = info.getString("location");
				locationDesc = info.getString("location_desc");
				describe = info.getString("describe");
				JSONArray skillsArray=info.getJSONArray("skills");
				// Null array entries are skipped, so the name and color strings stay paired.
				for (int i = 0; i < skillsArray.length(); i++) {
					JSONObject skillsJson=(JSONObject) skillsArray.opt(i);
					if(skillsJson!=null)
					{
						skillsBuffer.append(skillsJson.getString("name")+" ");
						skillsColorBuffer.append(skillsJson.getString("color")+" ");
					}
				}
				// 年龄
				if (StringOperate.notNull(age)) {
					ageTextView.setText(age);
				} else {
					ageTextView.setText("保密");
				}
				// 省份
				if (StringOperate.notNull(province)) {
					provinceTextView.setText(province);
				} else {
					provinceTextView.setText("保密");
				}
				//设置是否启动所在位置布局
				if(StringOperate.notNull(locationDesc))
				{
					locationLayout.setEnabled(true);
					locationDescTextView.setText(locationDesc);
				}
				else
				{
					locationLayout.setEnabled(false);
					locationDescTextView.setText("保密");
				}
				// describe
				if (StringOperate.notNull(describe)) {
					describeTextView.setText(describe);
				} else {
					describeTextView.setText("卖家还没有文字介绍");
				}
				// 价格
				priceTextView.setText(price);
				// 按...
				howPriceTextView.setText("/"+howPrice);
				// 卖出次数的显示方式
				if(Integer.valueOf(serviceCount)==0)
				{
					goodRateShowTextView.setVisibility(View.GONE);
					goodRateTextView.setVisibility(View.GONE);
				}
				// Counts under ten are shown as "<10": "7" shows "<10", while "25" shows as is.
				if(10>Integer.valueOf(serviceCount))
					serviceCountTextView.setText("<10");
				else {
					serviceCountTextView.setText(serviceCount);
				}
				// 好评率
				goodRateTextView.setText(goodRate+"%");
				// 性别
				if (StringOperate.notNull(gander)) {
					ganderTextView.setText(gander);
				} else {
					ganderTextView.setText("保密");
				}
				commentCountTextView.setText("("+commentCount+")");
				// 是否加关注
				if (ifFollowed) {
					addAttention.setText("取消关注");
				} else {
					addAttention.setText("加关注");
				}
				if (commentCount==0) {
					noCommentLayout.setVisibility(View.GONE);
				}
				// 图片效果
				DisplayImageOptions userImageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.userimage) // 设置图片在下载期间显示的图片
				.showImageForEmptyUri(R.drawable.userimage)// 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.userimage) // 设置图片加载/解码过程中错误时候显示的图片
				.cacheInMemory(true)// 设置下载的图片是否缓存在内存中
				.cacheOnDisk(true)// 设置下载的图片是否缓存在SD卡中
				.displayer(new RoundedBitmapDisplayer(200))// 设置成圆角图片
				.build();// 构建完成
				DisplayImageOptions commentImageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.defaultuserimg) // 设置图片在下载期间显示的图片
				.showImageForEmptyUri(R.drawable.defaultuserimg)// 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.defaultuserimg) // 设置图片加载/解码过程中错误时候显示的图片
				.cacheInMemory(true)// 设置下载的图片是否缓存在内存中
				.cacheOnDisk(true)// 设置下载的图片是否缓存在SD卡中
				.displayer(new RoundedBitmapDisplayer(0))// 圆角半径为0
				.build();// 构建完成
				// The image path from the server is relative and is joined to the host.
				String userImageUrl = "http://d.seller-app.example" + img;
				userImageLoader.displayImage(userImageUrl, userImageView, userImageOptions, null);
				// 相册
				albumAdapter = new SellerAlbumAdapter(albumList,
						SellerHomePageActivity.this);
				albumGridView.setAdapter(albumAdapter);
				
				//更新各种等级的TextView.
				String strings[]=skillsBuffer.toString().split(" ");
				String strings2[]=skillsColorBuffer.toString().split(" ");
				for (int i = 0; i < strings.length&&i<strings2.length&&i<SKILL_SIZE; i++) {
					long color = Long.parseLong("ff"+strings2[i].toString().replace("#", ""), 16);
					skillsTextViews[i].setVisibility(View.VISIBLE);
					skillsTextViews[i].setText(strings[i]);
					skillsTextViews[i].setBackgroundResource(R.drawable.shap_skill);
					GradientDrawable myGrad = (GradientDrawable) skillsTextViews[i].getBackground();
					myGrad.setColor((int) color);
				}

				String imageUrl = "http://d.seller-app.example" + commentImg;
				imageLoader.displayImage(imageUrl, commentImageView, commentImageOptions, null);
				commentNameTextView.setText(commentNickName);
				// An empty comment text shows a placeholder saying there is no description.
				if("".equals(commentMessage))
				{
					commentContentTextView.setText("没有评价描述");
				}
				else
				{
					commentContentTextView.setText(commentMessage);
				}
				String comString="";
				if(GOOD.equals(commentStar)){
					comString="好评";					
				}
				else if(MID.equals(commentStar)){
					comString="中评";					
				}
				else if(BAD.equals(commentStar)){
					comString="差评";
				}
				else if(DEFAULT.equals(commentStar)){
					comString="默认好评";
				}
				commentStarTextView.setText(comString);
				commentTimeTextView.setText(commentTime);

				// This repeats the earlier count check but uses noComment, which stays false once
				// any response reported a comment.
				if (!noComment) {
					noCommentLayout.setVisibility(View.GONE);
				}
				else
				{
					noCommentLayout.setVisibility(View.VISIBLE);
				}
				if (!noAlbum) {
					noAlbumLayout.setVisibility(View.GONE);
				}
				else
				{
					noAlbumLayout.setVisibility(View.VISIBLE);
				}
				// Without a voice path, the voice icon is greyed out and disabled.
				if (!StringOperate.notNull(voice)) {
					voiceImg.setImageResource(R.drawable.novoice);
					voiceImg.setEnabled(false);
				}
				if(!ifTelephone)
				{
					call.setImageResource(R.drawable.callfalse);
					call.setEnabled(false);
				}
				if(ifVerified)
				{
					ifVerifiedLayout.setVisibility(View.VISIBLE);
				}
				// "Ours" sellers hide the verified badge even when verified, and the two contact
				// buttons switch to booking through customer service and consulting the seller.
				if(ifOurs)
				{
					ifOursLayout.setVisibility(View.VISIBLE);
					ifVerifiedLayout.setVisibility(View.GONE);
					ourSeller.setVisibility(View.VISIBLE);
					callByMsgTextView.setText("客服预约");
					callByPhoneTextView.setText("咨询卖家");
					callByMessage.setImageResource(R.drawable.callcustom);
				}
				else
				{
					callByMsgTextView.setText("咨询留言");
					callByPhoneTextView.setText("电话咨询");
					callByMessage.setImageResource(R.drawable.send_message);
				}
			} else {
				showError(info.getString("msg"));
			}
		} catch (Exception e) {
			showError("连接服务器失败");
		}
	}

	/**
	 * 当前用户关注或取消关注该卖家
	 */
	private void attention() {
		// Chooses the unfollow or follow endpoint from the current ifFollowed value; the flag and
		// the label flip only after the server reports success.
		HttpUtils http = new HttpUtils();
		String url;
		if (ifFollowed) {
			url = "https://d.seller-app.example/api1/main/unfollow/"
					+ sellerId + "?sessionid="
					+ userInfoShared.getSessionId();
		} else {
			url = "https://d.seller-app.example/api1/main/follow/"
					+ sellerId + "?sessionid="
					+ userInfoShared.getSessionId();
		}
		httpHandler = http.send(HttpRequest.HttpMethod.GET, url,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONTokener jsonParser = new JSONTokener(
									responseInfo.result);
							JSONObject info = (JSONObject) jsonParser
									.nextValue();
							if (info.getBoolean("success")) {
								if (ifFollowed) {
									ifFollowed = false;
									addAttention.setText("加关注");
								} else {
									ifFollowed = true;
									addAttention
											.setText("取消关注");
								}
							} else {
								showError(info.getString("msg"));
							}
						} catch (Exception e) {
							showError("网络不给力！");
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						showError("网络不给力！");
					}

					// This local showError always toasts and hides the activity's version, so
					// follow errors never go to the loading bar.
					private void showError(String error) {
						Toast.makeText(SellerHomePageActivity.this, error,
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * handler使得实时播放
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Case 1 starts playback; case 2 stops it. Any other arg1 is ignored.
			switch (msg.arg1) {
			case 1:
				isPlaying = true;
				voiceImg
						.setBackgroundResource(R.anim.voice_anim);
				AnimationDrawable animationDrawable = (AnimationDrawable) voiceImg
						.getBackground();
				animationDrawable.start();
				// Player is built on a worker thread because its constructor calls the blocking
				// prepare() on a network source.
				new Thread(new Runnable() {
					@Override
					public void run() {
						final Player newPlayer = new Player(
								"http://d.seller-app.example"
										+ voice);
						// The worker posts back to the main thread, so the player field and the
						// views are changed only there.
						handler.post(new Runnable() {
							@Override
							public void run() {
								// Any previous player is stopped before being replaced, so at most
								// one stays referenced.
								if (player != null) {
									player.stop();
								}
								player = newPlayer;
								// If playback was cancelled during preparation, or preparation
								// failed and left no media player, the new player is released and
								// the icon is reset.
								if (!isPlaying || newPlayer.mediaPlayer == null) {
									newPlayer.stop();
									isPlaying = false;
									voiceImg
											.setBackgroundResource(R.drawable.listenvoice);
								}
							}
						});
					}
				}).start();
				break;
			case 2:
				isPlaying = false;
				// Stopping also releases the media player; later stop calls do nothing.
				if (player != null) {
					player.stop();
				}
				voiceImg
						.setBackgroundResource(R.drawable.listenvoice);
				break;
			}
		}
	};

	/**
	 * 定义一个音乐播放的类来使得可以实时播放语音
	 */
	class Player implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
		/**
		 * Null after a failed setup or after stop; every method checks for null before use except
		 * onPrepared.
		 */
		private MediaPlayer mediaPlayer; // 媒体播放器

		/**
		 * 初始化播放器
		 */
		public Player(String voice) {
			// Any failure during setup releases the half-built player and leaves the field null,
			// which the handler's post-back checks for.
			try {
				mediaPlayer = new MediaPlayer();
				// 设置音频文件类型
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setDataSource(voice); // 设置数据源
				mediaPlayer.prepare(); // 准备播放
				mediaPlayer.setOnPreparedListener(this);

				mediaPlayer.setOnCompletionListener(this);

			} catch (Exception e) {
				e.printStackTrace();
				if (mediaPlayer != null) {
					mediaPlayer.release();
					mediaPlayer = null;
				}
			}
		}

		/**
		 * Stops and releases, then clears the field, so calling it more than once is harmless.
		 */
		public void stop() {
			if (mediaPlayer != null) {
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}

		@Override
		public void onPrepared(MediaPlayer mp) {
			mediaPlayer.start();
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			stop();
			isPlaying = false;
			voiceImg.setBackgroundResource(R.drawable.listenvoice);
		}
	}

	@Override
	public void onBackPressed() {
		// Does the same as the back button: cancels the pending request, then finishes.
		try {
			if (httpHandler != null) {
				httpHandler.cancel();
			}
		} catch (Exception e) {
		}
		finish();
	}
	
}

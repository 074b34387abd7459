/*
 * Shows a two-pane picker of skill categories and the skill names under each one, and hands the
 * user's choice back to the caller. initValues fills skillsList from the local SQLite cache, or
 * from the server when the cache time is more than 24 hours old. When a category is picked, a
 * message reaches the Handler, which rebuilds both adapters and, on the first pick only, runs
 * ScrollTask to slide the name pane in from the right. A name click, or the all-skills button,
 * stores the choice in UserInfoShared and finishes with result MSG.
 */
package com.example.tuier;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.adapter.ScreenSkillNameAdapter;
import com.example.adapter.ScreenSkillsAdapter;
import com.example.db.SkillSqlite;
import com.example.shared_prefs.CacheDateShared;
import com.example.shared_prefs.UserInfoShared;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ScreenActivity extends Activity {

	/**
	 * Used both as the msg.arg1 code the Handler accepts and as the result code passed to
	 * setResult.
	 */
	public static final int MSG = 1;
	public static final String SKILL_NAME = "skill_name";
	public static final String SKILL_ID = "skill_id";
	public static final String SKILLS = "skills";
	public static final String SKILL_NAME_LIST = "skill_name_list";
	public static final String SKILL_CACHE_DATE = "skill_cache_date";

	private RelativeLayout loadingLayout, skillsLayout, skillNameLayout;
	private Button cancle, allSkills;
	private TextView loadingTextView, screenTextView;
	private ListView skillsListView, skillNameListView;
	private ScreenSkillsAdapter skillsAdapter;
	private ScreenSkillNameAdapter skillNameAdapter;
	private ArrayList<HashMap<String, Object>> skillsList;
	private SQLiteDatabase sqlr, sqlw;
	private SkillSqlite skillSqlite;
	private RelativeLayout.LayoutParams skillsParams, skillNameParams;
	private int width, margin;
	/**
	 * Becomes true on the first category pick, so the slide-in animation runs at most once per
	 * activity instance.
	 */
	private boolean isMenu = false;
	/**
	 * Taken once, when the instance is created, and reused both for the 24-hour cache check and as
	 * the cache date saved after a successful download.
	 */
	private long currentTime = System.currentTimeMillis(), cacheDate;
	private CacheDateShared cacheDateShared;
	/**
	 * Index into skillsList of the last category picked; the name-click listener reads the nested
	 * list from this entry.
	 */
	private int skillsPosation;
	private UserInfoShared userInfoShared;
	/**
	 * Set in onDestroy and checked by the HTTP callbacks, so a late response does not touch the
	 * closed database or dead views.
	 */
	private boolean isDestroyed = false;

	private View.OnClickListener listenerBack = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ScreenActivity.this.finish();
		}
	};

	private View.OnClickListener listenerAllSkills = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// An empty skill name is the same value initValues reads as "nothing selected".
			userInfoShared.setSkillName("");
			setResult(MSG);
			finish();
		}
	};

	/**
	 * This handler is passed into every ScreenSkillsAdapter built here; it acts only on messages
	 * whose arg1 equals MSG and that carry a "position" int.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (MSG == msg.arg1) {
				if (!isMenu) {
					isMenu = true;
					new ScrollTask().execute(30);
				}
				// The position comes from the message's data bundle, not from arg2.
				skillsPosation = msg.getData().getInt("position");
				// The skills adapter is rebuilt with the picked category's SKILLS string,
				// replacing the empty string used when the list was first shown.
				skillsAdapter = new ScreenSkillsAdapter(handler, skillsList,
						ScreenActivity.this, skillsList.get(skillsPosation).get(SKILLS)
								.toString());
				skillsListView.setAdapter(skillsAdapter);

				// Each skillsList entry holds its own list of skill-name maps under
				// "skill_name_list", which is the same key as SKILL_NAME_LIST.
				skillNameAdapter = new ScreenSkillNameAdapter(
						(ArrayList<HashMap<String, Object>>) skillsList.get(skillsPosation)
								.get("skill_name_list"), ScreenActivity.this);
				skillNameListView.setAdapter(skillNameAdapter);

				// 将点击的技能分类及其位置存入全局变量
				TuierApplication listApplication = (TuierApplication) ScreenActivity.this
						.getApplication();
				// The picked category string and its index are stored on the application object,
				// so they outlive this activity.
				listApplication.setSkills(skillsList.get(skillsPosation).get(SKILLS).toString());
				listApplication.setPosition(skillsPosation);
			}
		};
	};

	private AdapterView.OnItemClickListener listenerSkillName = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int posison, long arg3) {
			ArrayList<HashMap<String, Object>> skillNameList = (ArrayList<HashMap<String, Object>>) skillsList
					.get(skillsPosation).get("skill_name_list");
			// Each map in the nested list keeps its display name under SKILL_NAME; that string is
			// what gets saved as the user's choice.
			String skillName = skillNameList.get(posison).get(SKILL_NAME).toString();
			userInfoShared.setSkillName(skillName);
			setResult(MSG);
			finish();
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_screen);
		initValues();

	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("首页技能筛选"); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("首页技能筛选");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// The flag is set before the database helper is closed, so a callback that arrives
		// afterwards returns early.
		isDestroyed = true;
		skillSqlite.close();
		super.onDestroy();
	}

	private void initValues() {
		cacheDateShared = new CacheDateShared(this);
		cacheDate = cacheDateShared.getSkillCacheDate();

		// Readable and writable handles come from one helper; both stay open until onDestroy
		// closes the helper.
		skillSqlite = new SkillSqlite(this, "skill_data_base", null, SkillSqlite.Version);
		sqlr = skillSqlite.getReadableDatabase();
		sqlw = skillSqlite.getWritableDatabase();

		loadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);
		loadingTextView = (TextView) findViewById(R.id.loading_text);
		skillsLayout = (RelativeLayout) findViewById(R.id.skills_layout);
		skillNameLayout = (RelativeLayout) findViewById(R.id.skill_name_layout);
		cancle = (Button) findViewById(R.id.back);
		allSkills = (Button) findViewById(R.id.all_skills);
		screenTextView = (TextView) findViewById(R.id.screen_text);
		skillsListView = (ListView) findViewById(R.id.skills_list);
		skillNameListView = (ListView) findViewById(R.id.skill_name_list);

		skillsParams = (RelativeLayout.LayoutParams) skillsLayout.getLayoutParams();
		skillNameParams = (RelativeLayout.LayoutParams) skillNameLayout.getLayoutParams();

		userInfoShared = new UserInfoShared(this);
		skillsList = new ArrayList<HashMap<String, Object>>();

		// 判断当前是否有选技能，显示下面的文字
		String skillName = "";
		// An empty stored name means no skill is chosen; otherwise the current choice is shown in
		// the header text.
		if ("".equals(userInfoShared.getSkillName())) { // 空则，则表示当前没选技能
			skillName = "请选择";
		} else {
			skillName = "您当前选择的技能是——" + userInfoShared.getSkillName();
		}
		screenTextView.setText(skillName);

		// 获取屏幕宽度，用于设置布局宽度、边距
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		width = wm.getDefaultDisplay().getWidth();
		// The name pane is half the screen wide; for example, a 720 px screen gives margin 360.
		margin = width / 2;
		margin = margin * 1;
		skillsParams.width = width;
		skillsParams.leftMargin = 0;
		skillsParams.rightMargin = 0;
		// The name pane starts parked off-screen: its left margin equals the screen width and its
		// right margin is negative by its own width.
		skillNameParams.width = margin;
		skillNameParams.leftMargin = width;
		skillNameParams.rightMargin = -margin;
		skillsLayout.setLayoutParams(skillsParams);
		skillNameLayout.setLayoutParams(skillNameParams);

		cancle.setOnClickListener(listenerBack);
		allSkills.setOnClickListener(listenerAllSkills);
		skillNameListView.setOnItemClickListener(listenerSkillName);

		// 缓存日期距离现在超过24小时，则从服务器获取，否则从缓存获取
		if (86400000L < currentTime - cacheDate) {
			// 86400000 ms is 24 hours. Only an older cache date triggers a network fetch, while
			// the list stays behind the loading layout.
			getSkillsList();
		} else {
			loadingLayout.setVisibility(View.GONE);
			String skills = "";
			// The cache path fills the list straight from SQLite and shows it at once, with no
			// category selected.
			skillSqlite.initSkillList(sqlr, skillsList);
			skillsAdapter = new ScreenSkillsAdapter(handler, skillsList, this, skills);
			skillsListView.setAdapter(skillsAdapter);
		}

	}

	private void getSkillsList() { // 从服务器获取技能分类
		HttpUtils http = new HttpUtils();
		String url = "http://d.app.example/api1/get_category_list";
		// Requests time out after 20000 ms, which is 20 seconds.
		http.configTimeout(20000);
		http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (isDestroyed) {
					return;
				}
				JSONTokener jsonParser = new JSONTokener(responseInfo.result);
				try {
					JSONObject jsonObject = (JSONObject) jsonParser.nextValue();
					if (jsonObject.getBoolean("success")) {
						// The raw response is written to SQLite, and the cache time is recorded
						// only when "success" is true. The list is then reloaded from the
						// database, not parsed from the response.
						skillSqlite.insertTable(sqlw, responseInfo.result);
						// 记录获取到的服务器数据的时间
						cacheDateShared.setSkillCacheDate(currentTime);

						skillSqlite.initSkillList(sqlr, skillsList);
						skillsAdapter = new ScreenSkillsAdapter(handler, skillsList,
								ScreenActivity.this, "");
						skillsListView.setAdapter(skillsAdapter);
						loadingLayout.setVisibility(View.GONE);
					} else {
						showError();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showError();
				}
			}

			@Override
			public void onFailure(HttpException arg0, String arg1) {
				if (isDestroyed) {
					return;
				}
				showError();
			}

			private void showError() { // 从服务器获取技能分类数据失败的处理
				// On a failure, the code falls back to whatever SQLite still holds. The loading
				// text changes to a network-error message only when initSkillList returns false.
				if (skillSqlite.initSkillList(sqlr, skillsList)) {
					skillsAdapter = new ScreenSkillsAdapter(handler, skillsList,
							ScreenActivity.this, "");
					skillsListView.setAdapter(skillsAdapter);
					loadingLayout.setVisibility(View.GONE);
				} else {
					loadingTextView.setText("网络不给力！");
				}
			}
		});

	}

	@Override
	public void onBackPressed() {
		this.finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.screen, menu);
		return true;
	}

	/**
	 * Slides the panes over in steps of 20 px, one step every 10 ms. The worker thread only
	 * counts, and every layout change happens in onProgressUpdate on the UI thread.
	 */
	class ScrollTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected Integer doInBackground(Integer... params) {
			int i = 0;
			// The last value published is the first multiple of 20 that reaches margin. With
			// margin 360, there are 18 updates ending at 360.
			while (i < margin) {
				i = i + 20;
				publishProgress(i);
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			return null;
		}

		/**
		 * As dis grows, the skills pane gives up dis px on its right while the name pane moves
		 * left by dis. At dis equal to margin, the name pane sits at left width minus margin with
		 * a right margin of 0, filling the right half.
		 */
		protected void onProgressUpdate(Integer... dis) {
			skillsParams.leftMargin = 0;
			skillsParams.rightMargin = dis[0];
			skillNameParams.leftMargin = width - dis[0];
			skillNameParams.rightMargin = -(margin - dis[0]);
			skillsLayout.setLayoutParams(skillsParams);
			skillNameLayout.setLayoutParams(skillNameParams);
			super.onProgressUpdate(dis);
		}

	}
}

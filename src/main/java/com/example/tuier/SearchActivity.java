/*
 * Lets the user type a search keyword or pick one from the stored history, and opens
 * SearchResultActivity with the keyword as the MSG extra. The text watcher switches one button
 * between cancel and search by flipping isBack, and the click listener reads that flag. initValues
 * runs on every onStart, reopening the history database that onStop closes, so the history list is
 * reloaded each time the screen returns.
 */
package com.example.tuier;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.example.db.SearchHistorySql;
import com.example.etc.IfInternetConnected;
import com.example.etc.StringOperate;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchActivity extends Activity {
	public static final String MSG = "message";

	private RelativeLayout loadingLayout;
	private SimpleAdapter historyAdapter;
	private ArrayList<HashMap<String, Object>> historyList;
	private SQLiteDatabase sqlr, sqlw;
	private Button clear;
	private EditText searchEditText;
	private TextView backOrSearchTextView;
	private ListView historyListView;
	private SearchHistorySql searchHistorySql;
	/**
	 * Kept in step with the input by watcherEdit: true while the box is empty.
	 */
	private boolean isBack = true; // 为true时按钮功能为“取消”，否则为“搜索”

	private View.OnClickListener listenerBack = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// With an empty box the button only closes the screen; otherwise it runs the search.
			if (isBack) {
				finish();
			} else {
				// 获取搜索框的内容，并去除空格
				String keyWord = searchEditText.getText().toString();
				keyWord = StringOperate.replaceBlank(keyWord);
				// Only this button path checks connectivity first; the keyboard search action and
				// history clicks skip the check.
				if (IfInternetConnected.ifInternetConnected(SearchActivity.this)) {
					if (StringOperate.notNull(keyWord)) {
						// A keyword that is empty after replaceBlank is neither stored nor
						// searched. A valid one is saved to history before the result screen
						// opens.
						searchHistorySql.insert(sqlw, 0, keyWord);
						Intent intent = new Intent(SearchActivity.this, SearchResultActivity.class);
						intent.putExtra(MSG, keyWord);
						startActivity(intent);
					}
				} else {
					Toast.makeText(SearchActivity.this, "网络不给力！", Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	private TextView.OnEditorActionListener listenerEidt = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView arg0, int actionId, KeyEvent arg2) {
			switch (actionId) {
			case EditorInfo.IME_ACTION_SEARCH: // 点击搜索键，开始搜索
				String keyWord = searchEditText.getText().toString();
				keyWord = StringOperate.replaceBlank(keyWord);
				if (StringOperate.notNull(keyWord)) {
					searchHistorySql.insert(sqlw, 0, keyWord);
					Intent intent = new Intent(SearchActivity.this, SearchResultActivity.class);
					intent.putExtra(MSG, keyWord);
					startActivity(intent);
				}
				break;
			default:
			}
			// Returning false lets the editor's default handling of the action still run.
			return false;
		}
	};

	private TextWatcher watcherEdit = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Reads the whole field rather than the changed span, so the button label always
			// matches the current content.
			if ("".equals(searchEditText.getText().toString())) { // 如果搜索框中没有文字，则清空图标不显示
				clear.setVisibility(View.GONE);
				isBack = true;
				backOrSearchTextView.setText("取消");
			} else {
				clear.setVisibility(View.VISIBLE);
				isBack = false;
				backOrSearchTextView.setText("搜索");
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	private View.OnClickListener listenerClear = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Clearing the field fires watcherEdit, which hides this button and sets the label
			// back to cancel.
			searchEditText.setText("");
		}
	};

	private AdapterView.OnItemClickListener listenerHistoryItem = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			// Rows are read by the "keyword" key, the same key SimpleAdapter binds. Picking a
			// history row opens results without storing the keyword again.
			String keyWord = historyList.get(position).get(
					"keyword").toString();
			Intent intent = new Intent(SearchActivity.this, SearchResultActivity.class);
			intent.putExtra(MSG, keyWord);
			startActivity(intent);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Views, listeners and the database are set up here instead of in onCreate, because onStop
		// closes the database.
		initValues();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("首页搜索"); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("首页搜索");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with the helper opened in initValues on the next onStart.
		searchHistorySql.close();
	}

	private void initValues() {
		loadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);
		clear = (Button) findViewById(R.id.clear);
		searchEditText = (EditText) findViewById(R.id.search_edit);
		backOrSearchTextView = (TextView) findViewById(R.id.clear_search_text);
		historyListView = (ListView) findViewById(R.id.history_list);
		searchHistorySql = new SearchHistorySql(this, "searchhistorydatabase.db", null, SearchHistorySql.Version);
		sqlw = searchHistorySql.getWritableDatabase();
		sqlr = searchHistorySql.getReadableDatabase();
		historyList = searchHistorySql.initHestoryList(sqlr);
		// The loading layout is hidden only when there is history to show.
		if (historyList.size() > 0) {
			loadingLayout.setVisibility(View.GONE);
		}
		historyAdapter = new SimpleAdapter(SearchActivity.this, historyList,
				R.layout.search_history_item, new String[] { "keyword" },
				new int[] { R.id.key_word_text });
		historyListView.setAdapter(historyAdapter);

		clear.setOnClickListener(listenerClear);

		// 如进入search界面时输入框中已有文字
		if (searchEditText.getText().toString().length() > 0) {
			clear.setVisibility(View.VISIBLE);
		} else {
			clear.setVisibility(View.GONE);
		}

		searchEditText.setOnEditorActionListener(listenerEidt);

		// Removing before adding keeps a single watcher attached, even though initValues runs on
		// every onStart.
		searchEditText.removeTextChangedListener(watcherEdit);
		searchEditText.addTextChangedListener(watcherEdit); // 输入框的值改变监听器

		backOrSearchTextView.setOnClickListener(listenerBack);

		historyListView.setOnItemClickListener(listenerHistoryItem);
	}

	@Override
	public void onBackPressed() {
		finish();
	};
}

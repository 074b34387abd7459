/*
 * Lists the signed-in user's chat conversations, loaded from the local chatdatabase.db for the
 * stored uid. Every onStart reruns initValues. With a session, it opens the database once, shows
 * the list and registers a receiver for the "news" broadcast, which reloads the list. Without one,
 * it opens LoginActivity for a result and reinitialises when LoginActivity.RESULT_CODE comes back.
 * Tapping a row zeroes its count, saves the other party's details in OtherInfoShared and opens
 * ChatActivity. The receiver is unregistered in onStop.
 */
package com.example.tuier;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.adapter.MessageAdapter;
import com.example.db.ChatSqlite;
import com.example.etc.StringOperate;
import com.example.shared_prefs.OtherInfoShared;
import com.example.shared_prefs.UserInfoShared;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

public class MessageActivity extends Activity {

	/**
	 * Set in initValues and cleared in onDestroy; LoginActivity uses it to finish this screen.
	 */
	public static MessageActivity instance;
	// 聊天需要用的工具
	private UserInfoShared userInfoShared;
	private ChatSqlite mySqlite;
	private SQLiteDatabase sqlr;
	private OtherInfoShared otherInfoShared;

	// 聊天列表
	private ListView messageliListView;
	private MessageAdapter messageAdapter;
	private ArrayList<HashMap<String, Object>> messageList;

	// 登陆用的参数
	private String uid, sessionid;

	// 控件
	private Button back;
	private RelativeLayout loadingLayout;
	private TextView loadingTextView;

	/**
	 * Created on the first initValues call that finds a session; otherwise it stays null.
	 */
	private Event event;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, not only on creation, so returning to this screen rereads the
		// session and the message list.
		initValues();
		IntentFilter inf = new IntentFilter("news");
		// Registers only when a session exists, because otherwise initValues has not created the
		// receiver.
		if (StringOperate.notNull(sessionid))
			registerReceiver(event, inf);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("消息列表");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("消息列表");
		MobclickAgent.onPause(this);
	}

	/****************************** 动作 ********************************/
	/**
	 * 初始化
	 */
	private void initValues() {
		instance = this;
		userInfoShared = new UserInfoShared(this);
		otherInfoShared = new OtherInfoShared(this);
		uid = userInfoShared.getUserId();
		sessionid = userInfoShared.getSessionId();

		loadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);
		loadingTextView = (TextView) findViewById(R.id.loading_text);
		back = (Button) findViewById(R.id.back);

		messageliListView = (ListView) findViewById(R.id.message_list);
		back.setOnClickListener(listenerBack);

		if (!"".equals(sessionid)) {
			// The helper and the readable database are opened once and reused by later initValues
			// calls and by the receiver.
			if (mySqlite == null) {
				mySqlite = new ChatSqlite(this, "chatdatabase.db", null, ChatSqlite.Version);
				sqlr = mySqlite.getReadableDatabase();
			}
			messageList = mySqlite.initMessageList(sqlr, uid);
			if (event == null)
				event = new Event();
			initMessageListView();
			messageliListView.setOnItemClickListener(listenerItem);
		}
		// 未登录则先去登陆
		else {
			Intent intent = new Intent(this, LoginActivity.class);
			// Request code 2; onActivityResult matches on the result code, not on this value.
			startActivityForResult(intent, 2);
		}
	}

	/**
	 * 初始化聊天列表
	 */
	private void initMessageListView() {

		// With no rows, the loading layout stays visible and shows an empty-history message
		// instead.
		if (messageList.size() > 0) {
			loadingLayout.setVisibility(View.GONE);
		} else {
			loadingTextView.setText("您没有聊天记录");
		}

		// A new adapter is built on each call because the receiver replaces messageList with a new
		// list rather than updating it in place.
		messageAdapter = new MessageAdapter(messageList, this);
		messageliListView.setAdapter(messageAdapter);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result code leaves the screen unchanged.
		switch (resultCode) {
		case LoginActivity.RESULT_CODE:
			initValues();
			break;
		}
	}

	class Event extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (messageList != null)
				messageList.clear();
			messageList = null;
			// Reloads from the database after each "news" broadcast, such as the one LoginActivity
			// sends after signing in.
			messageList = mySqlite.initMessageList(sqlr, uid);
			initMessageListView();
			back.setOnClickListener(listenerBack);
			messageliListView.setOnItemClickListener(listenerItem);
		}
	}

	/**************************************** 监听 *******************************************/
	// 后退键
	private View.OnClickListener listenerBack = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};

	// 点击项目进入聊天页面
	private AdapterView.OnItemClickListener listenerItem = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {

			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Cancels the notification with this fixed id whenever any conversation is opened.
			manager.cancel(127001);

			HashMap<String, Object> hashMap = messageList.get(position);
			// Zeroing count changes the same map object in place; the remove and re-add put it
			// back at the same position.
			hashMap.put("count", 0);
			messageList.remove(position);
			messageList.add(position, hashMap);

			String otherUid = (String) hashMap.get("otheruid");
			String otherName = (String) hashMap.get("othername");
			String otherImg = (String) hashMap.get("otherimage");
			String otherMobile = (String) hashMap.get("othermobile");

			// The peer's details are saved to OtherInfoShared, and the intent below carries no
			// extras.
			otherInfoShared.setOtherId(otherUid);
			otherInfoShared.setOtherName(otherName);
			otherInfoShared.setOtherMobile(otherMobile);
			otherInfoShared.setOtherImg(otherImg);

			Intent intent = new Intent(MessageActivity.this, ChatActivity.class);
			startActivity(intent);
		}
	};

	@Override
	protected void onStop() {
		try {

			// unregisterReceiver throws when the receiver was never registered, for example when
			// onStart found no session; the catch absorbs that case.
			unregisterReceiver(event);

		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the static reference only if it still points here, so a newer MessageActivity
		// keeps its own reference.
		if (instance == this) {
			instance = null;
		}
	}
}

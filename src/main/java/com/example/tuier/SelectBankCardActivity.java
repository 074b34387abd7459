/*
 * Shows the user's saved bank cards and returns the tapped one to the calling screen. Each onStart
 * clears the list and runs LoadBankCardList. That task fetches the cards from the server on a
 * background thread, using the stored session id. It masks every number to its last four digits
 * except for one bank name, and on success copies the rows into cardList and binds a new
 * SimpleAdapter. Tapping a row returns result code BANK_CARD with that card's id, display number
 * and bank name. The add button opens SelectBankActivity only while fewer than five cards are
 * listed.
 */
package com.example.tuier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SelectBankCardActivity extends Activity {
	private Button back;
	private Button addBandCard;
	private RelativeLayout loadingLayout;
	private ListView cardListView;
	/**
	 * 网络地址
	 */
	private final String ip = "https://d.shop.example";
	private SharedPreferences sharedPreferences;
	private String sessionid;
	/**
	 * Result code passed to setResult together with the chosen card's extras.
	 */
	private final static int BANK_CARD = 1;

	/**
	 * Backing list for cardAdapter. It is cleared in onPreExecute and refilled only on a
	 * successful load, so it is empty while loading or after a failure, and the add button's
	 * five-card check passes in that state.
	 */
	private ArrayList<HashMap<String, String>> cardList;
	private SimpleAdapter cardAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_bank_card);
		initValues();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("选择银行卡");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("选择银行卡");
		MobclickAgent.onPause(this);
	}

	private void initValues() {
		sharedPreferences = getSharedPreferences("userInfo", 0);
		// Falls back to an empty string when no session is stored; the card request is still sent
		// with that value.
		sessionid = sharedPreferences.getString("sessionid", "");
		loadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);

		back = (Button) findViewById(R.id.back);

		cardList = new ArrayList<HashMap<String, String>>();

		addBandCard = (Button) findViewById(R.id.add_bank_card);
		cardListView = (ListView) findViewById(R.id.bank_card_list);

		back.setOnClickListener(listenerBack);
		addBandCard.setOnClickListener(listenerAddBankCard);
		cardListView.setOnItemClickListener(listenerCardListItem);
	}

	/**
	 * 返回，并且不返回值
	 */
	private View.OnClickListener listenerBack = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};

	/**
	 * Reads the row by position from cardList, which matches the displayed rows because the
	 * adapter is built over that same list.
	 */
	private AdapterView.OnItemClickListener listenerCardListItem = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			HashMap<String, String> map = cardList.get(position);
			String cardId = map.get("card_id");
			String cardNum = map.get("card_number");
			String bankName = map.get("bank_name");
			Intent intent = new Intent();
			intent.putExtra("card_id", cardId);
			intent.putExtra("card_number", cardNum);
			intent.putExtra("bank_name", bankName);
			// setResult only records code 1 and the extras; the following finish() is what hands
			// them back to the caller.
			SelectBankCardActivity.this.setResult(BANK_CARD, intent);
			SelectBankCardActivity.this.finish();
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		// Placed in onStart so the list reloads each time the screen becomes visible again, for
		// example after returning from SelectBankActivity.
		new LoadBankCardList().execute("");
	}

	/**
	 * 银行卡少于五张时转到选择银行界面，否则提示已达上限
	 */
	private View.OnClickListener listenerAddBankCard = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Counts the rows currently loaded: with 4 cards it opens SelectBankActivity with
			// request code 2, and with 5 it shows the limit dialog instead.
			if (cardList.size() < 5) {
				Intent intent = new Intent(SelectBankCardActivity.this,
						SelectBankActivity.class);
				SelectBankCardActivity.this.startActivityForResult(intent, 2);
			} else {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						SelectBankCardActivity.this);
				alertDialog.setTitle("您最多可以添加五张银行卡!").setCancelable(true)
						.setIcon(R.drawable.tuier)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				alertDialog.show();
			}
		}
	};

	class LoadBankCardList extends AsyncTask<String, String, Integer> {
		/**
		 * Filled on the background thread and merged into cardList only in onPostExecute on the UI
		 * thread, so the adapter's list is not touched off the main thread.
		 */
		private ArrayList<HashMap<String, String>> loadedList = new ArrayList<HashMap<String, String>>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Empties the visible rows and notifies the old adapter, if one exists, before the new
			// request starts.
			cardListView.removeAllViewsInLayout();
			cardList.removeAll(cardList);
			if (cardAdapter != null) {
				cardAdapter.notifyDataSetChanged();
			}
		}

		@Override
		protected Integer doInBackground(String... params) {
			String urlGet = ip + "/api1/personal/get_card_list?sessionid="
					+ sessionid;
			HttpGet getMethod = new HttpGet(urlGet);
			HttpClient httpClient = new DefaultHttpClient();
			try {
				HttpResponse responseGet = httpClient.execute(getMethod);
				String result = EntityUtils.toString(responseGet.getEntity(),
						"utf-8");
				JSONTokener jsonParser = new JSONTokener(result);
				// The result code means 1 for success, 2 when "success" is not "true", and 3 for
				// any exception, including network, parse, cast or missing-field errors.
				JSONObject info = (JSONObject) jsonParser.nextValue();
				if ("true".equals(info.get("success").toString())) {
					// Parses the same response text a second time to read the "data" array.
					jsonParser = new JSONTokener(result);
					JSONObject jsonObject = (JSONObject) jsonParser
							.nextValue();
					JSONArray jsonArray = jsonObject.getJSONArray("data");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject cardjson = (JSONObject) jsonArray.opt(i);
						HashMap<String, String> map = new HashMap<String, String>();
						String cardNum;
						if("支付宝".equals(cardjson.getString("bank_name"))){
							cardNum = cardjson.getString("card_number");
						}else{
							// Keeps only the last four characters after the "尾号" prefix, so
							// 6222000011112345 becomes 尾号2345. A number shorter than four
							// characters makes substring throw, which reaches the catch and
							// returns 3, discarding any cards already parsed.
							cardNum ="尾号"+ cardjson.getString("card_number").substring(
									cardjson.getString("card_number").length() - 4);
						}
						map.put("card_number", cardNum);
						map.put("card_id", cardjson.getString("card_id"));
						map.put("bank_name", cardjson.getString("bank_name"));
						loadedList.add(map);
					}
					return 1;

				} else {
					return 2;
				}

			} catch (Exception e) {
				e.printStackTrace();
				return 3;
			} finally {
				// Runs on every return path, including the exception path, and shuts down the
				// client's connection manager.
				httpClient.getConnectionManager().shutdown();
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			loadingLayout.setVisibility(View.GONE);
			// Codes 2 and 3 show the same connection-failure toast, and the list stays empty.
			if (1 == result) {
				cardList.addAll(loadedList);
				cardAdapter = new SimpleAdapter(SelectBankCardActivity.this,
						cardList, R.layout.bank_card_item,
						new String[] { "bank_name", "card_number" }, new int[] {
								R.id.bank_name, R.id.card_num });
				cardListView.setAdapter(cardAdapter);
			} else {
				// 1 is the value of Toast.LENGTH_LONG.
				Toast.makeText(SelectBankCardActivity.this, "连接服务器失败", 1)
						.show();
			}
		}

	}

	@Override
	public void onBackPressed() {
		finish();
	}
}

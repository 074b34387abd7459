/*
 * Lists the user's saved payout accounts. Every onStart runs LoadBankCardList, which empties the
 * list, fetches the cards from the server with the stored session id and, on success, binds a new
 * SimpleAdapter. cardList is the shared backing list: the item click listener reads from it, and
 * the add button uses its size to enforce a five-card limit. Tapping a row opens the Alipay or the
 * bank-card detail screen, chosen by bank_name.
 */
package com.example.tuier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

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

/**
 * 该页面为个人中心-银行卡
 */
public class BankCardActivity extends Activity  {

	private Button back, addBandCard;
	private ListView cardListView;
	private SharedPreferences sharedPreferences;
	/**
	 * Read once in initValues from the "userInfo" preferences and reused by every reload; it is
	 * empty when no session has been stored.
	 */
	private String sessionid;
	
	/**
	 * Mutated only on the UI thread, in onPreExecute and onPostExecute; the background thread
	 * fills loadedList instead.
	 */
	private ArrayList<HashMap<String, String>> cardList;
	private SimpleAdapter cardAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bank_card);
		
		initValues();
		
	}

	@Override
	protected void onStart() {
		// Reloading on every start makes the list reflect deletions or additions made on screens
		// opened from here.
		super.onStart();
	
		// 加载银行卡列表
		new LoadBankCardList().execute("");
		
	}
	
	
	private void initValues(){
		
		// 获取个人信息存储值
		sharedPreferences = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		sessionid = sharedPreferences.getString("sessionid", "");
		
		// 获取控件
		back = (Button) findViewById(R.id.back);
		
		cardList = new ArrayList<HashMap<String, String>>();
		addBandCard = (Button) findViewById(R.id.add_bank_card);
		cardListView = (ListView) findViewById(R.id.bank_card_list);
		
		// 设置监听器
		back.setOnClickListener(listenerBack);
		addBandCard.setOnClickListener(listenerAddBankCard);
		cardListView.setOnItemClickListener(listenerCardListItem);
		
	}
	
	
	
	/**
	 * 手机自找返回键监听
	 */
	@Override
	public void onBackPressed() {
		finish();
	}
	
	/**
	 * 点击返回按钮监听
	 */
	private View.OnClickListener listenerBack = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};
	
	
	
	
	/**
	 * 加载银行卡列表的异步操作类
	 */
	class LoadBankCardList extends AsyncTask<String, String, Integer>{

		/**
		 * Each task gets its own buffer, so the background thread never touches the list an
		 * adapter is observing.
		 */
		private ArrayList<HashMap<String, String>> loadedList = new ArrayList<HashMap<String, String>>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			cardListView.removeAllViewsInLayout();
			// removeAll(cardList) empties the list, and notifying the old adapter makes it show
			// nothing rather than stale rows while loading.
			cardList.removeAll(cardList);
			if(cardAdapter != null){
				cardAdapter.notifyDataSetChanged();
			}
		}

		@Override
		protected Integer doInBackground(String... paras) {
			
			String url = "https://api.example/api1/personal/get_card_list?sessionid=" + sessionid;
			
			HttpGet httpRequest = new HttpGet(url);
			HttpClient httpClient = new DefaultHttpClient();
			try {
				// 使用httpClient发送请求，获得响应
				HttpResponse httpResponse = httpClient.execute(httpRequest);
				String strResult = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
				
				JSONTokener jsonParser = new JSONTokener(strResult);
				JSONObject info1 = (JSONObject) jsonParser.nextValue();
				
				// "success" is compared through toString, so both a JSON boolean true and the
				// string "true" count as success.
				if("true".equals(info1.get("success").toString())){
					
					// The same response text is parsed a second time from the start, giving an
					// object equal to info1.
					jsonParser = new JSONTokener(strResult);
					JSONObject jsonObject = (JSONObject) jsonParser.nextValue();
					JSONArray dataArray = jsonObject.getJSONArray("data");
					for(int i = 0; i < dataArray.length(); i++){
						JSONObject cardjson = (JSONObject) dataArray.opt(i);
						HashMap<String, String> map = new HashMap<String, String>();
						
						// 支付宝显示完整账号，银行卡只显示尾号
						String cardNumberStart;
						if("支付宝".equals(cardjson.getString("bank_name"))){
							cardNumberStart = cardjson.getString("card_number");
						} else{
							// Only the last four characters are shown, so "6222020012345678"
							// becomes "尾号5678"; a number shorter than four characters throws,
							// which makes the whole load return 3.
							cardNumberStart = "尾号" + cardjson.getString("card_number").substring(cardjson.getString("card_number").length() - 4);
						}
						
						map.put("bank_name", cardjson.getString("bank_name"));
						map.put("sub_name", cardjson.getString("sub_name"));
						// The full number is kept under card_number_fill for the detail screens,
						// while card_number holds the display form bound in the list.
						map.put("card_number_fill", cardjson.getString("card_number"));
						map.put("card_number", cardNumberStart);
						map.put("card_id", cardjson.getString("card_id"));
						map.put("account_name", cardjson.getString("account_name"));
						loadedList.add(map);
					}
					
					
					// 1表示请求成功
					return 1;	
					
				} else {
					// 2表示服务器返回失败
					return 2;
				}
				
				
			} catch (Exception e) {
				// Network errors, a non-object response, a missing key or the substring failure
				// above all end here and produce result 3.
				e.printStackTrace();
				// 3表示请求异常
				return 3;
			} finally {
				// Runs on every return path, releasing the client's connections whether the
				// request succeeded or not.
				httpClient.getConnectionManager().shutdown();
			}
			
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
			// Results 2 and 3 show the same toast and leave the list empty, as onPreExecute
			// cleared it.
			if(1 == result){
				cardList.clear();
				cardList.addAll(loadedList);
				// A fresh adapter is built on each success, and only bank_name and the shortened
				// card_number are bound to the row views.
				cardAdapter = new SimpleAdapter(
						BankCardActivity.this, 
						cardList, 
						R.layout.bank_card_item, 
						new String[] {"bank_name", "card_number"}, 
						new int[] {R.id.bank_name, R.id.card_num});
				
				cardListView.setAdapter(cardAdapter);
			} else {
				Toast.makeText(BankCardActivity.this, "连接服务器失败", Toast.LENGTH_LONG).show();
			}
			
		}

		
	}

	
	/**
	 * 跳转到银行卡信息页面
	 */
	private AdapterView.OnItemClickListener listenerCardListItem = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position,
				long id) {
			
			// position indexes cardList directly, which matches the rows because the adapter is
			// backed by this same list.
			HashMap<String, String> map = cardList.get(position);
			
			Intent intent;
			
			// Alipay accounts are recognised by an exact match on the same bank_name literal used
			// when shortening numbers.
			if("支付宝".equals(map.get("bank_name").toString())){
				intent = new Intent(BankCardActivity.this, BankCardAlipayInfoActivity.class);
			} else {
				intent = new Intent(BankCardActivity.this, BankCardInfoActivity.class);
			}
			
			intent.putExtra("bank_name", map.get("bank_name").toString());
			intent.putExtra("sub_name", map.get("sub_name").toString());
			intent.putExtra("card_number_fill", map.get("card_number_fill").toString());
			intent.putExtra("card_id", map.get("card_id").toString());
			intent.putExtra("account_name", map.get("account_name").toString());
			
			startActivity(intent);
			
		}
		
	};
	
	
	/**
	 * 点击添加银行卡监听器
	 */
	private View.OnClickListener listenerAddBankCard = new View.OnClickListener() {
		
		public void onClick(View v) {
	    	
			// The limit counts the currently loaded cards, which is zero while a load is running
			// or after one failed; the picker is started with request code 2.
			if(cardList.size() < 5){
				Intent intent = new Intent(BankCardActivity.this, SelectBankActivity.class);
				startActivityForResult(intent,2);
			}else{
	    	     AlertDialog.Builder alertDialog = new AlertDialog.Builder(
	    	    		 BankCardActivity.this);
	    	        alertDialog.setTitle("您最多只可以添加五张银行卡!").setIcon(
	    	          R.drawable.tuier).setCancelable(true)
	    	          .setPositiveButton("确定", new DialogInterface.OnClickListener() {
	    	        	  @Override
						public void onClick(DialogInterface dialog, int which) {
	    	        		  dialog.dismiss();
	    	        	  }

	    	          });
	    	        alertDialog.show();
			}
		}
	};




}

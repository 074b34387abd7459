/*
 * Lets a user fill in their seller service details (nickname, skills, price and pricing unit,
 * location) and submit them to become a seller. onCreate wires the views and calls loadSellerInfo,
 * whose GET response fills the nickname, skills and location and stores coordinates and image in
 * UserInfoShared. The location, skills and price rows open other screens for a result, and
 * onActivityResult folds each answer back into the fields. The complete button validates the
 * fields, then becomeSeller sends the request and opens the next screen on success. onPause
 * cancels any running request and remembers whether the progress dialog was up, so onResume can
 * restart the profile load.
 */
package com.example.tuier;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.etc.StringOperate;
import com.example.my_view.CustomDialog;
import com.example.my_view.CustomProgressDialog;
import com.example.shared_prefs.UserInfoShared;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SellerBecomeActivity extends Activity {
	
	/**
	 * Set in initValues and cleared in onDestroy, so other screens can reach the live instance
	 * while it exists.
	 */
	public static SellerBecomeActivity instance = null;
	private Button back, complete;
	private EditText nickNameEdit;
	private RelativeLayout locationLayout, skillsLayout, priceLayout;
	private TextView locationTextView, skillsTextView, priceTextView;
	/**
	 * These start as empty strings because listenerComplete treats "" as "not filled in yet";
	 * loadSellerInfo and onActivityResult overwrite them.
	 */
	private String nickName = "", location = "", skills = "", howPrice = "";
	/**
	 * Stays 0 until SetPriceActivity returns a value, and listenerComplete refuses to submit while
	 * it is 0.
	 */
	private int price;
	private String longitude, latitude, sessionid, img;
	
	//cache
	private UserInfoShared userInfoShared;
	
	//progress dialog
	private CustomProgressDialog progressDialog;
	private boolean loadCancelled = false;//暂停时取消了加载
	
	//http
	private HttpHandler<String> httpHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_seller_become);
		
		initValues();
	}
	
	@Override
    protected void onResume() {
		super.onResume();
		// loadCancelled is true only when onPause found the dialog showing. For example, a user
		// who backgrounds the app mid-load gets the profile reloaded when they return.
		if(loadCancelled){
			loadCancelled = false;
			loadSellerInfo();
		}
		
        MobclickAgent.onPageStart("成为卖家，填写服务信息");  //统计页面
        MobclickAgent.onResume(this);          //统计时长
    }
	
	@Override
    protected void onPause() {
		super.onPause();
		
		// Any exception from cancelling is swallowed so the analytics calls below still run.
		try{
			if(httpHandler != null){
				httpHandler.cancel();
			}
			// isShowing must be read before cancel() hides the dialog, otherwise it would always
			// be false here.
			loadCancelled = progressDialog.isShowing();
			progressDialog.cancel();
		}catch(Exception e){}
		
        MobclickAgent.onPageEnd("成为卖家，填写服务信息"); 
        MobclickAgent.onPause(this);
    }
	
	private void initValues(){
		instance = this;
		userInfoShared = new UserInfoShared(this);
		sessionid = userInfoShared.getSessionId();
		back = (Button) findViewById(R.id.back);
		complete = (Button) findViewById(R.id.complete);
		locationLayout = (RelativeLayout) findViewById(R.id.location_layout);
		skillsLayout = (RelativeLayout) findViewById(R.id.skills_layout);
		priceLayout = (RelativeLayout) findViewById(R.id.price_layout);
		nickNameEdit = (EditText) findViewById(R.id.nick_name_edit);
		locationTextView = (TextView) findViewById(R.id.location_text);
		skillsTextView = (TextView) findViewById(R.id.skills_text);
		priceTextView = (TextView) findViewById(R.id.price_text);
		
		progressDialog = new CustomProgressDialog(this);
		// The dialog cannot be dismissed by the user, so it closes only through the request
		// callbacks or onPause.
		progressDialog.setCancelable(false);
		
			// The fields still hold their initial empty strings at this point, so this mainly
			// shows the placeholders; the real values arrive from loadSellerInfo below.
			if(StringOperate.notNull(nickName)){
				nickNameEdit.setText(nickName);
				nickNameEdit.setSelection(nickName.length());
			}
			// Long skill lists are cut to their first 10 characters plus "...", so a 14-character
			// list shows 10 characters and the ellipsis.
			if(skills.length() > 10){
				skillsTextView.setText(skills.substring(0, 10) + "...");
			}else{
				skillsTextView.setText(skills);
			}
			if(StringOperate.notNull(location)){
				locationTextView.setText(location);
			}else{
				locationTextView.setText("添加服务地址");
			}
			back.setOnClickListener(listenerBack);
			complete.setOnClickListener(listenerComplete);
			locationLayout.setOnClickListener(listenerLocation);
			skillsLayout.setOnClickListener(listenerSkills);
			priceLayout.setOnClickListener(listenerPrice);
			
			loadSellerInfo();
		
	}
	
	/**
	 * Shows a one-button notice whose OK button just closes it; used for the validation messages.
	 */
	private void myShowDialog(String title){
		CustomDialog.Builder builder = new CustomDialog.Builder(this);

		builder.setTitle(title);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
			}});

		Dialog dialog = builder.create();
		dialog.show();
	}
	
	private OnClickListener listenerBack = new OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			// Going back also closes SellerCenterActivity if it is still alive, so the user does
			// not land on it again.
			if(SellerCenterActivity.instance != null){
				SellerCenterActivity.instance.finish();
			}
			finish();
		}
	};
	
	

	private OnClickListener listenerComplete = new OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			// The nickname is read at tap time. The checks then run in order (nickname, skills,
			// price, unit), and only the first missing item is reported.
			nickName = nickNameEdit.getText().toString();
			if("".equals(nickName)){
				myShowDialog("请填写昵称");
			}else if("".equals(skills)){
				myShowDialog("请填写技能");
			}else if(price == 0){
				myShowDialog("请填写定价");
			}else if("".equals(howPrice)){
				myShowDialog("请填写计价单位");
			}else{
				becomeSeller();
			}
			
		}
	};
	
	private OnClickListener listenerLocation = new OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			Intent intent = new Intent(SellerBecomeActivity.this, LocationActivity.class);
			// onActivityResult dispatches on resultCode, not on this request code.
			intent.putExtra("from_where", 1);
			startActivityForResult(intent, 5);
		}
	};
	
	private OnClickListener listenerSkills = new OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			Intent intentSkill = new Intent(SellerBecomeActivity.this, SkillsActivity.class);
			// Passes the current comma-joined skills string so the skills screen can preselect
			// them.
			intentSkill.putExtra("skills", skills);
			intentSkill.putExtra("save", true);
			startActivityForResult(intentSkill, 10);
		}
	};
	
	private OnClickListener listenerPrice = new OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			Intent intentSetPrice = new Intent(SellerBecomeActivity.this, SetPriceActivity.class);
			intentSetPrice.putExtra("price", "");
			intentSetPrice.putExtra("how_price", "");
			startActivityForResult(intentSetPrice, 4);
		}
	};
	
	private void loadSellerInfo() {
		HttpUtils http = new HttpUtils();
		String url = "https://d.service-host.example/api1/seller/index?sessionid=" + sessionid;

		// A cache expiry of 0 makes every load hit the server, with a 20-second timeout.
		http.configCurrentHttpCacheExpiry(0);

		// 设置请求超时时间
		http.configTimeout(20000);
		
		httpHandler = http.send(HttpRequest.HttpMethod.GET, url,
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
						super.onStart();
						// The dialog opened here is closed either on the success path or by
						// showError.
						progressDialog.show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONTokener jsonParser = new JSONTokener(
									responseInfo.result);

							JSONObject info = (JSONObject) jsonParser
									.nextValue();

							if (info.getBoolean("success")) {
								// The data string is parsed twice: once to pull out the skills
								// array, and again below for the other profile fields.
								JSONTokener dataParser = new JSONTokener(info
										.getString("data"));
								JSONArray jsonArray = ((JSONObject) dataParser
										.nextValue()).getJSONArray("skills");
								StringBuffer sb = new StringBuffer();

								JSONTokener jsonParser1 = new JSONTokener(info.getString("data"));
								JSONObject jsonObject = (JSONObject) jsonParser1
										.nextValue();
								
								location = jsonObject.getString("location_desc");
								
								// location is first read as a string and parsed as an array only
								// when it is non-empty, with index 0 used as latitude and index 1
								// as longitude. If it is empty, latitude and longitude keep their
								// previous values, and those values are what get saved below.
								String points = jsonObject.getString("location");
								
								if(StringOperate.notNull(points)){
									
									JSONArray jsonArrayPoints = jsonObject
											.getJSONArray("location");
									
									latitude = jsonArrayPoints.getString(0);
									longitude = jsonArrayPoints.getString(1);
									
								}
								
								nickName = jsonObject.getString("nickname");
								img = jsonObject.getString("img");

								// Joins the skill names with commas and no trailing comma, e.g.
								// names a, b, c become "a,b,c".
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject skillsJason = (JSONObject) jsonArray
											.opt(i);
									if (jsonArray.length() - 1 == i) {
										sb.append(skillsJason.getString("name"));
									} else {
										sb.append(skillsJason
												.getString("name") + ",");
									}
								}

								skills = sb.toString();
								
								if(StringOperate.notNull(nickName)){
									nickNameEdit.setText(nickName);
									nickNameEdit.setSelection(nickName.length());
								}
								
								if (skills.length() > 10) {
									skillsTextView.setText(skills
											.substring(0, 10) + "...");
								} else {
									skillsTextView.setText(skills);
								}

								if(StringOperate.notNull(location)){
									// Here the location display is cut at 15 characters plus
									// "...".
									if (location.length() > 15) {
										locationTextView.setText(location
												.substring(0, 15) + "...");
									} else {
										locationTextView.setText(location);
									}
								}else{
									locationTextView.setText("添加服务地址");
								}
								
								userInfoShared.setServiceLatitude(latitude);
								userInfoShared.setServiceLongitude(longitude);
								userInfoShared.setUserImg(img);

								progressDialog.cancel();
							} else {
								showError(info.getString("msg"));
							}
						} catch (Exception e) {
							// Any parsing problem lands here, such as a missing key or a data
							// value that is not an object, and the user gets the generic network
							// message.
							e.printStackTrace();
							showError("网络不给力！");
						}

					}

					@Override
					public void onFailure(HttpException error, String msg) {
						showError("网络不给力！");
					}

					// Closes the dialog before the toast so the screen is usable again after any
					// failure.
					private void showError(String error) {
						progressDialog.cancel();
						Toast.makeText(SellerBecomeActivity.this, error,
								Toast.LENGTH_SHORT).show();
					}
				});
	}
	
	private void becomeSeller(){
		
		HttpUtils http = new HttpUtils();
		
		// the nickname is user input and must be encoded for the query string
		String encodedNickName;
		try {
			encodedNickName = URLEncoder.encode(nickName, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always available on Java platforms, so in practice this branch does not
			// run.
			encodedNickName = nickName;
		}
		
		// Only the nickname and if_open=1 go into this request.
		String url = "https://d.service-host.example/api1/seller/set_service?sessionid=" + sessionid + "&if_open=1" + "&nickname=" + encodedNickName;
		
		http.configCurrentHttpCacheExpiry(0);
		
		//设置请求超时时间  
        http.configTimeout(20000);
        
        httpHandler = http.send(HttpRequest.HttpMethod.GET, url,
				new RequestCallBack<String>() {
					
					@Override
					public void onStart() {
						super.onStart();
						progressDialog.show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						JSONTokener jsonParser = new JSONTokener(responseInfo.result);
						JSONObject info;
						try {
							info = (JSONObject) jsonParser.nextValue();
							// On success the seller flag is saved and the dialog closed before the
							// next screen starts; this activity is not finished here.
							if (info.getBoolean("success")) { // 成功
								Intent intent = new Intent(SellerBecomeActivity.this, SellerCompleteInfoActivity.class);
								new UserInfoShared(SellerBecomeActivity.this).setIfSeller(true);
								progressDialog.cancel();
								startActivity(intent);
							} else { // 出现错误
								showError(info.getString("msg"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
							showError("网络不给力！");
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						showError("网络不给力！");
					}

					private void showError(String error) {
						progressDialog.cancel();
						Toast.makeText(SellerBecomeActivity.this, error,
								Toast.LENGTH_SHORT).show();

					}
				});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The branch is chosen by resultCode alone, and requestCode is ignored.
		switch (resultCode) {
		case LocationActivity.LOCATION_RESULT:
			// Unlike loadSellerInfo, which cuts at 15 characters, this display is cut at 10
			// characters plus "...".
			location = data.getExtras().getString("location_desc");
			if (location.length() > 10) {
				locationTextView
						.setText(location.substring(0, 10) + "...");
			} else {
				locationTextView.setText(location);
			}
			

			break;

		case SetPriceActivity.SET_PRICE_RESULT_CODE:
			// The returned price extra must be a decimal integer string for Integer.valueOf to
			// parse it.
			price = Integer.valueOf(data.getExtras().getString("price"));
			howPrice = data.getExtras().getString("how_price");
			if ("".equals(price)) {
				priceTextView.setText(StringOperate.getHowPrice(howPrice));
			} else {
				priceTextView.setText(StringOperate.getHowPrice(howPrice)
						+ " ￥" + price);
			}
			
			break;
		
		case SkillsActivity.SKILLS_RESULT_CODE:
			// A skills change is applied by reloading the whole profile from the server rather
			// than by reading an extra.
			loadSellerInfo();
			
			break;

		default:
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// Matches the back button: it closes SellerCenterActivity as well as this screen.
		if(SellerCenterActivity.instance != null){
			SellerCenterActivity.instance.finish();
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The reference is cleared only if it still points here, so a newer instance's reference
		// is kept.
		if (instance == this) {
			instance = null;
		}
	}
}

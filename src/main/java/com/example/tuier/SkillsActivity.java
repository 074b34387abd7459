/*
 * Lets the user pick skills for a profile from categories loaded from the server, add or remove
 * custom skills, and return or save the selection. On creation, initValues turns the
 * comma-separated "skills" extra into entries of skillsSelectedList, then getSkillsList loads the
 * categories, matches those entries by name and builds both adapters around that one shared list.
 * The list adapter and the add button report changes through the Handler, which routes a custom
 * skill through submitSkills and then submitUserSkills. Clicks in the selected-skills grid either
 * unselect a category skill locally or delete a custom skill on the server through
 * deleteUserSkills.
 */
package com.example.tuier;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.example.adapter.SkillsAdapter;
import com.example.adapter.SkillsSelectendAdapter;
import com.example.etc.StringOperate;
import com.example.item.SkillsItem;
import com.example.my_view.CustomProgressDialog;
import com.example.my_view.LoadingBar;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SkillsActivity extends Activity {
	
	/**
	 * Intent extra key for the save flag; initValues reads the same literal "save".
	 */
	public static final String CAN_SAVE = "save";
	
	/**
	 * Key used both for the incoming comma-separated skill names and for the names returned in the
	 * result intent.
	 */
	public static final String SKILLS = "skills";
	
	/**
	 * Result key for the comma-joined skill ids, which ends in a trailing comma, or for the word
	 * "delete" when no selected entry has an id.
	 */
	public static final String SKILLS_ID = "skills_id";
	
	/**技能activity的结果码**/
	public static final int SKILLS_RESULT_CODE = 10;
	
	/**
	 * Shows one row per server category, followed by one trailing row of the user-skill type.
	 */
	private ListView skillsListView;
	
	/**listview的技能列表的adapter**/
	private SkillsAdapter skillsAdapter;
	
	/**已选择技能列表的gridview**/
	private GridView skillsSelectedGridView;
	
	/**已选择的技能的adapter**/
	private SkillsSelectendAdapter skillsSelectedAdapter;
	
	/**技能列表的实体列表**/
	private ArrayList<SkillsItem> skillsList;
	
	/**已经选择的技能列表**/
	private ArrayList<HashMap<String, Object>> skillsSelectedList;
	
	/**保存的技能拼接给服务器的**/
	private StringBuffer skillsBuffer = new StringBuffer();
	
	/**保存的技能拼接展示的**/
	private StringBuffer skillsNameBuffer = new StringBuffer();
	
	/**顶部的 返回按钮**/
	private Button back;
	
	/**顶部的 保存按钮**/
	private Button save;
	
	/**
	 * The "userInfo" preferences file; only the session id is read from it, defaulting to an empty
	 * string.
	 */
	private SharedPreferences sharedPreferences;
	
	/**用户登录后的sessionid**/
	private String sessionid;
	
	/**上个页面传过来的技能**/
	private String skills[];
	
	
	/**
	 * Shown while the category list loads; on failure it displays the error text instead of being
	 * cancelled.
	 */
	private LoadingBar loadingDialog;
	
	/**没有保存之前，之前本页面的技能，内容为每个技能的名字**/
	private ArrayList<String> skillsOld;
	
	/**已选择技能的列表是否可以保存**/
	private boolean canSave;
	
	/**空白区域，点击后收起添加技能的输入框**/
	private RelativeLayout blankLayout;
	
	/**弹出的添加用户自定义的技能的标签**/
	private RelativeLayout addSkillLayout;
	
	/**添加用户自己的添加的按钮的view**/
	private Button addSkillButton;
	
	/**添加技能的输入框的edittext**/
	private EditText addSkillEditText;
	
	/**是否弹出了自定义技能的添加页面**/
	private boolean ifAdd = false;
	
	/**
	 * The layout must be set before initValues, because initValues looks up every view by id.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_skills);
		initValues();
	}
	
	/**
	 * The analytics page start and resume calls here are paired with the page end and pause calls
	 * in onPause.
	 */
	@Override
	protected void onResume() {
		
		super.onResume();
		MobclickAgent.onPageStart("修改技能");
		MobclickAgent.onResume(SkillsActivity.this);
	}
	
	@Override
	protected void onPause() {
		
		super.onPause();
		MobclickAgent.onPageEnd("修改技能");
		MobclickAgent.onPause(this);
	}

	/**
	 * 初始化值
	 */
	private void initValues(){
		
		skillsSelectedList = new ArrayList<HashMap<String, Object>>();
		String getSkills = "";
		// When the intent has no extras, getExtras returns null and the exception is swallowed,
		// leaving canSave false and getSkills empty: no skills start selected, and saving only
		// returns a result.
		try {
			canSave = getIntent().getExtras().getBoolean("save");
			getSkills = getIntent().getExtras().getString("skills");
		} catch (Exception e) {
		}
		
		skillsOld = new ArrayList<String>(); 
		// For example, "a,b" becomes two selected entries with an empty skill_id, the default
		// color and both positions -1. getSkillsList fills these in when a name matches a server
		// skill; otherwise the entry is treated as a custom skill.
		if(StringOperate.notNull(getSkills)){
			skills = getSkills.split(",");
			for (String skill : skills) {
				
				HashMap<String, Object> skillMap = new HashMap<String, Object>();
				skillMap.put("skill", skill);
				skillMap.put("skill_id", "");
				skillMap.put("color", "#ecca6f");
				skillMap.put("skills_posision", -1);
				skillMap.put("skill_posision", -1);
				skillsSelectedList.add(skillMap);
				skillsOld.add(skill);
			}
		}
		sharedPreferences = getSharedPreferences("userInfo",
				Context.MODE_PRIVATE);
		sessionid = sharedPreferences.getString("sessionid", "");
		loadingDialog = (LoadingBar) findViewById(R.id.loading_bar);
		blankLayout = (RelativeLayout) findViewById(R.id.blank_layout);
		addSkillLayout = (RelativeLayout) findViewById(R.id.add_skill_layout);
		addSkillButton = (Button) findViewById(R.id.add_user_skill);
		addSkillEditText = (EditText) findViewById(R.id.skill_edit);
		skillsListView = (ListView) findViewById(R.id.skills_list);
		skillsSelectedGridView = (GridView) findViewById(R.id.skills_selected_grid);
		skillsList = new ArrayList<SkillsItem>();
		back = (Button) findViewById(R.id.back);
		save = (Button) findViewById(R.id.save);
		back.setOnClickListener(listenerBack);
		save.setOnClickListener(listenerSave);
		skillsSelectedGridView.setOnItemClickListener(listenerSkillsSelected);
		addSkillButton.setOnClickListener(listenerAddUserSkill);
		blankLayout.setOnClickListener(listenerBlank);
		// Called last so that every view and listener exists before the callbacks touch them.
		getSkillsList();
	}
	
	/**
	 * 获取全部技能列表
	 */
	private void getSkillsList(){
		
		HttpUtils httpUtils = new HttpUtils();
		String url = "http://api.sample.example/api1/get_category_list";
		// 30-second timeout; the cache expiry is 1000*60*5 = 300000 ms, so the same list requested
		// again within five minutes may be served from cache.
		httpUtils.configTimeout(30000);
		httpUtils.configCurrentHttpCacheExpiry(1000 * 60 * 5);
		httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				
				// The response is parsed once to read the success flag and parsed again to read
				// the data array.
				JSONTokener jsonParser = new JSONTokener(responseInfo.result);
		        try {
		        	JSONObject info = (JSONObject) jsonParser.nextValue();
		        	if(info.getBoolean("success")){
		        		jsonParser = new JSONTokener(responseInfo.result);
		            	JSONObject jsonObject = (JSONObject) jsonParser.nextValue();
		            	JSONArray jsonArray = jsonObject.getJSONArray("data");
		            	// Each category becomes a system-skill item that carries its name, its
		            	// color and a list of skill maps.
		            	for (int i = 0; i < jsonArray.length(); i++) {
							
		            		SkillsItem skillsItem = new SkillsItem();
		            		JSONObject orderJson = (JSONObject) jsonArray.opt(i);
							skillsItem.setType(SkillsItem.TYPE_SYS_SKILL);
							skillsItem.setSkillsName(orderJson.getString("name"));
							skillsItem.setSkillsColor(orderJson.getString("color"));
							JSONArray skillsArray = orderJson.getJSONArray("skills");
							ArrayList<HashMap<String, Object>> skillList = new ArrayList<HashMap<String,Object>>();
							for (int j = 0; j < skillsArray.length(); j++) {
								
								HashMap<String, Object> map = new HashMap<String, Object>();
								JSONObject skillObject = (JSONObject) skillsArray.opt(j);
								String skillName = skillObject.getString("name");
								String skillId = skillObject.getString("skill_id");
								// A skill takes its category's color.
								String skillColor = orderJson.getString("color");
								boolean ifexist = false;
								// skills is non-null only when the intent supplied names. Each
								// selected entry with the same name gets this skill's id, color,
								// category index i and position j, so a later grid click can find
								// and clear the flag. The remove and add put the same map back at
								// the same index. There is no break, so duplicate names are all
								// updated.
								if(skills != null){
									for (int posision = 0; posision < skillsSelectedList.size(); posision++) {
										HashMap<String, Object> skillMap = skillsSelectedList.get(posision);
										if(skillName.equals(skillMap.get("skill"))){
											ifexist = true;
											skillMap.put("skill_id", skillId);
											skillMap.put("color", orderJson.getString("color"));
											skillMap.put("skills_posision", i);
											skillMap.put("skill_posision", j);
											skillsSelectedList.remove(posision);
											skillsSelectedList.add(posision, skillMap);
										}
									}
								}
								// skill_selected marks, for the list adapter, which skills start
								// already chosen.
								if(ifexist){
									map.put("skill_selected", true);
								}else {
									map.put("skill_selected", false);
								}
								map.put("skill_name", skillName);
								map.put("skill_id", skillId);
								map.put("skill_color", skillColor);
								// Only the category index is stored here; the skill's own position
								// is kept in the matching selected entry as skill_posision.
								map.put("skills_posision", i);
								skillList.add(map);
							}
							skillsItem.setSkillList(skillList);
							skillsList.add(skillsItem);
						}
		            	// Adds the trailing user-skill row after all categories.
		            	skillsList.add(new SkillsItem(SkillsItem.TYPE_USER_SKILL));
		            	// Both adapters share skillsSelectedList; the list adapter also gets the
		            	// handler so it can post MSG_SYS_SKILL and similar messages.
		            	skillsAdapter = new SkillsAdapter(handler,skillsList, SkillsActivity.this);
		            	skillsSelectedAdapter = new SkillsSelectendAdapter(skillsSelectedList, SkillsActivity.this);
		            	skillsAdapter.setSelectedList(skillsSelectedList);
		            	skillsListView.setAdapter(skillsAdapter);
		            	skillsSelectedGridView.setAdapter(skillsSelectedAdapter);
		            	// Cancelled only on success; the error paths leave the bar showing an
		            	// error message.
		            	loadingDialog.cancel();
		        	}else {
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
			
			// Hides the save button, so nothing can be submitted without the category data.
			private void showError(String error){
				
				save.setVisibility(View.GONE);
				loadingDialog.setError(error);
			}
			
			@Override
			public void onStart() {
				super.onStart();
				loadingDialog.show();
			}
		});
	}
	
	/**
	 * 提交技能列表
	 */
	private void submitSkills(final String userSkills){
		
		HttpUtils httpUtils = new HttpUtils();
		ArrayList<HashMap<String, Object>> list = skillsAdapter.getSelectedList();
		skillsBuffer = new StringBuffer();
		skillsNameBuffer = new StringBuffer();
		for (int i = 0; i < list.size(); i++) {
			
			String skillId = list.get(i).get("skill_id").toString();
			if(StringOperate.notNull(skillId)){
				skillsBuffer.append(skillId + ",");
			}
			skillsNameBuffer.append(list.get(i).get("skill").toString() + ",");
		}
		// The buffer holds only ids and commas, so an empty result after removing the commas means
		// no entry had an id, and "delete" is sent instead.
		if(!StringOperate.notNull(skillsBuffer.toString().replace(",", ""))){
			skillsBuffer.append("delete");
		}
		// Only the name string has its trailing comma removed; the id string keeps its trailing
		// comma.
		if (skillsNameBuffer.length() > 0) {
			skillsNameBuffer.delete(skillsNameBuffer.length() - 1, skillsNameBuffer.length());
		}
		// Without the save flag, the names and ids go back to the caller and nothing is sent to
		// the server.
		if(!canSave){
			
			Intent intent = new Intent();
			intent.putExtra("skills", skillsNameBuffer.toString());
			intent.putExtra("skills_id", skillsBuffer.toString());
			setResult(SKILLS_RESULT_CODE, intent);
			finish();
			return;
		}
		String url = "https://api.sample.example/api1/seller/set_service?skills=" + skillsBuffer.toString() + "&sessionid=" + sessionid;
		// A cache expiry of 0 makes every save reach the server.
		httpUtils.configCurrentHttpCacheExpiry(0L);
		httpUtils.configTimeout(30000);
		httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
			
			// Each request creates its own progress dialog, which cannot be cancelled while the
			// request runs.
			private CustomProgressDialog progressDialog = new CustomProgressDialog(SkillsActivity.this);
			
			@Override
			public void onStart() {
				super.onStart();
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
			
			@SuppressWarnings("deprecation")
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				
				progressDialog.cancel();
				try {
					JSONTokener jsonParser = new JSONTokener(responseInfo.result);
					JSONObject info = (JSONObject) jsonParser.nextValue();
		        	if(info.getBoolean("success")){
		        		// When a custom skill is pending, the activity stays open and adds it
		        		// next; otherwise the saved selection is returned and the activity
		        		// finishes.
		        		if(StringOperate.notNull(userSkills)){
		        			submitUserSkills(userSkills);
		        		}else {
		        			Intent intent = new Intent();
		        			intent.putExtra("skills", skillsNameBuffer.toString());
		        			intent.putExtra("skills_id", skillsBuffer.toString());
		        			setResult(SKILLS_RESULT_CODE, intent);
		        			finish();
		        		}
		        	}else {
		        		showFail(info.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showFail("网络不给力！");
				}
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				
				showFail("网络不给力！");
			}
			
			private void showFail(String error){
				
				// Makes the list clickable again, so the user can keep editing after a failed
				// save.
				skillsListView.setClickable(true);
				progressDialog.cancel();
				Toast.makeText(SkillsActivity.this, error, Toast.LENGTH_SHORT).show();
			}
			
		});
	}
	
	/**
	 * 提交用户自定义的技能
	 */
	private void submitUserSkills(final String userSkill){
		
		HttpUtils httpUtils = new HttpUtils();
		String url  = "https://api.sample.example/api1/seller/add_user_skill?sessionid=" +sessionid + "&skill="+userSkill;
		httpUtils.configCurrentHttpCacheExpiry(0L);
		httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
			
			private CustomProgressDialog progressDialog = new CustomProgressDialog(SkillsActivity.this);
			
			@Override
			public void onStart() {
				super.onStart();
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				progressDialog.cancel();
				try {
					JSONTokener jsonParser = new JSONTokener(responseInfo.result);
					JSONObject info = (JSONObject) jsonParser.nextValue();
		        	if(info.getBoolean("success")){
		        		HashMap<String, Object> skillMap = new HashMap<String, Object>();
						skillMap.put("skill", userSkill);
						skillMap.put("skill_id", "");
						skillMap.put("color", "#ecca6f");
						skillMap.put("skills_posision", -1);
						skillMap.put("skill_posision", -1);
						skillsSelectedList.add(skillMap);
						skillsSelectedAdapter.notifyDataSetChanged();
						skillsOld.add(userSkill);
		        	}else {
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
			
			private void showError(String error){
				
				progressDialog.cancel();
				skillsListView.setEnabled(true);
				Toast.makeText(SkillsActivity.this, error, Toast.LENGTH_SHORT).show();
			}
		});
		
	}
	
	/**
	 * 删除用户自定义的技能
	 */
	private void deleteUserSkills(final int posision){
		
		HttpUtils httpUtils = new HttpUtils();
		final String skillDelete = skillsSelectedList.get(posision).get("skill").toString();
		String url  = "https://api.sample.example/api1/seller/del_user_skill?sessionid=" +sessionid + "&skill_name="+skillDelete;
		httpUtils.configCurrentHttpCacheExpiry(0L);
		httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
			
			private CustomProgressDialog progressDialog = new CustomProgressDialog(SkillsActivity.this);
			
			@Override
			public void onStart() {
				super.onStart();
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				
				progressDialog.cancel();
				try {
					JSONTokener jsonParser = new JSONTokener(responseInfo.result);
					JSONObject info = (JSONObject) jsonParser.nextValue();
		        	if(info.getBoolean("success")){
		        		skillsSelectedList.remove(posision);
		        		skillsSelectedAdapter.notifyDataSetChanged();
		        		for (int i = 0; i < skillsOld.size(); i++) {
		        			if(skillsOld.get(i).equals(skillDelete)){
		        				skillsOld.remove(i);
		        				break;
		        			}
						}
		        	}else {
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
			
			private void showError(String error){
				
				progressDialog.cancel();
				Toast.makeText(SkillsActivity.this, error, Toast.LENGTH_SHORT).show();
			}
		});
		
	}
	
	
	/**
	 * 返回上个页面
	 */
	@Override
	public void onBackPressed() {
		
		// While the add-skill panel is open, Back only closes the panel and the keyboard.
		// Otherwise it finishes with an empty result intent that carries no skills extras.
		Intent intent = new Intent();
		if(ifAdd){
			
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			ifAdd = false;
			addSkillLayout.setVisibility(View.GONE);
			blankLayout.setVisibility(View.GONE);
			imm.hideSoftInputFromWindow(addSkillEditText.getWindowToken(), 0);
			return;
		}
		setResult(SKILLS_RESULT_CODE, intent);
		finish();
	}
	
	/**
	 * Same as the final branch of onBackPressed, but it does not check the add panel.
	 */
	private View.OnClickListener listenerBack = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			
			Intent intent = new Intent();
			setResult(SKILLS_RESULT_CODE, intent);
			finish();
		}
	};
	
	/**
	 * A tap on the blank area outside the panel closes the panel and hides the keyboard.
	 */
	private View.OnClickListener listenerBlank = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			
			ifAdd = false;
			addSkillLayout.setVisibility(View.GONE);
			blankLayout.setVisibility(View.GONE);
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(addSkillEditText.getWindowToken(), 0);
		}
	};
	
	/**
	 * Always closes the panel first. Non-empty text has its blanks stripped, the field is cleared,
	 * and the skill is sent as MSG_USER_SKILL, so it goes through the same count and character
	 * checks in the handler. Empty input only closes the panel.
	 */
	private View.OnClickListener listenerAddUserSkill = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			Message msg = new Message();
			Bundle bundle = new Bundle();
			String userSkill = addSkillEditText.getText().toString();
			ifAdd = false;
			addSkillLayout.setVisibility(View.GONE);
			blankLayout.setVisibility(View.GONE);
			imm.hideSoftInputFromWindow(addSkillEditText.getWindowToken(), 0);
			if(StringOperate.notNull(userSkill)){
				userSkill = StringOperate.replaceBlank(userSkill);
				addSkillEditText.setText("");
				bundle.putString("skill", userSkill);
				msg.setData(bundle);
				msg.arg1 = SkillsAdapter.MSG_USER_SKILL;
				handler.sendMessage(msg);
				return;
			}
		}
	};
	
	private View.OnClickListener listenerSave = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			
			// The adapter exists only after the category list has loaded, so earlier taps do
			// nothing.
			if(skillsAdapter == null){
				return;
			}
			// At least one selected entry is required before anything is submitted.
			if(skillsAdapter.getSelectedList().size() > 0){
				submitSkills("");
			}else {
				Toast.makeText(SkillsActivity.this, "至少添加一个技能", Toast.LENGTH_SHORT).show();;
			}
		}
	};
	
	private AdapterView.OnItemClickListener listenerSkillsSelected = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int posision,
				long arg3) {
			
			// A non-empty skill_id marks a category skill, which is unselected locally without a
			// server call. An empty id, which includes preselected names that matched no server
			// skill, leads to deletion on the server.
			HashMap<String, Object> skillsSelectedMap = skillsSelectedList.get(posision);
			if(!"".equals(skillsSelectedList.get(posision).get("skill_id").toString())){
				
				int skillsPosision = (Integer) skillsSelectedMap.get("skills_posision");
				int skillPosision = (Integer) skillsSelectedMap.get("skill_posision");
				HashMap<String, Object> tmpMap =  skillsList.get(skillsPosision).getSkillsList().get(skillPosision);
				tmpMap.put("skill_selected", false);
				// The same map is put back at the same index, so the only net change is the
				// cleared skill_selected flag that the adapter then redraws.
				skillsList.get(skillsPosision).getSkillsList().remove(skillPosision);
				skillsList.get(skillsPosision).getSkillsList().add(skillPosision, tmpMap);
				skillsAdapter.notifyDataSetChanged();
				skillsSelectedList.remove(posision);
				skillsSelectedAdapter.notifyDataSetChanged();
			}else {
				deleteUserSkills(posision);
			}
		}
	};
	
	
	/**
	 * 接受adapter中变化的handler
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			
			InputMethodManager imm = null;
			switch (msg.arg1) {
			case SkillsAdapter.MSG_SYS_SKILL:
				// The grid is refreshed only while the adapter's selected list holds 12 or fewer
				// entries.
				if(skillsAdapter.getSelectedList().size() <= 12){
					skillsSelectedAdapter.notifyDataSetChanged();
				}
				break;
			case SkillsAdapter.MSG_USER_SKILL:
				Bundle bundle = msg.getData();
				// A custom skill is refused once the grid already holds 12 entries, counting both
				// category and custom skills.
				if(skillsSelectedList.size() >= 12){
					System.out.println("skillsSelectedList");
					Toast.makeText(SkillsActivity.this, "技能总数不能超过12个", Toast.LENGTH_SHORT).show();
					break;
				}
				String skill = bundle.getString("skill");
				// Accepts only characters in U+4E00–U+9FA5 and word characters (letters, digits,
				// underscore). For example, "java_2" matches and "c++" does not. The * also
				// accepts an empty string, but the add button never sends one.
				Pattern p = Pattern .compile("^[\\u4e00-\\u9fa5\\w]*$");
				Matcher m = p.matcher(skill);
				if(m.matches()){
					// Saves the current selection first; submitSkills then adds the custom skill
					// after that save succeeds.
					submitSkills(bundle.getString("skill"));
					break;
				}else {
					Toast.makeText(SkillsActivity.this, "含有特殊字符", Toast.LENGTH_SHORT).show();
				}
				break;
			// Shows the add panel and the blank overlay, focuses the input and forces the keyboard
			// open; ifAdd makes Back close the panel first.
			case SkillsAdapter.MSG_SHOW_ADD_LAYOUT:
				imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				ifAdd = true;
				addSkillLayout.setVisibility(View.VISIBLE);
				blankLayout.setVisibility(View.VISIBLE);
				addSkillEditText.setFocusable(true);
				addSkillEditText.setFocusableInTouchMode(true);
				addSkillEditText.requestFocus();
				imm.showSoftInput(addSkillEditText, InputMethodManager.SHOW_FORCED);
				break;
			default:
				break;
			}
		}
	};
}

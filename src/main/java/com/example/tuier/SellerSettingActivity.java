/*
 * Seller settings screen with two toggles, open for business and show phone number, plus logout.
 * The starting states arrive as "true" or "false" strings in the IF_ON_SERVICE and IF_TELEPONE
 * extras. Each toggle flips its field and button image at once, then sends the new value to the
 * server. Both are reverted when the request fails or the reply lacks a true success flag. Leaving
 * by the back button or back key returns the current states with SERVICE_STATUSE_RESULT_CODE.
 * Logout clears local databases and preferences and calls the chat service that is bound between
 * onResume and onPause.
 */
package com.example.tuier;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.example.db.AlbumSqlite;
import com.example.db.PersonalInfoSqlite;
import com.example.my_view.CustomProgressDialog;
import com.example.service.ChatService;
import com.example.service.IConnectionStatusCallback;
import com.example.shared_prefs.OtherInfoShared;
import com.example.shared_prefs.UserInfoShared;
import com.example.smack.BindXMPPService;
import com.example.smack.UnBindXMPPService;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;
import org.json.JSONTokener;

public class SellerSettingActivity extends Activity implements IConnectionStatusCallback 
{
	/**
	 * Result code sent by both the back button and the back key, together with the two flags.
	 */
	private static final int SERVICE_STATUSE_RESULT_CODE = 6;   //从本界面返回的代码
	public static final String IF_ON_SERVICE = "if_on_service";   //是否营业
	public static final String IF_TELEPONE = "if_tel";   //是否显示电话
	
	
	/**
	 * ON and OFF describe the current business state, while OPEN and CLOSE are the values sent to
	 * the server to request a change.
	 */
	private final String ON = "true";    //营业开关开
	private final String OFF = "false";  //营业开关关
	private final String OPEN = "open";   //设置开关开
	private final String CLOSE = "close";   //设置开关关
	
	private final String ON_PHONE = "true";      //显示电话开
	private final String OFF_PHONE = "false";    //显示电话关
			
	private String ifOnService;      //是否营业   
	/**
	 * Holds the OPEN or CLOSE request for the next send; listenerSetStatuse recomputes it on each
	 * click before sending.
	 */
	private String setStatuse;       //设置的营业状态
	private String ifTelephone;      //是否显示电话
	private String sessionid;        //sessionid
	
	private Button logOff;   //注销
	private Button backButton;   //返回
	
	private Button serviceStatuse;   //设置营业状态
	private Button onOffPhoneButton;   //是否显示电话的开关
	
	private UserInfoShared userInfoShared;
	private OtherInfoShared otherInfoShared;
	private PersonalInfoSqlite personalInfoSqlite;    //个人信息数据库
	private SQLiteDatabase sqlw;
	
	private CustomProgressDialog progressDialog;
	
	/**
	 * Assigned in onServiceConnected and set back to null in onServiceDisconnected.
	 */
	private ChatService chatService;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_seller_setting);
		
		initValues();
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		// Binding here and unbinding in onPause keeps the connection paired with the visible
		// lifetime of the screen.
		BindXMPPService.bindXMPPService(this, mServiceConnection);
		
		MobclickAgent.onPageStart("卖家中心设置");  //统计页面
		MobclickAgent.onResume(this);  //统计时长
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		UnBindXMPPService.unbindXMPPService(this, mServiceConnection);
		
		MobclickAgent.onPageEnd("卖家中心设置"); 
 		MobclickAgent.onPause(this); 
	}

	/**
	 * 初始化
	 */
	private void initValues()  
	{
		//获取是否营业的状态
	   ifOnService =  getIntent().getExtras().getString(IF_ON_SERVICE);
	   // Both flags are read from the extras, so getExtras must not be null. A phone flag other
	   // than "true" or "false" leaves the layout's default image and makes listenerOnOffPhone do
	   // nothing.
	   ifTelephone = getIntent().getExtras().getString(IF_TELEPONE);
	   
	   userInfoShared = new UserInfoShared(this);
	   otherInfoShared = new OtherInfoShared(this);
	   
	   personalInfoSqlite = new PersonalInfoSqlite(this, "personal_info_db", null, PersonalInfoSqlite.VERSION);
	   sqlw = personalInfoSqlite.getWritableDatabase();
	   
	   sessionid = userInfoShared.getSessionId();
	   
	   progressDialog = new CustomProgressDialog(this);
	    
	   logOff = (Button)findViewById(R.id.log_off);
	   backButton = (Button)findViewById(R.id.back);
	   
	   serviceStatuse = (Button)findViewById(R.id.on_off_service);
	   onOffPhoneButton = (Button)findViewById(R.id.on_off_phone);
	   
	   // When the business is open the next request is CLOSE, and when it is closed the next
	   // request is OPEN.
	   if(ON.equals(ifOnService))
	   {
		   setStatuse = CLOSE;
		   serviceStatuse.setBackgroundResource(R.drawable.on);
	   }
	   else if(OFF.equals(ifOnService))
	   {
		   setStatuse = OPEN;
		   serviceStatuse.setBackgroundResource(R.drawable.off);
	   }
	   
	   if(ON_PHONE.equals(ifTelephone))
	   {
		   ifTelephone = "true";
		   onOffPhoneButton.setBackgroundResource(R.drawable.on);
	   }
	   else if(OFF_PHONE.equals(ifTelephone))
	   {
		   ifTelephone = "false";
		   onOffPhoneButton.setBackgroundResource(R.drawable.off);
	   }
	   
	   backButton.setOnClickListener(listenerBack);
	   
	   serviceStatuse.setOnClickListener(listenerSetStatuse);
	   onOffPhoneButton.setOnClickListener(listenerOnOffPhone);
	   
	   logOff.setOnClickListener(listenerLoginOff);
	}
	
	/**
	 * 发送设置营业状态到服务器
	 */
	private void setServiceStatus()
	{
		HttpUtils http = new HttpUtils();
		
		// The session id and the requested state travel as query parameters of a GET request.
		String url = "https://d.shop-app.example/api1/seller/modify_settings?sessionid="+sessionid+"&if_on_service="+setStatuse;
		// Captured now because setStatuse changes if the user taps again before this reply
		// arrives; the revert must undo exactly what this request asked for.
		final String sentStatus = setStatuse;
		
		// A cache expiry of 0 keeps HttpUtils from reusing a cached reply for this repeated GET;
		// the timeout is 20000 ms.
		http.configCurrentHttpCacheExpiry(0);
		http.configTimeout(20000);
		
		http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() 
		{
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) 
			{
				try 
				{
					JSONTokener jsonParser = new JSONTokener(responseInfo.result);
					JSONObject result = (JSONObject)jsonParser.nextValue();
					// A reply without success true is handled like a network failure and undoes
					// the change already shown on screen.
					if(!result.getBoolean("success"))  //是否成功
					{
						revertServiceStatus(sentStatus);
					}
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
					revertServiceStatus(sentStatus);
				}
			}
			
			@Override
			public void onFailure(HttpException error, String msg) 
			{
				revertServiceStatus(sentStatus);
			}
		});
	}
	
	/**
	 * 设置失败时恢复营业状态
	 */
	private void revertServiceStatus(String sentStatus)
	{
		// A failed OPEN request means the business was closed before the tap, so the field and
		// image go back to off; a failed CLOSE restores on. Any other value only shows the toast.
		if(OPEN.equals(sentStatus))
		{
			ifOnService = OFF;
			serviceStatuse.setBackgroundResource(R.drawable.off);
		}
		else if(CLOSE.equals(sentStatus))
		{
			ifOnService = ON;
			serviceStatuse.setBackgroundResource(R.drawable.on);
		}
		Toast.makeText(this, "设置失败！", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * 显示电话时发送 1，否则发送空值
	 */
	private void setOnOffPhone()
	{
		HttpUtils http = new HttpUtils();
		
		// Example: ifTelephone "true" sends if_tel=1, and "false" sends if_tel with an empty
		// value.
		String onOff = "";
		
		if(ON_PHONE.equals(ifTelephone))
		{
			onOff = "1";
		}
		else if(OFF_PHONE.equals(ifTelephone))
		{
			onOff = "";
		}
		
		String url = "https://d.shop-app.example/api1/seller/set_tel?sessionid="+sessionid+"&if_tel="+onOff;
		// Snapshot of the state this request asked for, used by revertOnOffPhone if it fails.
		final String sentTel = ifTelephone;
		
		http.configCurrentHttpCacheExpiry(0);
		http.configTimeout(20000);
		
		http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() 
		{
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) 
			{
				try 
				{
					JSONTokener jsonParser = new JSONTokener(responseInfo.result);
					JSONObject result = (JSONObject)jsonParser.nextValue();
					if(!result.getBoolean("success"))
					{
						revertOnOffPhone(sentTel);
					}
				} 
				catch (Exception e) 
				{
					revertOnOffPhone(sentTel);
				}
			}
			
			@Override
			public void onFailure(HttpException error, String msg) 
			{
				revertOnOffPhone(sentTel);
			}
		});
	}
	
	/**
	 * 设置失败时恢复显示电话的状态
	 */
	private void revertOnOffPhone(String sentTel)
	{
		// Undoes the requested change: a failed request to show the phone switches the flag back
		// to hidden, and the reverse.
		if(ON_PHONE.equals(sentTel))
		{
			ifTelephone = OFF_PHONE;
			onOffPhoneButton.setBackgroundResource(R.drawable.off);
		}
		else if(OFF_PHONE.equals(sentTel))
		{
			ifTelephone = ON_PHONE;
			onOffPhoneButton.setBackgroundResource(R.drawable.on);
		}
		Toast.makeText(this, "设置失败！", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * 注销
	 */
	private void logOff()
	{
		HttpUtils http = new HttpUtils();

		String url = "https://d.shop-app.example/api1/logout?" + "sessionid="
				+ sessionid;

		http.configCurrentHttpCacheExpiry(0);
		http.configTimeout(20000);

		http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() 
		{
			@Override
			public void onStart() 
			{
				super.onStart();

				// Not cancelable, so the user cannot dismiss it while the logout request is
				// pending.
				progressDialog.setMsg("正在注销...");
				progressDialog.setCancelable(false);
				progressDialog.show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) 
			{
				try 
				{
					JSONTokener jsonParser = new JSONTokener(
							responseInfo.result);

					JSONObject result = (JSONObject) jsonParser.nextValue();

					boolean success = result.getBoolean("success");

					if (success) 
					{
						Toast.makeText(SellerSettingActivity.this, "注销成功！",
								Toast.LENGTH_LONG).show();
						
						//初始化注册的相册数据库
						AlbumSqlite albumSqlite = new AlbumSqlite(SellerSettingActivity.this, "albumdatabase.db", null, AlbumSqlite.VERSION);
						SQLiteDatabase albumSqlw = albumSqlite.getWritableDatabase();
						
						// The dialog is closed before the local cleanup starts.
						progressDialog.cancel();

						// chatService is non-null only while the service is bound.
						chatService.logout();
						// Cleanup runs in this order: chat logout, personal and seller rows reset,
						// album table updated and its database closed, then both preference stores
						// cleared.
						personalInfoSqlite.resetPersonalInfo(sqlw);
						personalInfoSqlite.resetSellerInfo(sqlw);
						albumSqlite.updateAlbumTable(albumSqlw);
						albumSqlw.close();
						userInfoShared.clearUserInfo();
						otherInfoShared.clearOtherInfo();
						
						// The seller center screen is closed as well, when its static instance is
						// set, before this screen finishes.
						if(SellerCenterActivity.instance != null)
						{
							SellerCenterActivity.instance.finish();
						}
						
						finish();
					} 
					else 
					{
						// When the server refuses, its msg text is shown and no local data is
						// cleared.
						showError(result.getString("msg"));
					}
				} 
				catch (Exception e) 
				{
					showError("网络不给力！");
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) 
			{
				showError("网络不给力！");
			}

			// Used by every failure path, so the dialog is always closed before the toast appears.
			private void showError(String error) 
			{
				progressDialog.cancel();

				Toast.makeText(SellerSettingActivity.this, error,
						Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * 营业状态开关
	 */
	private View.OnClickListener listenerSetStatuse = new View.OnClickListener() 
	{
		@Override
		public void onClick(View arg0) 
		{
			// Flips both the shown state and the request to send, so that setServiceStatus sends
			// the new value.
			if("false".equals(ifOnService))
			{
				ifOnService = "true";
				setStatuse = "open";
				serviceStatuse.setBackgroundResource(R.drawable.on); 
			}
			else if("true".equals(ifOnService))
			{
				ifOnService = "false";
				setStatuse = "close";
				serviceStatuse.setBackgroundResource(R.drawable.off);
			}
			
			setServiceStatus();
		}
	};
	
	/**
	 * 是否显示电话的开关
	 */
	private View.OnClickListener listenerOnOffPhone = new View.OnClickListener() 
	{
		@Override
		public void onClick(View arg0) 
		{
			// A request is sent only when the flag is one of the two known values.
			if(ON_PHONE.equals(ifTelephone))
			{
				ifTelephone = "false";
				onOffPhoneButton.setBackgroundResource(R.drawable.off);
				setOnOffPhone();
			}
			else if(OFF_PHONE.equals(ifTelephone))
			{
				ifTelephone = "true";
				onOffPhoneButton.setBackgroundResource(R.drawable.on);
				setOnOffPhone();
			}
		}
	};
	
	private View.OnClickListener listenerLoginOff = new View.OnClickListener() 
	{
		@Override
		public void onClick(View arg0) 
		{
			logOff();
		}
	};
	
	//返回
	private View.OnClickListener listenerBack = new View.OnClickListener() 
	{
		@Override
		public void onClick(View arg0) 
		{
			Intent intent = new Intent();
			
			// Returns the current states, including any reverts already applied after failed
			// requests.
			intent.putExtra(IF_ON_SERVICE, ifOnService);
			
			intent.putExtra(IF_TELEPONE, ifTelephone);
			
			setResult(SERVICE_STATUSE_RESULT_CODE, intent);
			
			finish();
		}
	};
	
	/**
	 * 返回键
	 */
	@Override
	public void onBackPressed() 
	{
		// Gives the same result as the back button, so both exits report the current flags.
		Intent intent = new Intent();
				
		intent.putExtra(IF_ON_SERVICE, ifOnService);
		intent.putExtra(IF_TELEPONE, ifTelephone);
				
		setResult(SERVICE_STATUSE_RESULT_CODE, intent);
				
		finish();
	}

	/**
	 * 绑定服务
	 */
	ServiceConnection mServiceConnection = new ServiceConnection() 
	{

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) 
		{
			// The binder is cast to ChatService.ChatBinder to reach the service, and this activity
			// then receives its connection status callbacks.
			chatService = ((ChatService.ChatBinder) service).getService();
			chatService.registerConnectionStatusCallback(SellerSettingActivity.this);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) 
		{
			// Unregisters the callback before dropping the reference.
			chatService.unRegisterConnectionStatusCallback();
			chatService = null;
		}
	};

	/**
	 * Connection status changes are ignored on this screen.
	 */
	@Override
	public void connectionStatusChanged(int connectedState, String reason) {
		
	};
}

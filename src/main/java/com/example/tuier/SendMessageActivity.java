/*
 * Sends the same fixed SMS text to every contact in a list passed through the intent, after
 * showing the selected names for confirmation. The list arrives as a serializable "list" extra of
 * maps with "context_name" and "context_num" keys. Confirming starts a SendMessage task, which
 * sends one message per contact in the background while a non-cancelable dialog shows the
 * progress.
 */
package com.example.tuier;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class SendMessageActivity extends Activity 
{
	private ArrayList<HashMap<String, String>> contextList;
	
	private Button cancel;   //取消
	private Button submit;   //确定
	
	private TextView contextTextView;  //选中的联系人
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_message);
		
		initValue();
	}
	
	private void initValue()
	{
		// Unchecked cast; the extra must be an ArrayList of string maps.
		contextList = (ArrayList<HashMap<String, String>>)getIntent().getSerializableExtra("list");
		
		cancel = (Button)findViewById(R.id.cancle);
		submit = (Button)findViewById(R.id.submit_button);
		
		contextTextView = (TextView)findViewById(R.id.context_text);
		
		StringBuffer contextBuffer = new StringBuffer();
		
		for(int i=0; i<contextList.size(); i++)
		{
			HashMap<String, String> map = contextList.get(i);
			
			// Every name gets a trailing comma, and the last character is cut off below; for
			// example "A,B," is shown as "A,B".
			contextBuffer.append(map.get("context_name") + ",");
		}
		
		contextTextView.setText(contextBuffer.substring(0, contextBuffer.length()-1));
		
		cancel.setOnClickListener(listenerCancle);
		submit.setOnClickListener(listenerSubmit);
		
	}
	
	private View.OnClickListener listenerCancle = new View.OnClickListener() 
	{
		@Override
		public void onClick(View arg0) 
		{
			finish();
		}
	};
	
	private View.OnClickListener listenerSubmit = new View.OnClickListener() 
	{
		@Override
		public void onClick(View arg0) 
		{
			// A new task is created on each tap, because an AsyncTask instance can run only once.
			new SendMessage().execute("");
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.send_message, menu);
		return true;
	}
	
	class SendMessage extends AsyncTask<String, String, Integer>
	{
		private ProgressDialog loadDialog;
		
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			loadDialog = new ProgressDialog(SendMessageActivity.this, 0);
			loadDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			loadDialog.setIndeterminate(false);
			// Not cancelable, so the user cannot close it while messages are still going out.
			loadDialog.setCancelable(false);
			loadDialog.setTitle("短信发送中");
			loadDialog.setMessage("loading");
			loadDialog.show();
		}
		
		@Override
		protected Integer doInBackground(String... arg0) 
		{
			int len = contextList.size();
			
			for(int i=0; i<len; i++)
			{
				HashMap<String, String> map = contextList.get(i);
				
				// No sent or delivery intents are passed, so the outcome of each message is not
				// reported back.
				SmsManager smsManager = SmsManager.getDefault();
				
				smsManager.sendTextMessage(map.get("context_num"), null, "欢迎加入腿儿", null, null);
				
				// After the second of five messages the text is "2 / 5", which onProgressUpdate
				// shows as the dialog title.
				publishProgress((i + 1) + " / " + len);
			}
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(String... values) 
		{
			super.onProgressUpdate(values);
			String percent = values[0];
			loadDialog.setTitle(percent);
		}
		
		@Override
		protected void onPostExecute(Integer result) 
		{
			super.onPostExecute(result);
			// Runs on the UI thread after every message has been handed to SmsManager.
			loadDialog.dismiss();
		}
	}
}

/*
 * Lets the user type a service location description and returns it to the caller as an activity
 * result. The starting text comes from the LOCATION_DESC extra, and a text watcher shows the clear
 * icon only while the field has text. Saving returns the text under LOCATION with RESULT_CODE when
 * it is empty or passes a character check; text that fails the check stays on screen and a warning
 * toast appears. The back button and the back key close the screen without setting a result.
 */
package com.example.tuier;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.example.etc.StringOperate;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SellerServiceLocationEditActivity extends Activity 
{
	public static final String LOCATION = "location";
	public static final String LOCATION_DESC = "loacation_desc";
	public static final int RESULT_CODE = 20;
	
	private Button back;   //返回按钮
	private Button save;   //保存按钮
	
	private ImageView clear;    //清空按钮
	
	private EditText locationEditText;  //地址编辑
	
	private String locationDesc = "";  //地址
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_seller_service_location_edit);
		
		initValues();
	}

	/**
	 * 初始化
	 */
	private void initValues()
	{
		try 
		{
			// getExtras returns null when the intent carries no extras; the resulting
			// NullPointerException lands in the catch, which falls back to an empty description.
			locationDesc = getIntent().getExtras().getString(LOCATION_DESC);
		} 
		catch (Exception e) 
		{
			locationDesc = "";
		}
		
		back = (Button)findViewById(R.id.back);
		save = (Button)findViewById(R.id.save);
		
		clear = (ImageView)findViewById(R.id.clear);
		
		locationEditText = (EditText)findViewById(R.id.location);
		
		if(StringOperate.notNull(locationDesc))
		{
			locationEditText.setText(locationDesc);
			// Places the cursor after the last character so that typing continues the existing
			// text.
			locationEditText.setSelection(locationDesc.length());
			clear.setVisibility(View.VISIBLE);
		}
		else
		{
			clear.setVisibility(View.GONE);
		}
		
		
		back.setOnClickListener(listenerBack);   //返回监听
		
		clear.setOnClickListener(listenerClear); //清空监听
		
		locationEditText.addTextChangedListener(watcherEdit);  //文本编辑框监听
		
		save.setOnClickListener(listenerSave);  //保存监听
	}
	
	private View.OnClickListener listenerSave = new View.OnClickListener() 
	{
		@Override
		public void onClick(View arg0) 
		{
			String location = locationEditText.getText().toString();
			
			Intent intent = new Intent();
			
			if(StringOperate.notNull(location))
			{
				// Allows only characters in the CJK unified ideograph range and word characters
				// (letters, digits, underscore); for example "A 1" fails because of the space, and
				// so does any punctuation.
				Pattern p = Pattern.compile("^[\\u4e00-\\u9fa5\\w]*$");
				Matcher m = p.matcher(location);
				
				if(m.matches())
				{
					intent.putExtra(LOCATION, location);

					setResult(RESULT_CODE, intent);

					finish();
				}
				else
				{
					Toast.makeText(SellerServiceLocationEditActivity.this, "含有特殊字符", Toast.LENGTH_SHORT).show();
				}
			}
			else
			{
				// An empty field skips the character check and is returned as an empty string with
				// the same result code.
				intent.putExtra(LOCATION, "");

				setResult(RESULT_CODE, intent);

				finish();
			}
		}
	};
	
	/**
	 * 文本框监听
	 */
	private TextWatcher watcherEdit = new TextWatcher() 
	{
		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) 
		{
		}
		
		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) 
		{
		}
		
		@Override
		public void afterTextChanged(Editable arg0) 
		{
			// Reads the field directly; arg0 holds the same content.
			String loc = locationEditText.getText().toString();
			
			if(loc.length() > 0)
			{
				clear.setVisibility(View.VISIBLE);
			}
			else
			{
				clear.setVisibility(View.GONE);
			}
		}
	};
	
	//返回
	private View.OnClickListener listenerBack = new View.OnClickListener() 
	{
		@Override
		public void onClick(View arg0) 
		{
			finish();
		}
	};
	
	//清空
	private View.OnClickListener listenerClear = new View.OnClickListener() 
	{
		@Override
		public void onClick(View arg0) 
		{
			// Setting empty text fires watcherEdit, which then hides the clear icon.
			locationEditText.setText("");
		}
	};
	
	@Override
    public void onBackPressed() 
	{   
		// Finishing without setResult leaves the result as RESULT_CANCELED, so no LOCATION extra
		// reaches the caller.
		finish();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.seller_service_location_edit, menu);
		return true;
	}
}

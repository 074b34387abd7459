package com.example.my_view;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.example.tuier.R;

/**
 * A small spinner with a line of text over the screen while a request runs.
 */
public class CustomProgressDialog extends Dialog {
	private TextView msgTextView;

	public CustomProgressDialog(Context context) {
		super(context, R.style.CustomProgressDialog);
		setContentView(R.layout.customprogressdialog);
		msgTextView = (TextView) findViewById(R.id.id_tv_loadingmsg);
	}

	public void setMsg(String msg) {
		msgTextView.setText(msg);
	}
}

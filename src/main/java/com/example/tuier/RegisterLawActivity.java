package com.example.tuier;

import android.os.Bundle;

/**
 * The user agreement, opened from the first register step: the page the settings screen shows as 用户协议.
 */
public class RegisterLawActivity extends AboutUsActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getIntent().putExtra("title", "用户协议").putExtra("url", "/api1/get_agreement");
		super.onCreate(savedInstanceState);
	}
}

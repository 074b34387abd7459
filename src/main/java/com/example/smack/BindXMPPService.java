/*
 * Binds an Activity to ChatService through an explicit Intent with a fixed action, so the caller's
 * ServiceConnection receives the service. UnBindXMPPService undoes the binding.
 */
package com.example.smack;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import com.example.service.ChatService;

/**
 * 软件包: com.example.smack
 * 类描述: 建立Service与Activity之间的联系
 */
public class BindXMPPService {
	
	/**
	 * 方法描述:开启 ChatService
	 * 参数描述：mServiceConnection<ServiceConnection>
	 */
	public static void bindXMPPService(Activity activity, ServiceConnection mServiceConnection) {
		Intent mServiceIntent = new Intent(activity, ChatService.class);
		mServiceIntent.setAction("bind_chat_xmpp");
		// BIND_AUTO_CREATE starts the service if it is not already running.
		activity.bindService(mServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_DEBUG_UNBIND);
	}

}

/*
 * Undoes a binding made by BindXMPPService. Unbinding a connection that is not bound throws
 * IllegalArgumentException, which is caught and printed.
 */
package com.example.smack;

import android.app.Activity;
import android.content.ServiceConnection;

/**
 * 软件包: com.example.smack
 * 类描述: 销毁与Service的联系
 */
public class UnBindXMPPService {
	
	/**
	 * 方法描述：关闭ChatService
	 * 参数描述：mServiceConnection<ServiceConnection>
	 */
	public static void unbindXMPPService(Activity activity,
			ServiceConnection mServiceConnection) {
		try {
			activity.unbindService(mServiceConnection);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

}

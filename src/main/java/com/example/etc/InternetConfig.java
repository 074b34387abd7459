/*
 * Shared constants: the HTTP base address that AlbumFragment prefixes onto relative image paths,
 * an XMPP domain, numeric status codes and fixed user-facing messages. It extends Activity but
 * declares only static fields, so none of it runs.
 */
package com.example.etc;

import android.app.Activity;

public class InternetConfig extends Activity {

	// Config
	public final static String ip = "http://d.app.example";
	public final static String   XMPP_SERVER_DOMAIN       = "public.d.app.example";
	public static final int      HTTP_SUCCESS             = 1;
	public static final int      HTTP_FALSE               = 2;
	// for static UI
	public final static String   PAY_SUCCESS              = "支付成功"; public final static String   LOADING                  = "加载中...";
	public final static String   ERROE_RELOGIN            = "请先登陆";
	public final static String   ERROE_INTERNET           = "网络不给力！";
	public final static String   ERROE_SERVICE            = "连接服务器失败";
	public final static int      SERVICE_CONNECTION_FAILED= 3;
	public final static int      INTERNET_CONNECT_FIAL    = 4;
	public final static int      STATUSE_RELOGIN          = 410;
	public final static int      VERSION_CODE             = 14;
	
}

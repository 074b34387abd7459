// Stands in for xUtils 2.x's HttpUtils (com.lidroid.xutils), not served by any registry: starts
// requests (see http.HttpHandler) with the timeouts set here. Responses are not cached, so the cache
// expiry is kept for the callers' sake only; requests are not retried.
package com.lidroid.xutils;

import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.io.File;

public class HttpUtils {
	private int connectTimeout = 15000;
	private int soTimeout = 15000;

	public HttpUtils configCurrentHttpCacheExpiry(long currRequestExpiry) {
		return this;
	}

	public HttpUtils configTimeout(int timeout) {
		connectTimeout = timeout;
		return this;
	}

	public HttpUtils configSoTimeout(int timeout) {
		soTimeout = timeout;
		return this;
	}

	public HttpUtils configRequestRetryCount(int count) {
		return this;
	}

	public <T> HttpHandler<T> send(HttpMethod method, String url, RequestCallBack<T> callBack) {
		return send(method, url, null, callBack);
	}

	public <T> HttpHandler<T> send(HttpMethod method, String url, RequestParams params, RequestCallBack<T> callBack) {
		return start(new HttpHandler<T>(method, url, params, null, false, connectTimeout, soTimeout, callBack));
	}

	/** Downloads url to target (resuming a partial download when autoResume); the file keeps target's name. */
	public HttpHandler<File> download(String url, String target, boolean autoResume, boolean autoRename,
			RequestCallBack<File> callBack) {
		return start(new HttpHandler<File>(HttpMethod.GET, url, null, new File(target), autoResume,
				connectTimeout, soTimeout, callBack));
	}

	private static <T> HttpHandler<T> start(HttpHandler<T> handler) {
		handler.start();
		return handler;
	}
}

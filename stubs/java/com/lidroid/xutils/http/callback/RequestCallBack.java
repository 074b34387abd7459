// Stands in for xUtils 2.x (com.lidroid.xutils): the callbacks of a request, all called on the main
// thread: onStart before the request goes out, onLoading while a file goes up or comes down, then
// onSuccess (HTTP status below 300) or onFailure. A cancelled request calls onCancelled and nothing
// more.
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

public abstract class RequestCallBack<T> {

	public void onStart() {
	}

	public void onLoading(long total, long current, boolean isUploading) {
	}

	public void onCancelled() {
	}

	public abstract void onSuccess(ResponseInfo<T> responseInfo);

	public abstract void onFailure(HttpException error, String msg);
}

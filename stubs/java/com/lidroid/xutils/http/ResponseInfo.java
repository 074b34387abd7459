// Stands in for xUtils 2.x (com.lidroid.xutils): what a request answered, a String body or a
// downloaded File.
package com.lidroid.xutils.http;

public class ResponseInfo<T> {
	public final T result;

	public ResponseInfo(T result) {
		this.result = result;
	}
}

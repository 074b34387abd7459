// Stands in for xUtils 2.x (com.lidroid.xutils): only the method enum that the callers name.
package com.lidroid.xutils.http.client;

public class HttpRequest {
	public enum HttpMethod {
		GET, POST
	}

	private HttpRequest() {
	}
}

package com.example.tuier;

import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;

import org.json.JSONObject;

/** A user of the test's own, registered and logged in through the backend's API. */
final class User {
	final String mobile = App.register("123456");
	String sid, uid;

	User() throws Exception {
		JSONObject in = App.api("/api1/login?mobile=" + mobile + "&pwd=123456").getJSONObject("data");
		sid = in.getString("sessionid");
		uid = in.getString("uid");
	}

	/** Opens a seller account under the name, as the become-a-seller screen does. */
	User seller(String nickname) throws Exception {
		call("/api1/seller/set_service?if_open=1&nickname=" + URLEncoder.encode(nickname, "UTF-8"));
		return this;
	}

	/** Calls the backend as this user; fails on an error answer. */
	JSONObject call(String path) throws Exception {
		JSONObject answer = App.api(path + (path.contains("?") ? "&" : "?") + "sessionid=" + sid);
		assertTrue(path + ": " + answer, answer.getBoolean("success"));
		return answer.optJSONObject("data");
	}

	JSONObject order(String id) throws Exception {
		return call("/api1/personal/order_detail/new?order_id=" + id);
	}

	String balance() throws Exception {
		return call("/api1/personal/index").getString("unfreeze_fee");
	}

	/** Tops up by Alipay, as App.topUp does. */
	void topUp(int yuan) throws Exception {
		App.topUp(sid, yuan);
	}

	/** Logs the app in as this user; the API calls then go with the app's session. */
	void useApp() {
		App.logIn(mobile, "123456");
		sid = App.session();
	}
}

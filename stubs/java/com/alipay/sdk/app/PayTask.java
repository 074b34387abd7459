// Stands in for the Alipay SDK's PayTask (billing): a plain stand-in that answers "unpaid" (status
// 6001, cancelled) unless a test's own call setPays(true) made it pay. Paying does what Alipay does for
// a payment: it sends the merchant's notify_url (named in the order string the backend made) the
// notice out_trade_no, trade_no, trade_status=TRADE_SUCCESS, total_fee, and answers 9000 only when the
// merchant acknowledges it with "success". Called on a worker thread (it blocks).
package com.alipay.sdk.app;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PayTask {
	private static volatile boolean pays = false;

	public PayTask(Activity activity) {
	}

	/** For tests only: whether pay() pays (true) or answers as if the user cancelled (false, the default). */
	public static void setPays(boolean pay) {
		pays = pay;
	}

	public String pay(String orderInfo) {
		if (!pays) {
			return unpaid("6001", "操作已经取消。");
		}
		String tradeNo = field(orderInfo, "out_trade_no");
		String totalFee = field(orderInfo, "total_fee");
		String notifyUrl = field(orderInfo, "notify_url");
		if (tradeNo == null || totalFee == null || notifyUrl == null) {
			return unpaid("4000", "订单信息有误，未付款。");
		}
		try {
			String notice = "out_trade_no=" + URLEncoder.encode(tradeNo, "UTF-8")
					+ "&trade_no=" + System.currentTimeMillis()
					+ "&trade_status=TRADE_SUCCESS"
					+ "&total_fee=" + URLEncoder.encode(totalFee, "UTF-8");
			HttpURLConnection c = (HttpURLConnection) new URL(notifyUrl).openConnection();
			c.setConnectTimeout(15000);
			c.setReadTimeout(15000);
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = c.getOutputStream();
			out.write(notice.getBytes("UTF-8"));
			out.close();
			int status = c.getResponseCode();
			InputStream in = status < 300 ? c.getInputStream() : c.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[1024];
				for (int n; (n = in.read(buffer)) > 0;) {
					body.write(buffer, 0, n);
				}
				in.close();
			}
			c.disconnect();
			if (status == 200 && "success".equals(body.toString("UTF-8").trim())) {
				return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
			}
			return unpaid("4000", "商户未确认付款通知（HTTP " + status + "），未付款。");
		} catch (Exception e) {
			return unpaid("6002", "网络连接出错，未付款。");
		}
	}

	private static String unpaid(String status, String memo) {
		return "resultStatus={" + status + "};memo={" + memo + "};result={}";
	}

	/** A field of the order string, which reads key="value"&key="value"... */
	private static String field(String orderInfo, String key) {
		Matcher m = Pattern.compile("(?:^|&)" + key + "=\"?([^\"&]*)\"?").matcher(orderInfo == null ? "" : orderInfo);
		return m.find() ? m.group(1) : null;
	}
}

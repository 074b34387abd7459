// Stands in for xUtils 2.x (com.lidroid.xutils): one request, run on its own background thread with
// HttpURLConnection (https through the JVM's default trust store), its callbacks posted to the main
// thread. cancel() drops the connection and any callback not yet delivered, and calls onCancelled.
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * start() posts onStart and hands run() to a daemon thread. That thread opens the connection in
 * open(), which percent-escapes the URL, asks for a Range from the size of target.part when
 * resuming, and writes the form for POST. It then decodes the body as text in the Content-Type
 * charset (UTF-8 by default), or streams it into target.part for a download. A status of 300 or
 * more becomes an HttpException carrying that status, and any other exception is wrapped with code
 * 0. Each callback except onCancelled goes through post(), which checks the volatile cancelled
 * flag on the main thread, so a cancel() drops whatever is still queued. The connection is
 * volatile too, so cancel() on the main thread can disconnect the one the worker thread opened.
 */
public class HttpHandler<T> implements Runnable {
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final HttpMethod method;
	private final String url;
	private final RequestParams params;
	private final RequestCallBack<T> callBack;
	private final File target; // set for a download
	private final boolean autoResume;
	private final int connectTimeout;
	private final int readTimeout;
	private volatile boolean cancelled;
	private volatile HttpURLConnection connection;

	public HttpHandler(HttpMethod method, String url, RequestParams params, File target, boolean autoResume,
			int connectTimeout, int readTimeout, RequestCallBack<T> callBack) {
		this.method = method;
		this.url = url;
		this.params = params;
		this.target = target;
		this.autoResume = autoResume;
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
		this.callBack = callBack;
	}

	/** Posts onStart, then runs the request on its own thread. */
	public void start() {
		post(new Runnable() {
			public void run() {
				callBack.onStart();
			}
		});
		Thread thread = new Thread(this, "HttpHandler " + url);
		thread.setDaemon(true);
		thread.start();
	}

	public void cancel() {
		cancelled = true;
		HttpURLConnection c = connection;
		if (c != null) {
			c.disconnect();
		}
		callBack.onCancelled();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void run() {
		try {
			HttpURLConnection c = open();
			int status = c.getResponseCode();
			if (status >= 300) {
				readAll(c.getErrorStream());
				throw new HttpException(status, c.getResponseMessage());
			}
			final T result = (T) (target != null ? download(c, status) : readText(c));
			post(new Runnable() {
				public void run() {
					callBack.onSuccess(new ResponseInfo<T>(result));
				}
			});
		} catch (final HttpException e) {
			post(new Runnable() {
				public void run() {
					callBack.onFailure(e, e.getMessage());
				}
			});
		} catch (Exception e) { // no answer: I/O error, timeout, bad URL
			final HttpException error = new HttpException(e);
			post(new Runnable() {
				public void run() {
					callBack.onFailure(error, error.getMessage());
				}
			});
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private HttpURLConnection open() throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(escape(url)).openConnection();
		connection = c;
		if (cancelled) {
			throw new IOException("cancelled");
		}
		c.setConnectTimeout(connectTimeout);
		c.setReadTimeout(readTimeout);
		c.setRequestMethod(method.name());
		if (target != null && autoResume && part().length() > 0) {
			c.setRequestProperty("Range", "bytes=" + part().length() + "-");
		}
		if (method == HttpMethod.POST) {
			writeBody(c);
		}
		return c;
	}

	/** Writes the form: urlencoded, or multipart once a file is in it (upload progress via onLoading). */
	private void writeBody(HttpURLConnection c) throws IOException {
		List<Object> pieces = new ArrayList<Object>(); // byte[] or File
		List<Object[]> fields = params == null ? new ArrayList<Object[]>() : params.bodyParams;
		if (params != null && params.hasFile()) {
			String boundary = "----HttpUtils" + Long.toHexString(System.nanoTime());
			c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			for (Object[] field : fields) {
				StringBuilder head = new StringBuilder("--").append(boundary).append("\r\n")
						.append("Content-Disposition: form-data; name=\"").append(field[0]).append('"');
				if (field[1] instanceof File) {
					File file = (File) field[1];
					String type = URLConnection.guessContentTypeFromName(file.getName());
					head.append("; filename=\"").append(file.getName()).append("\"\r\nContent-Type: ")
							.append(type == null ? "application/octet-stream" : type).append("\r\n\r\n");
					pieces.add(head.toString().getBytes("UTF-8"));
					pieces.add(file);
					pieces.add("\r\n".getBytes("UTF-8"));
				} else {
					head.append("\r\n\r\n").append(field[1] == null ? "" : field[1]).append("\r\n");
					pieces.add(head.toString().getBytes("UTF-8"));
				}
			}
			pieces.add(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		} else {
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			StringBuilder form = new StringBuilder();
			for (Object[] field : fields) {
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode((String) field[0], "UTF-8")).append('=')
						.append(URLEncoder.encode(field[1] == null ? "" : (String) field[1], "UTF-8"));
			}
			pieces.add(form.toString().getBytes("UTF-8"));
		}
		long total = 0;
		for (Object piece : pieces) {
			total += piece instanceof File ? ((File) piece).length() : ((byte[]) piece).length;
		}
		c.setDoOutput(true);
		c.setFixedLengthStreamingMode(total);
		OutputStream out = c.getOutputStream();
		long current = 0;
		for (Object piece : pieces) {
			if (piece instanceof File) {
				current = copy(new FileInputStream((File) piece), out, total, current, true);
			} else {
				out.write((byte[]) piece);
				current += ((byte[]) piece).length;
			}
		}
		out.close();
		loading(total, current, true);
	}

	private String readText(HttpURLConnection c) throws IOException {
		String charset = "UTF-8";
		String type = c.getContentType();
		if (type != null && type.toLowerCase().contains("charset=")) {
			charset = type.substring(type.toLowerCase().indexOf("charset=") + 8).split(";")[0].trim();
		}
		return new String(readAll(c.getInputStream()), charset);
	}

	/** Streams into target.part (resumed when the server answers 206) and renames it on completion. */
	private File download(HttpURLConnection c, int status) throws IOException {
		File part = part();
		boolean append = status == HttpURLConnection.HTTP_PARTIAL;
		long current = append ? part.length() : 0;
		long length = c.getContentLengthLong();
		long total = length < 0 ? -1 : current + length;
		if (part.getParentFile() != null) {
			part.getParentFile().mkdirs();
		}
		InputStream in = c.getInputStream();
		OutputStream out = new FileOutputStream(part, append);
		try {
			copy(in, out, total, current, false);
		} finally {
			out.close();
		}
		if (cancelled) {
			throw new IOException("cancelled");
		}
		target.delete();
		if (!part.renameTo(target)) {
			throw new IOException("cannot write " + target);
		}
		return target;
	}

	/** Copies in to out, reporting the progress from current on, and closes in. Returns the new current. */
	private long copy(InputStream in, OutputStream out, long total, long current, boolean isUploading)
			throws IOException {
		try {
			byte[] buffer = new byte[16 * 1024];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
				current += n;
				loading(total, current, isUploading);
			}
		} finally {
			in.close();
		}
		return current;
	}

	private File part() {
		return new File(target.getPath() + ".part");
	}

	private void loading(final long total, final long current, final boolean isUploading) {
		post(new Runnable() {
			public void run() {
				callBack.onLoading(total, current, isUploading);
			}
		});
	}

	private void post(final Runnable callback) {
		mainHandler.post(new Runnable() {
			public void run() {
				if (!cancelled) {
					callback.run();
				}
			}
		});
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (in != null) {
			try {
				byte[] buffer = new byte[8 * 1024];
				for (int n; (n = in.read(buffer)) > 0;) {
					bytes.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
		}
		return bytes.toByteArray();
	}

	/** The callers put raw text (Chinese, spaces) into query strings: send it percent-encoded as UTF-8. */
	static String escape(String url) throws IOException {
		StringBuilder out = new StringBuilder();
		for (byte b : url.getBytes("UTF-8")) {
			int ch = b & 0xff;
			if (ch > 0x20 && ch < 0x7f && "\"<>\\^`{|}".indexOf(ch) < 0) {
				out.append((char) ch);
			} else {
				out.append('%').append(Character.toUpperCase(Character.forDigit(ch >> 4, 16)))
						.append(Character.toUpperCase(Character.forDigit(ch & 15, 16)));
			}
		}
		return out.toString();
	}
}

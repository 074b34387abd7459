package com.example.tuier;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Drives the app under Robolectric as a user would, and reads what the services hold. */
final class App {
	static final String API = "https://d.app.example";
	private static final long RUN = System.currentTimeMillis() / 1000 % 1000000;
	private static int mobiles;
	private static final Map<Activity, ActivityController<?>> screens = new WeakHashMap<>();

	private App() {
	}

	/** Runs the main looper until the condition holds, as the app's background work answers. */
	static void waitFor(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Runs the main looper's tasks one at a time until the condition holds; what was posted after it waits. */
	static void stepUntil(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
	}

	/** Lets the app's pending work run for a while, for a test that checks that nothing happens. */
	static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		waitFor("time", () -> System.currentTimeMillis() > end);
	}

	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return built(Robolectric.buildActivity(screen, intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(),
				screen)).setup()).get();
	}

	/** Keeps the screen's controller, for rotate. */
	static <T extends Activity> ActivityController<T> built(ActivityController<T> screen) {
		screens.put(screen.get(), screen);
		return screen;
	}

	/** The screen as the system builds it again after a rotation: its fragments come back through their empty constructors. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T rotate(T screen) {
		return built(((ActivityController<T>) screens.remove(screen)).recreate()).get();
	}

	static <T extends Activity> T open(Class<T> screen) {
		return open(screen, new Intent());
	}

	/** Opens the screen the given one started last, as the system would. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T follow(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
			fail("expected " + expected.getSimpleName() + " to be started, got " + intent);
		}
		return built(Robolectric.buildActivity(expected, intent).setup()).get();
	}

	/** The texts a user sees on the screen, one per visible text view. */
	static String texts(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	static String texts(Activity activity) {
		return texts(activity.getWindow().getDecorView());
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T view(Activity activity, int id) {
		return (T) activity.findViewById(id);
	}

	static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/** Types into an emptied field key by key, as a keyboard does: the field's input type takes or drops each key. */
	static void keys(Activity activity, int id, String text) {
		TextView field = activity.findViewById(id);
		field.setText("");
		for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())) {
			field.dispatchKeyEvent(key);
		}
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** The title of the latest CustomDialog; "" while a progress dialog is the latest. */
	static String title() {
		TextView title = dialog().findViewById(R.id.title);
		return title == null ? "" : title.getText().toString();
	}

	/** Presses a button of the latest CustomDialog. */
	static void answer(boolean positive) {
		dialog().findViewById(positive ? R.id.positiveButton : R.id.negativeButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** GETs a backend path the way the app does, and returns its JSON answer. */
	static JSONObject api(String pathAndQuery) {
		try {
			HttpURLConnection http = (HttpURLConnection) new URL(API + pathAndQuery).openConnection();
			try (InputStream in = http.getResponseCode() < 400 ? http.getInputStream() : http.getErrorStream()) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				in.transferTo(body);
				return new JSONObject(body.toString(StandardCharsets.UTF_8.name()));
			}
		} catch (Exception e) {
			throw new IllegalStateException(pathAndQuery, e);
		}
	}

	/** The SMS code the backend sent last to the mobile. */
	static String sms(String mobile) {
		try {
			List<String> lines = Files.readAllLines(Paths.get("target/services/sms_outbox.txt"));
			for (int i = lines.size() - 1; i >= 0; i--) {
				String[] line = lines.get(i).split("\t");
				if (line[0].equals(mobile)) {
					return line[1];
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		throw new IllegalStateException("no SMS to " + mobile);
	}

	/** The paths of the requests that sent a session id or password over plain http since the last call. */
	static String cleartext() throws Exception {
		Path file = Paths.get("target/services/cleartext.txt");
		String paths = Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
		Files.deleteIfExists(file);
		return paths;
	}

	/** A mobile number no test has used in this run of the services. */
	static String newMobile() {
		return String.format("13%06d%03d", RUN, ++mobiles);
	}

	/** Registers an account through the backend's registration endpoints, as the register screens do. */
	static String register(String password) {
		String mobile = newMobile();
		api("/api1/register?mobile=" + mobile + "&pwd=" + password + "&pwd_again=" + password + "&recommend_mobile=");
		api("/api1/register/finish/" + mobile + "/" + sms(mobile));
		return mobile;
	}

	/** Logs in through the login screen, as the personal center opens it. */
	static void logIn(String mobile, String password) {
		LoginActivity login = open(LoginActivity.class);
		type(login, R.id.account_name, mobile);
		type(login, R.id.pass_word, password);
		click(login, R.id.login_button);
		waitFor("login", login::isFinishing);
	}

	/** A query as a provider of the phone (its gallery, its contacts) answers it. */
	interface Query {
		Cursor query(Uri uri, String[] columns, String selection, String[] args, String order);
	}

	/** Puts a provider of the phone, answering queries as given, under its authority. */
	static void provider(String authority, Query query) {
		ShadowContentResolver.registerProviderInternal(authority, new ContentProvider() {
			@Override
			public boolean onCreate() {
				return true;
			}

			@Override
			public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
				return query.query(uri, columns, selection, args, order);
			}

			@Override
			public String getType(Uri uri) {
				return null;
			}

			@Override
			public Uri insert(Uri uri, ContentValues values) {
				return null;
			}

			@Override
			public int delete(Uri uri, String selection, String[] args) {
				return 0;
			}

			@Override
			public int update(Uri uri, ContentValues values, String selection, String[] args) {
				return 0;
			}
		});
	}

	/** The session the app keeps for the account logged in, "" when none is. */
	static String session() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).getString("sessionid", "");
	}

	/** The text of a text view of the screen. */
	static String text(Activity screen, int id) {
		return App.<TextView>view(screen, id).getText().toString();
	}

	/** Tops the session's account up by Alipay: get_exchange_info's order string, paid by the PayTask stand-in's notice. */
	static void topUp(String session, int yuan) throws Exception {
		JSONObject order = api("/api1/alis/get_exchange_info?total_fee=" + yuan + "&sessionid=" + session);
		assertTrue("get_exchange_info: " + order, order.getBoolean("success"));
		String info = order.getJSONObject("data").getString("info_str");
		PayTask.setPays(true);
		try {
			assertTrue(new PayTask(null).pay(info).startsWith("resultStatus={9000}"));
		} finally {
			PayTask.setPays(false);
		}
	}
}

/*
 * Robolectric tests that drive the account screens through App helpers against a running backend.
 * They check the results in several places: shared preferences, the backend's JSON API and HTTP
 * statuses, its request log and SMS outbox under target/services, and the chat service. Most tests
 * start with App.register, which supplies a fresh mobile number. Screens are chained by following
 * each started intent, and waitFor is used wherever a result arrives asynchronously. After every
 * test, the @After check requires App.cleartext() to be the empty string.
 */
package com.example.tuier;

import static com.example.tuier.App.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;

import com.example.db.PersonalInfoSqlite;
import com.example.etc.StringOperate;
import com.example.service.ChatService;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The account jobs: log in, register in three steps, reset a forgotten password in four, change the password, the
 * settings' info pages, clearing the cache, logging out and exiting; and a stale session that leads to logging in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Runs after each test, including failed ones, and fails the run if App.cleartext() returns
	 * anything but the empty string.
	 */
	@After
	public void noSessionIdOrPasswordInCleartext() throws Exception {
		assertEquals("", App.cleartext());
	}

	private static SharedPreferences prefs(String file) {
		// Mode 0 is Context.MODE_PRIVATE, the mode the app's own preference files are read with
		// here.
		return RuntimeEnvironment.getApplication().getSharedPreferences(file, 0);
	}

	/** The chat service the app runs, if any. */
	private static ChatService chat() {
		return HostContext.running(ChatService.class);
	}

	private static boolean chatOnline() {
		// False when no chat service is running, so the wait for a chat logout also passes once
		// the service has stopped.
		return chat() != null && chat().isAuthenticated();
	}

	/** The HTTP status the backend answers to a URL. */
	private static int status(String url) throws Exception {
		// Returns only the status code and never reads the body; later tests expect 410 for a
		// session that has ended.
		return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
	}

	/** Whether the backend has had a request whose line contains the text. */
	private static boolean requested(String text) throws Exception {
		// Rereads the whole log on every call and does a substring test, so a prefix like
		// "/api1/login?mobile=X" matches any request that begins that way.
		return Files.readString(Paths.get("target/services/backend.log")).contains(text);
	}

	private static long codesSentTo(String mobile) {
		try {
			// The tab after the mobile keeps one number from counting lines for a longer number
			// that starts with it.
			return Files.readAllLines(Paths.get("target/services/sms_outbox.txt")).stream()
					.filter(line -> line.startsWith(mobile + "\t")).count();
		} catch (IOException e) {
			// Rethrown unchecked so the method can be called inside the waitFor lambdas, which
			// cannot throw checked exceptions.
			throw new UncheckedIOException(e);
		}
	}

	private static String dialogText() {
		// With no dialog this gives an empty string, so contains checks simply stay false until
		// the dialog appears.
		return App.dialog() == null ? "" : App.texts(App.dialog().getWindow().getDecorView());
	}

	/** Waits until the screen has started another one. */
	private static void waitForNext(Activity from) {
		// Only peeks, so the started intent stays queued for a following App.follow or
		// getNextStartedActivity.
		App.waitFor("a screen started by " + from.getLocalClassName(),
				() -> shadowOf(from).peekNextStartedActivity() != null);
	}

	/** The personal center as Main opens it; when logged out it opens the login screen for a result. */
	private static ActivityController<PersonalCenterActivity> personalCenter() {
		// setup runs create, start and resume; a logged-out center then starts the login screen
		// from its startup.
		return Robolectric.buildActivity(PersonalCenterActivity.class).setup();
	}

	/** Returns to the caller, stopped under the screen it started for a result, as Android 9+ does. */
	private static void returnTo(ActivityController<?> caller, Intent started, Activity done) {
		// The caller is stopped and restarted before the result is delivered, then resumed,
		// matching the order for a caller left stopped under a screen started for a result.
		caller.pause().stop().restart();
		// The result code and intent are taken from the finished screen and paired with the intent
		// the caller originally started.
		shadowOf(caller.get()).receiveResult(started, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		caller.resume();
	}

	private static LoginActivity logIn(LoginActivity login, String mobile, String password) {
		App.type(login, R.id.account_name, mobile);
		App.type(login, R.id.pass_word, password);
		App.click(login, R.id.login_button);
		// Finishing the login screen is the sign of a successful login; a failed login leaves it
		// open.
		App.waitFor("login", login::isFinishing);
		return login;
	}

	@Test
	public void logsInFromThePersonalCenterAndReturnsToIt() throws Exception {
		String mobile = App.register("secret1");
		ActivityController<PersonalCenterActivity> center = personalCenter();
		Intent started = shadowOf(center.get()).peekNextStartedActivity();
		LoginActivity login = logIn(App.follow(center.get(), LoginActivity.class), mobile, "secret1");

		assertEquals(LoginActivity.RESULT_CODE, shadowOf(login).getResultCode());
		SharedPreferences user = prefs("userInfo");
		JSONObject me = App.api("/api1/personal/index?sessionid=" + session()).getJSONObject("data");
		assertEquals(me.getString("uid"), user.getString("uid", ""));
		assertEquals(me.getString("nickname"), user.getString("user_name", null));
		assertEquals(me.getString("img"), user.getString("user_img", ""));
		assertEquals(mobile, user.getString("user_mobile", ""));
		assertFalse(user.getBoolean("if_seller", true));
		App.waitFor("the chat login", AccountTest::chatOnline);

		returnTo(center, started, login);
		App.waitFor("the personal center", () -> App.texts(center.get()).contains(mobile));
		// getNextStartedActivity consumes the queued intent; null after the return means the
		// center did not start the login screen a second time.
		assertNull(shadowOf(center.get()).getNextStartedActivity());
	}

	@Test
	public void loginShowsTheBackendsMsgAndSendsNothingWithAnEmptyField() throws Exception {
		String mobile = App.register("secret1");
		LoginActivity login = App.open(LoginActivity.class);
		App.type(login, R.id.account_name, mobile);
		App.click(login, R.id.login_button);
		App.settle(1000);
		assertNull(App.toast());
		assertFalse(requested("/api1/login?mobile=" + mobile));

		App.type(login, R.id.pass_word, "wrong1");
		App.click(login, R.id.login_button);
		App.waitFor("the error", () -> App.toast() != null);
		assertEquals("手机号或密码错误", App.toast());
		assertFalse(login.isFinishing());
		assertEquals("", session());
	}

	@Test
	public void registersInThreeStepsThenLogsInAutomatically() throws Exception {
		ActivityController<PersonalCenterActivity> center = personalCenter();
		LoginActivity login = App.follow(center.get(), LoginActivity.class);
		App.click(login, R.id.register);
		RegisterStep1Activity step1 = App.follow(login, RegisterStep1Activity.class);
		App.click(step1, R.id.register_law);
		String law = shadowOf((WebView) App.follow(step1, RegisterLawActivity.class).findViewById(R.id.about_us_web_view))
				.getLastLoadedUrl();
		assertEquals(200, status(law));

		String mobile = App.newMobile();
		App.type(step1, R.id.phone_num, mobile);
		App.type(step1, R.id.referrer_phone_num, "13800000001");
		App.click(step1, R.id.next_step);
		waitForNext(step1);
		RegisterStep2Activity step2 = App.follow(step1, RegisterStep2Activity.class);
		App.type(step2, R.id.pass_word, "secret1");
		App.type(step2, R.id.check_pass_word, "secret1");
		App.click(step2, R.id.next_button);
		waitForNext(step2);
		RegisterStep3Activity step3 = App.follow(step2, RegisterStep3Activity.class);
		long sent = codesSentTo(mobile);
		App.click(step3, R.id.request);
		App.waitFor("a new code", () -> codesSentTo(mobile) > sent);
		App.type(step3, R.id.code, App.sms(mobile));
		App.click(step3, R.id.complete);
		App.waitFor("the closing dialog", () -> dialogText().contains("注册完成"));
		App.answer(true);

		// The class name is the assertion message, so a failure names the screen that stayed open.
		for (Activity screen : new Activity[] {step3, step2, step1, login, center.get()}) {
			assertTrue(screen.getLocalClassName(), screen.isFinishing());
		}
		JSONObject me = App.api("/api1/personal/index?sessionid=" + session()).getJSONObject("data");
		assertEquals(mobile, me.getString("mobile"));
		// The new account's unfreeze_fee as the backend reports it just after registering with a
		// referrer.
		assertEquals("5.00", me.getString("unfreeze_fee"));
		assertEquals(me.getString("uid"), prefs("userInfo").getString("uid", ""));
		App.waitFor("the chat login", AccountTest::chatOnline);

		App.logIn(mobile, "secret1"); // the new account logs in from the login screen too
		assertEquals(mobile, App.api("/api1/personal/index?sessionid=" + session()).getJSONObject("data")
				.getString("mobile"));
	}

	@Test
	public void registrationRefusesARegisteredPhoneDifferingPasswordsAndAWrongCode() throws Exception {
		RegisterStep1Activity step1 = App.open(RegisterStep1Activity.class);
		App.click(step1, R.id.allow_protocal);
		App.type(step1, R.id.phone_num, App.register("secret1"));
		assertFalse("next without the agreement", App.view(step1, R.id.next_step).isEnabled());
		App.click(step1, R.id.allow_protocal);
		App.click(step1, R.id.next_step);
		App.waitFor("the refusal", () -> "该手机号已注册".equals(App.toast()));
		assertNull(shadowOf(step1).getNextStartedActivity());

		String mobile = App.newMobile();
		RegisterStep2Activity step2 = App.open(RegisterStep2Activity.class,
				new Intent().putExtra("phoneNum", mobile).putExtra("referrerPhoneNum", ""));
		App.type(step2, R.id.pass_word, "secret1");
		App.type(step2, R.id.check_pass_word, "secret2");
		App.click(step2, R.id.next_button);
		assertEquals("两次输入的密码不相同！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		App.settle(500);
		assertFalse(requested("/api1/register?mobile=" + mobile));

		App.type(step2, R.id.check_pass_word, "secret1");
		App.click(step2, R.id.next_button);
		waitForNext(step2);
		RegisterStep3Activity step3 = App.follow(step2, RegisterStep3Activity.class);
		App.type(step3, R.id.code, "1" + App.sms(mobile));
		App.click(step3, R.id.complete);
		App.waitFor("the refusal", () -> "验证码错误".equals(App.toast()));
		assertFalse(step3.isFinishing());
		assertTrue(App.api("/api1/register/check_mobile/" + mobile).getBoolean("success"));
	}

	@Test
	public void resetsAForgottenPasswordInFourStepsThenLogsInWithTheNewOne() throws Exception {
		String mobile = App.register("secret1");
		LoginActivity login = App.open(LoginActivity.class);
		App.click(login, R.id.miss_pwd);
		GetPwd1Activity one = App.follow(login, GetPwd1Activity.class);
		App.type(one, R.id.phone_num_text, mobile);
		App.click(one, R.id.next);
		waitForNext(one);
		GetPwd2Activity two = App.follow(one, GetPwd2Activity.class);
		App.click(two, R.id.request);
		App.waitFor("the code sent", () -> App.texts(two).contains("已发送验证码"));
		App.type(two, R.id.code, App.sms(mobile));
		App.click(two, R.id.complete);
		waitForNext(two);
		GetPwd3Activity three = App.follow(two, GetPwd3Activity.class);
		App.type(three, R.id.pwd_edit, "newpass1");
		App.type(three, R.id.check_pwd_edit, "newpass1");
		App.click(three, R.id.finish);
		waitForNext(three);
		GetPwd4Activity four = App.follow(three, GetPwd4Activity.class);
		App.click(four, R.id.login);

		for (Activity screen : new Activity[] {three, two, one, login}) {
			assertTrue(screen.getLocalClassName(), screen.isFinishing());
		}
		logIn(App.follow(four, LoginActivity.class), mobile, "newpass1");
		assertTrue(four.isFinishing());
		assertTrue(App.api("/api1/personal/index?sessionid=" + session()).getBoolean("success"));
	}

	@Test
	public void passwordResetRefusesAnUnknownPhoneAndAWrongCode() throws Exception {
		GetPwd1Activity one = App.open(GetPwd1Activity.class);
		App.type(one, R.id.phone_num_text, "138 0000 0001");
		App.click(one, R.id.next);
		App.waitFor("the failure", () -> "连接服务器失败".equals(App.toast()));
		App.type(one, R.id.phone_num_text, App.newMobile());
		App.click(one, R.id.next);
		App.waitFor("the refusal", () -> "该手机号未注册".equals(App.toast()));
		assertNull(shadowOf(one).getNextStartedActivity());

		String mobile = App.register("secret1");
		GetPwd2Activity two = App.open(GetPwd2Activity.class, new Intent().putExtra(GetPwd2Activity.PHONE_NUM, mobile));
		App.click(two, R.id.request);
		App.waitFor("the code sent", () -> App.texts(two).contains("已发送验证码"));
		App.type(two, R.id.code, "1" + App.sms(mobile));
		App.click(two, R.id.complete);
		App.waitFor("the refusal", () -> "验证码错误".equals(App.toast()));
		assertNull(shadowOf(two).getNextStartedActivity());
	}

	@Test
	public void changesThePasswordFromThePersonalCenter() throws Exception {
		String mobile = App.register("secret1");
		App.logIn(mobile, "secret1");
		PersonalCenterActivity center = App.open(PersonalCenterActivity.class);
		App.click(center, R.id.reset_pwd);
		ResetPwdActivity reset = App.follow(center, ResetPwdActivity.class);
		App.type(reset, R.id.old_pwd_edit, "secret1");
		App.type(reset, R.id.new_pwd_edit, "newpass1");
		App.type(reset, R.id.check_new_pwd_edit, "newpass1");
		App.click(reset, R.id.finish);
		App.waitFor("the confirmation", () -> dialogText().contains("密码修改成功"));
		App.answer(true);

		assertTrue(reset.isFinishing());
		assertFalse(App.api("/api1/login?mobile=" + mobile + "&pwd=secret1").getBoolean("success"));
		assertTrue(App.api("/api1/login?mobile=" + mobile + "&pwd=newpass1").getBoolean("success"));
	}

	@Test
	public void changingThePasswordWithAWrongOldOneShowsTheBackendsMsg() throws Exception {
		String mobile = App.register("secret1");
		App.logIn(mobile, "secret1");
		ResetPwdActivity reset = App.open(ResetPwdActivity.class);
		App.type(reset, R.id.old_pwd_edit, "wrong1");
		App.type(reset, R.id.new_pwd_edit, "newpass1");
		App.type(reset, R.id.check_new_pwd_edit, "newpass1");
		App.click(reset, R.id.finish);
		App.waitFor("the error", () -> "原密码错误".equals(App.toast()));
		assertFalse(reset.isFinishing());
		assertTrue(App.api("/api1/login?mobile=" + mobile + "&pwd=secret1").getBoolean("success"));
	}

	@Test
	public void settingsShowTheBackendsInfoPagesAndClearTheCache() throws Exception {
		PersonalSettingActivity setting = App.open(PersonalSettingActivity.class);
		for (int row : new int[] {R.id.about_us_layout, R.id.safe_layout, R.id.contace_us_layout,
				R.id.user_law_layout, R.id.help_layout}) {
			App.click(setting, row);
			AboutUsActivity page = App.follow(setting, AboutUsActivity.class);
			String url = shadowOf((WebView) page.findViewById(R.id.about_us_web_view)).getLastLoadedUrl();
			assertEquals(url, 200, status(url));
			assertTrue(App.texts(page).contains(page.getIntent().getStringExtra("title")));
		}

		File photo = new File(StringOperate.AlbumPath, "photo.jpg");
		File voice = new File(StringOperate.VoicePath, "voice.mp3");
		for (File file : new File[] {photo, voice}) {
			file.getParentFile().mkdirs();
			// createNewFile returns true only if the file did not already exist, so each file must
			// be new before the clear.
			assertTrue(file.createNewFile());
		}
		App.click(setting, R.id.clear_cache_layout);
		App.answer(true);
		App.waitFor("the cache cleared", () -> "清理完成".equals(App.toast()));
		assertFalse(photo.exists() || voice.exists());
	}

	@Test
	public void logOutClearsPrefsCachesAndChatAndEndsTheSession() throws Exception {
		String mobile = App.register("secret1");
		App.logIn(mobile, "secret1");
		App.waitFor("the chat login", AccountTest::chatOnline);
		String session = session();
		prefs("other_info").edit().putString("other_id", "1").commit();
		PersonalCenterActivity center = App.open(PersonalCenterActivity.class);
		App.waitFor("the personal center", () -> App.texts(center).contains(mobile));
		App.click(center, R.id.setting);
		PersonalSettingActivity setting = App.follow(center, PersonalSettingActivity.class);
		App.click(setting, R.id.log_off);
		App.waitFor("the logout", setting::isFinishing);

		assertEquals("注销成功！", App.toast());
		assertTrue(center.isFinishing());
		assertEquals("", session());
		assertEquals("", prefs("userInfo").getString("uid", ""));
		assertEquals("", prefs("other_info").getString("other_id", ""));
		PersonalInfoSqlite cache = new PersonalInfoSqlite(setting, "personal_info_db", null, 4);
		assertNull(cache.getPersonalInfo(cache.getReadableDatabase()));
		App.waitFor("the chat logout", () -> !chatOnline());
		assertEquals(410, status(App.API + "/api1/personal/index?sessionid=" + session));
	}

	@Test
	public void exitLogsOutAndEndsTheProcess() throws Exception {
		App.logIn(App.register("secret1"), "secret1");
		String session = session();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		PersonalSettingActivity setting = App.open(PersonalSettingActivity.class);
		int[] exit = {-1};
		SecurityManager host = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				exit[0] = status;
				// Recording the status and then throwing keeps the test JVM alive; exit[0] starts
				// at -1, so any recorded status ends the wait.
				throw new SecurityException("exit " + status);
			}
		});
		try {
			App.click(setting, R.id.exit);
			App.waitFor("the exit", () -> exit[0] != -1);
		} finally {
			// Restored in finally so a timeout in the wait does not leave the interceptor in place
			// for later tests.
			System.setSecurityManager(host);
		}
		assertEquals(0, exit[0]);
		assertTrue(main.isFinishing());
		assertEquals("", session());
		assertEquals(410, status(App.API + "/api1/personal/index?sessionid=" + session));
	}

	@Test
	public void aStaleSessionLeadsToLoggingInAgain() throws Exception {
		String mobile = App.register("secret1");
		App.logIn(mobile, "secret1");
		App.api("/api1/login?mobile=" + mobile + "&pwd=secret1");
		ActivityController<PersonalCenterActivity> center = personalCenter();
		// Unlike the logged-out case, the login screen starts only after the center's call with
		// the stale session returns, so the test waits for it before peeking.
		waitForNext(center.get());
		Intent started = shadowOf(center.get()).peekNextStartedActivity();
		LoginActivity login = logIn(App.follow(center.get(), LoginActivity.class), mobile, "secret1");

		returnTo(center, started, login);
		App.waitFor("the personal center", () -> App.texts(center.get()).contains(mobile));
		assertNull(shadowOf(center.get()).getNextStartedActivity());
	}
}

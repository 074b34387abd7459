/*
 * Drives the seller flows end to end under Robolectric: each test builds a seller account, clicks
 * through the screens, and checks both what they show and what the backend's seller index returns.
 * A screen opened for a result gets its answer by hand: a finished child is passed to its caller
 * with result, and a parent is brought forward again with toFront, so tests keep that order.
 * Backend writes land asynchronously, so reads poll through waitForBackend or App.waitFor before
 * asserting. After each test, App.cleartext() must be empty.
 */
package com.example.tuier;

import static com.example.tuier.App.session;
import static com.example.tuier.App.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;

import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.example.item.SellerAlbumItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Being a seller: becoming one, the seller center and its settings, the seller's info, description and voice,
 * skills, price, service location and album; and their error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class SellerSetupTest {

	/**
	 * JUnit runs this after each test, so a test whose own assertions all pass still fails when
	 * App.cleartext() returns anything but the empty string.
	 */
	@After
	public void noSessionIdOrPasswordInCleartext() throws Exception {
		assertEquals("", App.cleartext());
	}

	/** What the backend holds for the logged-in seller. */
	private static JSONObject backend() throws Exception {
		// session() is read at call time, so after a log-out the URL carries whatever session()
		// then returns rather than the old one.
		return App.api("/api1/seller/index?sessionid=" + session()).getJSONObject("data");
	}

	/**
	 * Unlike a plain predicate, holds may throw, so checks can read JSON fields directly and leave
	 * the checked exceptions to waitForBackend.
	 */
	private interface Check {
		boolean holds(JSONObject seller) throws Exception;
	}

	/** Waits until the backend's seller holds what the check asks. */
	private static void waitForBackend(String what, Check check) {
		// Each poll fetches the backend again, so the check always sees fresh data; a failed fetch
		// or JSON read is wrapped in an IllegalStateException and leaves the lambda instead of
		// being taken as a false.
		App.waitFor(what + " in the backend", () -> {
			try {
				return check.holds(backend());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	/** Answers the activity the screen started for a result last (a picker, a camera, a crop) with the data. */
	private static void answer(Activity screen, Intent data) {
		// The request's own intent is used so the screen's result callback sees its own request
		// code with RESULT_OK; each call takes one started-for-result entry, which is why
		// editSellerInfo calls it twice, for the picker and then for the crop.
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				data);
		App.settle(0);
	}

	/** Picks the date on the screen's date picker. */
	private static void pickDate(int year, int month, int day) {
		DatePickerDialog picker = (DatePickerDialog) App.dialog();
		// DatePickerDialog months count from zero, so the helper takes a calendar month and
		// subtracts one: pickDate(1990, 5, 1) sets the first of May, shown as 1990-05-01.
		picker.updateDate(year, month - 1, day);
		// The positive button fires the dialog's date-set listener, which is where the screen
		// accepts or refuses the date.
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.settle(0);
	}

	/** The seller center, as MainActivity's seller button opens it (the guide seen before). */
	private static ActivityController<SellerCenterActivity> sellerButton() {
		// Written with commit before MainActivity launches, so the value is already stored when
		// the main screen starts.
		RuntimeEnvironment.getApplication().getSharedPreferences("version_code", 0).edit().putInt("version_code", 14)
				.commit();
		MainActivity main = StartTest.launch();
		App.click(main, R.id.seller);
		// The center is built from the intent MainActivity actually started, so anything the
		// seller button puts on it reaches the center; setup runs it through create, start and
		// resume.
		return Robolectric.buildActivity(SellerCenterActivity.class, shadowOf(main).getNextStartedActivity()).setup();
	}

	/**
	 * A fresh account made a seller 老王 (price 50 an hour, and the given services) through the backend, logged in
	 * through the login screen; its seller center once it shows the seller.
	 */
	private static ActivityController<SellerCenterActivity> sellerCenter(String... services) throws Exception {
		// The price and the services are set through the backend before the app logs in, so the
		// center's first load already holds them.
		User seller = new User().seller("老王");
		seller.call("/api1/seller/set_service?price=50&how_price=hour");
		for (String service : services) {
			// Each argument is sent as its own query string, for example the "skills=" list of
			// twelve ids built in aThirteenthSkillIsRefused.
			seller.call("/api1/seller/set_service?" + service);
		}
		seller.useApp();
		ActivityController<SellerCenterActivity> center = sellerButton();
		// The nickname appearing is what shows that the center's load has come back with this
		// seller.
		App.waitFor("the seller center", () -> text(center.get(), R.id.nick_name_text).equals("老王"));
		return center;
	}

	/** The finished screen's result, delivered to the screen that started it for one. */
	private static void result(Activity caller, Activity finished) {
		// The child must already be finishing; receiveResult then matches its starting intent to
		// the caller's pending request and delivers its result code and data.
		assertTrue(finished.isFinishing());
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
	}

	/** The screen comes to the front again, as when the screens above it have finished. */
	private static void toFront(ActivityController<?> screen) {
		// Running pause, stop, restart and resume triggers whatever the screen does on return from
		// above; tests wait on its texts afterward rather than reading them at once.
		screen.pause().stop().restart().resume();
	}

	/** Taps the shown text. */
	private static void tap(Activity screen, String text) {
		// Searches the whole window by exact text, unlike tapRow, which matches adapter items.
		View view = find(screen.getWindow().getDecorView(), text);
		if (view == null) {
			// The failure lists every text on the screen, to show what was there instead.
			fail("no " + text + " on " + screen.getClass().getSimpleName() + ":\n" + App.texts(screen));
		}
		view.performClick();
		App.settle(0);
	}

	private static View find(View view, String text) {
		// A view that is not VISIBLE hides its whole subtree, so both GONE and INVISIBLE stop the
		// search there; the walk is depth-first, so with duplicate texts the first in child order
		// is tapped.
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		// The instanceof test in the loop condition ends the loop at once for a view that is not a
		// group.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Taps the list row that shows the text. */
	private static void tapRow(Activity screen, int list, String text) {
		AdapterView<?> rows = App.view(screen, list);
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			// Items match by their String.valueOf form: a map printed as {id=3, name=王府井} matches
			// "王府井" because the text follows an equals sign and precedes a comma or brace, while
			// "王府" does not match it; the text is used as a regex, not quoted.
			if (String.valueOf(rows.getAdapter().getItem(i)).matches(".*=" + text + "[,}].*")) {
				// With a null view the index serves as both position and id, so this works only
				// where the listener needs no row view.
				rows.performItemClick(null, i, i);
				App.settle(0);
				return;
			}
		}
		fail("no row " + text);
	}

	/** The skills screen that the screen opened, once its list has loaded. */
	private static SkillsActivity skillsScreen(Activity from) {
		SkillsActivity skills = App.follow(from, SkillsActivity.class);
		// Tapping before the adapter is set would find no rows, so the helper waits for it.
		App.waitFor("the skill list", () -> App.<AdapterView<?>>view(skills, R.id.skills_list).getAdapter() != null);
		return skills;
	}

	/** Scrolls the skills list to the row. */
	private static void scrollTo(SkillsActivity skills, int row) {
		App.<ListView>view(skills, R.id.skills_list).setSelection(row);
		// A ListView only creates child views for rows on screen; idling the main looper for 100
		// ms lets it lay out the rows around the selection so find can reach them.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Types a skill of one's own into the last row of the skills list and adds it. */
	private static void addOwnSkill(SkillsActivity skills, String name) {
		// The own-skill input sits in the last row, so the list is scrolled to count minus one,
		// and the assertion fails early if the add button is still not shown.
		scrollTo(skills, App.<ListView>view(skills, R.id.skills_list).getCount() - 1);
		assertTrue(App.view(skills, R.id.add_user_skill).isShown());
		App.type(skills, R.id.skill_edit, name);
		App.click(skills, R.id.add_user_skill);
	}

	/** The names the backend holds as the seller's skills. */
	private static String skills() throws Exception {
		// Names are joined with commas and no spaces in backend order, such as "开锁,家教,修鞋", to
		// compare with the center's skills text; no skills gives "".
		StringBuilder names = new StringBuilder();
		JSONArray skills = backend().getJSONArray("skills");
		for (int i = 0; i < skills.length(); i++) {
			names.append(i > 0 ? "," : "").append(skills.getJSONObject(i).getString("name"));
		}
		return names.toString();
	}

	@Test
	public void becomeASellerThenCompleteTheInfo() throws Exception {
		App.logIn(App.register("123456"), "123456");
		ActivityController<SellerCenterActivity> center = sellerButton();
		SellerBecomeActivity become = App.follow(center.get(), SellerBecomeActivity.class);
		// Typing waits until the screen's dialog has closed.
		App.waitFor("the prefill", () -> !App.dialog().isShowing());
		App.type(become, R.id.nick_name_edit, "小王");

		App.click(become, R.id.skills_layout);
		SkillsActivity skills = skillsScreen(become);
		tap(skills, "保洁");
		tap(skills, "做饭");
		App.click(skills, R.id.save);
		App.waitFor("the skills saved", skills::isFinishing);
		// The skills screen finished on save; its result is what fills the skills text on the
		// become screen.
		result(become, skills);
		App.waitFor("the skills", () -> text(become, R.id.skills_text).equals("保洁,做饭"));

		App.click(become, R.id.price_layout);
		SetPriceActivity price = App.follow(become, SetPriceActivity.class);
		App.click(price, R.id.how_price);
		HowPriceActivity unit = App.follow(price, HowPriceActivity.class);
		App.click(unit, R.id.hour);
		// The unit's result reaches the price screen before the price is typed, so the price saved
		// carries the chosen unit.
		result(price, unit);
		App.type(price, R.id.price_text, "60");
		App.click(price, R.id.complete);
		App.waitFor("the price saved", price::isFinishing);
		result(become, price);
		// The shown price joins the unit and amount, and is read right after the result without
		// waiting.
		assertEquals("每小时 ￥60", text(become, R.id.price_text));

		App.click(become, R.id.complete);
		SellerCompleteInfoActivity info = BuyerOrdersTest.next(become, SellerCompleteInfoActivity.class);
		App.click(info, R.id.gander_layout);
		GanderActivity gander = App.follow(info, GanderActivity.class);
		App.click(gander, R.id.woman);
		result(info, gander);
		App.click(info, R.id.native_place_layout);
		NativePlaceActivity place = App.follow(info, NativePlaceActivity.class);
		tapRow(place, R.id.native_place_list, "浙江");
		result(info, place);
		App.click(info, R.id.education_layout);
		EducationActivity education = App.follow(info, EducationActivity.class);
		tapRow(education, R.id.education_list, "本科");
		result(info, education);
		App.click(info, R.id.birthday_layout);
		// The birthday is shown with dashes here, 1990-05-01, while the backend below holds it as
		// 19900501.
		pickDate(1990, 5, 1);
		assertEquals("女 1990-05-01 浙江 本科", text(info, R.id.gander_text) + " " + text(info, R.id.birthday_text) + " "
				+ text(info, R.id.native_place_text) + " " + text(info, R.id.education_text));
		App.click(info, R.id.save);
		App.waitFor("the info saved", info::isFinishing);
		// Saving the info also finishes the become screen under it.
		assertTrue(become.isFinishing());

		toFront(center);
		App.waitFor("the seller center", () -> text(center.get(), R.id.nick_name_text).equals("小王"));
		String shown = App.texts(center.get());
		for (String s : new String[] {"保洁,做饭", "￥60", "每小时"}) {
			assertTrue(s + " in " + shown, shown.contains(s));
		}
		JSONObject seller = backend();
		assertTrue(seller.getBoolean("if_seller"));
		// The backend stores the price with two decimals, so the typed 60 reads back as "60.00".
		assertEquals("小王 女 浙江 本科 19900501 60.00 hour", seller.getString("nickname") + " " + seller.getString("sex")
				+ " " + seller.getString("province") + " " + seller.getString("degree") + " "
				+ seller.getString("birthday") + " " + seller.getString("price") + " " + seller.getString("how_price"));
	}

	@Test
	public void sellerCenterShowsTheSellerAndItsSettingsTurnOffAndLogOut() throws Exception {
		ActivityController<SellerCenterActivity> center = sellerCenter();
		String shown = App.texts(center.get());
		// The unfreeze fee is read from the backend instead of being fixed in the test.
		for (String s : new String[] {"￥50", "每小时", "100%", "￥" + backend().getString("unfreeze_fee"), "文字描述",
				"设置服务地址,完成卖家注册!"}) {
			assertTrue(s + " in " + shown, shown.contains(s));
		}

		App.click(center.get(), R.id.setting);
		SellerSettingActivity setting = App.follow(center.get(), SellerSettingActivity.class);
		App.click(setting, R.id.on_off_service);
		App.click(setting, R.id.on_off_phone);
		// Each toggle is clicked once and both must read false in the backend.
		waitForBackend("the settings", b -> !b.getBoolean("if_on_service") && !b.getBoolean("if_tel"));
		App.click(setting, R.id.back);
		result(center.get(), setting);
		App.click(center.get(), R.id.setting);
		SellerSettingActivity again = App.follow(center.get(), SellerSettingActivity.class);
		// The reopened screen draws both toggles from the off drawable, which shows it reloaded
		// the stored state.
		for (int button : new int[] {R.id.on_off_service, R.id.on_off_phone}) {
			assertEquals(R.drawable.off, shadowOf(App.view(again, button).getBackground()).getCreatedFromResId());
		}

		// The session is kept before logging off so it can be tried against the backend afterward,
		// where it must be refused.
		String session = session();
		App.click(again, R.id.log_off);
		App.waitFor("the log-out", again::isFinishing);
		assertTrue(center.get().isFinishing());
		assertEquals("", session());
		assertEquals("请重新登录", App.api("/api1/seller/index?sessionid=" + session).getString("msg"));
	}

	@Test
	public void editSellerInfo() throws Exception {
		ActivityController<SellerCenterActivity> center = sellerCenter();
		App.click(center.get(), R.id.seller_info);
		SellerInfoEditActivity edit = App.follow(center.get(), SellerInfoEditActivity.class);

		App.click(edit, R.id.user_image);
		App.answer(true);
		// The avatar takes two results in order: first the picked file's URI, then a 200 by 200
		// bitmap in the data extra.
		answer(edit, new Intent().setData(Uri.fromFile(new File("stubs/seed/avatar1.png").getAbsoluteFile())));
		answer(edit, new Intent().putExtra("data", Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
		App.waitFor("the avatar", () -> "头像上传成功！".equals(App.toast()));

		App.click(edit, R.id.nick_name);
		NickNameActivity nickName = App.follow(edit, NickNameActivity.class);
		App.type(nickName, R.id.nick_name, "王师傅");
		App.click(nickName, R.id.save);
		App.waitFor("the nickname saved", nickName::isFinishing);
		result(edit, nickName);
		App.click(edit, R.id.gander);
		GanderActivity gander = App.follow(edit, GanderActivity.class);
		App.click(gander, R.id.man);
		App.waitFor("the gender saved", gander::isFinishing);
		result(edit, gander);
		App.click(edit, R.id.native_place);
		NativePlaceActivity place = App.follow(edit, NativePlaceActivity.class);
		tapRow(place, R.id.native_place_list, "四川");
		App.waitFor("the native place saved", place::isFinishing);
		result(edit, place);
		App.click(edit, R.id.education);
		EducationActivity education = App.follow(edit, EducationActivity.class);
		tapRow(education, R.id.education_list, "大专");
		App.waitFor("the education saved", education::isFinishing);
		result(edit, education);
		App.click(edit, R.id.birthday);
		pickDate(1985, 10, 20);
		assertEquals("王师傅 男 1985-10-20 四川 大专", text(edit, R.id.nick_name_textView) + " "
				+ text(edit, R.id.gander_textView) + " " + text(edit, R.id.birthday_textView) + " "
				+ text(edit, R.id.native_place_textView) + " " + text(edit, R.id.educationTextView));
		// Waits on the birthday, then reads every other field from one fetch.
		waitForBackend("the info", b -> b.getString("birthday").equals("19851020"));
		JSONObject seller = backend();
		assertEquals("王师傅 男 四川 大专", seller.getString("nickname") + " " + seller.getString("sex") + " "
				+ seller.getString("province") + " " + seller.getString("degree"));
		assertTrue(seller.getString("img").startsWith("/upload/user_img/"));

		App.click(edit, R.id.back);
		toFront(center);
		App.waitFor("the new nickname", () -> text(center.get(), R.id.nick_name_text).equals("王师傅"));
	}

	@Test
	public void aBirthdayOutsideFourteenToEightyIsRefused() throws Exception {
		ActivityController<SellerCenterActivity> center = sellerCenter();
		App.click(center.get(), R.id.seller_info);
		SellerInfoEditActivity edit = App.follow(center.get(), SellerInfoEditActivity.class);
		// Dates are taken from the current year so the cases stay out of range in any year: ten
		// years back is under fourteen, ninety years back is over eighty.
		int year = Calendar.getInstance().get(Calendar.YEAR);
		App.click(edit, R.id.birthday);
		pickDate(year - 10, 1, 1);
		assertTrue(App.texts(App.dialog().getWindow().getDecorView()).contains("你还未满14岁"));
		((AlertDialog) App.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		App.click(edit, R.id.birthday);
		pickDate(year - 90, 1, 1);
		assertTrue(App.texts(App.dialog().getWindow().getDecorView()).contains("您都耄耋之年啦"));
		// A refused date leaves the shown text unchanged.
		assertEquals("请选择", text(edit, R.id.birthday_textView));

		// The complete-info screen refuses the same way; saving after the refusal still closes it,
		// and the backend birthday stays empty.
		SellerCompleteInfoActivity info = App.open(SellerCompleteInfoActivity.class);
		App.click(info, R.id.birthday_layout);
		pickDate(year - 10, 1, 1);
		assertTrue(App.texts(App.dialog().getWindow().getDecorView()).contains("你还未满14岁"));
		assertEquals("", text(info, R.id.birthday_text));
		App.click(info, R.id.save);
		App.waitFor("the screen closed", info::isFinishing);
		// The extra settle gives any late save time to land before the backend is read.
		App.settle(500);
		assertEquals("", backend().getString("birthday"));
	}

	/** A microphone that hears silence in real time (16 kHz, 16-bit mono: 32 bytes a millisecond). */
	private static final ShadowAudioRecord.AudioRecordSource MICROPHONE = new ShadowAudioRecord.AudioRecordSource() {
		// Sleeping one millisecond per 32 bytes paces reads like a real device: 16000 samples a
		// second at 2 bytes each is 32000 bytes, so a 3200-byte read takes 100 ms.
		@Override
		public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
			try {
				Thread.sleep(sizeInBytes / 32);
			} catch (InterruptedException e) {
				// An interrupted read reports no bytes.
				return 0;
			}
			return sizeInBytes;
		}
	};

	private static void touch(View view, int action) {
		// Touches go straight to the view's dispatch with zero times, coordinates and meta state,
		// so the record button sees a bare press or release.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	@Test
	public void describeAndRecordAVoiceThatTheSellerPageOffers() throws Exception {
		ActivityController<SellerCenterActivity> center = sellerCenter();
		App.click(center.get(), R.id.describe_layout);
		SellerDescribeActivity describe = App.follow(center.get(), SellerDescribeActivity.class);
		App.type(describe, R.id.describe_edit, "擅长家常菜和收纳整理");
		// The provider is set before the press, so the recording reads from this microphone.
		ShadowAudioRecord.setSourceProvider(record -> MICROPHONE);
		touch(App.view(describe, R.id.record), MotionEvent.ACTION_DOWN);
		// Releasing only after the time text has left zero seconds makes the recording last at
		// least one counted second.
		App.waitFor("a second of recording", () -> !text(describe, R.id.time_text).equals("录音时间0秒"));
		touch(App.view(describe, R.id.record), MotionEvent.ACTION_UP);
		App.waitFor("the recording", () -> text(describe, R.id.record_play_text).equals("点击播放"));
		App.click(describe, R.id.complete);
		waitForBackend("the description and voice",
				b -> b.getString("describe").equals("擅长家常菜和收纳整理") && !b.getString("voice").isEmpty());
		App.waitFor("the description saved", describe::isFinishing);

		result(center.get(), describe);
		toFront(center);
		// The center is checked by prefix only, while the seller page below must show the whole
		// text.
		App.waitFor("the description", () -> text(center.get(), R.id.describe_text).startsWith("擅长家常菜和收纳整"));
		App.click(center.get(), R.id.my_homepage_layout);
		SellerHomePageActivity page = App.follow(center.get(), SellerHomePageActivity.class);
		App.waitFor("the seller page", () -> text(page, R.id.describe_text).equals("擅长家常菜和收纳整理"));
		assertTrue(App.view(page, R.id.voice).isEnabled());
	}

	@Test
	public void chooseSkillsAndOwnOnes() throws Exception {
		ActivityController<SellerCenterActivity> center = sellerCenter();
		App.click(center.get(), R.id.skills);
		SkillsActivity skills = skillsScreen(center.get());
		tap(skills, "开锁");
		// Row 3 is scrolled into view so 家教 is laid out before tap searches for it.
		scrollTo(skills, 3);
		tap(skills, "家教");
		addOwnSkill(skills, "修鞋");
		// Two picked skills and one own skill make three tiles.
		App.waitFor("修鞋", () -> App.<AdapterView<?>>view(skills, R.id.skills_selected_grid).getCount() == 3);
		addOwnSkill(skills, "配钥匙");
		App.waitFor("配钥匙", () -> App.<AdapterView<?>>view(skills, R.id.skills_selected_grid).getCount() == 4);
		// The backend already holds all four before save, so each add reaches it at once.
		assertEquals("开锁,家教,修鞋,配钥匙", skills());
		// Tapping a selected tile removes it; the saved list then holds three.
		tapRow(skills, R.id.skills_selected_grid, "配钥匙");
		App.waitFor("配钥匙 deleted", () -> App.<AdapterView<?>>view(skills, R.id.skills_selected_grid).getCount() == 3);
		App.click(skills, R.id.save);
		App.waitFor("the skills saved", skills::isFinishing);
		assertEquals("开锁,家教,修鞋", skills());

		result(center.get(), skills);
		toFront(center);
		App.waitFor("the skills", () -> text(center.get(), R.id.skills_text).equals("开锁,家教,修鞋"));
	}

	@Test
	public void aThirteenthSkillIsRefused() throws Exception {
		StringBuilder twelve = new StringBuilder("skills=");
		JSONArray categories = App.api("/api1/get_category_list").getJSONArray("data");
		// Ids are taken from category 1 on; n counts across all categories and n++ < 12 ends each
		// inner loop once twelve are taken, leaving a trailing comma after the last id.
		for (int c = 1, n = 0; c < categories.length(); c++) {
			JSONArray group = categories.getJSONObject(c).getJSONArray("skills");
			for (int i = 0; i < group.length() && n++ < 12; i++) {
				twelve.append(group.getJSONObject(i).getString("skill_id")).append(',');
			}
		}
		ActivityController<SellerCenterActivity> center = sellerCenter(twelve.toString());
		String held = skills();
		assertEquals(12, held.split(",").length);
		App.click(center.get(), R.id.skills);
		SkillsActivity skills = skillsScreen(center.get());
		scrollTo(skills, 0);
		tap(skills, "保洁");
		// Both a picked skill and an own skill are refused at twelve; the grid stays at twelve and
		// saving leaves the backend list as it was.
		assertEquals("最多可以添加12个技能", App.toast());
		addOwnSkill(skills, "修鞋");
		assertEquals("技能总数不能超过12个", App.toast());
		assertEquals(12, App.<AdapterView<?>>view(skills, R.id.skills_selected_grid).getCount());
		App.click(skills, R.id.save);
		App.waitFor("the skills saved", skills::isFinishing);
		assertEquals(held, skills());
	}

	@Test
	public void setThePriceAndItsUnit() throws Exception {
		ActivityController<SellerCenterActivity> center = sellerCenter();
		App.click(center.get(), R.id.price);
		SetPriceActivity price = App.follow(center.get(), SetPriceActivity.class);
		// The screen opens with the 50 per hour set in sellerCenter.
		assertEquals("50 每小时", text(price, R.id.price_text) + " " + text(price, R.id.how_price_text));
		App.click(price, R.id.how_price);
		HowPriceActivity unit = App.follow(price, HowPriceActivity.class);
		App.click(unit, R.id.count);
		result(price, unit);
		App.type(price, R.id.price_text, "80");
		App.click(price, R.id.complete);
		App.waitFor("the price saved", price::isFinishing);
		// The count unit with 80 reads back as "80.00 count".
		assertEquals("80.00 count", backend().getString("price") + " " + backend().getString("how_price"));

		result(center.get(), price);
		toFront(center);
		App.waitFor("the price", () -> text(center.get(), R.id.price_text).equals("￥80"));
		assertEquals("每次", text(center.get(), R.id.how_price_text));
	}

	@Test
	public void anEmptyPriceOrOneUnderOneIsRefused() throws Exception {
		ActivityController<SellerCenterActivity> center = sellerCenter();
		App.click(center.get(), R.id.price);
		SetPriceActivity price = App.follow(center.get(), SetPriceActivity.class);
		// Each pair is the typed text and the dialog message expected; "0.0" is under one.
		for (String[] typed : new String[][] {{"", "请填写定价"}, {"0.0", "定价需大于一元"}}) {
			App.keys(price, R.id.price_text, typed[0]);
			App.click(price, R.id.complete);
			assertTrue(App.texts(App.dialog().getWindow().getDecorView()).contains(typed[1]));
			App.dialog().dismiss();
		}
		// After both refusals the screen is still open and the backend price stays at 50.00.
		App.settle(500);
		assertTrue(!price.isFinishing());
		assertEquals("50.00", backend().getString("price"));
	}

	@Test
	public void setTheServiceLocationThatBothCentersShow() throws Exception {
		ActivityController<SellerCenterActivity> center = sellerCenter();
		App.click(center.get(), R.id.location);
		SellerServiceLocationActivity service = App.follow(center.get(), SellerServiceLocationActivity.class);
		App.click(service, R.id.edit_location);
		LocationActivity location = App.follow(service, LocationActivity.class);
		App.waitFor("the located address", () -> text(location, R.id.location_text).equals("上海市黄浦区人民大道120号"));
		// A map tap moves the shown address from the located one to the tapped point's.
		App.<MapView>view(location, R.id.map_view).getMap().click(new LatLng(31.2400, 121.4905));
		App.waitFor("the tapped address", () -> text(location, R.id.location_text).equals("上海市黄浦区中山东一路"));

		App.click(location, R.id.city_edit);
		CityActivity city = App.follow(location, CityActivity.class);
		App.waitFor("the cities", () -> !App.view(city, R.id.loading_layout).isShown());
		App.type(city, R.id.search_edit, "北京");
		// The city list is searched for 北京 and its first row taken.
		App.<ListView>view(city, R.id.city_list).performItemClick(null, 0, 0);
		result(location, city);
		App.waitFor("the city", () -> text(location, R.id.location_text).equals("北京市东城区东长安街"));
		assertEquals("北京", text(location, R.id.city_edit));

		App.click(location, R.id.location_desc_text);
		LocationSearchActivity search = App.follow(location, LocationSearchActivity.class);
		App.type(search, R.id.searchkey, "王府");
		App.waitFor("the suggestions", () -> App.<ListView>view(search, R.id.address_list).getCount() > 0);
		tapRow(search, R.id.address_list, "王府井");
		result(location, search);
		App.waitFor("the address found", () -> text(location, R.id.location_text).equals("北京市东城区王府井大街"));

		App.click(location, R.id.edit_location_layout);
		SellerServiceLocationEditActivity edit = App.follow(location, SellerServiceLocationEditActivity.class);
		App.type(edit, R.id.location, "王府井大街一号院");
		App.click(edit, R.id.save);
		// result asserts that the edit screen is finishing, so its save must finish it without
		// waiting.
		result(location, edit);
		App.click(location, R.id.save);
		App.waitFor("the address saved", location::isFinishing);
		assertTrue(service.isFinishing());
		JSONObject seller = backend();
		// The location array prints as latitude then longitude, in the backend's own precision.
		assertEquals("王府井大街一号院 [39.9149,116.411]",
				seller.getString("location_desc") + " " + seller.getJSONArray("location"));

		toFront(center);
		App.waitFor("the address", () -> text(center.get(), R.id.location_text).equals("王府井大街一号院"));
		// The personal center shows the same service address as the seller center.
		assertEquals("王府井大街一号院", text(App.open(PersonalCenterActivity.class), R.id.location_text));
	}

	/** The gallery's media store: every picture picked there is the file. */
	private static void gallery(File photo) {
		// Each query on the media authority returns one row holding the file's path;
		// MatrixCursor.addRow throws unless the row has exactly as many values as the requested
		// columns, so the query must ask for one column.
		App.provider("media", (uri, columns, selection, args, order) -> {
			MatrixCursor cursor = new MatrixCursor(columns);
			cursor.addRow(new Object[] {photo.getAbsolutePath()});
			return cursor;
		});
	}

	/** The album's tiles: 1 a photo, 2 the add tile. */
	private static String tiles(GridView grid) {
		StringBuilder types = new StringBuilder();
		for (int i = 0; i < grid.getCount(); i++) {
			// Each tile's type is appended as a digit: "2" is the empty album's add tile alone,
			// "112" two photos then the add tile.
			types.append(((SellerAlbumItem) grid.getItemAtPosition(i)).getType());
		}
		return types.toString();
	}

	@Test
	public void addUpToFourPhotosThenViewAndDeleteOne() throws Exception {
		ActivityController<SellerCenterActivity> center = sellerCenter();
		gallery(new File("stubs/seed/verify1.png"));
		App.click(center.get(), R.id.photo_album);
		SellerAlbumActivity album = App.follow(center.get(), SellerAlbumActivity.class);
		GridView grid = App.view(album, R.id.album_grid);
		App.waitFor("the empty album", () -> tiles(grid).equals("2"));
		for (String shown : new String[] {"12", "112", "1112", "1111"}) {
			// The add tile is the last one, so count minus one picks it; after four photos it is
			// gone and the string reads "1111".
			grid.performItemClick(null, grid.getCount() - 1, 0);
			App.answer(true);
			answer(album, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
			App.waitFor("the album " + shown, () -> tiles(grid).equals(shown));
		}
		// The album's photos are the seller's verify photos on the backend; four of them mark the
		// seller verified.
		JSONArray photos = App.api("/api1/seller/get_verify?sessionid=" + session()).getJSONArray("data");
		assertEquals(4, photos.length());
		assertTrue(backend().getBoolean("if_verified"));

		grid.performItemClick(null, 1, 1);
		SellerAlbumViewPagerActivity viewer = App.follow(album, SellerAlbumViewPagerActivity.class);
		// Position 1 opens the second photo, shown as 2/4.
		assertEquals("2/4", text(viewer, R.id.current_text));

		// In edit mode a tapped photo is selected and the button reads 删除; clicking it again and
		// confirming deletes that photo.
		App.click(album, R.id.edit);
		grid.performItemClick(null, 0, 0);
		assertEquals("删除", text(album, R.id.edit));
		App.click(album, R.id.edit);
		App.answer(true);
		App.waitFor("the photo deleted", () -> tiles(grid).equals("1112"));
		JSONArray left = App.api("/api1/seller/get_verify?sessionid=" + session()).getJSONArray("data");
		assertEquals(3, left.length());
		// With the first photo deleted, the former second photo is now first in the backend's
		// list.
		assertEquals(photos.getJSONObject(1).toString(), left.getJSONObject(0).toString());
	}
}

package com.example.tuier;

import static com.example.tuier.App.session;
import static com.example.tuier.App.text;
import static com.example.tuier.App.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.alipay.sdk.app.PayTask;
import com.example.etc.StringOperate;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * The personal center and profile, inviting friends, and the wallet: balance, logs, top up, withdraw, bank cards and
 * Alipay accounts. Each test logs a fresh account in and starts where the app starts the job.
 */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {

	/**
	 * Resets the static pay switch, so a test that turned paying on cannot leave later tests
	 * paying.
	 */
	@After
	public void unpaid() {
		PayTask.setPays(false);
	}

	/**
	 * Runs after each test, so every screen and call a test touched is covered by the check.
	 */
	@After
	public void noSessionIdOrPasswordInCleartext() throws Exception {
		assertEquals("", App.cleartext());
	}

	/** Registers and logs in a fresh account (the backend gives it 5.00); returns its mobile. */
	static String account() {
		// The same password is used to register and to log in. Callers compare the returned mobile
		// against the phone field of the personal center.
		String mobile = App.register("123456");
		App.logIn(mobile, "123456");
		return mobile;
	}

	/** What the backend holds for the logged-in account. */
	static JSONObject me() throws Exception {
		// Uses whatever session App.session() holds, so it reflects the account App.logIn last
		// logged in.
		return App.api("/api1/personal/index?sessionid=" + session()).getJSONObject("data");
	}

	static JSONArray cards() throws Exception {
		return App.api("/api1/personal/get_card_list?sessionid=" + session()).getJSONArray("data");
	}

	/** The accounts the backend holds, without their ids. */
	static String withoutIds(JSONArray cards) throws Exception {
		// Removes card_id from each object in place, so the passed array is changed as well as
		// rendered. The string then holds the other fields only.
		for (int i = 0; i < cards.length(); i++) {
			cards.getJSONObject(i).remove("card_id");
		}
		return cards.toString();
	}

	static void addCard(String bank, String number) throws Exception {
		// Goes straight to the API with an empty branch and a fixed, already encoded holder name.
		// Only the bank name is encoded here, so the number is passed as typed.
		App.api("/api1/personal/add_card?sessionid=" + session() + "&bank_name=" + URLEncoder.encode(bank, "UTF-8")
				+ "&sub_name=&account_name=%E5%BC%A0%E4%B8%89&card_number=" + number);
	}

	/** The personal center of the logged-in account, loaded. */
	static PersonalCenterActivity center() throws Exception {
		// The mobile is read from the backend first, so the wait ends only once the screen shows
		// the logged-in account's number.
		String mobile = me().getString("mobile");
		PersonalCenterActivity center = App.open(PersonalCenterActivity.class);
		App.waitFor("the personal center", () -> mobile.equals(text(center, R.id.phone_num_text)));
		return center;
	}

	/** Clicks the view in the screen and opens the screen that starts. */
	static <T extends Activity> T go(Activity from, int id, Class<T> to) {
		// The click must start the screen of the given class; follow then returns that started
		// screen for the test to drive.
		App.click(from, id);
		return App.follow(from, to);
	}

	/** Hands the result the finished screen set to the screen that started it, as the system does. */
	static void back(Activity caller, Activity done) {
		// Passes the original intent together with the finished screen's result code and data to
		// the caller. Tests call this after the finished screen has finished.
		shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(),
				shadowOf(done).getResultIntent());
	}

	static String alertTitle() {
		// Reads the title of whatever App.dialog() returns; the cast fails if that is not an
		// AlertDialog.
		return shadowOf((AlertDialog) App.dialog()).getTitle().toString();
	}

	/**
	 * Presses the positive button of the current dialog, as a user confirming it would.
	 */
	static void confirm() {
		((AlertDialog) App.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	static void click(ListView list, int position) {
		// Builds a view for the row and passes the position as the id, so the list's item click
		// listener gets the arguments a real tap gives.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** The rows of a list as the user sees them, one line of texts a row. */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		// Header and footer views are skipped by reading the wrapped adapter, so only data rows
		// are listed.
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		// A null adapter gives an empty list instead of failing. Each row's texts are trimmed and
		// their line breaks turned into spaces, giving one string per contact, such as a name
		// followed by a number.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			rows.add(App.texts(adapter.getView(i, null, list)).trim().replace('\n', ' '));
		}
		return rows;
	}

	static List<String> rows(Activity activity, int id) {
		Object list = activity.findViewById(id);
		// Accepts a plain ListView or a pull-to-refresh wrapper; any other view fails the cast.
		return rows(list instanceof ListView ? (ListView) list : ((PullToRefreshListView) list).getRefreshableView());
	}

	@Test
	public void personalCenterOpensFromMainAfterLoggingInAndShowsTheAccount() throws Exception {
		// The account is registered but not logged in, so opening the center from main leads to
		// the login screen first.
		String mobile = App.register("123456");
		MainActivity main = StartTest.launch();
		App.click(main, R.id.my);
		// Built through a controller from the intent main started, so the test can pause, stop and
		// later restart the center around the login screen, as the system would.
		ActivityController<PersonalCenterActivity> center = Robolectric.buildActivity(PersonalCenterActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		LoginActivity login = App.follow(center.get(), LoginActivity.class);
		center.pause().stop();
		App.type(login, R.id.account_name, mobile);
		App.type(login, R.id.pass_word, "123456");
		App.click(login, R.id.login_button);
		App.waitFor("login", login::isFinishing);
		// The login result reaches the center before it restarts and resumes, so the resumed
		// screen runs after the login.
		back(center.get(), login);
		center.restart().resume();

		// A fresh account shows the default nickname and the 5.00 registration credit, which the
		// screen prefixes with a currency sign.
		App.waitFor("the account", () -> mobile.equals(text(center.get(), R.id.phone_num_text)));
		assertEquals("昵称", text(center.get(), R.id.nickname_text));
		assertEquals("5.00", me().getString("unfreeze_fee"));
		assertEquals("￥5.00", text(center.get(), R.id.balance));
	}

	@Test
	public void personalInfoChangesTheAvatarByPickingAndCroppingTheNicknameAndTheGender() throws Exception {
		account();
		PersonalInfoActivity info = go(center(), R.id.user_info_layout, PersonalInfoActivity.class);
		App.click(info, R.id.user_image);
		App.answer(true);
		// After the prompt is answered, the avatar click must start a pick intent.
		Intent pick = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// Delivering the picked URI must make the screen start a crop of that same URI. The crop
		// result then carries a 200x200 bitmap under the data extra.
		shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		Intent crop = shadowOf(info).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(picked, crop.getData());
		Bitmap cropped = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		shadowOf(info).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		// The upload counts as done once the success toast shows. The local avatar.png must then
		// equal, byte for byte, the file stored at the path the backend reports, with the leading
		// /upload/ mapped to target/services/uploads.
		App.waitFor("the upload", () -> "头像上传成功！".equals(App.toast()));
		String img = me().getString("img");
		assertTrue(img, img.startsWith("/upload/user_img/"));
		assertTrue(Arrays.equals(Files.readAllBytes(Paths.get(StringOperate.TuierPath, "avatar.png")),
				Files.readAllBytes(Paths.get("target/services/uploads", img.substring("/upload/".length())))));

		// Each editor finishes itself after saving, and its result is handed back so the info
		// screen shows the new value.
		NickNameActivity nick = go(info, R.id.nick_name, NickNameActivity.class);
		App.type(nick, R.id.nick_name, "小红");
		App.click(nick, R.id.save);
		App.waitFor("the nickname", nick::isFinishing);
		back(info, nick);
		GanderActivity gander = go(info, R.id.gander, GanderActivity.class);
		App.click(gander, R.id.woman);
		App.waitFor("the gender", gander::isFinishing);
		back(info, gander);

		assertEquals("小红", text(info, R.id.nick_name_textView));
		assertEquals("女", text(info, R.id.gander_textView));
		assertEquals("小红", me().getString("nickname"));
		assertEquals("女", me().getString("sex"));
	}

	/** The phone's contacts, as the contacts provider answers for them. */
	private static void contacts() {
		// An in-memory database holds three contacts, with numbers written using spaces or dashes.
		SQLiteDatabase db = SQLiteDatabase.create(null);
		db.execSQL("create table phones (" + Phone.DISPLAY_NAME + " text, " + Phone.NUMBER + " text)");
		for (String[] contact : new String[][] { { "王芳", "139 0000 1111" }, { "李雷", "138-0000-2222" },
				{ "赵强", "137 0000 3333" } }) {
			db.execSQL("insert into phones values (?, ?)", contact);
		}
		// Only queries on the phone content URI are answered; any other URI gets null.
		App.provider(ContactsContract.AUTHORITY, (uri, columns, selection, args, order) -> Phone.CONTENT_URI.equals(uri)
				? db.query("phones", columns, selection, args, null, null, order) : null);
	}

	/**
	 * Robolectric's SMS manager, keeping every text sent rather than the last only. The default manager was made
	 * before the test (with the plain shadow), so the test's own one stands in for it.
	 */
	@Implements(SmsManager.class)
	public static class Outbox extends ShadowSmsManager {
		/**
		 * Synchronized, so additions and the test's polling of the size can come from different
		 * threads.
		 */
		static final List<String> sent = Collections.synchronizedList(new ArrayList<>());

		@Implementation
		protected static SmsManager getDefault() {
			return SmsManager.getSmsManagerForSubscriptionId(1);
		}

		@Implementation
		@Override
		protected void sendTextMessage(String to, String center, String text, PendingIntent onSent,
				PendingIntent onDelivered) {
			// The base shadow still records the message, and each send is also kept as the number
			// followed by the text.
			super.sendTextMessage(to, center, text, onSent, onDelivered);
			sent.add(to + " " + text);
		}
	}

	@Test
	@Config(shadows = Outbox.class)
	public void recommendSendsEachChosenContactTheInvitationBySms() throws Exception {
		// The provider is registered before the recommend screen opens, so the screen's query
		// reaches these contacts.
		contacts();
		account();
		RecommendActivity recommend = go(center(), R.id.share_to_friends, RecommendActivity.class);
		ListView contacts = App.view(recommend, R.id.context_list);
		// The rows differ from insertion order, and the numbers appear without their spaces or
		// dashes.
		assertEquals(Arrays.asList("李雷 13800002222", "王芳 13900001111", "赵强 13700003333"), rows(contacts));
		// Choosing rows 0 and 2 picks two contacts, whose names the send screen joins with a
		// comma.
		click(contacts, 0);
		click(contacts, 2);
		SendMessageActivity send = go(recommend, R.id.recommend, SendMessageActivity.class);
		assertEquals("李雷,赵强", text(send, R.id.context_text));
		// Cleared just before sending, so only this screen's texts are counted. The wait ends at
		// two, one per chosen contact.
		Outbox.sent.clear();
		App.click(send, R.id.submit_button);
		App.waitFor("the invitations", () -> Outbox.sent.size() == 2);
		assertEquals(Arrays.asList("13800002222 欢迎加入腿儿", "13700003333 欢迎加入腿儿"), Outbox.sent);
		App.waitFor("the progress to close", () -> !App.dialog().isShowing());
	}

	@Test
	public void balanceShowsTheFundsTheirLogAndTheWithdrawals() throws Exception {
		account();
		BalanceActivity balance = go(center(), R.id.balance_layout, BalanceActivity.class);
		// The balance loads from the backend. The wait ends once the field has any text, which
		// must then match the account's unfrozen fee.
		App.waitFor("the balance", () -> text(balance, R.id.contex_unfreeze_fee).length() > 0);
		assertEquals("￥" + me().getString("unfreeze_fee"), text(balance, R.id.contex_unfreeze_fee));
		assertEquals("￥0.00", text(balance, R.id.freezen_fee));

		BalanceChangeActivity log = go(balance, R.id.balance_change_layout, BalanceChangeActivity.class);
		// A fresh account has a single log entry, the registration credit. Its time is read from
		// the backend's log so the row can be matched exactly.
		App.waitFor("the log", () -> rows(log, R.id.balance_list).size() == 1);
		JSONObject entry = App.api("/api1/personal/order_log?sessionid=" + session()).getJSONArray("data")
				.getJSONObject(0);
		assertEquals("入账 +￥5.00 注册红包 " + entry.getString("create_time"), rows(log, R.id.balance_list).get(0));

		TransactionRecordActivity record = go(balance, R.id.transaction_record, TransactionRecordActivity.class);
		// With no withdrawals, the record screen shows its empty message.
		App.waitFor("the withdrawals", () -> App.texts(record).contains("您还没有提现记录"));
	}

	@Test
	public void topUpPaidByAlipayShowsTheNewBalance() throws Exception {
		PayTask.setPays(true);
		account();
		TopUpRechargeActivity topUp = go(center(), R.id.recharge_layout, TopUpRechargeActivity.class);
		// Topping up 30 on top of the 5.00 credit must give 35.00, shown on the balance screen the
		// top-up opens.
		App.type(topUp, R.id.recharge_money_edit, "30");
		App.click(topUp, R.id.submit);
		// The balance screen starts only after the payment answer comes back, so the test waits
		// for the start.
		App.waitFor("the balance screen", () -> shadowOf(topUp).peekNextStartedActivity() != null);
		BalanceActivity balance = App.follow(topUp, BalanceActivity.class);
		App.waitFor("the new balance", () -> "￥35.00".equals(text(balance, R.id.contex_unfreeze_fee)));
		assertEquals("35.00", me().getString("unfreeze_fee"));
		JSONObject entry = App.api("/api1/personal/order_log?sessionid=" + session()).getJSONArray("data")
				.getJSONObject(0);
		assertEquals("30.00 支付宝充值", entry.getString("count") + " " + entry.getString("opera_name"));
	}

	@Test
	public void topUpRefusesAnEmptyOrTooSmallAmountAndAnUnpaidOneKeepsTheBalance() throws Exception {
		account();
		TopUpRechargeActivity topUp = go(center(), R.id.recharge_layout, TopUpRechargeActivity.class);
		// The submit button stays disabled while the amount is empty.
		assertFalse(App.view(topUp, R.id.submit).isEnabled());
		// An amount of 0 is refused with an alert instead of going to payment.
		App.type(topUp, R.id.recharge_money_edit, "0");
		App.click(topUp, R.id.submit);
		assertEquals("充值金额需大于1元", alertTitle());
		App.type(topUp, R.id.recharge_money_edit, "");
		assertFalse(App.view(topUp, R.id.submit).isEnabled());

		// Typed key by key, the dot is dropped, so 12.5 ends up as 125 in the field.
		App.keys(topUp, R.id.recharge_money_edit, "12.5");
		assertEquals("125", text(topUp, R.id.recharge_money_edit));
		App.click(topUp, R.id.submit);
		App.waitFor("the unpaid answer", () -> "操作已经取消。".equals(App.toast()));
		assertNull(shadowOf(topUp).getNextStartedActivity());
		assertEquals("5.00", me().getString("unfreeze_fee"));
	}

	@Test
	public void withdrawalToAChosenCardLowersTheBalanceAndIsRecorded() throws Exception {
		account();
		// 195 on top of the 5.00 credit gives 200.00.
		App.topUp(session(), 195);
		addCard("中国工商银行", "6222021234560123");
		PersonalCenterActivity center = center();
		BalanceActivity balance = go(center, R.id.balance_layout, BalanceActivity.class);
		App.waitFor("the balance", () -> "￥200.00".equals(text(balance, R.id.contex_unfreeze_fee)));
		DrawMoneyActivity draw = go(balance, R.id.draw_money, DrawMoneyActivity.class);
		SelectBankCardActivity select = go(draw, R.id.bank_card, SelectBankCardActivity.class);
		App.waitFor("the cards", () -> rows(select, R.id.bank_card_list).size() == 1);
		// Choosing the card finishes the selector. Its result is handed back, so the draw screen
		// shows the bank and the last four digits.
		click(App.view(select, R.id.bank_card_list), 0);
		assertTrue(select.isFinishing());
		back(draw, select);
		assertEquals("中国工商银行:尾号0123", text(draw, R.id.bank_card_text));

		App.type(draw, R.id.money_edit, "150");
		DrawMoneySubmitActivity submit = go(draw, R.id.draw_maney, DrawMoneySubmitActivity.class);
		// A 150 withdrawal less the 2.00 fee leaves 148.00 to be received.
		App.waitFor("the fee", () -> "￥148.00".equals(text(submit, R.id.can_get_text)));
		assertEquals("￥150.00 ￥2.00", text(submit, R.id.draw_money_text) + " " + text(submit, R.id.service_charge_text));
		App.click(submit, R.id.finish);
		App.waitFor("the confirmation", () -> App.dialog() != null && App.texts(App.dialog().getWindow()
				.getDecorView()).contains("提现申请已提交,将于2到3个工作日内到帐."));
		// Submitting moves the amount from unfrozen to frozen at once: 200 - 150 = 50 unfrozen,
		// with 150 frozen.
		assertEquals("50.00 150.00", me().getString("unfreeze_fee") + " " + me().getString("freeze_fee"));
		// Answering the confirmation must close both the submit screen and the draw screen.
		App.answer(true);
		assertTrue(submit.isFinishing() && draw.isFinishing());

		// A new balance screen reloads from the backend and shows the split. The record shows the
		// withdrawal as still in progress.
		BalanceActivity again = go(center, R.id.balance_layout, BalanceActivity.class);
		App.waitFor("the lower balance", () -> "￥50.00".equals(text(again, R.id.contex_unfreeze_fee)));
		assertEquals("￥150.00", text(again, R.id.freezen_fee));
		TransactionRecordActivity record = go(again, R.id.transaction_record, TransactionRecordActivity.class);
		App.waitFor("the record", () -> rows(record, R.id.log_list).size() == 1);
		assertTrue(rows(record, R.id.log_list).get(0),
				rows(record, R.id.log_list).get(0).matches("中国工商银行 提现金额￥150.00 - 手续费￥2.00 = 实际金额￥148.00 .* 处理中"));
	}

	@Test
	public void withdrawalRefusesMoreThanTheBalanceLessThanTheMinimumAndNoCard() throws Exception {
		account();
		// 145 plus the 5.00 credit gives 150.00.
		App.topUp(session(), 145);
		BalanceActivity balance = go(center(), R.id.balance_layout, BalanceActivity.class);
		App.waitFor("the balance", () -> "￥150.00".equals(text(balance, R.id.contex_unfreeze_fee)));
		DrawMoneyActivity draw = go(balance, R.id.draw_money, DrawMoneyActivity.class);
		App.waitFor("the rules", () -> text(draw, R.id.service_charge_law_text).contains("提现最低金额100.00元"));
		// Each case types an amount, submits it, and expects an alert with the given title. 15.1
		// typed by keys becomes 151, which is over 150, and the long number is over as well. 99 is
		// below the 100 minimum, and 120 passes the amount checks but no card has been chosen.
		String[][] cases = { { "15.1", "提现金额已大于您的余额" }, { "99999999999", "提现金额已大于您的余额" }, { "99", "提现金额必须大于100元" }, { "120", "请选择银行卡" } };
		for (String[] amountAndTitle : cases) {
			App.keys(draw, R.id.money_edit, amountAndTitle[0]);
			App.click(draw, R.id.draw_maney);
			assertEquals(amountAndTitle[1], title());
			// Each alert is dismissed and no screen may start. After all cases, the backend
			// balances are unchanged.
			App.answer(true);
			assertNull(shadowOf(draw).getNextStartedActivity());
		}
		assertEquals("150.00 0.00", me().getString("unfreeze_fee") + " " + me().getString("freeze_fee"));
	}

	@Test
	public void bankCardsAddABankCardAndAnAlipayAccount() throws Exception {
		account();
		BalanceActivity balance = go(center(), R.id.balance_layout, BalanceActivity.class);
		BankCardActivity cards = go(balance, R.id.bank_card, BankCardActivity.class);
		SelectBankActivity banks = go(cards, R.id.add_bank_card, SelectBankActivity.class);
		// Row 1 of the bank list opens the card form with that bank filled in; row 0 opens the
		// Alipay form.
		click(App.view(banks, R.id.bank_list), 1);
		AddBankCardActivity add = App.follow(banks, AddBankCardActivity.class);
		assertEquals("中国工商银行", text(add, R.id.bank_text));
		App.type(add, R.id.bank_name, "上海分行");
		App.type(add, R.id.cardholder_name, "张三");
		App.type(add, R.id.card_num, "6222021234567890");
		App.click(add, R.id.add_bank_card);
		App.waitFor("the card", add::isFinishing);
		// Saving a card also finishes the bank selector.
		assertTrue(banks.isFinishing());

		banks = go(cards, R.id.add_bank_card, SelectBankActivity.class);
		click(App.view(banks, R.id.bank_list), 0);
		AddAlipayActivity alipay = App.follow(banks, AddAlipayActivity.class);
		App.type(alipay, R.id.real_name_edit, "张三");
		App.type(alipay, R.id.card_num, "zhang@example.com");
		App.click(alipay, R.id.add_bank_card);
		App.waitFor("the account", alipay::isFinishing);

		// The backend keeps both accounts in the order they were added, the Alipay one with an
		// empty branch.
		assertEquals("[{\"bank_name\":\"中国工商银行\",\"sub_name\":\"上海分行\",\"card_number\":\"6222021234567890\","
				+ "\"account_name\":\"张三\"},{\"bank_name\":\"支付宝\",\"sub_name\":\"\",\"card_number\":"
				+ "\"zhang@example.com\",\"account_name\":\"张三\"}]", withoutIds(cards()));
		BankCardActivity shown = go(balance, R.id.bank_card, BankCardActivity.class);
		App.waitFor("the list", () -> rows(shown, R.id.bank_card_list).size() == 2);
		// The list shows a bank card by its last four digits and an Alipay account in full.
		assertEquals(Arrays.asList("中国工商银行 尾号7890", "支付宝 zhang@example.com"), rows(shown, R.id.bank_card_list));
	}

	@Test
	public void bankCardInfoAndAlipayInfoDeleteTheirAccount() throws Exception {
		account();
		addCard("招商银行", "6225880012345678");
		addCard("支付宝", "zhang@example.com");
		BalanceActivity balance = go(center(), R.id.balance_layout, BalanceActivity.class);
		BankCardActivity cards = go(balance, R.id.bank_card, BankCardActivity.class);
		App.waitFor("the list", () -> rows(cards, R.id.bank_card_list).size() == 2);

		click(App.view(cards, R.id.bank_card_list), 0);
		BankCardInfoActivity card = App.follow(cards, BankCardInfoActivity.class);
		// The empty branch from addCard is shown as placeholder text, and the card number is split
		// into groups of four.
		assertEquals("招商银行 未添加发卡行 张三 6225 8800 1234 5678", String.join(" ", text(card, R.id.bank_text),
				text(card, R.id.bank_name), text(card, R.id.cardholder_name), text(card, R.id.card_num)));
		App.click(card, R.id.delete_bank_card);
		confirm();
		// Deleting the first row must leave only the Alipay account at the backend.
		App.waitFor("the card to go", () -> "银行卡删除成功".equals(App.toast()));
		assertEquals("支付宝", cards().getJSONObject(0).getString("bank_name"));

		BankCardActivity left = go(balance, R.id.bank_card, BankCardActivity.class);
		App.waitFor("the list", () -> rows(left, R.id.bank_card_list).size() == 1);
		click(App.view(left, R.id.bank_card_list), 0);
		BankCardAlipayInfoActivity alipay = App.follow(left, BankCardAlipayInfoActivity.class);
		assertEquals("zhang@example.com", text(alipay, R.id.card_num));
		App.click(alipay, R.id.delete_bank_card);
		// Deleting the Alipay account asks for confirmation first.
		assertEquals("确定删除？", alertTitle());
		confirm();
		App.waitFor("the account to go", alipay::isFinishing);
		assertEquals(0, cards().length());
	}

	@Test
	public void bankCardsRefuseAnEmptyFieldAndASixthCard() throws Exception {
		account();
		BalanceActivity balance = go(center(), R.id.balance_layout, BalanceActivity.class);
		BankCardActivity cards = go(balance, R.id.bank_card, BankCardActivity.class);
		SelectBankActivity banks = go(cards, R.id.add_bank_card, SelectBankActivity.class);
		// Row 3 opens the card form. Leaving the holder empty gives an alert instead of saving.
		click(App.view(banks, R.id.bank_list), 3);
		AddBankCardActivity add = App.follow(banks, AddBankCardActivity.class);
		App.type(add, R.id.bank_name, "上海分行");
		App.type(add, R.id.card_num, "6222021234567890");
		App.click(add, R.id.add_bank_card);
		assertEquals("持卡人不能为空", title());
		// The selector is clicked again to open the Alipay form, where the account field is left
		// empty.
		click(App.view(banks, R.id.bank_list), 0);
		AddAlipayActivity alipay = App.follow(banks, AddAlipayActivity.class);
		App.type(alipay, R.id.real_name_edit, "张三");
		App.click(alipay, R.id.add_bank_card);
		assertEquals("请填入支付宝帐号", title());
		// After settling, the backend must still hold no account from either refused form.
		App.settle(500);
		assertEquals(0, cards().length());

		// Five cards are added directly through the API, their numbers differing only in the last
		// digit.
		for (int i = 0; i < 5; i++) {
			addCard("中国银行", "621700000000000" + i);
		}
		BankCardActivity full = go(balance, R.id.bank_card, BankCardActivity.class);
		App.waitFor("the list", () -> rows(full, R.id.bank_card_list).size() == 5);
		// With five cards, the add button alerts instead of starting the selector, and the backend
		// still holds five.
		App.click(full, R.id.add_bank_card);
		assertEquals("您最多只可以添加五张银行卡!", alertTitle());
		assertNull(shadowOf(full).getNextStartedActivity());
		assertEquals(5, cards().length());
	}
}

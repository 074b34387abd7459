/*
 * Drives a buyer from a seller's page to a paid order and checks the backend afterwards. buyer()
 * registers and logs in through the login screen, then reaches a set balance by an Alipay top-up;
 * order() goes from the seller's page through the create form's confirmation to the pay screen,
 * and pay() picks the balance or Alipay. Statuses, balances and seller income are read back
 * through App.api with the session the app keeps. PayTask is switched to paying only where a test
 * wants Alipay to succeed and is reset after each test, and each test must leave no session id or
 * password sent over plain http.
 */
package com.example.tuier;

import static com.example.tuier.App.session;
import static com.example.tuier.App.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.example.item.HomeItem;
import com.example.item.OrderCommentItem;
import com.example.shared_prefs.OtherInfoShared;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A seller's page and buying: the page with its album, map, comments, dial and chat; follow; the escrow order and
 * quick pay; paying by balance or Alipay up to the success page; and their error paths. Orders go to sellers the
 * tests make, so that the seed sellers stay as other tests expect them.
 */
@RunWith(RobolectricTestRunner.class)
public class BuyingTest {
	/**
	 * Mobile of a seed seller whose page, comments and location the first test checks.
	 */
	private static final String AUNT_LI = "13900000002";

	@After
	public void unpaid() {
		PayTask.setPays(false);
	}

	@After
	public void noSessionIdOrPasswordInCleartext() throws Exception {
		assertEquals("", App.cleartext());
	}

	/** Opens a seed seller's page from the home list, as a tap on the card does. */
	private static SellerHomePageActivity fromHomeList(String mobile) {
		MainActivity main = StartTest.launch();
		App.waitFor("the home list", () -> StartTest.sellerCards(main) > 0);
		ListView list = ((PullToRefreshListView) main.findViewById(R.id.seller_list)).getRefreshableView();
		// Every item with the mobile is clicked, and follow() then opens the screen started last.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof HomeItem && mobile.equals(((HomeItem) item).getMobile())) {
				list.performItemClick(null, i, i);
			}
		}
		return loaded(App.follow(main, SellerHomePageActivity.class));
	}

	/** Opens a seller's page as the order and success screens do. */
	private static SellerHomePageActivity sellerPage(String uid, String name) {
		Intent extras = new Intent().putExtra("uid", uid).putExtra("seller_name", name);
		return loaded(App.open(SellerHomePageActivity.class, extras));
	}

	private static SellerHomePageActivity loaded(SellerHomePageActivity page) {
		// The comment count text is filled only when the seller's details arrive, so a non-empty
		// text marks the page as loaded.
		App.waitFor("the seller's details", () -> App.<TextView>view(page, R.id.comment_count_text).length() > 0);
		return page;
	}

	private static JSONObject data(String path) throws Exception {
		return App.api(path).getJSONObject("data");
	}

	private static String balance(String session) throws Exception {
		return data("/api1/personal/index?sessionid=" + session).getString("unfreeze_fee");
	}

	private static String status(String orderId) throws Exception {
		// Reads with the session the app holds, so it must be called after buyer() has logged in.
		return data("/api1/personal/order_detail/new?order_id=" + orderId + "&sessionid=" + session())
				.getString("status");
	}

	/** A fresh buyer logged in through the login screen; a balance given is reached by an Alipay top-up. */
	private static void buyer(int balance) throws Exception {
		String mobile = App.register("123456");
		App.logIn(mobile, "123456");
		if (balance > 0) {
			// Tops up only the difference to the target, e.g. target 100 with an account at 0.00
			// tops up 100; intValue drops the balance's fraction.
			App.topUp(session(), balance - new BigDecimal(balance(session())).intValue());
			assertEquals(balance + ".00", balance(session()));
		}
	}

	/** From a seller's page through an order form (escrow or quick) to the pay screen, its balance loaded. */
	private static BuyTimeActivity order(SellerHomePageActivity page, int button, Class<? extends Activity> form,
			String amount, String remark) {
		App.click(page, button);
		Activity create = App.follow(page, form);
		App.type(create, R.id.deposit_edit, amount);
		App.type(create, R.id.remark_edit, remark);
		App.click(create, R.id.add);
		// Answers the create form's confirmation; the form finishes once the order is made and
		// starts the pay screen.
		App.answer(true);
		App.waitFor("the order", create::isFinishing);
		BuyTimeActivity pay = App.follow(create, BuyTimeActivity.class);
		// The pay screen's dialog stays up while it loads the balance, so its closing marks the
		// balance as shown.
		App.waitFor("the balance", () -> !App.dialog().isShowing());
		return pay;
	}

	private static void pay(Activity screen, boolean byBalance, int button) {
		if (byBalance) {
			// Without this click the pay button goes to Alipay.
			App.click(screen, R.id.pay_by_balance_layout);
		}
		App.click(screen, button);
	}

	/** The screen the given one started last, which must be the expected one. */
	private static Intent started(Activity from, Class<? extends Activity> expected) {
		// getNextStartedActivity takes the intent, so each call checks a newer start.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** What the seller got last, from its balance log. */
	private static String income(User seller) throws Exception {
		// The log's first entry is taken as the latest.
		return App.api("/api1/personal/order_log?sessionid=" + seller.sid).getJSONArray("data").getJSONObject(0)
				.getString("count");
	}

	/** The comments a comment list holds, null for its "no more" row. */
	private static List<String> comments(PullToRefreshListView list) {
		List<String> out = new ArrayList<>();
		Adapter rows = list.getRefreshableView().getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			// Only OrderCommentItem rows count; the end row's content is null, which the pull-up
			// test expects last.
			if (rows.getItem(i) instanceof OrderCommentItem) {
				out.add(((OrderCommentItem) rows.getItem(i)).getContent());
			}
		}
		return out;
	}

	@Test
	public void sellerPageShowsTheSellerAndOpensAlbumMapAndComments() throws Exception {
		SellerHomePageActivity page = fromHomeList(AUNT_LI);
		String shown = App.texts(page);
		for (String text : new String[] {"李阿姨", "女", "上海", "45", "/每小时", "保洁", "做饭", "做事细致，擅长家常菜。",
				"120", "50%", "(2)", "饭菜很合口味。", "好评", "加关注"}) {
			assertTrue(text + " in " + shown, shown.contains(text));
		}

		// Tapping the first album photo opens the pager, whose counter reads 1/1 for the single
		// photo, also after rotation.
		App.<GridView>view(page, R.id.album_grid).performItemClick(null, 0, 0);
		SellerAlbumViewPagerActivity album = App.follow(page, SellerAlbumViewPagerActivity.class);
		assertEquals("1/1", App.<TextView>view(album, R.id.current_text).getText().toString());
		assertEquals(1, App.<ViewPager>view(album, R.id.viewpage).getAdapter().getCount());
		assertEquals("1/1", App.<TextView>view(App.rotate(album), R.id.current_text).getText().toString());

		App.click(page, R.id.location_layout);
		PathBetweenSellerBuyerActivity map = App.follow(page, PathBetweenSellerBuyerActivity.class);
		// The first marker on the map is the seller's location, checked to within 1e-4 degrees.
		LatLng at = App.<MapView>view(map, R.id.map_view).getMap().getMarkers().get(0).getPosition();
		assertEquals(31.229, at.latitude, 1e-4);
		assertEquals(121.455, at.longitude, 1e-4);

		App.click(page, R.id.comment_layout);
		OrderCommentListActivity comments = App.follow(page, OrderCommentListActivity.class);
		App.waitFor("the comments", () -> App.texts(comments).contains("打扫还行，晚到了十分钟。"));
		assertTrue(App.texts(comments).contains("饭菜很合口味。"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void commentsLoadTenAPageAndTheNextOnPullingUp() throws Exception {
		User seller = new User().seller("吴师傅");
		buyer(0);
		// Eleven quick orders of 0.01, each paid and commented "comment" plus its number, give the
		// seller eleven comments.
		for (int i = 1; i <= 11; i++) {
			String order = data("/api1/main/add_order?if_quick=true&pre_pay=0.01&seller_id=" + seller.uid + "&sessionid="
					+ session()).getString("order_id");
			App.api("/api1/main/buy_order_by_fee/" + order + "?sessionid=" + session());
			App.api("/api1/personal/comment_order?star=good&message=comment" + i + "&order_id=" + order + "&sessionid="
					+ session());
		}
		SellerHomePageActivity page = sellerPage(seller.uid, "吴师傅");
		assertTrue(App.texts(page).contains("(11)"));
		App.click(page, R.id.comment_layout);
		OrderCommentListActivity comments = App.follow(page, OrderCommentListActivity.class);
		PullToRefreshListView list = App.view(comments, R.id.comment_list);
		App.waitFor("the first page", () -> comments(list).size() > 0);
		// Newest first, ten a page: the first page holds comment11 down to comment2.
		assertEquals(Arrays.asList("comment11", "comment10", "comment9", "comment8", "comment7", "comment6", "comment5",
				"comment4", "comment3", "comment2"), comments(list));

		// The pull-up is triggered through the listener field by reflection, since no drag gesture
		// runs.
		Field pull = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
		pull.setAccessible(true);
		((OnRefreshListener2<ListView>) pull.get(list)).onPullUpToRefresh(list);
		App.waitFor("the second page", () -> comments(list).size() > 10);
		// The second page brings the last comment and then the row marking the end.
		assertEquals(Arrays.asList("comment1", null), comments(list).subList(10, 12));
	}

	@Test
	public void dialAndChatReachTheSellerOrForOurSellersCustomerService() throws Exception {
		buyer(0);
		SellerHomePageActivity page = fromHomeList(AUNT_LI);
		// The dial button starts ACTION_DIAL with the seller's own number.
		App.click(page, R.id.call_by_phone);
		Intent dial = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + AUNT_LI, dial.getDataString());

		App.click(page, R.id.call_by_messge);
		ChatActivity chat = App.follow(page, ChatActivity.class);
		assertEquals(AUNT_LI, new OtherInfoShared(chat).getOtherMobile());
		assertEquals("李阿姨", App.<TextView>view(chat, R.id.name_text).getText().toString());

		// Seller 13900000001 shows a customer-service label, and its message button dials a fixed
		// number instead of opening chat.
		SellerHomePageActivity ours = fromHomeList("13900000001");
		assertTrue(App.texts(ours).contains("客服预约"));
		App.click(ours, R.id.call_by_messge);
		assertEquals("tel:4000000000", shadowOf(ours).getNextStartedActivity().getDataString());
	}

	@Test
	public void followAsksToLogInWhenLoggedOutThenFollowsAndUnfollows() throws Exception {
		SellerHomePageActivity page = fromHomeList(AUNT_LI);
		// Logged out, the follow button asks to log in, and the positive answer starts the login
		// screen.
		App.click(page, R.id.attention);
		assertEquals("请先登录", title());
		App.answer(true);
		started(page, LoginActivity.class);

		buyer(0);
		// The page is opened again with the same intent, now that a buyer is logged in.
		SellerHomePageActivity again = loaded(App.open(SellerHomePageActivity.class, page.getIntent()));
		Button follow = App.view(again, R.id.attention);
		App.click(again, R.id.attention);
		// The button text is polled because following changes it only after the request answers.
		App.waitFor("followed", () -> "取消关注".equals(follow.getText().toString()));
		JSONArray following = App.api("/api1/personal/get_following?sessionid=" + session()).getJSONArray("data");
		assertEquals(AUNT_LI, following.getJSONObject(0).getString("mobile"));

		App.click(again, R.id.attention);
		App.waitFor("unfollowed", () -> "加关注".equals(follow.getText().toString()));
		assertEquals(0, App.api("/api1/personal/get_following?sessionid=" + session()).getJSONArray("data").length());
	}

	@Test
	public void escrowOrderPaidByBalanceEndsOnTheSuccessPage() throws Exception {
		User seller = new User().seller("周师傅");
		// A balance of 100 minus the 30 held in escrow leaves 70.00.
		buyer(100);
		SellerHomePageActivity page = sellerPage(seller.uid, "周师傅");
		BuyTimeActivity buy = order(page, R.id.buy_time, BuyTimeCreateOrderActivity.class, "30", "周六上午");
		for (String text : new String[] {"确认支付托管金", "周师傅", "￥30", "周六上午", "￥100.00"}) {
			assertTrue(text, App.texts(buy).contains(text));
		}
		String order = buy.getIntent().getStringExtra("order_id");
		pay(buy, true, R.id.pay);
		App.answer(true);
		App.waitFor("the success page", () -> App.texts(buy).contains("托管成功"));
		String code = data("/api1/personal/order_detail/new?order_id=" + order + "&sessionid=" + session())
				.getString("order_code");
		assertTrue(App.texts(buy).contains("您成功托管购买了周师傅的服务\n交易号:" + code));
		assertEquals("paid", status(order));
		assertEquals("70.00", balance(session()));

		App.click(buy, R.id.order_detail);
		Intent detail = started(buy, PersonalOrderDetailActivity.class);
		assertEquals(order, detail.getStringExtra("order_id"));
		// The default of true makes a missing if_quick extra fail the check.
		assertFalse(detail.getBooleanExtra("if_quick", true));
		App.click(buy, R.id.seller);
		assertEquals(seller.uid, started(buy, SellerHomePageActivity.class).getStringExtra("uid"));
		// Opening the seller page from the success screen also finishes it.
		assertTrue(buy.isFinishing());
	}

	@Test
	public void quickPayByAlipayPaysTheSeller() throws Exception {
		User seller = new User().seller("郑师傅");
		buyer(0);
		// Alipay pays the whole quick order, so the balance must stay as it was.
		String before = balance(session());
		SellerHomePageActivity page = sellerPage(seller.uid, "郑师傅");
		BuyTimeActivity buy = order(page, R.id.quick_pay, BuyTimeQuickCreateOrderActivity.class, "25", "");
		assertTrue(App.texts(buy).contains("确认付款\n"));
		String order = buy.getIntent().getStringExtra("order_id");
		PayTask.setPays(true);
		pay(buy, false, R.id.pay);
		App.answer(true);
		App.waitFor("the success page", () -> App.texts(buy).contains("付款成功"));
		assertTrue(App.texts(buy).contains("您已成功支付￥25元"));
		assertEquals("settled", status(order));
		assertEquals(before, balance(session()));
		assertEquals("25.00", income(seller));
		App.click(buy, R.id.order_detail);
		assertTrue(started(buy, PersonalOrderDetailActivity.class).getBooleanExtra("if_quick", false));
	}

	@Test
	public void shortBalanceLeavesTheRestToAlipayAndUnpaidKeepsTheOrderNotPaid() throws Exception {
		User seller = new User().seller("冯师傅");
		buyer(10);
		SellerHomePageActivity page = sellerPage(seller.uid, "冯师傅");
		BuyTimeActivity buy = order(page, R.id.buy_time, BuyTimeCreateOrderActivity.class, "30", "");
		String order = buy.getIntent().getStringExtra("order_id");
		App.click(buy, R.id.pay_by_balance_layout);
		// With 10 against 30, the need-more row shows the 20.00 left to pay.
		assertEquals(View.VISIBLE, buy.findViewById(R.id.need_more_layout).getVisibility());
		assertEquals("￥20.00", App.<TextView>view(buy, R.id.need_more_text).getText().toString());
		App.click(buy, R.id.pay);
		App.answer(true);
		// PayTask still does not pay, so after waiting the order stays not_paid and the 10.00
		// balance is not taken.
		App.settle(1500);
		assertFalse(App.texts(buy).contains("托管成功"));
		assertEquals("not_paid", status(order));
		assertEquals("10.00", balance(session()));

		PersonalOrderDetailActivity detail = App.open(PersonalOrderDetailActivity.class,
				new Intent().putExtra("order_id", order).putExtra("if_quick", false));
		App.waitFor("the order", () -> App.texts(detail).contains("支付并托管"));
		App.click(detail, R.id.pay_button);
		BuyTimeActivity again = App.follow(detail, BuyTimeActivity.class);
		App.waitFor("the balance", () -> App.texts(again).contains("￥10.00"));
		// The second try pays the 20 by Alipay along with the balance's 10, taking the balance to
		// 0.00.
		PayTask.setPays(true);
		pay(again, true, R.id.pay);
		App.answer(true);
		App.waitFor("the success page", () -> App.texts(again).contains("托管成功"));
		assertEquals("paid", status(order));
		assertEquals("0.00", balance(session()));
		App.click(again, R.id.seller);
		assertEquals(seller.uid, started(again, SellerHomePageActivity.class).getStringExtra("uid"));
	}

	@Test
	public void quickPayOfAnUnpaidQuickOrderSaysWhenAlipayDidNotPayThenPaysByBalance() throws Exception {
		User seller = new User().seller("卫师傅");
		buyer(40);
		// The quick order is made through the API and left unpaid, so its detail offers to pay
		// again.
		JSONObject created = data("/api1/main/add_order?if_quick=true&pre_pay=25&remark=&seller_id=" + seller.uid
				+ "&sessionid=" + session());
		String order = created.getString("order_id");
		PersonalOrderDetailActivity detail = App.open(PersonalOrderDetailActivity.class,
				new Intent().putExtra("order_id", order).putExtra("if_quick", true));
		App.waitFor("the order", () -> App.texts(detail).contains("重新付款"));
		App.click(detail, R.id.pay_button);
		QuickPayActivity quick = App.follow(detail, QuickPayActivity.class);
		App.waitFor("the balance", () -> App.texts(quick).contains("￥40.00"));
		assertEquals("25.00", App.<TextView>view(quick, R.id.money_edit).getText().toString());
		// Without the balance option and with PayTask not paying, the quick pay ends in a toast
		// and the order stays not_paid.
		App.click(quick, R.id.quick_pay);
		App.waitFor("Alipay's answer", () -> "操作已经取消。".equals(App.toast()));
		assertEquals("not_paid", status(order));

		// By balance this time: 40 − 25 leaves 15.00, and the seller gets 25.00.
		pay(quick, true, R.id.quick_pay);
		App.waitFor("the success page", () -> App.texts(quick).contains("￥25.00元"));
		assertTrue(App.texts(quick).contains(created.getString("order_code")));
		assertEquals("settled", status(order));
		assertEquals("15.00", balance(session()));
		assertEquals("25.00", income(seller));

		App.click(quick, R.id.order_list);
		Intent orderDetail = started(quick, PersonalOrderDetailActivity.class);
		assertEquals(order, orderDetail.getStringExtra("order_id"));
		assertTrue(orderDetail.getBooleanExtra("if_quick", false));
		App.click(quick, R.id.comment);
		assertEquals(order, started(quick, OrderCommentActivity.class).getStringExtra("order_id"));
	}

	@Test
	public void staleSessionAsksToLogInAgain() throws Exception {
		User seller = new User().seller("蒋师傅");
		String mobile = App.register("123456");
		// The app keeps a session that the backend dropped when the account logged in elsewhere.
		JSONObject old = data("/api1/login?mobile=" + mobile + "&pwd=123456");
		// The first login's session is stored where App.session() reads it; the second login below
		// makes it stale.
		RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).edit()
				.putString("uid", old.getString("uid")).putString("sessionid", old.getString("sessionid")).commit();
		String fresh = data("/api1/login?mobile=" + mobile + "&pwd=123456").getString("sessionid");

		SellerHomePageActivity page = sellerPage(seller.uid, "蒋师傅");
		App.click(page, R.id.buy_time);
		BuyTimeCreateOrderActivity create = App.follow(page, BuyTimeCreateOrderActivity.class);
		App.type(create, R.id.deposit_edit, "30");
		// The create form's request carries the stale session; the answer asks to log in again,
		// and its positive button starts login.
		App.click(create, R.id.add);
		App.answer(true);
		App.waitFor("the answer", () -> "请重新登陆".equals(title()));
		App.answer(true);
		started(create, LoginActivity.class);
		// The fresh session's account has no orders, so the stale request made none.
		assertEquals(0, data("/api1/personal/index?sessionid=" + fresh).getInt("order_count"));

		JSONObject created = data("/api1/main/add_order/new?pre_pay=30&remark=&seller_id=" + seller.uid + "&sessionid="
				+ fresh);
		// The pay screen opened directly for an order made with the fresh session still loads with
		// the stale stored session and asks to log in again.
		BuyTimeActivity buy = App.open(BuyTimeActivity.class, new Intent().putExtra("seller_name", "蒋师傅")
				.putExtra("seller_id", seller.uid).putExtra("order_id", created.getString("order_id"))
				.putExtra("order_code", created.getString("order_code")).putExtra("money", "30.00")
				.putExtra("remark", "").putExtra("pay_type", 0));
		App.waitFor("the answer", () -> "请重新登陆".equals(title()));
		App.answer(true);
		started(buy, LoginActivity.class);
	}
}

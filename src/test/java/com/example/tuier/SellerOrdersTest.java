/*
 * Seller-side order screens are driven here through Robolectric against the backend: each test
 * creates a seller and a buyer, places orders in chosen states with order(buyer, seller, price,
 * state), switches the app to the seller with useApp, and then opens the manager, a list or a
 * detail. Assertions check both what the screens show (rows, tab labels, fragments, toasts,
 * dialogs) and what the backend then holds for the order. The static helpers build on each other:
 * list opens a list activity, tab finds a pager page inside it, rows reads that page's orders, and
 * detail opens an order from the first tab.
 */
package com.example.tuier;

import static com.example.tuier.BuyerOrdersTest.confirm;
import static com.example.tuier.BuyerOrdersTest.order;
import static com.example.tuier.BuyerOrdersTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Adapter;

import com.example.item.SellerOrderItem;
import com.example.order_detail.PersonalOrderCanceledFragment;
import com.example.order_detail.PersonalOrderUnrefundFragment;
import com.example.order_detail.SellerOrderCanceledFragment;
import com.example.order_detail.SellerOrderCommentedFragment;
import com.example.order_detail.SellerOrderNotPaidFragment;
import com.example.order_detail.SellerOrderPaidFragment;
import com.example.order_detail.SellerOrderQuickPayFailFragment;
import com.example.order_detail.SellerOrderQuickPaySuccessFragment;
import com.example.order_detail.SellerOrderRefundingFragment;
import com.example.order_detail.SellerOrderSettledFragment;
import com.example.order_detail.SellerOrderUnrefundFragment;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * A seller's orders: the lists and their tabs, the detail of each state, the remark, refunds, finishing an order,
 * and calling or chatting with the buyer. Orders come from a buyer of the test's own through the backend's API.
 */
@RunWith(RobolectricTestRunner.class)
public class SellerOrdersTest {

	/**
	 * Runs after each test, so a test whose own assertions pass still fails if App.cleartext() has
	 * collected any text.
	 */
	@After
	public void noSessionIdOrPasswordInCleartext() throws Exception {
		assertEquals("", App.cleartext());
	}

	/** The orders a list (under the root) shows, without its footer. */
	static List<SellerOrderItem> rows(View root) {
		List<SellerOrderItem> rows = new ArrayList<>();
		// A null root (page not created yet) or a missing list gives an empty result instead of an
		// exception, so waitFor conditions can poll before the fragment's view exists.
		PullToRefreshListView view = root == null ? null : root.findViewById(R.id.seller_order_list);
		Adapter adapter = view == null ? null : view.getRefreshableView().getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			// Rows that are not SellerOrderItem are skipped, and so is type 11, which is how the
			// footer the method comment mentions is left out.
			if (adapter.getItem(i) instanceof SellerOrderItem && ((SellerOrderItem) adapter.getItem(i)).getType() != 11) {
				rows.add((SellerOrderItem) adapter.getItem(i));
			}
		}
		return rows;
	}

	/** The list on a tab of the seller's order lists. */
	static View tab(SellerOrderListActivity list, int page) {
		// This is the tag the support FragmentPagerAdapter gives its pages; a page the pager has
		// not created yet has no fragment, so null is returned.
		Fragment tab = list.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpage + ":" + page);
		return tab == null ? null : tab.getView();
	}

	/**
	 * quick picks the quick-pay entry over the deposit entry, and the list returned is the
	 * activity that click started.
	 */
	static SellerOrderListActivity list(boolean quick) {
		SellerOrderManagerActivity manager = App.open(SellerOrderManagerActivity.class);
		App.click(manager, quick ? R.id.quick_pay_order_layout : R.id.deposit_order_layout);
		return App.follow(manager, SellerOrderListActivity.class);
	}

	/** Opens the order's detail from the seller's list of all orders (or the quick list), as a tap on its row does. */
	static ActivityController<SellerOrderDetailActivity> detail(String orderId, boolean quick) {
		// Each call opens a fresh manager and list, so every detail a test opens sits on a list of
		// its own.
		SellerOrderListActivity list = list(quick);
		// The tab is passed as a lambda, so it is looked up again each time tap calls it instead
		// of once, before the page exists.
		BuyerOrdersTest.tap(() -> tab(list, 0), R.id.seller_order_list,
				o -> o instanceof SellerOrderItem && orderId.equals(((SellerOrderItem) o).getOrderId()));
		// The controller is returned, not just the activity, so callers can drive the detail's
		// lifecycle later, as comeBack does.
		return App.built(Robolectric.buildActivity(SellerOrderDetailActivity.class, shadowOf(list).getNextStartedActivity()).setup());
	}

	/** Brings the detail back to the front after the screen it started has finished, as the system does. */
	static void comeBack(ActivityController<SellerOrderDetailActivity> detail) {
		// The order mirrors a stopped activity returning to the front: onRestart only follows
		// onStop, and the tests then expect the detail to show what the closed screen saved.
		detail.pause().stop().restart().start().resume();
	}

	@Test
	public void listsAllPaidRefundAndDoneTabsWithCountsAndPages() throws Exception {
		// Nine not_paid plus paid, refunding and settled make twelve deposit orders; the quick
		// paid one appears only in the quick list.
		User seller = new User().seller("王师傅"), buyer = new User();
		for (int i = 1; i <= 9; i++) {
			order(buyer, seller, i, "not_paid");
		}
		String paid = order(buyer, seller, 10, "paid"), refunding = order(buyer, seller, 11, "refunding");
		String settled = order(buyer, seller, 12, "settled");
		order(buyer, seller, 13, "quick paid");
		seller.useApp();
		SellerOrderListActivity list = list(false);
		// The first page holds ten of the twelve, and settled, the last deposit order created, is
		// expected at its top.
		App.waitFor("the first page", () -> rows(tab(list, 0)).size() == 10);
		assertEquals(settled, rows(tab(list, 0)).get(0).getOrderId());
		// The tab labels carry counts: one paid order and one refunding.
		assertTrue(App.texts(list), App.texts(list).contains("已托管(1)\n申请取消(1)"));
		// Pulling up loads the remaining two, bringing the list to twelve.
		BuyerOrdersTest.pullUp(tab(list, 0).findViewById(R.id.seller_order_list));
		App.waitFor("the second page", () -> rows(tab(list, 0)).size() == 12);

		int[] tabs = {R.id.order_paid, R.id.order_apply_cancel, R.id.order_finished};
		String[] shown = {paid, refunding, settled};
		for (int i = 0; i < 3; i++) {
			App.click(list, tabs[i]);
			// Page is i + 1 because page 0 is the all-orders tab; each later tab must hold exactly
			// its one order, settled being the one on the done tab.
			int page = i + 1;
			App.waitFor("tab " + page, () -> rows(tab(list, page)).size() == 1);
			assertEquals(shown[i], rows(tab(list, page)).get(0).getOrderId());
		}

		SellerOrderListActivity quick = list(true);
		App.waitFor("the quick order", () -> rows(tab(quick, 0)).size() == 1);
		// The quick list hides the option layout; its row shows status, buyer mobile and ￥13.00.
		assertEquals(View.GONE, quick.findViewById(R.id.option_layout).getVisibility());
		assertTrue(App.texts(quick).contains("付款成功\n" + buyer.mobile + "\n￥13.00"));

		// performClick and stepUntil the loading dialog shows make the rotation happen while the
		// paid tab's request is still in flight; the rotated activity must still end up with the
		// one paid row on page 1.
		list.findViewById(R.id.order_paid).performClick();
		App.stepUntil("the paid tab loading", () -> App.dialog().isShowing());
		SellerOrderListActivity rotated = App.rotate(list);
		App.waitFor("the paid tab after a rotation", () -> rows(tab(rotated, 1)).size() == 1);
		assertEquals(paid, rows(tab(rotated, 1)).get(0).getOrderId());
	}

	@Test
	public void detailShowsTheFragmentOfEachState() throws Exception {
		User seller = new User().seller("王师傅"), buyer = new User();
		// states and shown are parallel arrays of twelve: finished maps to the paid fragment, and
		// cancled, refunded and refused all map to the canceled fragment.
		String[] states = {"not_paid", "paid", "finished", "settled", "commented", "refunding", "unrefund", "cancled",
				"refunded", "refused", "quick not_paid", "quick paid"};
		Class<? extends Fragment>[] shown = new Class[] {SellerOrderNotPaidFragment.class, SellerOrderPaidFragment.class,
				SellerOrderPaidFragment.class, SellerOrderSettledFragment.class, SellerOrderCommentedFragment.class,
				SellerOrderRefundingFragment.class, SellerOrderUnrefundFragment.class, SellerOrderCanceledFragment.class,
				SellerOrderCanceledFragment.class, SellerOrderCanceledFragment.class,
				SellerOrderQuickPayFailFragment.class, SellerOrderQuickPaySuccessFragment.class};
		String[] ids = new String[states.length];
		for (int i = 0; i < states.length; i++) {
			// Prices are 10 + i, so state i expects ￥(10 + i).00, e.g. settled at i = 3 shows
			// ￥13.00.
			ids[i] = order(buyer, seller, 10 + i, states[i]);
		}
		seller.useApp();
		for (int i = 0; i < states.length; i++) {
			// States starting with quick are opened from the quick list, the rest from the deposit
			// list.
			SellerOrderDetailActivity detail = detail(ids[i], states[i].startsWith("quick")).get();
			shows(detail, shown[i]);
			assertTrue(states[i], App.texts(detail).contains(buyer.mobile));
			assertTrue(states[i], App.texts(detail).contains("￥" + (10 + i) + ".00"));
			// After a rotation the new activity must still show the buyer's mobile.
			detail = App.rotate(detail);
			assertTrue(states[i], App.texts(detail).contains(buyer.mobile));
		}
	}

	@Test
	public void aDroppedSessionShowsTheListsErrorAndEndsTheProgressOfACancel() throws Exception {
		User seller = new User().seller("王师傅"), buyer = new User();
		String id = order(buyer, seller, 50, "paid");
		seller.useApp();
		SellerOrderDetailActivity detail = detail(id, false).get();
		shows(detail, SellerOrderPaidFragment.class);
		// Logging the seller in again through the API, outside the app, is how this test drops the
		// app's session: the list then answers 请先登陆 and the cancel 网络不给力！.
		App.api("/api1/login?mobile=" + seller.mobile + "&pwd=123456");
		list(false);
		App.waitFor("the list's error", () -> "请先登陆".equals(App.toast()));
		App.click(detail, R.id.cancel_order);
		confirm();
		App.waitFor("the cancel's error", () -> "网络不给力！".equals(App.toast()));
		// The cancel's progress dialog must be closed after the failure, and the order left paid.
		assertFalse(App.dialog().isShowing());
		assertEquals("paid", buyer.order(id).getString("status"));
	}

	@Test
	public void anOrderCanceledAsTheScreenRotatesIsCanceled() throws Exception {
		User seller = new User().seller("王师傅"), buyer = new User();
		String paid = order(buyer, seller, 50, "paid"), refunding = order(buyer, seller, 30, "refunding");
		seller.useApp();
		SellerOrderDetailActivity detail = detail(paid, false).get();
		shows(detail, SellerOrderPaidFragment.class);
		App.click(detail, R.id.cancel_order);
		App.dialog().findViewById(R.id.positiveButton).performClick();
		// The rotation comes once the cancel is answered, while the detail reloads; settle then
		// lets the remaining work finish before the backend is checked.
		App.stepUntil("the cancel answered, the detail reloading", () -> "已取消订单".equals(App.toast()));
		App.rotate(detail);
		App.settle(1000);
		assertEquals("refunded", buyer.order(paid).getString("status"));

		detail = detail(refunding, false).get();
		shows(detail, SellerOrderRefundingFragment.class);
		App.click(detail, R.id.agree);
		App.dialog().findViewById(R.id.positiveButton).performClick();
		// Here the rotation comes while the agreement's dialog is still showing, and the order
		// must still end up refunded.
		App.stepUntil("the agreement sent", () -> App.dialog().isShowing());
		App.rotate(detail);
		App.settle(1000);
		assertEquals("refunded", buyer.order(refunding).getString("status"));
	}

	@Test
	public void addsARemarkThatTheDetailThenShows() throws Exception {
		User seller = new User().seller("王师傅"), buyer = new User();
		String id = order(buyer, seller, 50, "paid");
		seller.useApp();
		ActivityController<SellerOrderDetailActivity> detail = detail(id, false);
		shows(detail.get(), SellerOrderPaidFragment.class);
		App.click(detail.get(), R.id.seller_remark_layout);
		AddRemarkActivity remark = App.follow(detail.get(), AddRemarkActivity.class);
		App.type(remark, R.id.remark_edit, "下午三点上门");
		App.click(remark, R.id.save);
		App.waitFor("the remark", remark::isFinishing);
		assertEquals("下午三点上门", seller.order(id).getString("seller_remark"));
		// The detail is still stopped behind the remark screen, so it is brought back before its
		// text is checked.
		comeBack(detail);
		App.waitFor("the detail again", () -> App.texts(detail.get()).contains("我的备注\n下午三点上门"));
	}

	@Test
	public void refusesOneRefundAndAgreesToAnotherWhichTheBuyerThenSees() throws Exception {
		User seller = new User().seller("王师傅"), buyer = new User();
		String refused = order(buyer, seller, 50, "refunding"), agreed = order(buyer, seller, 30, "refunding");
		seller.useApp();
		SellerOrderDetailActivity detail = detail(refused, false).get();
		shows(detail, SellerOrderRefundingFragment.class);
		App.click(detail, R.id.refuse);
		// Refusing turns the order to unrefund; agreeing to the other turns it to refunded and
		// shows the canceled fragment.
		confirm();
		shows(detail, SellerOrderUnrefundFragment.class);
		assertEquals("unrefund", seller.order(refused).getString("status"));

		detail = detail(agreed, false).get();
		shows(detail, SellerOrderRefundingFragment.class);
		App.click(detail, R.id.agree);
		confirm();
		shows(detail, SellerOrderCanceledFragment.class);
		assertEquals("已同意取消交易！", App.toast());
		assertEquals("refunded", seller.order(agreed).getString("status"));

		// The same orders are then checked from the buyer's side, including the buyer's balance
		// after the refund.
		buyer.useApp();
		shows(BuyerOrdersTest.detail(refused), PersonalOrderUnrefundFragment.class);
		PersonalOrderDetailActivity buyers = BuyerOrdersTest.detail(agreed);
		shows(buyers, PersonalOrderCanceledFragment.class);
		assertTrue(App.texts(buyers).contains("交易已取消\n已退还托管订金"));
		assertEquals("35.00", buyer.balance());
	}

	@Test
	public void finishesAPaidOrderFromItsDetail() throws Exception {
		User seller = new User().seller("王师傅"), buyer = new User();
		String id = order(buyer, seller, 50, "paid");
		seller.useApp();
		ActivityController<SellerOrderDetailActivity> detail = detail(id, false);
		shows(detail.get(), SellerOrderPaidFragment.class);
		App.click(detail.get(), R.id.finish_order);
		SellerFinishOrderActivity finish = App.follow(detail.get(), SellerFinishOrderActivity.class);
		// The finish screen starts from the order's price of 50; the seller raises it to 80 with a
		// remark.
		assertTrue(App.texts(finish).contains("50"));
		App.type(finish, R.id.money_edit, "80");
		App.type(finish, R.id.remark_edit, "多做了一小时");
		App.click(finish, R.id.finish_order);
		App.waitFor("the finish", finish::isFinishing);
		JSONObject order = seller.order(id);
		assertEquals("finished", order.getString("status"));
		// The backend keeps the new total as 80.00 and the finish remark as the seller remark.
		assertEquals("80.00", order.getString("total_price"));
		assertEquals("多做了一小时", order.getString("seller_remark"));
		comeBack(detail);
		App.waitFor("the detail again", () -> App.texts(detail.get()).contains("多做了一小时"));
		// A finished order still shows the paid fragment, and the paid tab lists it with 订金已托管.
		shows(detail.get(), SellerOrderPaidFragment.class);

		SellerOrderListActivity list = list(false);
		App.click(list, R.id.order_paid);
		App.waitFor("the paid tab", () -> rows(tab(list, 1)).size() == 1);
		assertTrue(App.texts(tab(list, 1)).contains("订金已托管"));
	}

	@Test
	public void callsOrChatsWithTheBuyerFromTheDetail() throws Exception {
		User seller = new User().seller("王师傅"), buyer = new User();
		String id = order(buyer, seller, 50, "paid");
		seller.useApp();
		SellerOrderDetailActivity detail = detail(id, false).get();
		shows(detail, SellerOrderPaidFragment.class);
		App.click(detail, R.id.call_phone_layout);
		Intent dial = shadowOf(detail).getNextStartedActivity();
		// The call opens the dialer with the buyer's number rather than placing the call.
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + buyer.mobile, dial.getDataString());

		App.click(detail, R.id.call_msg_layout);
		// Opening the chat stores the buyer's id and mobile in the other_info preferences before
		// the chat screen, which then shows that mobile.
		SharedPreferences partner = RuntimeEnvironment.getApplication().getSharedPreferences("other_info", 0);
		assertEquals(buyer.uid, partner.getString("other_id", ""));
		assertEquals(buyer.mobile, partner.getString("other_mobile", ""));
		ChatActivity chat = App.follow(detail, ChatActivity.class);
		assertTrue(App.texts(chat).contains(buyer.mobile));
	}
}

/*
 * Checks the buyer's order screens end to end against the running backend. Each test builds its
 * orders with order(), which calls the backend's add, pay, finish, settle, comment, refund and
 * cancel endpoints through User in the order a real order passes through them, and asserts the
 * status reached. The buyer then uses the app, and the helpers open the deposit list from the
 * order manager, tap a row to reach the detail, wait for the state's fragment and press its
 * buttons, answering the confirmation dialog with confirm(). After each test PayTask is set back
 * to not paying, and no session id or password may have gone over plain http.
 */
package com.example.tuier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;

import com.alipay.sdk.app.PayTask;
import com.example.item.PersonalOrderItem;
import com.example.order_detail.PersonalOrderCanceledFragment;
import com.example.order_detail.PersonalOrderCommentedFragment;
import com.example.order_detail.PersonalOrderNotPaidFragment;
import com.example.order_detail.PersonalOrderPaidFragment;
import com.example.order_detail.PersonalOrderRefundingFragment;
import com.example.order_detail.PersonalOrderToCommentFragment;
import com.example.order_detail.PersonalOrderUnrefundFragment;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A buyer's orders: the lists, the detail of each state, settling, the last payment, cancel, refund, re-order and
 * comment. Each test makes its own buyer and seller and takes orders to their states through the backend's API.
 */
@RunWith(RobolectricTestRunner.class)
public class BuyerOrdersTest {

	/**
	 * An order from the buyer to the seller, taken through the backend to the state ("quick paid" for a quick order
	 * settles at once, as paying one does); returns its id.
	 */
	static String order(User buyer, User seller, int deposit, String state) throws Exception {
		// A "quick " prefix picks the quick add_order endpoint; the prefix is then dropped so the
		// rest of the method compares only the bare state.
		boolean quick = state.startsWith("quick ");
		state = state.replace("quick ", "");
		JSONObject o = buyer.call((quick ? "/api1/main/add_order?if_quick=true&" : "/api1/main/add_order/new?")
				+ "seller_id=" + seller.uid + "&pre_pay=" + deposit + "&remark=");
		String id = o.getString("order_id"), code = o.getString("order_code");
		// Cancel and refuse end the chain here: neither tops up nor pays, and none of the later
		// branches match these two states.
		if (state.equals("cancled")) {
			buyer.call("/api1/main/cancel_order?order_code=" + code);
		} else if (state.equals("refused")) {
			buyer.call("/api1/personal/refuse_order/" + id);
		} else if (!state.equals("not_paid")) {
			// Every state other than not_paid, cancled and refused first tops the buyer up by
			// exactly the deposit and pays it from the balance, so e.g. "refunded" passes through
			// paid on its way.
			buyer.topUp(deposit);
			buyer.call("/api1/main/buy_order_by_fee/" + id);
		}
		// The seller finishes at deposit + 30, so an order with a 50 deposit ends at 80 and 30 is
		// still owed when the buyer settles.
		if (state.equals("finished")) {
			seller.call("/api1/seller/finish_order?order_id=" + id + "&total_price=" + (deposit + 30) + "&remark=");
		}
		// A quick order is settled as soon as it is paid, so complete_order is called for escrow
		// orders only.
		if (state.matches("settled|commented") && !quick) {
			buyer.call("/api1/personal/complete_order?order_code=" + code);
		}
		if (state.equals("commented")) {
			buyer.call("/api1/personal/comment_order?order_id=" + id + "&star=good&message=" + URLEncoder.encode("准时又细心", "UTF-8"));
		}
		// refunding, unrefund and refunded all begin with the buyer's refund application; the
		// seller then agrees (refunded) or refuses (unrefund).
		if (state.matches("refunding|unrefund|refunded")) {
			buyer.call("/api1/personal/apply_refund/" + id);
		}
		if (state.matches("unrefund|refunded")) {
			seller.call("/api1/seller/" + (state.equals("refunded") ? "agree" : "refuse") + "_refund/" + id);
		}
		// The backend's status must equal the state asked for, except that a quick paid order
		// reads "settled"; "quick not_paid" must still read "not_paid".
		assertEquals(quick && state.equals("paid") ? "settled" : state, buyer.order(id).getString("status"));
		return id;
	}

	/** The orders a list shows, without its footer. */
	static List<PersonalOrderItem> rows(Activity list) {
		List<PersonalOrderItem> rows = new ArrayList<>();
		PullToRefreshListView view = list.findViewById(R.id.order_list);
		// A screen with no list or no adapter yet gives an empty result instead of failing, so
		// waitFor can poll this before the first page arrives.
		Adapter adapter = view == null ? null : view.getRefreshableView().getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			// Items of type 11 are left out, so the size counts orders only.
			if (adapter.getItem(i) instanceof PersonalOrderItem && ((PersonalOrderItem) adapter.getItem(i)).getType() != 11) {
				rows.add((PersonalOrderItem) adapter.getItem(i));
			}
		}
		return rows;
	}

	/** Taps the first row of the list (under the root) that matches, once the list shows it. */
	static void tap(Supplier<View> root, int listId, Predicate<Object> row) {
		// The index lives in a one-element array because the lambda cannot assign a local; -1
		// means no match yet.
		int[] at = {-1};
		App.waitFor("the row", () -> {
			// The root and the list are looked up on each poll, since the screen may still be
			// building its views.
			PullToRefreshListView list = root.get() == null ? null : root.get().findViewById(listId);
			Adapter adapter = list == null ? null : list.getRefreshableView().getAdapter();
			// A non-match writes -1 back, so at[0] turns non-negative only on a hit, and the loop
			// condition then stops at that first match.
			for (int i = 0; adapter != null && i < adapter.getCount() && at[0] < 0; i++) {
				at[0] = row.test(adapter.getItem(i)) ? i : -1;
			}
			return at[0] >= 0;
		});
		((PullToRefreshListView) root.get().findViewById(listId)).getRefreshableView().performItemClick(null, at[0], 0);
	}

	/** Opens the buyer's list of deposit orders from the order manager, as a tap on its row does. */
	private static PersonalOrderListActivity depositList() {
		PersonalOrderManagerActivity manager = App.open(PersonalOrderManagerActivity.class);
		// Clicking the deposit row makes the manager start the list screen, which follow() then
		// builds from the started intent.
		App.click(manager, R.id.deposit_order_layout);
		return App.follow(manager, PersonalOrderListActivity.class);
	}

	/** Opens the order's detail from the buyer's list, as a tap on its row does. */
	static PersonalOrderDetailActivity detail(String orderId) {
		PersonalOrderListActivity list = depositList();
		// The tap waits until the row with this order id is shown, which may need the list's first
		// request to answer.
		tap(list.getWindow()::getDecorView, R.id.order_list, o -> o instanceof PersonalOrderItem && orderId.equals(((PersonalOrderItem) o).getOrderId()));
		return App.follow(list, PersonalOrderDetailActivity.class);
	}

	/** Presses the positive button of the confirmation dialog, once it shows. */
	static void confirm() {
		// The dialog must be showing and carry a positiveButton, so a progress dialog that happens
		// to be latest does not count.
		App.waitFor("a dialog", () -> App.dialog() != null && App.dialog().isShowing()
				&& App.dialog().findViewById(R.id.positiveButton) != null);
		App.answer(true);
	}

	/** Follows the screen that the given one starts next, once it has started it. */
	static <T extends Activity> T next(Activity from, Class<T> screen) {
		// peekNextStartedActivity leaves the intent in place so that follow() can still take it.
		App.waitFor(screen.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
		return App.follow(from, screen);
	}

	/** Pulls the list up for its next page, as the pull-to-refresh view does when the user drags its end. */
	@SuppressWarnings("unchecked")
	static void pullUp(PullToRefreshListView list) throws Exception {
		// Pulling up is offered only while the mode is BOTH; once a page comes back short the list
		// drops to PULL_FROM_START, as the first test checks.
		assertEquals(Mode.BOTH, list.getMode());
		// No drag gesture runs under Robolectric, so the pull-to-refresh view's listener field is
		// read by reflection and its pull-up callback called directly.
		Field listener = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
		listener.setAccessible(true);
		((PullToRefreshBase.OnRefreshListener2<ListView>) listener.get(list)).onPullUpToRefresh(list);
	}

	/** Waits until the detail shows the fragment of the class. */
	static void shows(FragmentActivity detail, Class<? extends Fragment> fragment) {
		App.waitFor(fragment.getSimpleName(), () -> {
			// The fragment must be the exact class in order_layout and have its view, since the
			// detail swaps fragments as the state changes.
			Fragment shown = detail.getSupportFragmentManager().findFragmentById(R.id.order_layout);
			return shown != null && shown.getClass() == fragment && shown.getView() != null;
		});
	}

	@After
	public void payTaskUnpaid() {
		PayTask.setPays(false);
	}

	@After
	public void noSessionIdOrPasswordInCleartext() throws Exception {
		// App.cleartext() deletes the file it reads, so each test sees only the requests made
		// during it.
		assertEquals("", App.cleartext());
	}

	@Test
	public void listsPageByTenAndKeepQuickOrdersApart() throws Exception {
		User seller = new User().seller("王师傅"), buyer = new User();
		// Deposits 1 to 11 tell the rows apart: the list shows newest first, so the first row has
		// 11.00 and the eleventh, on the second page, has 1.00.
		for (int i = 1; i <= 11; i++) {
			order(buyer, seller, i, "not_paid");
		}
		// The quick order must stay out of the deposit list, which is why the two pages add up to
		// 11 rows and not 12.
		order(buyer, seller, 3, "quick not_paid");
		buyer.useApp();
		PersonalOrderManagerActivity manager = App.open(PersonalOrderManagerActivity.class);
		App.click(manager, R.id.deposit_order_layout);
		PersonalOrderListActivity list = App.follow(manager, PersonalOrderListActivity.class);
		App.waitFor("the first page", () -> rows(list).size() == 10);
		assertTrue(App.texts(list), App.texts(list).contains("订金未托管\n王师傅\n￥11.00\n支付并托管"));
		pullUp(list.findViewById(R.id.order_list));
		// The second page holds one order, fewer than ten, so the list switches to PULL_FROM_START
		// and offers no further pull-up.
		App.waitFor("the second page", () -> rows(list).size() == 11);
		assertEquals("1.00", rows(list).get(10).getPrePay());
		assertEquals(Mode.PULL_FROM_START, App.<PullToRefreshListView>view(list, R.id.order_list).getMode());

		// The manager screen is still open, so its quick-pay row can be clicked after the deposit
		// list was followed.
		App.click(manager, R.id.quick_pay_order_layout);
		PersonalOrderListActivity quick = App.follow(manager, PersonalOrderListActivity.class);
		App.waitFor("the quick order", () -> rows(quick).size() == 1);
		assertTrue(App.texts(quick).contains("结算记录\n付款失败\n王师傅\n￥3.00\n重新付款"));
		// The rebuilt list must load its one quick order again on its own.
		PersonalOrderListActivity rotated = App.rotate(quick);
		App.waitFor("the quick order after a rotation", () -> rows(rotated).size() == 1);
		assertEquals("3.00", rows(rotated).get(0).getPrePay());
	}

	@Test
	public void aFullSecondPageLeavesTheThirdToPullUp() throws Exception {
		User seller = new User().seller("王师傅"), buyer = new User();
		// 21 orders fill the first two pages with 10 each; a full second page keeps the mode at
		// BOTH, which pullUp asserts before the third pull brings the last order.
		for (int i = 1; i <= 21; i++) {
			order(buyer, seller, i, "not_paid");
		}
		buyer.useApp();
		PersonalOrderListActivity list = depositList();
		App.waitFor("the first page", () -> rows(list).size() == 10);
		pullUp(list.findViewById(R.id.order_list));
		App.waitFor("the second page", () -> rows(list).size() == 20);
		pullUp(list.findViewById(R.id.order_list));
		App.waitFor("the third page", () -> rows(list).size() == 21);
	}

	@Test
	public void detailShowsTheFragmentOfEachState() throws Exception {
		User seller = new User().seller("王师傅"), buyer = new User();
		// Deposits of 10 + i give each state's order its own amount, e.g. "cancled" at index 7
		// shows 17.00.
		String[] states = {"not_paid", "paid", "finished", "settled", "commented", "refunding", "unrefund", "cancled",
				"refunded", "refused"};
		// finished still shows the paid fragment, settled shows the one to comment, and cancled,
		// refunded and refused all share the canceled fragment.
		Class<? extends Fragment>[] shown = new Class[] {PersonalOrderNotPaidFragment.class, PersonalOrderPaidFragment.class,
				PersonalOrderPaidFragment.class, PersonalOrderToCommentFragment.class, PersonalOrderCommentedFragment.class,
				PersonalOrderRefundingFragment.class, PersonalOrderUnrefundFragment.class,
				PersonalOrderCanceledFragment.class, PersonalOrderCanceledFragment.class, PersonalOrderCanceledFragment.class};
		String[] ids = new String[states.length];
		for (int i = 0; i < states.length; i++) {
			ids[i] = order(buyer, seller, 10 + i, states[i]);
		}
		buyer.useApp();
		for (int i = 0; i < states.length; i++) {
			PersonalOrderDetailActivity detail = detail(ids[i]);
			shows(detail, shown[i]);
			assertTrue(states[i], App.texts(detail).contains(buyer.order(ids[i]).getString("order_code")));
			assertTrue(states[i], App.texts(detail).contains("￥" + (10 + i) + ".00"));
			// Rotation rebuilds the fragment through its empty constructor, and the order code
			// must still show afterwards.
			detail = App.rotate(detail);
			assertTrue(states[i], App.texts(detail).contains(buyer.order(ids[i]).getString("order_code")));
		}
	}

	@Test
	public void settlesByBalanceFromTheDetailThenOpensTheCommentScreen() throws Exception {
		User seller = new User().seller("王师傅"), buyer = new User();
		String id = order(buyer, seller, 50, "paid");
		buyer.useApp();
		PersonalOrderDetailActivity detail = detail(id);
		shows(detail, PersonalOrderPaidFragment.class);
		// The order is paid but never finished by the seller, so it settles at its 50 deposit, the
		// amount the settled and comment screens show.
		App.click(detail, R.id.finish);
		confirm();
		BalanceEnoughActivity settled = next(detail, BalanceEnoughActivity.class);
		assertTrue(App.texts(settled).contains("已从您的余额中扣除\n￥50.0"));
		assertEquals("settled", buyer.order(id).getString("status"));
		assertEquals("55.00", seller.balance());
		// go_home from the settled screen leads to the comment screen for this order.
		App.click(settled, R.id.go_home);
		assertTrue(App.texts(App.follow(settled, OrderCommentActivity.class)).contains("王师傅\n￥50.00"));
	}

	@Test
	public void settlingFromTheListReturnsWhatTheSellerDidNotUse() throws Exception {
		User seller = new User().seller("王师傅"), buyer = new User();
		String id = order(buyer, seller, 50, "paid");
		// The seller finishes at 30 against a 50 deposit, so settling gives 50 − 30 = 20 back to
		// the buyer.
		seller.call("/api1/seller/finish_order?order_id=" + id + "&total_price=30&remark=");
		buyer.useApp();
		PersonalOrderListActivity list = depositList();
		App.waitFor("the order", () -> rows(list).size() == 1);
		ListView rows = App.<PullToRefreshListView>view(list, R.id.order_list).getRefreshableView();
		// The order sits at adapter position 1, after the list's leading item; the view the
		// adapter builds for it carries the same finish button as the shown row.
		rows.getAdapter().getView(1, null, rows).findViewById(R.id.finish).performClick();
		confirm();
		BalanceEnoughActivity settled = next(list, BalanceEnoughActivity.class);
		assertTrue(App.texts(settled).contains("已退还预付款\n￥20.00"));
		assertEquals("settled", buyer.order(id).getString("status"));
		assertEquals("25.00", buyer.balance());
		assertEquals("35.00", seller.balance());
	}

	@Test
	public void settlesByAlipayWhenTheBalanceFallsShort() throws Exception {
		User seller = new User().seller("王师傅"), buyer = new User();
		// finished means the seller charged 80 (deposit 50 + 30), so 30 is still owed; the dialog
		// asks for what the balance leaves of it, 25.00, and the balance ends at 0.00.
		String id = order(buyer, seller, 50, "finished");
		buyer.useApp();
		PersonalOrderDetailActivity detail = detail(id);
		shows(detail, PersonalOrderPaidFragment.class);
		App.click(detail, R.id.finish);
		confirm();
		App.waitFor("the short-balance dialog", () -> App.texts(App.dialog().getWindow().getDecorView()).contains("还需支付￥25.00"));
		// PayTask pays only from here on, so the short part is paid when the dialog's positive
		// button is pressed.
		PayTask.setPays(true);
		confirm();
		OrderCommentActivity comment = next(detail, OrderCommentActivity.class);
		assertEquals(id, comment.getIntent().getStringExtra("order_id"));
		assertEquals("settled", buyer.order(id).getString("status"));
		assertEquals("0.00", buyer.balance());
		assertEquals("85.00", seller.balance());
	}

	@Test
	public void paysTheRestThroughTheLastPaymentScreen() throws Exception {
		User seller = new User().seller("王师傅"), buyer = new User();
		String id = order(buyer, seller, 50, "paid");
		// With 20 topped up the pay screen shows 25.00; paying 20 more takes the order to 70.00
		// (deposit 50 + 20) and leaves 5.00.
		buyer.topUp(20);
		buyer.useApp();
		PersonalOrderDetailActivity detail = detail(id);
		shows(detail, PersonalOrderPaidFragment.class);
		App.click(detail, R.id.pay_last);
		PersonalOrderLastPayActivity last = App.follow(detail, PersonalOrderLastPayActivity.class);
		assertTrue(App.texts(last).contains("王师傅"));
		App.type(last, R.id.last_pay_edit, "20");
		App.click(last, R.id.submit);
		BuyTimeActivity pay = App.follow(last, BuyTimeActivity.class);
		// The last-payment screen must start the pay screen with pay_for 2; -1 marks the extra as
		// missing.
		assertEquals(2, pay.getIntent().getIntExtra("pay_for", -1));
		App.waitFor("the balance", () -> App.texts(pay).contains("￥25.00"));
		App.click(pay, R.id.pay_by_balance_layout);
		App.click(pay, R.id.pay);
		confirm();
		App.waitFor("the success page", () -> App.texts(pay).contains("付款成功"));
		JSONObject order = buyer.order(id);
		assertEquals("settled", order.getString("status"));
		assertEquals("70.00", order.getString("total_price"));
		assertEquals("5.00", buyer.balance());
	}

	@Test
	public void cancelsANotPaidOrder() throws Exception {
		User seller = new User().seller("王师傅"), buyer = new User();
		String id = order(buyer, seller, 50, "not_paid");
		buyer.useApp();
		PersonalOrderDetailActivity detail = detail(id);
		shows(detail, PersonalOrderNotPaidFragment.class);
		// Cancelling asks no confirmation; the detail switches straight to the canceled fragment.
		App.click(detail, R.id.cancel_button);
		shows(detail, PersonalOrderCanceledFragment.class);
		assertEquals("订单已取消！", App.toast());
		assertEquals("cancled", buyer.order(id).getString("status"));
	}

	@Test
	public void appliesForARefundThenWithdrawsIt() throws Exception {
		User seller = new User().seller("王师傅"), buyer = new User();
		String id = order(buyer, seller, 50, "paid");
		buyer.useApp();
		PersonalOrderDetailActivity detail = detail(id);
		shows(detail, PersonalOrderPaidFragment.class);
		App.click(detail, R.id.refund);
		confirm();
		shows(detail, PersonalOrderRefundingFragment.class);
		assertEquals("refunding", buyer.order(id).getString("status"));
		// cancel_text on the refunding fragment withdraws the application, which returns the order
		// to paid.
		App.click(detail, R.id.cancel_text);
		confirm();
		shows(detail, PersonalOrderPaidFragment.class);
		assertEquals("申请已取消！", App.toast());
		assertEquals("paid", buyer.order(id).getString("status"));
	}

	@Test
	public void aRefundWithdrawnAsTheScreenRotatesIsWithdrawn() throws Exception {
		User seller = new User().seller("王师傅"), buyer = new User();
		// Two refunding orders: one is rotated while the withdrawal request is still out, the
		// other once its answer has come and the detail is reloading.
		String sent = order(buyer, seller, 50, "refunding"), answered = order(buyer, seller, 30, "refunding");
		buyer.useApp();
		for (String id : new String[] {sent, answered}) {
			PersonalOrderDetailActivity detail = detail(id);
			shows(detail, PersonalOrderRefundingFragment.class);
			App.click(detail, R.id.cancel_text);
			// The button is pressed without idling the looper, so stepUntil can stop at exactly
			// the chosen point.
			App.dialog().findViewById(R.id.positiveButton).performClick();
			if (id.equals(sent)) {
				// stepUntil runs one task at a time, so the rotation happens while the progress
				// dialog is up and later tasks are still queued.
				App.stepUntil("the withdrawal sent", () -> App.dialog().isShowing());
			} else {
				App.stepUntil("the withdrawal answered, the detail reloading", () -> "申请已取消！".equals(App.toast()));
			}
			App.rotate(detail);
			// settle lets the old screen's pending work run out; the withdrawal must still have
			// reached the backend.
			App.settle(1000);
			assertEquals("paid", buyer.order(id).getString("status"));
		}
	}

	@Test
	public void anOrderSettledOrCanceledAsTheScreenRotatesIsSettledOrCanceled() throws Exception {
		User seller = new User().seller("王师傅"), buyer = new User();
		String[] states = {"unrefund", "paid", "not_paid"}, after = {"settled", "settled", "cancled"};
		Class<? extends Fragment>[] shown = new Class[] {PersonalOrderUnrefundFragment.class,
				PersonalOrderPaidFragment.class, PersonalOrderNotPaidFragment.class};
		// Only settling a paid order asks first; settling unrefund and cancelling not_paid send
		// their request on the click.
		int[] buttons = {R.id.finish, R.id.finish, R.id.cancel_button};
		String[] ids = new String[states.length];
		for (int i = 0; i < states.length; i++) {
			ids[i] = order(buyer, seller, 50, states[i]);
		}
		buyer.useApp();
		for (int i = 0; i < states.length; i++) {
			PersonalOrderDetailActivity detail = detail(ids[i]);
			shows(detail, shown[i]);
			detail.findViewById(buttons[i]).performClick();
			if (states[i].equals("paid")) {
				App.dialog().findViewById(R.id.positiveButton).performClick();
			}
			// The rotation comes right after the request goes out, with its answer still pending,
			// and the backend must still reach the after state.
			App.stepUntil("the request sent", () -> App.dialog().isShowing());
			App.rotate(detail);
			App.settle(1000);
			assertEquals(states[i], after[i], buyer.order(ids[i]).getString("status"));
		}

		// A separate buyer, so that its deposit list holds this one order alone, at position 1.
		User lister = new User();
		String listed = order(lister, seller, 50, "paid");
		lister.useApp();
		PersonalOrderListActivity list = depositList();
		App.waitFor("the order", () -> rows(list).size() == 1);
		ListView rows = App.<PullToRefreshListView>view(list, R.id.order_list).getRefreshableView();
		rows.getAdapter().getView(1, null, rows).findViewById(R.id.finish).performClick();
		App.waitFor("the question", () -> App.dialog().isShowing() && App.dialog().findViewById(R.id.positiveButton) != null);
		App.dialog().findViewById(R.id.positiveButton).performClick();
		App.stepUntil("the settling sent from the list", () -> App.dialog().isShowing());
		App.rotate(list);
		App.settle(1000);
		assertEquals("settled", lister.order(listed).getString("status"));
	}

	@Test
	public void reordersFromACanceledOrderWithItsDeposit() throws Exception {
		User seller = new User().seller("王师傅"), buyer = new User();
		String id = order(buyer, seller, 50, "cancled");
		buyer.useApp();
		PersonalOrderDetailActivity detail = detail(id);
		shows(detail, PersonalOrderCanceledFragment.class);
		// Re-ordering finishes the detail and opens the create form filled with the same seller
		// and the 50 deposit.
		App.click(detail, R.id.re_order_text);
		assertTrue(detail.isFinishing());
		BuyTimeCreateOrderActivity create = App.follow(detail, BuyTimeCreateOrderActivity.class);
		assertTrue(App.texts(create).contains("王师傅\n50"));
		App.click(create, R.id.add);
		confirm();
		BuyTimeActivity pay = next(create, BuyTimeActivity.class);
		// The new order is the first entry of page 1 of the buyer's list, and the pay screen must
		// have been started for it.
		JSONObject again = buyer.call("/api1/personal/order_list/new3?page=1").getJSONArray("order_list").getJSONObject(0);
		assertEquals(again.getString("order_id"), pay.getIntent().getStringExtra("order_id"));
		assertEquals("not_paid", again.getString("status"));
		assertEquals("50.00", again.getString("pre_pay"));
		assertEquals(seller.uid, again.getString("seller_id"));
	}

	@Test
	public void commentsWithAtLeastFiveCharactersAndAStar() throws Exception {
		User seller = new User().seller("王师傅"), buyer = new User();
		String id = order(buyer, seller, 50, "settled");
		buyer.useApp();
		PersonalOrderDetailActivity detail = detail(id);
		shows(detail, PersonalOrderToCommentFragment.class);
		App.click(detail, R.id.comment);
		OrderCommentActivity comment = App.follow(detail, OrderCommentActivity.class);
		// Four characters keep the comment button disabled; the seven-character text below enables
		// it.
		App.type(comment, R.id.comment_edit, "还不错啊");
		assertFalse(comment.findViewById(R.id.comment).isEnabled());
		App.type(comment, R.id.comment_edit, "准时到，做得细");
		// mid picks the middle star, which the order's comment JSON stores as "middle".
		App.click(comment, R.id.mid);
		App.click(comment, R.id.comment);
		App.waitFor("the comment", comment::isFinishing);
		assertEquals("评论成功！", App.toast());
		JSONObject order = buyer.order(id);
		assertEquals("commented", order.getString("status"));
		assertEquals("middle", new JSONObject(order.getString("comment")).getString("star"));

		// The seller's comment list, opened by seller_id, must show the new text and its rating.
		OrderCommentListActivity comments = App.open(OrderCommentListActivity.class,
				new Intent().putExtra("seller_id", seller.uid));
		App.waitFor("the seller's comments", () -> App.texts(comments).contains("准时到，做得细"));
		assertTrue(App.texts(comments).contains("中评"));
	}
}

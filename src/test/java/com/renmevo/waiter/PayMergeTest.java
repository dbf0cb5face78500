/*
 * Drives the order list's merge mode end to end against StubServer. mergeMode opens Order2Aty on
 * the guest or waiter tab and enters merge mode. tick taps rows in the order_list2 merge list, and
 * merge_action then opens PayAty2 or OrderDetailsAty. Assertions read the new order back from
 * StubServer through the source order's merged_into field. leftMergeMode and inMergeMode judge the
 * mode only from view visibilities, and list, text and payment helpers come from PayTest.
 */
package com.renmevo.waiter;

import static com.renmevo.waiter.PayTest.idle;
import static com.renmevo.waiter.PayTest.position;
import static com.renmevo.waiter.PayTest.orderList;
import static com.renmevo.waiter.PayTest.payByWeChat;
import static com.renmevo.waiter.PayTest.payCash;
import static com.renmevo.waiter.PayTest.payIntent;
import static com.renmevo.waiter.PayTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.renmevo.waiter.activity.CodeAty;
import com.renmevo.waiter.activity.Order2Aty;
import com.renmevo.waiter.activity.OrderDetailsAty;
import com.renmevo.waiter.activity.PayAty2;
import com.renmevo.waiter.bean.WaiterOrderInfo;

import stub.StubServer;

/** Merging orders and paying them together, from the order list's merge mode. */
public class PayMergeTest extends StandIn {

	@Test
	public void twoGuestOrdersMergedAndPaidInCash() {
		Order2Aty list = mergeMode(false);
		// Guest orders 1015 and 1018 are 30.00 and 32.00 (the amounts PayTest starts their payment
		// screens with), which gives the counter 2 and the sum 62.00 below.
		tick(list, "1015", false);
		tick(list, "1018", false);
		assertEquals("2", text(list, R.id.merge_number));
		assertEquals("62.00", text(list, R.id.merge_amount));
		click(list, R.id.merge_action);
		PayAty2 pay = next(list, PayAty2.class);
		assertEquals("62.00", text(pay, R.id.new_price1));
		payCash(pay);
		// The merged order has its own id, so it is found through the source order's merged_into
		// rather than by a known number.
		JsonObject m = merged(StubServer.order("1015"));
		assertEquals("1", m.get("pay_state").getAsString());
		assertEquals("62.00", m.get("amount").getAsString());
		// dishes keeps the items array's order, so this string checks both the combined quantities
		// per food_id and the order the merged order lists them in.
		assertEquals("{102=1.00, 301=4.00, 101=1.00}", dishes(m).toString());
		waitFor("the list to leave merge mode", () -> leftMergeMode(list));
		// Once paid, the merged order must show up in the normal guest list while both source
		// orders are gone from it.
		waitFor("the merged order listed paid", () -> position(list, R.id.order_list, str(m, "id"), false) != null);
		assertNull(position(list, R.id.order_list, "1015", false));
		assertNull(position(list, R.id.order_list, "1018", false));
	}

	@Test
	public void twoWaiterOrdersMergedAndPaidInCash() {
		Order2Aty list = mergeMode(true);
		tick(list, "5016", true);
		tick(list, "5017", true);
		// 5016 is 160.40 and 5017 is 28.00, so the merge bar must show 160.40 + 28.00 = 188.40.
		assertEquals("188.40", text(list, R.id.merge_amount));
		click(list, R.id.merge_action);
		PayAty2 pay = next(list, PayAty2.class);
		payCash(pay);
		// merged searches guest orders first and then waiter orders, so it finds the merged order
		// in whichever collection holds it.
		JsonObject m = merged(StubServer.waiterOrder("5016"));
		assertEquals("1", m.get("pay_state").getAsString());
		assertEquals("188.40", m.get("amount").getAsString());
		assertEquals("{103=2.30, 301=3.00, 102=1.00}", dishes(m).toString());
		waitFor("the list to leave merge mode", () -> leftMergeMode(list));
		waitFor("the merged order listed", () -> position(list, R.id.order_list, str(m, "id"), true) != null);
		assertNull(position(list, R.id.order_list, "5017", true));
	}

	@Test
	public void unweighedDishOpensTheMergedOrderInsteadOfPayment() {
		Order2Aty list = mergeMode(false);
		tick(list, "1016", false);
		tick(list, "1017", false);
		click(list, R.id.merge_action);
		OrderDetailsAty detail = next(list, OrderDetailsAty.class);
		// One of 1016 and 1017 holds a dish still to be weighed, so the merge creates an order but
		// opens its details with a toast instead of the payment screen.
		JsonObject m = merged(StubServer.order("1017"));
		assertEquals(str(m, "id"), text(detail, R.id.order_detail_number));
		assertEquals("有菜品需要称重，请称重后支付", ShadowToast.getTextOfLatestToast());
		assertEquals("0", m.get("pay_state").getAsString());
		// This is checked without waiting, so the list must already have left merge mode by the
		// time the detail screen is started.
		assertTrue(leftMergeMode(list));
	}

	@Test
	public void leavingPaymentLeavesMergeModeAndReloadsBothLists() {
		Order2Aty list = mergeMode(false);
		tick(list, "1015", false);
		tick(list, "1016", false);
		click(list, R.id.merge_action);
		PayAty2 pay = next(list, PayAty2.class);
		// A second PayAty2 pays waiter order 5017 while the merged payment screen stays open, so a
		// later reload of the waiter tab can be seen by its pay_state turning "1".
		payCash(start(PayAty2.class, payIntent("5017", "28.00", "1")));
		// The back button leaves the merged payment unpaid, and the list is still expected to
		// leave merge mode and reload both tabs.
		click(pay, R.id.title_back);
		assertTrue(pay.isFinishing());
		waitFor("the list to leave merge mode", () -> leftMergeMode(list));
		String id = str(merged(StubServer.order("1015")), "id");
		waitFor("the merged order listed", () -> position(list, R.id.order_list, id, false) != null);
		click(list, R.id.waiter_order);
		// The waiter tab only shows 5017 as paid if it was fetched again after the payment above.
		waitFor("the waiter list reloaded", () -> "1".equals(
				((WaiterOrderInfo) PayTest.row(list, "5017", true)).getOrder().getPay_state()));
	}

	@Test
	public void selectionFollowsTicksAndIsClearedOnLeaving() {
		Order2Aty list = mergeMode(false);
		tick(list, "1015", false);
		tick(list, "1018", false);
		tick(list, "1015", false);
		// The expected 1 and 32.00 are 1018 alone: the second tap unticks 1015, and the tap on
		// 1014 must leave the selection as it was.
		tick(list, "1014", false);
		assertEquals("1", text(list, R.id.merge_number));
		assertEquals("32.00", text(list, R.id.merge_amount));
		// The merge button toggles the mode, so a second press leaves it and a third enters it
		// again with an emptied selection.
		click(list, R.id.merge);
		waitFor("the list to leave merge mode", () -> leftMergeMode(list));
		click(list, R.id.merge);
		waitFor("merge mode", () -> inMergeMode(list));
		assertEquals("0", text(list, R.id.merge_number));
		assertEquals("0.00", text(list, R.id.merge_amount));
	}

	@Test
	public void mergeOfAnOrderPaidMeanwhileIsRefused() {
		Order2Aty list = mergeMode(false);
		tick(list, "1015", false);
		tick(list, "1016", false);
		// 1015 is paid behind the list's back through its own payment screen, so the server must
		// refuse the merge of an order that is no longer open.
		payCash(start(PayAty2.class, payIntent("1015", "30.00", "0")));
		// The order count is taken before the merge so the assertion below proves that no merged
		// order was created.
		int orders = StubServer.orders().size();
		click(list, R.id.merge_action);
		waitForToast("合并订单失败，请刷新用户订单列表后重试");
		assertEquals(orders, StubServer.orders().size());
		assertEquals("0", StubServer.order("1016").get("merged").getAsString());
		assertTrue(inMergeMode(list));
	}

	@Test
	public void mergedOrderPaidByWeChatLeavesMergeMode() throws Exception {
		Order2Aty list = mergeMode(false);
		tick(list, "1015", false);
		tick(list, "1016", false);
		click(list, R.id.merge_action);
		PayAty2 pay = next(list, PayAty2.class);
		payByWeChat(pay);
		CodeAty code = next(pay, CodeAty.class);
		waitFor("the QR code", () -> ((ImageView) code.findViewById(R.id.code)).getDrawable() != null);
		String id = str(merged(StubServer.order("1015")), "id");
		// The payment is marked on the merged order's id, since that is the order the QR code was
		// made for.
		assertEquals(200, PayTest.wechatPaid(id));
		// The first 3 s let CodeAty's next poll see the payment, and the 2 s after the dialog
		// appear let its timer close PayAty2.
		idle(3000);
		waitFor("the success dialog", () -> pay.alertDialog2 != null);
		idle(2000);
		assertTrue(pay.isFinishing());
		waitFor("the list to leave merge mode", () -> leftMergeMode(list));
		assertEquals("微信支付", StubServer.order(id).get("pay_by").getAsString());
	}

	// ------------------------------------------------------------------ helpers

	private static Order2Aty mergeMode(boolean waiterTab) {
		// orderList has already waited for the first page of both tabs, so the merge list has its
		// rows.
		Order2Aty list = orderList();
		if (waiterTab) {
			click(list, R.id.waiter_order);
			// The waiter tab is filled from a new reply, so the test waits for a known row before
			// switching to merge mode.
			waitFor("the waiter orders", () -> position(list, R.id.order_list, "5016", true) != null);
		}
		click(list, R.id.merge);
		waitFor("merge mode", () -> inMergeMode(list));
		// A fresh merge mode must start with nothing selected.
		assertEquals("0", text(list, R.id.merge_number));
		return list;
	}

	private static boolean leftMergeMode(Order2Aty list) {
		// pages2 is checked with != VISIBLE, so both INVISIBLE and GONE count as having left merge
		// mode.
		return list.findViewById(R.id.order_list).getVisibility() == View.VISIBLE
				&& list.findViewById(R.id.order_list2).getVisibility() == View.GONE
				&& list.findViewById(R.id.bottom_merge).getVisibility() == View.GONE
				&& list.findViewById(R.id.pages).getVisibility() == View.VISIBLE
				&& list.findViewById(R.id.pages2).getVisibility() != View.VISIBLE;
	}

	private static boolean inMergeMode(Order2Aty list) {
		// Only the merge views are checked here, not that the normal order_list is hidden.
		return list.findViewById(R.id.order_list2).getVisibility() == View.VISIBLE
				&& list.findViewById(R.id.bottom_merge).getVisibility() == View.VISIBLE
				&& list.findViewById(R.id.pages2).getVisibility() == View.VISIBLE;
	}

	/** Taps the order's row in the merge list, which ticks or unticks it. */
	static void tick(Order2Aty list, String id, boolean waiter) {
		ListView lv = (ListView) list.findViewById(R.id.order_list2);
		// The order must be in the merge list, since the position is unboxed for getView.
		Integer i = position(list, R.id.order_list2, id, waiter);
		// A fresh row view is built for the position and its content view clicked, so the tap does
		// not depend on which rows are laid out on screen.
		lv.getAdapter().getView(i, null, lv).findViewById(waiter ? R.id.merge_waiter_order_item_content
				: R.id.merge_user_order_item_content).performClick();
		// Running the main looper applies the posted updates of the counter and sum before the
		// caller asserts them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The order the source was merged into. */
	private static JsonObject merged(JsonObject source) {
		String into = str(source, "merged_into");
		// An empty merged_into means the order was never merged and gives null; otherwise the id
		// is looked up among guest orders and then among waiter orders.
		return "".equals(into) ? null : StubServer.order(into) != null ? StubServer.order(into) : StubServer.waiterOrder(into);
	}

	private static Map<String, String> dishes(JsonObject o) {
		// A LinkedHashMap keeps item order; a repeated food_id keeps its first position but takes
		// the later quantity.
		Map<String, String> m = new LinkedHashMap<>();
		for (JsonElement e : o.getAsJsonArray("items")) {
			m.put(str(e.getAsJsonObject(), "food_id"), str(e.getAsJsonObject(), "qty"));
		}
		return m;
	}

	private static String str(JsonObject o, String key) {
		// A missing key ends in a NullPointerException, because Gson's get returns null for an
		// absent member.
		return o.get(key).getAsString();
	}
}

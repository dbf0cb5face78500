/*
 * Drives the waiter app's order screens end to end under Robolectric, then reads the orders, items
 * and tables the server recorded back through StubServer. Each test first opens the order list
 * through orderList, then acts on rows, detail screens, dialogs and edit screens, and checks both
 * what the screens show and what the server holds. Replies arrive asynchronously, so checks that
 * depend on a reply go through waitFor or waitForToast. Fixed stretches of main-looper time are
 * idled where delayed work must run. The helpers at the bottom build rows through the list
 * adapters, lay them out so their views can be read, and read server JSON under StubServer.LOCK.
 */
package com.renmevo.waiter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.renmevo.waiter.activity.ConfirmOrderAty;
import com.renmevo.waiter.activity.ConfirmOrderMealAty;
import com.renmevo.waiter.activity.ConfirmWaiterOrderAty;
import com.renmevo.waiter.activity.Order2Aty;
import com.renmevo.waiter.activity.OrderDetailsAty;
import com.renmevo.waiter.activity.OrderMealAty;
import com.renmevo.waiter.activity.WaiterOrderDetailsAty;
import com.renmevo.waiter.bean.OrderInfo;
import com.renmevo.waiter.bean.WaiterOrderInfo;
import com.renmevo.waiter.layout.SwipeLayout;

import stub.StubServer;

/** The order list, guest and waiter order details, print, delete, return dishes, and editing an order. */
public class OrdersTest extends StandIn {

	// ---------------------------------------------------------------- the list

	@Test
	public void listShowsBothTabsNewestFirstLoadsMoreAndRefreshes() throws Exception {
		// The first page holds 15 orders; newest sorts the server's orders by created time,
		// largest first, so the list must show exactly those ids in that order.
		Order2Aty list = orderList();
		assertEquals(newest(StubServer.orders(), 15), ids(list));
		// row skips the list's header view, so index 0 is the first order.
		View first = row(list, 0);
		assertEquals("A2", text(first, R.id.order_table_number));
		assertEquals("未付款", text(first, R.id.state));
		// The colour is compared with the word_red resource, so the check does not depend on the
		// colour value.
		assertEquals(list.getResources().getColor(R.color.word_red), ((TextView) first.findViewById(R.id.state)).getCurrentTextColor());
		assertEquals("¥32.00", text(first, R.id.order_money));
		assertEquals("小明", text(first, R.id.order_name));
		// The fifth row, order 1014, is paid; the delete and return-dish tests rely on that.
		assertEquals("已付款", text(row(list, 4), R.id.state));

		// The guest tab has 18 orders, so one load-more brings the remaining 3, and a second finds
		// nothing left and shows the all-loaded toast.
		loadMore(list);
		waitFor("page 2", () -> ids(list).size() == 18);
		assertEquals(newest(StubServer.orders(), 18), ids(list));
		loadMore(list);
		waitForToast("用户订单已全部加载完");

		// a guest orders meanwhile: pulling down shows it on top, and load more still brings page 2
		admin("stub/order", "table_id=1&foods=302:1");
		// Pulling resets to the first page: 15 rows with the new order 1019 on top, dropping the
		// rows page 2 had added.
		pull(list);
		waitFor("refreshed", () -> ids(list).size() == 15 && "1019".equals(ids(list).get(0)));
		// Page 2 now holds the 4 orders below the first 15, giving 19 in all.
		loadMore(list);
		waitFor("page 2 again", () -> ids(list).size() == 19);
		assertEquals(newest(StubServer.orders(), 19), ids(list));

		// Switching tabs lists the waiter orders, 17 in all: 15 on the first page and 2 more on
		// page 2.
		click(list, R.id.waiter_order);
		assertEquals(newest(StubServer.waiterOrders(), 15), ids(list));
		View w = row(list, 0);
		assertEquals("张三(zhangsan)", text(w, R.id.order_name));
		assertEquals("未付款", text(w, R.id.state));
		assertEquals("已付款", text(row(list, 4), R.id.state));
		loadMore(list);
		waitFor("waiter page 2", () -> ids(list).size() == 17);
		assertEquals(newest(StubServer.waiterOrders(), 17), ids(list));
		// A pull on the waiter tab also drops back to the first 15, and load-more still works
		// after it.
		pull(list);
		waitFor("waiter refresh", () -> ids(list).size() == 15);
		loadMore(list);
		waitFor("waiter page 2 again", () -> ids(list).size() == 17);
	}

	// ---------------------------------------------------------------- details

	@Test
	public void guestAndWaiterOrderOpenWithDishesCountAndTotal() {
		// openGuest waits until the amount field is filled, so the detail checks run after the
		// dishes have loaded.
		Order2Aty list = orderList();
		OrderDetailsAty guest = openGuest(list, 0);
		assertEquals("1018", text(guest, R.id.order_detail_number));
		assertEquals("A2", text(guest, R.id.table_number));
		// The amount is the sum of the dish quantities, 1 plus 2.
		assertEquals("3", text(guest, R.id.amount));
		assertEquals("32.00", text(guest, R.id.price));
		View dish = dish(guest, 0);
		assertEquals("宫保鸡丁", text(dish, R.id.dish_name));
		// The amount text is trimmed because the row may pad the number with spaces.
		assertEquals("1", text(dish, R.id.dish_amount).trim());
		assertEquals("28.00", text(dish, R.id.dish_price));
		assertEquals("备注:不要花生", text(dish, R.id.dish_remark));
		assertEquals("2", text(dish(guest, 1), R.id.dish_amount).trim());

		click(list, R.id.waiter_order);
		WaiterOrderDetailsAty waiter = openWaiter(list, 0);
		assertEquals("5017", text(waiter, R.id.order_detail_number));
		assertEquals("A2", text(waiter, R.id.waiter_table_number));
		assertEquals("2", text(waiter, R.id.waiter_amount));
		assertEquals("28.00", text(waiter, R.id.waiter_price));
		assertEquals("鱼香肉丝", text(dish(waiter, 0), R.id.dish_name));
		assertEquals("26.00", text(dish(waiter, 0), R.id.dish_price));

		// the list's own item click (keyboard, accessibility) hands over the table and pay way too
		((ListView) list.findViewById(R.id.order_list)).performItemClick(null, 5, 0);
		WaiterOrderDetailsAty paid = next(list, WaiterOrderDetailsAty.class);
		assertEquals("5013", text(paid, R.id.order_detail_number));
		assertEquals("A3", text(paid, R.id.waiter_table_number));
		assertEquals("现金", text(paid, R.id.waiter_order_detail_payway));
	}

	// ---------------------------------------------------------------- print

	@Test
	public void printToKitchenAndFrontFromBothDetailScreens() {
		Order2Aty list = orderList();
		// Row 2 is order 1016, which starts with neither print marker lit.
		OrderDetailsAty guest = openGuest(list, 2);
		assertEquals("1016", text(guest, R.id.order_detail_number));
		assertFalse(lit(guest, R.id.front_pic) || lit(guest, R.id.back_pic));
		print(guest, R.id.print_back);
		print(guest, R.id.print_front);
		// Prints are recorded on the order in click order, as kitchen for print_back and front for
		// print_front; a guest order printed this way becomes confirmed.
		assertEquals("[kitchen, front]", prints(StubServer.order("1016")));
		assertEquals("1", str(StubServer.order("1016"), "confirmed"));
		// the list reloads on PrintSuccess: the order opened again shows both prints
		waitFor("list reload", () -> "1".equals(((OrderInfo) data(list).getItem(2)).getOrder().getTicket()));
		OrderDetailsAty again = openGuest(list, 2);
		assertTrue(lit(again, R.id.front_pic) && lit(again, R.id.back_pic));

		click(list, R.id.waiter_order);
		WaiterOrderDetailsAty waiter = openWaiter(list, 2);
		assertEquals("5015", text(waiter, R.id.order_detail_number));
		print(waiter, R.id.print_front);
		print(waiter, R.id.print_back);
		// The waiter order records front before kitchen because the buttons were pressed in that
		// order, and it sets ticket instead of confirmed.
		assertEquals("[front, kitchen]", prints(StubServer.waiterOrder("5015")));
		assertEquals("1", str(StubServer.waiterOrder("5015"), "ticket"));
	}

	@Test
	public void leavingWithinASecondOfPrintingTwice() {
		Order2Aty list = orderList();
		// The detail screens are built through opened rather than next, so the test keeps their
		// controllers and can destroy them.
		row(list, 2).performClick();
		ActivityController<OrderDetailsAty> guest = opened(list, OrderDetailsAty.class);
		waitFor("dishes", () -> !text(guest.get(), R.id.amount).isEmpty());
		click(list, R.id.waiter_order);
		row(list, 2).performClick();
		ActivityController<WaiterOrderDetailsAty> waiter = opened(list, WaiterOrderDetailsAty.class);
		waitFor("dishes", () -> !text(waiter.get(), R.id.waiter_amount).isEmpty());
		// each screen closes with its print timers running, the first front timer already replaced
		for (ActivityController<?> detail : List.of(guest, waiter)) {
			// Front, back, front with no looper time idled between them, so the second front press
			// lands while the first front timer is still pending.
			click(detail.get(), R.id.print_front);
			click(detail.get(), R.id.print_back);
			click(detail.get(), R.id.print_front);
			// Destroying the screen before any timer fires checks that pending prints still reach
			// the server after the activity is gone.
			detail.pause().stop().destroy();
		}
		// One second of looper time lets the delayed print work run; the server is then polled
		// until each order holds three print records.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		waitFor("the prints", () -> printCount(StubServer.order("1016")) == 3 && printCount(StubServer.waiterOrder("5015")) == 3);
	}

	@Test
	public void unweighedDishBlocksPrintAndPay() {
		Order2Aty list = orderList();
		OrderDetailsAty guest = openGuest(list, 1);
		assertEquals("1017", text(guest, R.id.order_detail_number));
		View fish = dish(guest, 0);
		// Order 1017's first dish is sold by weight and not yet weighed, so its unweigh marker
		// shows.
		assertEquals(View.VISIBLE, fish.findViewById(R.id.unweigh).getVisibility());
		click(guest, R.id.print_front);
		waitForToast("请先到修改页面进行称重");
		// Toasts are cleared so the second waitForToast cannot match the toast left by the first
		// tap.
		ShadowToast.reset();
		click(guest, R.id.print_back);
		waitForToast("请先到修改页面进行称重");
		click(guest, R.id.pay);
		waitForToast("需要称重后才可以结账");
		// The pay tap started no activity, and no print record reached the server.
		assertNull(shadowOf(guest).getNextStartedActivity());
		assertFalse(StubServer.order("1017").has("prints"));
	}

	// ---------------------------------------------------------------- delete

	@Test
	public void deleteUnpaidOrderBySwipeAndFromDetails() {
		Order2Aty list = orderList();
		// Swiping deletes 1018 on the server and the list reloads with 1017 on top.
		swipeDelete(list, 0);
		waitFor("1018 gone", () -> StubServer.order("1018") == null && "1017".equals(ids(list).get(0)));
		assertFalse(ids(list).contains("1018"));

		OrderDetailsAty guest = openGuest(list, 0);
		// Deleting from the detail screen asks first; confirm checks the dialog message and
		// presses the positive button.
		click(guest, R.id.iv_delete);
		confirm();
		waitForToast("该订单已删除");
		// A successful delete finishes the detail screen, and the list underneath then drops 1017.
		assertTrue(guest.isFinishing());
		assertNull(StubServer.order("1017"));
		waitFor("list without 1017", () -> "1016".equals(ids(list).get(0)));

		click(list, R.id.waiter_order);
		// The waiter tab deletes the same two ways: 5017 by swipe, then 5016 from its detail
		// screen.
		swipeDelete(list, 0);
		waitFor("5017 gone", () -> StubServer.waiterOrder("5017") == null && "5016".equals(ids(list).get(0)));
		WaiterOrderDetailsAty waiter = openWaiter(list, 0);
		click(waiter, R.id.iv_delete);
		confirm();
		waitForToast("该订单已删除");
		assertTrue(waiter.isFinishing());
		assertNull(StubServer.waiterOrder("5016"));
		waitFor("waiter list without 5016", () -> "5015".equals(ids(list).get(0)));
	}

	@Test
	public void paidOrderOffersNoDeleteAndAGoneOrderFailsToDeleteAndPrint() {
		Order2Aty list = orderList();
		// Row 4 is the paid order 1014: its swipe menu shows the cannot-delete view in place of
		// delete.
		View paid = row(list, 4);
		assertEquals(View.GONE, paid.findViewById(R.id.delete).getVisibility());
		assertEquals(View.VISIBLE, paid.findViewById(R.id.cannot_delete).getVisibility());
		OrderDetailsAty paidDetail = openGuest(list, 4);
		assertEquals(View.GONE, paidDetail.findViewById(R.id.iv_delete).getVisibility());
		// The paid detail screen hides delete entirely but makes change invisible, so the button
		// keeps its space.
		assertEquals(View.INVISIBLE, paidDetail.findViewById(R.id.change).getVisibility());

		// cancelling the dialog keeps the order
		OrderDetailsAty detail = openGuest(list, 0);
		click(detail, R.id.iv_delete);
		// The negative button closes the dialog; half a second of looper time gives any delete
		// request the chance to run before the order is checked.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(StubServer.order("1018") != null && !detail.isFinishing());

		// deleted from the list while its detail screen is open
		swipeDelete(list, 0);
		waitFor("1018 gone", () -> StubServer.order("1018") == null);
		click(detail, R.id.iv_delete);
		confirm();
		// The server refuses to delete a missing order, so the screen shows the failure toast and
		// stays open.
		waitForToast("删除订单失败");
		assertFalse(detail.isFinishing());
		click(detail, R.id.print_front);
		// A failed print shows a dialog with t1 set to the failure text, not a toast; the poll
		// waits until that dialog is the latest one and showing.
		waitFor("print failed", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.t1) != null);
		assertEquals("打印失败", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.t1)).getText().toString());
	}

	// ---------------------------------------------------------------- return dishes

	@Test
	public void returnOneDishOfPaidGuestAndWaiterOrder() {
		Order2Aty list = orderList();
		OrderDetailsAty guest = openGuest(list, 4);
		assertEquals("1014", text(guest, R.id.order_detail_number));
		// backFood swipes dish 0 of 1014 (food 101, two at 28.00) open and checks the dialog
		// starts with 2 kept.
		Dialog d = backFood(guest, 0, "2");
		tap(d, R.id.btn_add_backfood, 1);
		// Returning one moves qty from 2 to 1 and retreat to 1, and the subtotal becomes 1 × 28.00
		// = 28.00.
		tap(d, R.id.sure, 1);
		waitForToast("退菜成功");
		JsonObject item = item(StubServer.order("1014"), "101");
		assertEquals("1.00 1.00 28.00", str(item, "qty") + " " + str(item, "retreat") + " " + str(item, "subtotal"));
		waitFor("row reloaded", () -> "28.00".equals(text(dish(guest, 0), R.id.dish_price)));
		View row = dish(guest, 0);
		// The row still shows the ordered 2, struck through, with the returned count beside it as
		// two spaces and -1.
		assertEquals("2", text(row, R.id.dish_amount).trim());
		assertEquals("  -1", text(row, R.id.dish_back_number));
		assertTrue((((TextView) row.findViewById(R.id.dish_amount)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);

		click(list, R.id.waiter_order);
		WaiterOrderDetailsAty waiter = openWaiter(list, 4);
		assertEquals("5013", text(waiter, R.id.order_detail_number));
		// Dish 1 of 5013 is food 302 at 8.00; returning one of 2 leaves qty 1 and subtotal 8.00.
		d = backFood(waiter, 1, "2");
		tap(d, R.id.btn_add_backfood, 1);
		tap(d, R.id.sure, 1);
		waitForToast("退菜成功");
		item = item(StubServer.waiterOrder("5013"), "302");
		assertEquals("1.00 1.00 8.00", str(item, "qty") + " " + str(item, "retreat") + " " + str(item, "subtotal"));
		waitFor("waiter row reloaded", () -> "8.00".equals(text(dish(waiter, 1), R.id.dish_price)));
		assertEquals("  -1", text(dish(waiter, 1), R.id.dish_back_number));
	}

	@Test
	public void returnDialogKeepsItsBoundsAndUnpaidDishesCannotBeSwiped() {
		Order2Aty list = orderList();
		// Dish rows of the unpaid 1018 are disabled, so returns are only offered on paid orders
		// such as 1014.
		assertFalse(dish(openGuest(list, 0), 0).isEnabled());
		OrderDetailsAty guest = openGuest(list, 4);
		assertTrue(dish(guest, 1).isEnabled());
		// Food 302 on 1014 starts with 3 kept and none returned.
		Dialog d = backFood(guest, 1, "3");
		// Minus stops at 0 returned, leaving 3 kept.
		tap(d, R.id.btn_less_backfood, 1);
		assertEquals("0 3", text(d, R.id.tv_backfood_amount) + " " + text(d, R.id.tv_backfood_number));
		// Five presses of plus stop at 3 returned and 0 kept: both counts stay within the ordered
		// quantity.
		tap(d, R.id.btn_add_backfood, 5);
		assertEquals("3 0", text(d, R.id.tv_backfood_amount) + " " + text(d, R.id.tv_backfood_number));
		// Cancel sends nothing, so retreat stays 0.00.
		tap(d, R.id.cancel, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals("0.00", str(item(StubServer.order("1014"), "302"), "retreat"));

		// all three returned, then one taken back: the dialog sends the new total returned
		d = backFood(guest, 1, "3");
		// Returning all three leaves qty 0 and retreat 3.
		tap(d, R.id.btn_add_backfood, 3);
		tap(d, R.id.sure, 1);
		waitFor("reloaded", () -> "  -3".equals(text(dish(guest, 1), R.id.dish_back_number)));
		assertEquals("0.00 3.00", str(item(StubServer.order("1014"), "302"), "qty") + " " + str(item(StubServer.order("1014"), "302"), "retreat"));
		// Reopened, the dialog starts with 0 kept and 3 returned; one minus sends a new total of 2
		// returned, so qty comes back to 1 and the subtotal to 1 × 8.00 = 8.00.
		d = backFood(guest, 1, "0");
		assertEquals("3", text(d, R.id.tv_backfood_amount));
		tap(d, R.id.btn_less_backfood, 1);
		tap(d, R.id.sure, 1);
		waitFor("reloaded", () -> "  -2".equals(text(dish(guest, 1), R.id.dish_back_number)));
		JsonObject item = item(StubServer.order("1014"), "302");
		assertEquals("1.00 2.00 8.00", str(item, "qty") + " " + str(item, "retreat") + " " + str(item, "subtotal"));
		// The order cost falls with it to 64.00.
		assertEquals("64.00", str(StubServer.order("1014"), "cost"));
	}

	// ---------------------------------------------------------------- edit

	@Test
	public void editGuestOrderQuantitiesAndWeight() throws Exception {
		// The new order 1019 carries food 103 once, 101 twice and 301 once, so it has three edit
		// rows and becomes the list's top row.
		admin("stub/order", "table_id=2&foods=103:1,101:2,301:1");
		Order2Aty list = orderList();
		OrderDetailsAty detail = openGuest(list, 0);
		assertEquals("1019", text(detail, R.id.order_detail_number));
		ConfirmOrderAty edit = change(detail, ConfirmOrderAty.class, 3);
		// Food 103 is sold by weight and has no weight yet.
		assertEquals("(未称重)", text(editRow(edit, 0), R.id.weigh));
		// Weighing 1.5 at 68.00 gives 102.00; one less of 101 leaves 28.00; one more of 301 gives
		// 2 × 2.00 = 4.00; so 102 + 28 + 4 = 134.00 over 1 + 1 + 2 = 4 units.
		weigh(edit, 0, "1.5");
		assertEquals("1.5(斤)", text(editRow(edit, 0), R.id.weigh));
		editRow(edit, 1).findViewById(R.id.btn_less).performClick();
		editRow(edit, 2).findViewById(R.id.btn_add).performClick();
		assertEquals("134.00 4", text(edit, R.id.price) + " " + text(edit, R.id.amount));
		click(edit, R.id.confirm_order);

		// The save is confirmed by polling the server's cost; the weighed item then records qty
		// 1.50, weighed 1 and subtotal 102.00.
		waitFor("saved", () -> "134.00".equals(str(StubServer.order("1019"), "cost")));
		JsonObject o = StubServer.order("1019");
		assertEquals("1.50 1 102.00", str(item(o, "103"), "qty") + " " + str(item(o, "103"), "weighed") + " " + str(item(o, "103"), "subtotal"));
		assertEquals("1.00 2.00", str(item(o, "101"), "qty") + " " + str(item(o, "301"), "qty"));
		waitFor("edit closed", edit::isFinishing);
		waitFor("details reloaded", () -> "1.5".equals(text(dish(detail, 0), R.id.dish_amount).trim()));
		assertEquals("134.00", text(detail, R.id.price));
		View fish = dish(detail, 0);
		assertEquals(View.GONE, fish.findViewById(R.id.unweigh).getVisibility());
		// the row on screen, bound again, is no longer red
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		TextView shown = (TextView) ((ListView) detail.findViewById(R.id.dishes_list)).getChildAt(0).findViewById(R.id.dish_amount);
		assertEquals(detail.getResources().getColor(R.color.word_black_title), shown.getCurrentTextColor());
		assertEquals(View.VISIBLE, fish.findViewById(R.id.r1).getVisibility());
		assertEquals("1", text(dish(detail, 1), R.id.dish_amount).trim());
		assertEquals("4.00", text(dish(detail, 2), R.id.dish_price));
	}

	@Test
	public void editWaiterOrderAndMoveItToAnotherTable() {
		Order2Aty list = orderList();
		click(list, R.id.waiter_order);
		WaiterOrderDetailsAty detail = openWaiter(list, 2);
		assertEquals("5015", text(detail, R.id.order_detail_number));
		// Order 5015 has one row: food 302, qty 2 at 8.00.
		ConfirmWaiterOrderAty edit = change(detail, ConfirmWaiterOrderAty.class, 1);
		// One more makes 3 × 8.00 = 24.00.
		editRow(edit, 0).findViewById(R.id.btn_add).performClick();
		assertEquals("24.00", text(edit, R.id.waiter_price));
		// tables retries until all 6 tables are in the dialog; row 1 is the free A4 and row 4 the
		// in-use A2.
		ListView tables = tables(edit, 6);
		assertEquals("A4 未使用", tableRow(tables, 1));
		assertEquals("A2 使用中", tableRow(tables, 4));
		// Choosing position 1 puts A4 on the edit screen; saving moves the order and marks table 4
		// in use on the server.
		tables.performItemClick(null, 1, 0);
		assertEquals("A4", text(edit, R.id.waiter_table_number));
		click(edit, R.id.confirm_order);

		waitFor("moved", () -> "4".equals(str(StubServer.waiterOrder("5015"), "table_id")));
		waitFor("A4 in use", () -> "1".equals(str(StubServer.table("4"), "is_using")));
		assertEquals("A4 3.00 24.00", str(StubServer.waiterOrder("5015"), "table_no") + " "
				+ str(item(StubServer.waiterOrder("5015"), "302"), "qty") + " " + str(StubServer.waiterOrder("5015"), "cost"));
		waitFor("details", () -> "A4".equals(text(detail, R.id.waiter_table_number)) && "3".equals(text(detail, R.id.waiter_amount)));
		assertEquals("24.00", text(detail, R.id.waiter_price));
	}

	@Test
	public void addDishThroughTheMenuToAnExistingOrder() {
		Order2Aty list = orderList();
		OrderDetailsAty detail = openGuest(list, 0);
		// 1018 has two rows: food 101 once at 28.00 and a second dish twice at 2.00.
		ConfirmOrderAty edit = change(detail, ConfirmOrderAty.class, 2);
		click(edit, R.id.add_order);
		OrderMealAty menu = next(edit, OrderMealAty.class);
		ListView foods = (ListView) menu.findViewById(R.id.content_list);
		waitFor("menu", () -> foods.getAdapter().getCount() == 3);
		// Menu position 1 is 鱼香肉丝 and position 0 is 宫保鸡丁; each gets one add press.
		foods.getAdapter().getView(1, null, foods).findViewById(R.id.meal_add).performClick();
		foods.getAdapter().getView(0, null, foods).findViewById(R.id.meal_add).performClick();
		// dish_number2 opens the menu's confirm screen, whose submit starts a new ConfirmOrderAty
		// with the added dishes merged in.
		click(menu, R.id.dish_number2);
		ConfirmOrderMealAty confirm = next(menu, ConfirmOrderMealAty.class);
		click(confirm, R.id.submit_order);
		ConfirmOrderAty added = next(confirm, ConfirmOrderAty.class);
		// 宫保鸡丁 joins the existing food 101 row, making it 2, and 鱼香肉丝 at 26.00 is appended: 2 × 28
		// + 4 + 26 = 86.00.
		waitFor("added rows", () -> editRows(added).getCount() == 3);
		// 宫保鸡丁 joins its row, 鱼香肉丝 comes as a new one
		assertEquals("宫保鸡丁 2", text(editRow(added, 0), R.id.dish_name) + " " + text(editRow(added, 0), R.id.dish_amount));
		assertEquals("鱼香肉丝 1", text(editRow(added, 2), R.id.dish_name) + " " + text(editRow(added, 2), R.id.dish_amount));
		assertEquals("86.00", text(added, R.id.price));
		click(added, R.id.confirm_order);

		waitFor("saved", () -> "86.00".equals(str(StubServer.order("1018"), "cost")));
		assertEquals("2.00 1.00", str(item(StubServer.order("1018"), "101"), "qty") + " " + str(item(StubServer.order("1018"), "102"), "qty"));
		// The detail screen reloads with the third dish once the save is done.
		waitFor("details", () -> ((ListView) detail.findViewById(R.id.dishes_list)).getAdapter().getCount() == 3);
		assertEquals("鱼香肉丝", text(dish(detail, 2), R.id.dish_name));
		assertEquals("86.00", text(detail, R.id.price));
	}

	@Test
	public void addDishThroughTheMenuToAWaiterOrder() {
		// the menu's dishes come back to the waiter order's edit screen (add_dish1 -> add_dish2)
		Order2Aty list = orderList();
		click(list, R.id.waiter_order);
		// Order 5017 has two rows and costs 28.00 before the add.
		ConfirmWaiterOrderAty waiter = change(openWaiter(list, 0), ConfirmWaiterOrderAty.class, 2);
		click(waiter, R.id.add_order);
		OrderMealAty menu = next(waiter, OrderMealAty.class);
		ListView foods = (ListView) menu.findViewById(R.id.content_list);
		waitFor("menu", () -> foods.getAdapter().getCount() == 3);
		foods.getAdapter().getView(0, null, foods).findViewById(R.id.meal_add).performClick();
		foods.getAdapter().getView(0, null, foods); // the list redraws: totals and the button follow
		click(menu, R.id.dish_number2);
		click(next(menu, ConfirmOrderMealAty.class), R.id.submit_order);
		// Unlike the guest flow, the dishes come back to the same waiter edit screen, so its row
		// count is polled instead of taking a new activity.
		waitFor("added row", () -> editRows(waiter).getCount() == 3);
		click(waiter, R.id.confirm_order);
		// Adding food 101 at 28.00 raises the cost from 28.00 to 56.00.
		waitFor("saved", () -> "56.00".equals(str(StubServer.waiterOrder("5017"), "cost")));
		assertEquals("1.00", str(item(StubServer.waiterOrder("5017"), "101"), "qty"));
	}

	@Test
	public void weighedDishAddedThroughTheMenuIsWeighedZeroedAndReverted() {
		Order2Aty list = orderList();
		ConfirmOrderAty edit = change(openGuest(list, 0), ConfirmOrderAty.class, 2);
		// In the guest flow the menu's confirm screen starts a new edit screen, so next is taken
		// from the confirm activity addFish returns.
		ConfirmOrderAty added = next(addFish(edit), ConfirmOrderAty.class);
		waitFor("added row", () -> editRows(added).getCount() == 3);
		// 1018 costs 32.00: the unweighed fish adds its 68.00 unit price (100.00), weighed at 1.5
		// it adds 102.00 (134.00), and weighed at zero it adds nothing (32.00).
		weighAddedFish(added, R.id.price, "134.00", "32.00", "100.00");

		click(list, R.id.waiter_order);
		ConfirmWaiterOrderAty waiter = change(openWaiter(list, 0), ConfirmWaiterOrderAty.class, 2);
		// The waiter flow returns to the same edit screen, so addFish's returned activity is not
		// needed.
		addFish(waiter);
		waitFor("added row", () -> editRows(waiter).getCount() == 3);
		// 5017 at 28.00 gives 130.00, 28.00 and 96.00 in the same way.
		weighAddedFish(waiter, R.id.waiter_price, "130.00", "28.00", "96.00");
	}

	@Test
	public void totalsKeepOneLeadingZeroAfterPlusAndMinus() {
		Order2Aty list = orderList();
		ConfirmOrderAty edit = change(openGuest(list, 1), ConfirmOrderAty.class, 2);
		// Order 1017's fish weighed at 0.01 costs 0.68, and its second row is one unit at 2.00,
		// giving 2.68.
		weigh(edit, 0, "0.01");
		assertEquals("2.68", text(edit, R.id.price));
		// Removing the 2.00 leaves 0.68, which must show with exactly one leading zero.
		editRow(edit, 1).findViewById(R.id.btn_less).performClick();
		assertEquals("0.68", text(edit, R.id.price));
		editRow(edit, 1).findViewById(R.id.btn_add).performClick();
		assertEquals("2.68", text(edit, R.id.price));

		click(list, R.id.waiter_order);
		// On 5016 the second row has two at 2.00 (4.68 in all), so two minus presses are needed to
		// reach 0.68.
		ConfirmWaiterOrderAty waiter = change(openWaiter(list, 1), ConfirmWaiterOrderAty.class, 2);
		weigh(waiter, 0, "0.01");
		assertEquals("4.68", text(waiter, R.id.waiter_price));
		editRow(waiter, 1).findViewById(R.id.btn_less).performClick();
		editRow(waiter, 1).findViewById(R.id.btn_less).performClick();
		assertEquals("0.68", text(waiter, R.id.waiter_price));
		editRow(waiter, 1).findViewById(R.id.btn_add).performClick();
		assertEquals("2.68", text(waiter, R.id.waiter_price));
	}

	@Test
	public void weightInputRulesAndAFailedSave() {
		Order2Aty list = orderList();
		ConfirmOrderAty edit = change(openGuest(list, 1), ConfirmOrderAty.class, 2);
		// Leading zeros are dropped, so 0250 becomes 250, and 250 × 68.00 + 2.00 = 17002.00.
		weigh(edit, 0, "0250");
		assertEquals("250(斤) 17002.00", text(editRow(edit, 0), R.id.weigh) + " " + text(edit, R.id.price));
		// Digits past the fourth decimal are cut, not rounded.
		weigh(edit, 0, "1.23456");
		assertEquals("1.2345(斤)", text(editRow(edit, 0), R.id.weigh));
		// An empty weight clears it; the unweighed fish then counts at 68.00, so the total is
		// 70.00.
		weigh(edit, 0, "");
		assertEquals("(未称重) 70.00", text(editRow(edit, 0), R.id.weigh) + " " + text(edit, R.id.price));
		// minus goes down to 0 and no further
		editRow(edit, 1).findViewById(R.id.btn_less).performClick();
		editRow(edit, 1).findViewById(R.id.btn_less).performClick();
		// From 1 the first press reaches 0 and the second changes nothing.
		assertEquals("0", text(editRow(edit, 1), R.id.dish_amount));

		// deleted from the list while being edited: the save fails and the screen stays
		swipeDelete(list, 1);
		waitFor("1017 gone", () -> StubServer.order("1017") == null);
		// Earlier toasts are cleared so only the failure toast from this save can satisfy
		// waitForToast.
		ShadowToast.reset();
		click(edit, R.id.confirm_order);
		waitForToast("修改失败");
		assertFalse(edit.isFinishing());
	}

	// ---------------------------------------------------------------- helpers

	private static Order2Aty orderList() {
		// Logs in, taps the order entry on the main screen and waits for the first page of 15
		// guest orders.
		Activity main = login("zhangsan", "123456");
		click(main, R.id.right_frag_order_lin);
		Order2Aty list = next(main, Order2Aty.class);
		waitFor("order lists", () -> ids(list).size() == 15);
		return list;
	}

	private static ListView listView(Activity a) {
		return (ListView) a.findViewById(R.id.order_list);
	}

	private static Adapter data(Activity a) {
		// The list wraps its data in a HeaderViewListAdapter; unwrapping gives positions that
		// match order indexes, with no header offset.
		return ((HeaderViewListAdapter) listView(a).getAdapter()).getWrappedAdapter();
	}

	/** The order ids the shown tab lists, top to bottom. */
	private static List<String> ids(Activity a) {
		// Items are guest or waiter order beans depending on the tab, so each is cast by its
		// runtime type.
		List<String> ids = new ArrayList<String>();
		Adapter d = data(a);
		for (int i = 0; i < d.getCount(); i++) {
			Object o = d.getItem(i);
			ids.add(o instanceof OrderInfo ? ((OrderInfo) o).getOrder().getId() : ((WaiterOrderInfo) o).getOrder().getId());
		}
		return ids;
	}

	/** The stand-in's first n orders, newest first. */
	private static List<String> newest(List<JsonObject> orders, int n) {
		// Sorts the passed list in place by created, descending, with each value parsed as a long;
		// the first n ids are then taken, so an n above the list's size throws.
		orders.sort((x, y) -> Long.compare(Long.parseLong(str(y, "created")), Long.parseLong(str(x, "created"))));
		List<String> ids = new ArrayList<String>();
		for (JsonObject o : orders.subList(0, n)) {
			ids.add(str(o, "id"));
		}
		return ids;
	}

	/** The row the list makes for this order, laid out at the list's width. */
	private static View row(Activity a, int index) {
		ListView lv = listView(a);
		// Position index + 1 skips the header; the view is built fresh, with no convert view, and
		// laid out at the list's width so its children have sizes.
		return layout(lv.getAdapter().getView(index + 1, null, lv), lv.getWidth());
	}

	private static View dish(Activity a, int index) {
		// Guest and waiter detail screens keep their dishes under different list ids.
		ListView lv = (ListView) a.findViewById(a instanceof OrderDetailsAty ? R.id.dishes_list : R.id.waiter_dishes_list);
		// Waits until the list has at least index + 1 dishes.
		waitFor("dishes", () -> lv.getAdapter().getCount() > index);
		// The row is laid out at a fixed 320 pixels wide.
		return layout(lv.getAdapter().getView(index, null, lv), 320);
	}

	private static View layout(View v, int width) {
		// An exact width and an unspecified height let the row take its natural height before
		// layout.
		v.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
		return v;
	}

	private static OrderDetailsAty openGuest(Order2Aty list, int index) {
		row(list, index).performClick();
		OrderDetailsAty d = next(list, OrderDetailsAty.class);
		waitFor("dishes", () -> !text(d, R.id.amount).isEmpty());
		return d;
	}

	/** The screen the list opened last, with its controller, so a test can close it. */
	private static <T extends Activity> ActivityController<T> opened(Order2Aty list, Class<T> cls) {
		// Polls until the list has started an activity, then takes that intent and builds the
		// activity through setup, which also resumes it.
		waitFor(cls.getSimpleName(), () -> shadowOf(list).peekNextStartedActivity() != null);
		return Robolectric.buildActivity(cls, shadowOf(list).getNextStartedActivity()).setup();
	}

	private static WaiterOrderDetailsAty openWaiter(Order2Aty list, int index) {
		row(list, index).performClick();
		WaiterOrderDetailsAty d = next(list, WaiterOrderDetailsAty.class);
		waitFor("dishes", () -> !text(d, R.id.waiter_amount).isEmpty());
		return d;
	}

	/** Taps the detail screen's change button and waits for the edit screen's rows. */
	private static <T extends Activity> T change(Activity detail, Class<T> cls, int rows) {
		// Opens the edit screen and waits until its unwrapped adapter holds the given number of
		// rows.
		click(detail, R.id.change);
		T edit = next(detail, cls);
		waitFor("edit rows", () -> editRows(edit).getCount() == rows);
		return edit;
	}

	private static Adapter editRows(Activity edit) {
		// ConfirmOrderAty lists rows in confirm_list; the waiter edit screen uses
		// waiter_dishes_list.
		ListView lv = (ListView) edit.findViewById(edit instanceof ConfirmOrderAty ? R.id.confirm_list : R.id.waiter_dishes_list);
		return ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
	}

	private static View editRow(Activity edit, int index) {
		// Builds the row with no parent, which is enough for reading text and clicking buttons.
		return editRows(edit).getView(index, null, null);
	}

	/** Taps the weighed dish's row and enters the weight. */
	private static void weigh(Activity edit, int index, String weight) {
		ListView lv = (ListView) edit.findViewById(edit instanceof ConfirmOrderAty ? R.id.confirm_list : R.id.waiter_dishes_list);
		// An item click opens the weight dialog; the text goes into edit_weigh as given, so an
		// empty string clears the weight.
		lv.performItemClick(null, index, 0);
		Dialog d = ShadowDialog.getLatestDialog();
		((TextView) d.findViewById(R.id.edit_weigh)).setText(weight);
		d.findViewById(R.id.sure).performClick();
	}

	/** Adds one 清蒸鲈鱼 (sold by weight) through the edit screen's menu and submits it. */
	private static ConfirmOrderMealAty addFish(Activity edit) {
		click(edit, R.id.add_order);
		OrderMealAty menu = next(edit, OrderMealAty.class);
		ListView foods = (ListView) menu.findViewById(R.id.content_list);
		waitFor("menu", () -> foods.getAdapter().getCount() == 3);
		// Menu position 2 is the fish; getView is called again so the redraw after the add press
		// runs, as the waiter test does.
		foods.getAdapter().getView(2, null, foods).findViewById(R.id.meal_add).performClick();
		foods.getAdapter().getView(2, null, foods);
		click(menu, R.id.dish_number2);
		ConfirmOrderMealAty confirm = next(menu, ConfirmOrderMealAty.class);
		click(confirm, R.id.submit_order);
		return confirm;
	}

	/**
	 * The fish added as row 2 is weighed, then weighed as "00.00" (zero), then emptied, which
	 * reverts it to its added values; tapping the remark row below the dishes opens nothing.
	 */
	private static void weighAddedFish(Activity edit, int total, String weighed, String zero, String reverted) {
		weigh(edit, 2, "1.5");
		assertEquals(weighed, text(edit, total));
		weigh(edit, 2, "00.00");
		assertEquals("0 " + zero, text(editRow(edit, 2), R.id.weigh) + " " + text(edit, total));
		weigh(edit, 2, "");
		assertEquals("(未称重) " + reverted, text(editRow(edit, 2), R.id.weigh) + " " + text(edit, total));
		// The latest dialog is kept so the check can tell that position 3, the remark row below
		// the three dishes, opened no new dialog.
		Dialog last = ShadowDialog.getLatestDialog();
		((ListView) edit.findViewById(edit instanceof ConfirmOrderAty ? R.id.confirm_list : R.id.waiter_dishes_list))
				.performItemClick(null, 3, 0);
		assertTrue(last == ShadowDialog.getLatestDialog());
	}

	/** Opens the table dialog once all the tables are loaded. */
	private static ListView tables(Activity edit, int count) {
		// A one-slot array lets the lambda hand back the list it found.
		ListView[] lv = new ListView[1];
		waitFor("tables", () -> {
			// Each try taps the table button again; a dialog with the wrong count is dismissed so
			// the next try reads a fresh one.
			click(edit, R.id.change_table_no);
			lv[0] = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.table_no_list);
			if (lv[0].getAdapter().getCount() != count) {
				ShadowDialog.getLatestDialog().dismiss();
			}
			return lv[0].getAdapter().getCount() == count;
		});
		return lv[0];
	}

	private static String tableRow(ListView tables, int index) {
		View v = tables.getAdapter().getView(index, null, tables);
		return text(v, R.id.table_no) + " " + text(v, R.id.table_status);
	}

	private static void swipeDelete(Order2Aty list, int index) {
		// The row must be a SwipeLayout; it is opened before the delete tap, as a swipe would do.
		View row = row(list, index);
		((SwipeLayout) row).open();
		row.findViewById(R.id.delete).performClick();
	}

	private static void confirm() {
		// Clears old toasts so the caller's waitForToast matches only the delete result.
		ShadowToast.reset();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否确认删除", shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static void print(Activity detail, int button) {
		// Clearing toasts first makes the success toast from this click the one awaited; the
		// second of idle time lets delayed print work finish before the next print.
		ShadowToast.reset();
		click(detail, button);
		waitForToast("打印成功");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	/** Swipes the dish open and taps 退菜: the dialog starts with the qty kept as given. */
	private static Dialog backFood(Activity detail, int index, String kept) {
		// Clears toasts, builds the dish row fresh, opens its swipe layer and taps return, then
		// checks the dialog's kept count against kept.
		ShadowToast.reset();
		View row = dish(detail, index);
		((SwipeLayout) row).open();
		row.findViewById(R.id.tv_back_food).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(kept, text(d, R.id.tv_backfood_number));
		return d;
	}

	private static void tap(Dialog d, int id, int times) {
		for (int i = 0; i < times; i++) {
			d.findViewById(id).performClick();
		}
	}

	private static boolean lit(Activity a, int id) {
		// Compares the drawable's source resource with print_on, so only a drawable made from that
		// resource counts as lit.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId() == R.drawable.print_on;
	}

	private static String prints(JsonObject order) {
		List<String> kinds = new ArrayList<String>();
		// Lists each print's kind in recorded order; printCount checks has first because it is
		// polled before any print exists.
		for (JsonElement e : order.getAsJsonArray("prints")) {
			kinds.add(str(e.getAsJsonObject(), "kind"));
		}
		return kinds.toString();
	}

	private static int printCount(JsonObject order) {
		// Reads under the server's lock because it is polled while prints are still being added.
		synchronized (StubServer.LOCK) {
			return order.has("prints") ? order.getAsJsonArray("prints").size() : 0;
		}
	}

	private static JsonObject item(JsonObject order, String foodId) {
		// Returns the item whose food_id matches, or null when none does.
		for (JsonElement e : order.getAsJsonArray("items")) {
			if (foodId.equals(str(e.getAsJsonObject(), "food_id"))) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	private static void loadMore(Activity list) {
		ListView lv = listView(list);
		// The last adapter position is the load-more footer; clicking it and idling two seconds
		// lets the next page arrive.
		lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
	}

	/** Pulls the list down from its top past the header and lets go. */
	private static void pull(Activity list) {
		ListView lv = listView(list);
		// Every event shares one timestamp; the finger goes down at y 10, moves in 20-pixel steps
		// from 30 to 250 and lifts at 250, a pull of 240 pixels.
		long t = SystemClock.uptimeMillis();
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 30; y <= 250; y += 20) {
			lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 250, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
	}

	/** A call on the stand-in's admin path, as the world outside the app makes it. */
	private static void admin(String path, String form) throws Exception {
		// Posts the form to the given path on the server from outside the app's code, so the app
		// only learns of the change on its next request.
		HttpURLConnection c = (HttpURLConnection) new URL("https://api.waiterapp.example/" + path).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// Fails, showing the body, unless the reply reports state 200.
		assertTrue(body, body.contains("\"state\":200"));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	private static String str(JsonObject o, String key) {
		// Reads under the server's lock; a null object or a missing key gives null instead of
		// throwing.
		synchronized (StubServer.LOCK) {
			return o == null || !o.has(key) ? null : o.get(key).getAsString();
		}
	}
}

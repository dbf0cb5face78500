/*
 * Tests PayAty2's cash and WeChat payment and holds the helpers that PayMergeTest imports. A test
 * reaches the payment screen either through the app's own path (login, order list, detail screen,
 * pay) or directly with payScreen and the intent extras the detail screens send. Each test checks
 * both the figures the screen shows and what StubServer stores. WeChat tests follow PayAty2 into
 * CodeAty, read the QR bitmap with ZXing and mark the payment through an HTTP admin call. They
 * advance the paused main looper with idle so that timed polls and dialogs run.
 */
package com.renmevo.waiter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.renmevo.waiter.activity.CodeAty;
import com.renmevo.waiter.activity.Order2Aty;
import com.renmevo.waiter.activity.OrderDetailsAty;
import com.renmevo.waiter.activity.PayAty2;
import com.renmevo.waiter.activity.WaiterOrderDetailsAty;
import com.renmevo.waiter.bean.OrderInfo;
import com.renmevo.waiter.bean.WaiterOrderInfo;

import stub.StubServer;

/** Taking payment: cash with discount, cut and 抹零, and WeChat through CodeAty. */
public class PayTest extends StandIn {

	@Test
	public void guestOrderPaidInCashAtEightPointFive() {
		Order2Aty list = orderList();
		OrderDetailsAty detail = openRow(list, "1015", OrderDetailsAty.class);
		PayAty2 pay = payFrom(detail);
		assertEquals("30.00", text(pay, R.id.new_price1));
		// 30.00 at 8.5折 is 30.00 × 0.85 = 25.50, and the order stores the rate itself as 0.85.
		discount(pay, "8.5");
		assertEquals("8.5折", text(pay, R.id.discount_text));
		assertEquals("25.50", text(pay, R.id.new_price1));
		payCash(pay);
		JsonObject o = StubServer.order("1015");
		assertEquals("1", o.get("pay_state").getAsString());
		assertEquals("25.50", o.get("amount").getAsString());
		assertEquals("0.85", o.get("rebate").getAsString());
		assertTrue(detail.isFinishing());
		// The row only reads "1" after the list has fetched its orders again.
		waitFor("the list to show 1015 paid", () -> "1".equals(((OrderInfo) row(list, "1015", false)).getOrder().getPay_state()));
	}

	@Test
	public void waiterOrderPaidInCashWithCutAndRounding() {
		Order2Aty list = orderList();
		click(list, R.id.waiter_order);
		waitFor("the waiter orders", () -> position(list, R.id.order_list, "5016", true) != null);
		WaiterOrderDetailsAty detail = openRow(list, "5016", WaiterOrderDetailsAty.class);
		PayAty2 pay = payFrom(detail);
		assertEquals("160.40", text(pay, R.id.new_price1));
		// With the wiper switch (抹零) on, the fractional yuan are dropped: 160.40 shows as 160.00.
		click(pay, R.id.wiperSwitch);
		assertEquals("160.00", text(pay, R.id.new_price1));
		// The cut field is clicked before typing, as a cashier would focus it.
		click(pay, R.id.et_pay_cut);
		type(pay, R.id.et_pay_cut, "5.5");
		// Clicking l1 leaves the cut field so the typed cut is applied.
		click(pay, R.id.l1);
		String shown = text(pay, R.id.new_price1);
		payCash(pay);
		JsonObject o = StubServer.waiterOrder("5016");
		assertEquals("1", o.get("pay_state").getAsString());
		assertEquals(shown, o.get("amount").getAsString());
		// 160.40 less the 5.50 cut is 154.90, and with 抹零 still on the fraction is dropped, which
		// gives 154.00.
		assertEquals("154.00", shown);
		assertTrue(detail.isFinishing());
	}

	@Test
	public void invalidTypedDiscountKeepsThePreviousOne() {
		PayAty2 pay = payScreen("1018", "32.00", "0");
		// One step down from 原价 is 9.5折.
		click(pay, R.id.less);
		assertEquals("9.5折", text(pay, R.id.discount_text));
		// A typed 0 is refused, so 9.5折 stays and the amount is 32.00 × 0.95 = 30.40.
		discount(pay, "0");
		assertEquals("9.5折", text(pay, R.id.discount_text));
		assertEquals("30.40", text(pay, R.id.new_price1));
		payCash(pay);
		assertEquals("30.40", StubServer.order("1018").get("amount").getAsString());
	}

	@Test
	public void weChatPaymentShowsCodeAndClosesOncePaid() throws Exception {
		Order2Aty list = orderList();
		OrderDetailsAty detail = openRow(list, "1015", OrderDetailsAty.class);
		PayAty2 pay = payFrom(detail);
		payByWeChat(pay);
		CodeAty code = next(pay, CodeAty.class);
		ImageView qr = (ImageView) code.findViewById(R.id.code);
		waitFor("the QR code", () -> qr.getDrawable() != null);
		// The QR code must carry the payment link that StubServer handed out for this order.
		assertEquals("weixin://wxpay/stub/1", decode(((BitmapDrawable) qr.getDrawable()).getBitmap()));
		// One poll answered unpaid must leave CodeAty open and the order unpaid.
		pollUnpaid();
		assertFalse(code.isFinishing());
		assertEquals("0", StubServer.order("1015").get("pay_state").getAsString());
		assertEquals(200, wechatPaid("1015"));
		// 3 s lets the next poll see the payment, and the 2 s further down let the success dialog
		// close PayAty2 and the detail screen.
		idle(3000);
		waitFor("CodeAty to close", code::isFinishing);
		waitFor("the success dialog", () -> pay.alertDialog2 != null);
		idle(2000);
		assertTrue(pay.isFinishing());
		assertTrue(detail.isFinishing());
		JsonObject o = StubServer.order("1015");
		assertEquals("1", o.get("pay_state").getAsString());
		assertEquals("微信支付", o.get("pay_by").getAsString());
	}

	@Test
	public void discountFormsStepsAndChange() {
		PayAty2 pay = payScreen("1016", "20.00", "0");
		// Each row holds the typed text, the expected label and the expected amount: .5 gives
		// 20.00 × 0.05 = 1.00, 8. is read as 8.0, 12.5 is refused and keeps 8.0折, 10 means 原价, and
		// 7 gives 14.00.
		String[][] typed = {{".5", "0.5折", "1.00"}, {"8.", "8.0折", "16.00"}, {"12.5", "8.0折", "16.00"},
				{"10", "原价", "20.00"}, {"7", "7.0折", "14.00"}};
		for (String[] t : typed) {
			discount(pay, t[0]);
			assertEquals(t[0], t[1], text(pay, R.id.discount_text));
			assertEquals(t[0], t[2], text(pay, R.id.new_price1));
		}
		// The buttons step by 0.5: from 7.0折 one less gives 6.5折.
		click(pay, R.id.less);
		assertEquals("6.5折", text(pay, R.id.discount_text));
		// Seven steps up from 6.5 give 6.5 + 7 × 0.5 = 10.0, shown as 原价.
		for (int i = 0; i < 7; i++) {
			click(pay, R.id.add);
		}
		assertEquals("原价", text(pay, R.id.discount_text));
		// add at 原价 stays there, so one less afterwards lands on 9.5折 rather than 10.0.
		click(pay, R.id.add);
		click(pay, R.id.less);
		assertEquals("9.5折", text(pay, R.id.discount_text));
		assertEquals("19.00", text(pay, R.id.new_price1));
		type(pay, R.id.real_pay, "50");
		// Change is 50 − 19.00 = 31.00; an exact payment shows a bare "0", and too little leaves
		// the field empty.
		assertEquals("31.00", text(pay, R.id.should_change));
		type(pay, R.id.real_pay, "19.0");
		assertEquals("0", text(pay, R.id.should_change));
		type(pay, R.id.real_pay, "10");
		assertEquals("", text(pay, R.id.should_change));
	}

	@Test
	public void amountStoredIsTheOneShownAfterCutsAndDiscounts() {
		PayAty2 cleared = payScreen("1016", "20.00", "0");
		click(cleared, R.id.et_pay_cut);
		type(cleared, R.id.et_pay_cut, "5");
		assertEquals("15.00", text(cleared, R.id.new_price1));
		// A discount step drops the cut: 20.00 − 5 = 15.00 becomes 20.00 × 0.95 = 19.00.
		click(cleared, R.id.less);
		assertEquals("19.00", text(cleared, R.id.new_price1));
		payCash(cleared);
		assertEquals("19.00", StubServer.order("1016").get("amount").getAsString());

		PayAty2 cutAfterDiscount = start(PayAty2.class, payIntent("1018", "32.00", "0"));
		discount(cutAfterDiscount, "8");
		click(cutAfterDiscount, R.id.et_pay_cut);
		// The reverse also holds: 32.00 at 8折 would be 25.60, but typing a cut resets the discount
		// to 原价, which gives 32.00 − 2 = 30.00.
		type(cutAfterDiscount, R.id.et_pay_cut, "2");
		assertEquals("原价", text(cutAfterDiscount, R.id.discount_text));
		assertEquals("30.00", text(cutAfterDiscount, R.id.new_price1));
		payCash(cutAfterDiscount);
		assertEquals("30.00", StubServer.order("1018").get("amount").getAsString());

		PayAty2 tooMuch = start(PayAty2.class, payIntent("5014", "40.00", "1"));
		click(tooMuch, R.id.et_pay_cut);
		// A cut of 50 on 40.00 is refused with a toast, and the amount stays at 40.00.
		type(tooMuch, R.id.et_pay_cut, "50");
		assertEquals("减免的太多了", ShadowToast.getTextOfLatestToast());
		assertEquals("40.00", text(tooMuch, R.id.new_price1));
		payCash(tooMuch);
		assertEquals("40.00", StubServer.waiterOrder("5014").get("amount").getAsString());
	}

	@Test
	public void cutTypedByHandAfterADiscountAndTheAmountPaid() {
		PayAty2 pay = payScreen("5016", "160.40", "1");
		discount(pay, "8");
		type(pay, R.id.real_pay, "200");
		// 8折 on 160.40 is 128.32, so 200 paid leaves 71.68 in change.
		assertEquals("71.68", text(pay, R.id.should_change));
		// A touch sequence, not performClick, reaches the cut field here, so its touch handling
		// runs.
		tap(pay.findViewById(R.id.et_pay_cut));
		// A cut of just "." already resets the discount: the amount is back to 160.40 and the
		// change is 200 − 160.40 = 39.60.
		type(pay, R.id.et_pay_cut, ".");
		assertEquals("原价", text(pay, R.id.discount_text));
		assertEquals("160.40", text(pay, R.id.new_price1));
		assertEquals("39.60", text(pay, R.id.should_change));
		type(pay, R.id.et_pay_cut, "5.5");
		// The 5.5 cut gives 154.90, and 200 − 154.90 = 45.10 in change.
		assertEquals("45.10", text(pay, R.id.should_change));
		payCash(pay);
		assertEquals("154.90", StubServer.waiterOrder("5016").get("amount").getAsString());
	}

	@Test
	public void failedPaymentKeepsTheScreenUsable() {
		PayAty2 first = payScreen("1015", "30.00", "0");
		// Both screens are for 1015, so once the first has paid, the second's payment must fail on
		// the server.
		PayAty2 second = start(PayAty2.class, payIntent("1015", "30.00", "0"));
		payCash(first);
		click(second, R.id.pay_bill);
		// The failure dialog is told apart from the first screen's success dialog by identity.
		waitFor("the failure dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != first.alertDialog2);
		assertEquals("支付失败!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		idle(2000);
		assertFalse(second.isFinishing());
		// After the failure the loading overlay is hidden again, so the screen can be used.
		assertEquals(View.GONE, ((View) second.findViewById(R.id.rl_loading).getParent()).getVisibility());
	}

	@Test
	public void weChatLeftUnpaidIsClosed() throws Exception {
		PayAty2 pay = payScreen("5015", "16.00", "1");
		payByWeChat(pay);
		// The intent is only peeked, so CodeAty can be built here with its own controller and
		// taken through pause, stop and destroy.
		waitFor("CodeAty", () -> shadowOf(pay).peekNextStartedActivity() != null);
		ActivityController<CodeAty> code = Robolectric.buildActivity(CodeAty.class, shadowOf(pay).getNextStartedActivity()).setup();
		ImageView qr = (ImageView) code.get().findViewById(R.id.code);
		waitFor("the QR code", () -> qr.getDrawable() != null);
		code.get().onBackPressed();
		assertTrue(code.get().isFinishing());
		code.pause().stop().destroy();
		// Waits until no thread is running code in activity.BaseAty, meaning the request sent on
		// closing has finished.
		waitFor("the close request", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> Arrays.toString(t.getStackTrace()).contains("activity.BaseAty")));
		// 404 from StubServer means it no longer holds a WeChat payment to mark for 5015.
		assertEquals(404, wechatPaid("5015"));
		assertEquals("0", StubServer.waiterOrder("5015").get("pay_state").getAsString());
		assertFalse(pay.isFinishing());
	}

	// ------------------------------------------------------------------ helpers

	static Order2Aty orderList() {
		// Logs in, taps the order entry on the main screen and waits until the guest list shows
		// order 1015.
		Activity main = login("zhangsan", "123456");
		click(main, R.id.right_frag_order_lin);
		Order2Aty list = next(main, Order2Aty.class);
		waitFor("the order list", () -> row(list, "1015", false) != null);
		// both first pages are in (the waiter page's reply also sets the merge list)
		waitFor("the waiter orders", () -> ((WaiterApplication) list.getApplication()).getWaiterOrderPages() > 0);
		return list;
	}

	static Integer position(Order2Aty list, int listId, String id, boolean waiter) {
		ListAdapter a = ((ListView) list.findViewById(listId)).getAdapter();
		// Returns null when the adapter is not set yet or no row matches.
		for (int i = 0; a != null && i < a.getCount(); i++) {
			Object it = a.getItem(i);
			// && binds tighter than ||, so a row matches either as a guest order on the guest tab
			// or as a waiter order on the waiter tab.
			if (it instanceof OrderInfo && !waiter && id.equals(((OrderInfo) it).getOrder().getId())
					|| it instanceof WaiterOrderInfo && waiter && id.equals(((WaiterOrderInfo) it).getOrder().getId())) {
				return i;
			}
		}
		return null;
	}

	/** The order's row in the current tab, or null. */
	static Object row(Order2Aty list, String id, boolean waiter) {
		Integer i = position(list, R.id.order_list, id, waiter);
		return i == null ? null : ((ListView) list.findViewById(R.id.order_list)).getAdapter().getItem(i);
	}

	/** Taps the order's row in the current tab and starts the detail screen it opens. */
	static <T extends Activity> T openRow(Order2Aty list, String id, Class<T> cls) {
		ListView lv = (ListView) list.findViewById(R.id.order_list);
		// The tab is taken from the detail class: WaiterOrderDetailsAty rows are waiter orders.
		Integer i = position(list, R.id.order_list, id, cls == WaiterOrderDetailsAty.class);
		assertNotNull(id, i);
		// The click goes to the row's swipe view of a freshly built row, which opens the detail
		// screen.
		lv.getAdapter().getView(i, null, lv).findViewById(R.id.swipe).performClick();
		return next(list, cls);
	}

	static PayAty2 payFrom(Activity detail) {
		click(detail, R.id.pay);
		return next(detail, PayAty2.class);
	}

	/** PayAty2 as OrderDetailsAty (shop_order 0) or WaiterOrderDetailsAty (1) starts it. */
	static PayAty2 payScreen(String id, String amount, String shopOrder) {
		// Logging in first sets up the session that PayAty2's requests use.
		login("zhangsan", "123456");
		return start(PayAty2.class, payIntent(id, amount, shopOrder));
	}

	static Intent payIntent(String id, String amount, String shopOrder) {
		// style "single" and shop_order "0" or "1" pick a guest or waiter order, as the detail
		// screens send them.
		return new Intent().putExtra("style", "single").putExtra("shop_order", shopOrder)
				.putExtra("total_amount", amount).putExtra("order_id", id);
	}

	static void discount(PayAty2 pay, String typed) {
		// Tapping the label opens the discount editor; clicking l1 afterwards commits the typed
		// value.
		click(pay, R.id.discount_text);
		type(pay, R.id.discount_edit, typed);
		click(pay, R.id.l1);
	}

	/** A finger's tap: down and up on the view. */
	static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		// Down at (5, 5) and up 50 ms later; the 500 ms idle then runs whatever the tap posted
		// with a delay.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		idle(500);
	}

	/** Picks 微信扫码支付 and pays, which opens CodeAty. */
	static void payByWeChat(PayAty2 pay) {
		ListView ways = (ListView) pay.findViewById(R.id.choose_pay_way);
		// Row 1 of choose_pay_way is the WeChat QR choice; getChildAt(1) needs the list already
		// laid out.
		ways.performItemClick(ways.getChildAt(1), 1, 0);
		click(pay, R.id.pay_bill);
	}

	/** Pays offline and lets the success dialog run its 2 s. */
	static void payCash(PayAty2 pay) {
		click(pay, R.id.pay_bill);
		// alertDialog2 is the success dialog's field on PayAty2, set only once the payment
		// succeeded.
		waitFor("the success dialog", () -> pay.alertDialog2 != null);
		idle(2000);
		assertTrue(pay.isFinishing());
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void idle(long ms) {
		// idleFor moves the main looper's clock forward and runs every task falling due on the
		// way.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Lets CodeAty's next poll go out; unpaid, its answer schedules the poll after it. */
	static void pollUnpaid() {
		idle(3000);
		// The time is taken right after the poll fires; an unpaid reply must post the next poll
		// exactly 3000 ms after it, and waitFor's idle runs due tasks without moving the clock.
		long again = SystemClock.uptimeMillis() + 3000;
		waitFor("the unpaid answer", () -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() == again);
	}

	static String decode(Bitmap b) throws Exception {
		int[] px = new int[b.getWidth() * b.getHeight()];
		// The bitmap's ARGB pixels feed a luminance source, which is binarized and read as a QR
		// code; an image without one throws.
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
	}

	/** The payment service reports the order's WeChat payment paid (the stand-in's admin path). */
	static int wechatPaid(String orderId) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("https://api.waiterapp.example/stub/wechat-paid").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			// The body is a form with the order id, sent as a POST because output is enabled.
			out.write(("order_id=" + orderId).getBytes(StandardCharsets.UTF_8));
		}
		String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The number returned is the reply body's state field, not the HTTP status.
		return com.google.gson.JsonParser.parseString(body).getAsJsonObject().get("state").getAsInt();
	}
}

/*
 * Drives the waiter app's table screens under Robolectric against StubServer. Each test logs in,
 * opens a table from the main screen's grid and acts on the screen that opens. It then checks both
 * what is drawn and the server's table record. Guests and the cashier are played by post(), which
 * sends form requests straight to the server so that its state can change between taps. comeBack
 * then pauses and resumes the main screen and waits for the grid to show the new table type.
 */
package com.renmevo.waiter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.shadows.ShadowInstrumentation;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renmevo.waiter.activity.EatingAty;
import com.renmevo.waiter.activity.OrderDetailsAty;
import com.renmevo.waiter.activity.SetTableStatusAty;
import com.renmevo.waiter.activity.WaiterOrderDetailsAty;
import com.renmevo.waiter.bean.EatingOrder;
import com.renmevo.waiter.bean.TableBaseBean;
import com.renmevo.waiter.tools.DatabaseManager;

import stub.StubServer;

/** Seating and emptying a table from the grid, a table in use and its orders, leaving it. */
public class TablesTest extends StandIn {

	/**
	 * Base for admin paths such as stub/order, which StubServer treats as a guest placing an order
	 * from outside the app.
	 */
	static final String ADMIN = "https://api.waiterapp.example/";

	@Test
	public void seatAnEmptyTableFromTheGridAndEmptyItAgain() {
		Activity main = login("zhangsan", "123456");
		SetTableStatusAty set = openTable(main, "A1", SetTableStatusAty.class);
		TextView title = (TextView) set.findViewById(R.id.title_text);
		TextView button = (TextView) set.findViewById(R.id.set_servered);
		assertEquals("A1（空桌）", title.getText().toString());
		click(set, R.id.set_servered);
		waitForToast("设置为已上桌");
		// Seating is checked from both sides: the title and button swap, and the server's record
		// shows is_using "1" and waiter_id "1".
		assertEquals("A1（已上桌）|设置空桌|1|1", title.getText() + "|" + button.getText() + "|"
				+ tableState("1") + "|" + StubServer.table("1").get("waiter_id").getAsString());
		comeBack(main, "A1", "using");

		// the guest orders from the guest app: emptying is refused and the screen stays as it was
		String order = post(ADMIN + "stub/order", "table_id=1&foods=301:1").get("id").getAsString();
		// StubServer refuses state 0 while any guest or waiter order on the table is neither paid
		// nor merged, so emptying fails and the labels stay.
		click(set, R.id.set_servered);
		waitForToast("设置失败,请联系管理员");
		assertEquals("A1（已上桌）|设置空桌|1", title.getText() + "|" + button.getText() + "|" + tableState("1"));

		// shop_order "0" targets a guest order; once it is paid, the table has nothing unsettled
		// and emptying goes through.
		payCash(main, order, "0");
		click(set, R.id.set_servered);
		waitForToast("设置为空桌");
		assertEquals("A1（空桌）|设置上桌|0", title.getText() + "|" + button.getText() + "|" + tableState("1"));
		assertEquals(View.VISIBLE, set.findViewById(R.id.iv_no_people).getVisibility());
		comeBack(main, "A1", "empty");
	}

	@Test
	public void tableInUseListsItsOrdersNewestFirstAndRowsOpenTheShownOrder() {
		Activity main = login("zhangsan", "123456");
		EatingAty eating = openTable(main, "A2", EatingAty.class);
		ListView list = (ListView) eating.findViewById(R.id.eating_order_list);
		// The adapter is null before the first load, so both conditions are checked before any row
		// is read.
		waitFor("the orders", () -> list.getAdapter() != null && list.getAdapter().getCount() == 8);
		// Rows run newest first and mix guest orders, named by the guest, with waiter orders,
		// labelled with the waiter; each entry is "name money|".
		assertEquals("小明 ¥32.00|服务员: zhangsan ¥28.00|刘芳 ¥70.00|服务员: zhangsan ¥160.40|13800000004 ¥20.00|"
				+ "小明 ¥30.00|服务员: zhangsan ¥16.00|服务员: zhangsan ¥40.00|", rows(list));
		// A guest row hands its id on under order_id and a waiter row under waiter_order_id, each
		// to its own detail screen.
		assertEquals(OrderDetailsAty.class.getName() + " 1018", tap(eating, list, 0, "order_id"));
		assertEquals(WaiterOrderDetailsAty.class.getName() + " 5017", tap(eating, list, 1, "waiter_order_id"));

		// a new guest order, then the refresh a detail screen asks for: the taps follow the rows shown
		String order = post(ADMIN + "stub/order", "table_id=2&foods=301:1&nickname=Lucy").get("id").getAsString();
		eating.sendBroadcast(new Intent("RefreshOrder"));
		waitFor("the refreshed orders", () -> list.getAdapter().getCount() == 9);
		assertTrue(rows(list).startsWith("Lucy ¥2.00|小明 ¥32.00|服务员: zhangsan ¥28.00|"));
		// The new row on top moves every older row down one, so 5017 is now at 2; a tap using the
		// pre-refresh list would open the wrong order.
		assertEquals(OrderDetailsAty.class.getName() + " " + order, tap(eating, list, 0, "order_id"));
		assertEquals(WaiterOrderDetailsAty.class.getName() + " 5017", tap(eating, list, 2, "waiter_order_id"));
		// to the services tab and back: the orders tab keeps the refreshed rows
		click(eating, R.id.servicesorder);
		click(eating, R.id.unsettledorder);
		assertTrue(rows(list).startsWith("Lucy ¥2.00|小明 ¥32.00|"));
		assertEquals(OrderDetailsAty.class.getName() + " " + order, tap(eating, list, 0, "order_id"));
	}

	@Test
	public void leavingATableWaitsUntilItsOrdersArePaid() {
		Activity main = login("zhangsan", "123456");
		String order = post(ADMIN + "stub/order", "table_id=3&foods=101:1").get("id").getAsString();
		// Local rows for tables 3 and 2, so leaving table 3 can be shown to clear only its own
		// rows.
		DatabaseManager db = new DatabaseManager(main);
		db.insert(row(order, "3"));
		db.insert(row("1018", "2"));
		EatingAty eating = openTable(main, "A3", EatingAty.class);
		ListView list = (ListView) eating.findViewById(R.id.eating_order_list);
		waitFor("the orders", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);

		// Refused while the new order is unpaid: a toast shows, the screen stays open and the
		// server still has the table in use.
		click(eating, R.id.set_already);
		waitForToast("有未结算订单");
		assertFalse(eating.isFinishing());
		assertEquals("1", tableState("3"));

		payCash(main, order, "0");
		click(eating, R.id.set_already);
		// Once paid, leaving closes the screen, empties the table on the server and deletes table
		// 3's local rows but not table 2's.
		waitFor("the screen to close", eating::isFinishing);
		waitForToast("设置离桌成功");
		assertEquals("0", tableState("3"));
		assertEquals(0, db.search("3").size());
		assertEquals(1, db.search("2").size());
		comeBack(main, "A3", "empty");
	}

	// ---------------------------------------------------------------- helpers

	static GridView grid(Activity main) {
		return (GridView) main.findViewById(R.id.main_table_gv);
	}

	/** The grid's type for the table, "" until the tables are loaded. */
	static String typeOf(Activity main, String tableNo) {
		// Reads the bean behind each cell, not the drawn view; an unknown table number also gives
		// "", so callers keep waiting.
		Adapter a = grid(main).getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			TableBaseBean t = (TableBaseBean) a.getItem(i);
			if (t.getTable_no().equals(tableNo)) {
				return t.getType();
			}
		}
		return "";
	}

	/** Taps the table in the main screen's grid and starts the screen that opens. */
	static <T extends Activity> T openTable(Activity main, String tableNo, Class<T> cls) {
		waitFor("table " + tableNo, () -> !typeOf(main, tableNo).isEmpty());
		GridView grid = grid(main);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (((TableBaseBean) grid.getAdapter().getItem(i)).getTable_no().equals(tableNo)) {
				// No view is passed and the position doubles as the id; the loop goes on after a
				// match.
				grid.performItemClick(null, i, i);
			}
		}
		return next(main, cls);
	}

	/** The main screen comes back to the front and shows the table as the type given. */
	static void comeBack(Activity main, String tableNo, String type) {
		Instrumentation in = ShadowInstrumentation.getInstrumentation();
		// Pausing and then resuming runs the main screen's lifecycle as when a screen above it
		// closes; only then is the grid expected to change.
		in.callActivityOnPause(main);
		in.callActivityOnResume(main);
		waitFor(tableNo + " " + type, () -> type.equals(typeOf(main, tableNo)));
	}

	static String tableState(String id) {
		// "1" when seated, "0" when empty, as setTableState in StubServer stores it.
		return StubServer.table(id).get("is_using").getAsString();
	}

	/** Each row's name and money as drawn. */
	private static String rows(ListView list) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// getView without a recycled view builds each row afresh, so rows are read whether or
			// not the list has been laid out.
			View row = list.getAdapter().getView(i, null, list);
			b.append(((TextView) row.findViewById(R.id.order_name)).getText()).append(' ')
					.append(((TextView) row.findViewById(R.id.order_money)).getText()).append('|');
		}
		return b.toString();
	}

	/** Taps a row: the screen it opens and the order id it hands on. */
	private static String tap(Activity aty, ListView list, int position, String idKey) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
		// Robolectric hands out started intents oldest first and removes each one read, so each
		// tap reads the intent from its own click.
		Intent in = shadowOf(aty).getNextStartedActivity();
		return in.getComponent().getClassName() + " " + in.getStringExtra(idKey);
	}

	private static EatingOrder row(String orderId, String tableId) {
		EatingOrder o = new EatingOrder();
		o.setId(orderId);
		o.setTable_id(tableId);
		return o;
	}

	/** The cashier takes the money (shop_order 0 guest / 1 waiter). */
	static void payCash(Activity aty, String orderId, String shopOrder) {
		// Pays as the cashier with the logged-in waiter's token from SharedTools; shop_order "0"
		// means a guest order and "1" a waiter order.
		JsonObject r = post("https://v2.shop-api.example/shop/order/manual-pay", "pay=1&iswaiter=1&token="
				+ com.renmevo.waiter.tools.SharedTools.getToken(aty) + "&order_id=" + orderId + "&shop_order=" + shopOrder);
		assertEquals(200, r.get("state").getAsInt());
	}

	/** A request from outside the app (the guest app, the cashier) to the stand-in; its reply. */
	static JsonObject post(String url, String form) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setDoOutput(true);
			c.getOutputStream().write(form.getBytes("UTF-8"));
			// A 4xx or 5xx code is read from the error stream, so a refused request still yields
			// its JSON body instead of throwing.
			InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			in.transferTo(body);
			return JsonParser.parseString(body.toString("UTF-8")).getAsJsonObject();
		} catch (Exception e) {
			// Any I/O or parse failure becomes an AssertionError carrying the cause, which fails
			// the test at this call.
			throw new AssertionError(e);
		}
	}
}

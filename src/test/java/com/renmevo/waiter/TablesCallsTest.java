/*
 * Tests guests' calls pushed from StubServer over the socket to SocketService. connected starts
 * the service that the main screen asked for. call posts a guest call to StubServer's admin path,
 * and opened takes the CallingAty intent that the push made the main screen start. Calls are then
 * served from CallingAty, CallingTableAty or EatingAty's service tab. The tests check the call's
 * state in StubServer, the table's grid type, and the application's list of pending calls.
 */
package com.renmevo.waiter;

import static com.renmevo.waiter.TablesTest.ADMIN;
import static com.renmevo.waiter.TablesTest.comeBack;
import static com.renmevo.waiter.TablesTest.openTable;
import static com.renmevo.waiter.TablesTest.post;
import static com.renmevo.waiter.TablesTest.typeOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.renmevo.waiter.activity.CallingAty;
import com.renmevo.waiter.activity.CallingTableAty;
import com.renmevo.waiter.activity.EatingAty;
import com.renmevo.waiter.activity.LoginAty;
import com.renmevo.waiter.activity.WaiterMainAty;
import com.renmevo.waiter.service.SocketService;

import stub.StubServer;

/** Guests' calls pushed over the socket, shown on the main screen, CallingAty, CallingTableAty, EatingAty, served. */
public class TablesCallsTest extends StandIn {

	/**
	 * Set by connected and destroyed after each test, so one test's socket does not carry into the
	 * next.
	 */
	private SocketService service;

	@After
	public void stopSocket() {
		if (service != null) {
			service.onDestroy();
		}
	}

	@Test
	public void aCallOpensCallingAtyAndServingItClearsTheGrid() {
		Activity main = connected(login("zhangsan", "123456"));
		String id = call(main, "2", "请来一壶茶");
		// The intent is started for real so the screen shows the call it was opened with.
		CallingAty calling = start(CallingAty.class, opened(main));
		assertEquals("A2|请来一壶茶|A2号桌（正在呼叫）", text(calling, R.id.number) + "|" + text(calling, R.id.services) + "|"
				+ text(calling, R.id.title_text));
		// A table with a pending call shows as "service" on the main screen's grid.
		waitFor("A2 calling", () -> "service".equals(typeOf(main, "A2")));

		click(calling, R.id.option);
		waitFor("CallingAty to close", calling::isFinishing);
		assertEquals("1", StubServer.call(id).get("state").getAsString());
		// Once served, A2 goes back to "using", the state it had before the call.
		waitFor("A2 back in use", () -> "using".equals(typeOf(main, "A2")));
		assertTrue(app(main).getListSendServices().isEmpty());
	}

	@Test
	public void callingTableListsBothCallsAndServingThemEmptiesIt() {
		Activity main = connected(login("zhangsan", "123456"));
		String first = call(main, "2", "加水");
		// Each opened consumes its CallingAty intent, so the next wait sees the second call's
		// intent and not the first.
		opened(main);
		String second = call(main, "5", "结账");
		opened(main);
		click(main, R.id.right_frag_server_lin);
		CallingTableAty desk = next(main, CallingTableAty.class);
		ListView list = (ListView) desk.findViewById(R.id.calling_list);
		assertEquals("A2 呼叫服务员加水|A5 呼叫服务员结账|", rows(list));

		serve(list, 0);
		waitFor("one call left", () -> list.getAdapter().getCount() == 1);
		assertEquals("A5 呼叫服务员结账|", rows(list));
		// Serving the top row marks only the first call served; the second stays at 0.
		assertEquals("1|0", StubServer.call(first).get("state").getAsString() + "|" + StubServer.call(second).get("state").getAsString());
		serve(list, 0);
		waitFor("the empty text", () -> desk.findViewById(R.id.tv_no_service).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, list.getVisibility());
		assertEquals("1", StubServer.call(second).get("state").getAsString());
		// A5 was not in use, so after its call it goes back to "empty" rather than "using".
		waitFor("A5 empty again", () -> "empty".equals(typeOf(main, "A5")));
		// swiped away, the closed desk takes no more "refresh"
		fling(desk, 200);
		// Destroying the desk by hand must unregister its "refresh" receiver.
		ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(desk);
		shadowOf(desk.getApplication()).assertNoBroadcastListenersOfActionRegistered(desk, "refresh");
	}

	@Test
	public void aCallAtATableInUseIsServedFromEatingAtyServiceTab() {
		Activity main = connected(login("zhangsan", "123456"));
		String id = call(main, "2", "买单");
		opened(main);
		EatingAty eating = openTable(main, "A2", EatingAty.class);
		ListView list = (ListView) eating.findViewById(R.id.eating_order_list);
		assertEquals("A2 呼叫服务员买单|", rows(list));
		// set_already stays hidden while the table has a pending call.
		assertEquals(View.GONE, eating.findViewById(R.id.set_already).getVisibility());

		serve(list, 0);
		waitForToast("服务完成");
		waitFor("the service tab to empty", () -> list.getAdapter().getCount() == 0);
		assertEquals("1", StubServer.call(id).get("state").getAsString());
		assertEquals(View.VISIBLE, eating.findViewById(R.id.set_already).getVisibility());
		assertEquals(View.GONE, eating.findViewById(R.id.set_already_gray).getVisibility());
		assertTrue(app(main).getListSendServices().isEmpty());
		comeBack(main, "A2", "using");
	}

	@Test
	public void callsArrivingWhileEatingAtyIsOpenJoinItsServiceTabForItsTableOnly() {
		Activity main = connected(login("zhangsan", "123456"));
		EatingAty eating = openTable(main, "A2", EatingAty.class);
		ListView list = (ListView) eating.findViewById(R.id.eating_order_list);
		// A2 has 8 order rows; the later check that the count is 8 again shows the service tab did
		// not change them.
		waitFor("the orders", () -> list.getAdapter() != null && list.getAdapter().getCount() == 8);
		call(main, "3", "A3的呼叫");
		opened(main);
		call(main, "2", "拿筷子");
		opened(main);
		click(eating, R.id.servicesorder);
		// The A3 call also arrives, but only A2's call may appear in this A2 screen's service tab.
		waitFor("the A2 call in the service tab", () -> "A2 呼叫服务员拿筷子|".equals(rows(list)));
		serve(list, 0);
		waitFor("the service tab to empty", () -> list.getAdapter().getCount() == 0);
		// The A3 call is still pending in the application's list after A2's is served.
		assertEquals("A3", app(main).getListSendServices().get(0).getTable_no());
		click(eating, R.id.unsettledorder);
		assertEquals(8, list.getAdapter().getCount());
	}

	@Test
	public void aRefusedServeShowsTheFailureDialogAndKeepsTheCall() {
		Activity main = connected(login("zhangsan", "123456"));
		String id = call(main, "2", "加水");
		CallingAty calling = start(CallingAty.class, opened(main));
		// lisi serves it from his own device first
		post(ADMIN + "shopapi/shopWaiter/setServiceState", "state=1&service_id=" + id + "&token=" + StubServer.login("lisi", "654321"));

		click(calling, R.id.option);
		// The first failure dialog may be any new dialog; each later one must differ from the one
		// before.
		AlertDialog one = failureDialog(null);
		assertFalse(calling.isFinishing());
		click(main, R.id.right_frag_server_lin);
		CallingTableAty desk = next(main, CallingTableAty.class);
		serve((ListView) desk.findViewById(R.id.calling_list), 0);
		AlertDialog two = failureDialog(one);
		EatingAty eating = openTable(main, "A2", EatingAty.class);
		ListView tab = (ListView) eating.findViewById(R.id.eating_order_list);
		serve(tab, 0);
		failureDialog(two);

		// A refused serve keeps the call in the pending list, in both screens' rows and on the
		// grid.
		assertEquals(1, app(main).getListSendServices().size());
		assertEquals("A2 呼叫服务员加水|", rows(tab));
		assertEquals("A2 呼叫服务员加水|", rows((ListView) desk.findViewById(R.id.calling_list)));
		assertEquals("service", typeOf(main, "A2"));
	}

	@Test
	public void withMyInfoACallAtAnotherWaitersTableIsNotPushed() {
		Activity login = start(LoginAty.class, new Intent());
		((RadioButton) login.findViewById(R.id.my_info)).setChecked(true);
		type(login, R.id.login_merchant_name, "zhangsan");
		type(login, R.id.login_merchant_password, "123456");
		click(login, R.id.login_btn_login);
		Activity main = connected(next(login, WaiterMainAty.class));

		// A3 is lisi's table, A2 zhangsan's
		assertEquals(0, post(ADMIN + "stub/call", "table_id=3&message=x").get("pushed").getAsInt());
		call(main, "2", "y");
		Intent in = opened(main);
		assertEquals("A2", ((com.renmevo.waiter.bean.TableServices) in.getSerializableExtra("bean")).getTable_no());
		// Only A2's call started CallingAty; nothing further was started for A3.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(1, app(main).getListSendServices().size());
	}

	@Test
	public void aRightwardFlingClosesCallingAtyAndCallingTable() {
		Activity main = connected(login("zhangsan", "123456"));
		call(main, "2", "x");
		CallingAty calling = start(CallingAty.class, opened(main));
		// A leftward drag and a short rightward one of 60 px leave the screen open, while 200 px
		// to the right closes it.
		fling(calling, -200);
		fling(calling, 60);
		assertFalse(calling.isFinishing());
		fling(calling, 200);
		assertTrue(calling.isFinishing());

		CallingTableAty desk = start(CallingTableAty.class, new Intent());
		fling(desk, 200);
		assertTrue(desk.isFinishing());
	}

	// ---------------------------------------------------------------- helpers

	/** Plays the host: starts the SocketService the main screen asked for and waits for its link. */
	private Activity connected(Activity main) {
		// The main screen only asks for the service, so the test takes that intent and runs the
		// service itself.
		Intent asked = shadowOf(main.getApplication()).getNextStartedService();
		assertEquals(SocketService.class.getName(), asked.getComponent().getClassName());
		// create and startCommand run the service's start with no flags and start id 1.
		service = Robolectric.buildService(SocketService.class, asked).create().startCommand(0, 1).get();
		// The wait ends when StubServer counts exactly one connected waiter.
		waitFor("the stand-in to see the waiter", () -> StubServer.connectedWaiters() == 1);
		return main;
	}

	/** A guest calls from the table (the guest app's admin path); the call's id. */
	private static String call(Activity main, String tableId, String message) {
		// The message is URL-encoded because the Chinese text must travel safely in the form body.
		String form = "table_id=" + tableId + "&message=" + URLEncoder.encode(message, StandardCharsets.UTF_8);
		JsonObject r = post(ADMIN + "stub/call", form);
		// pushed must be 1, meaning the one connected waiter received the call.
		assertEquals(1, r.get("pushed").getAsInt());
		return r.get("id").getAsString();
	}

	/** The CallingAty the main screen opened for the pushed call. */
	private static Intent opened(Activity main) {
		waitFor("CallingAty to be opened", () -> {
			Intent in = shadowOf(main).peekNextStartedActivity();
			return in != null && CallingAty.class.getName().equals(in.getComponent().getClassName());
		});
		// Taking the intent removes it, so a later wait only matches a newly started CallingAty.
		return shadowOf(main).getNextStartedActivity();
	}

	private static WaiterApplication app(Activity aty) {
		return (WaiterApplication) aty.getApplication();
	}

	private static String text(Activity aty, int id) {
		return ((TextView) aty.findViewById(id)).getText().toString();
	}

	/** Each call row's table and text. */
	private static String rows(ListView list) {
		StringBuilder b = new StringBuilder();
		// Rows are built fresh from the adapter, each giving "table text|", so the result does not
		// depend on which rows are on screen.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			b.append(((TextView) row.findViewById(R.id.table_number)).getText()).append(' ')
					.append(((TextView) row.findViewById(R.id.activities)).getText()).append('|');
		}
		return b.toString();
	}

	/** Taps the row's serve button. */
	private static void serve(ListView list, int position) {
		// The serve button of a freshly built row is clicked, which the adapter wires to the call
		// at that position.
		list.getAdapter().getView(position, null, list).findViewById(R.id.option).performClick();
	}

	/** Waits for a new "设置失败!" dialog (not the one given). */
	private static AlertDialog failureDialog(AlertDialog before) {
		// Only a new dialog that is still showing counts, so an earlier or already closed one does
		// not satisfy the wait.
		waitFor("the failure dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(before, d);
		assertEquals("设置失败!", shadowOf(d).getMessage().toString());
		return d;
	}

	/** A horizontal drag of dx pixels that reaches the on_touch area (not one of its buttons). */
	private static void fling(Activity aty, float dx) {
		View v = aty.findViewById(R.id.on_touch);
		// The view's touch listener is called directly, so the drag goes to on_touch itself and
		// not to one of the buttons on top of it.
		View.OnTouchListener l = shadowOf(v).getOnTouchListener();
		long t = SystemClock.uptimeMillis();
		l.onTouch(v, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 300, 0));
		l.onTouch(v, MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 300 + dx / 2, 300, 0));
		// The finger goes down at x 300, moves half of dx after 10 ms and comes up at 300 + dx
		// after 20 ms.
		l.onTouch(v, MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 300 + dx, 300, 0));
	}
}

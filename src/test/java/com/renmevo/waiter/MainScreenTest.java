/*
 * Checks the login screen and the main screen under Robolectric: the session values saved after
 * login, the table grid filled from the server, and the link label driven by the socket service.
 * Grids and labels fill after replies arrive, so the tests poll with waitFor instead of asserting
 * at once. The socket test builds the service itself and destroys it when done.
 */
package com.renmevo.waiter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.renmevo.waiter.activity.LoginAty;
import com.renmevo.waiter.bean.TableBaseBean;
import com.renmevo.waiter.constant.Constant;
import com.renmevo.waiter.service.SocketService;
import com.renmevo.waiter.tools.SharedTools;

/** Login and the main screen: the tables and the link to the push socket. */
public class MainScreenTest extends StandIn {

	@Test
	public void goodLoginOpensMainScreenWithTables() {
		// After a good login the saved session holds an alphanumeric token, waiter id 1, info
		// state "all" and the username, but no password.
		Activity main = login("zhangsan", "123456");
		assertEquals(true, SharedTools.getToken(main).matches("[A-Za-z0-9]+"));
		assertEquals("1", SharedTools.getWaiterId(main));
		assertEquals("all", SharedTools.getInfoState(main));
		assertEquals("zhangsan", SharedTools.getUsername(main));
		assertNull(SharedTools.getPassword(main));
		GridView grid = (GridView) main.findViewById(R.id.main_table_gv);
		waitFor("tables", () -> grid.getAdapter().getCount() == 6);
		StringBuilder types = new StringBuilder();
		// Builds "table_no=type " for each table, e.g. "A1=empty ", so the expected string ends in
		// a space; A2 and A3 are the tables in use.
		for (int i = 0; i < 6; i++) {
			TableBaseBean t = (TableBaseBean) grid.getAdapter().getItem(i);
			types.append(t.getTable_no()).append('=').append(t.getType()).append(' ');
		}
		assertEquals("A1=empty A2=using A3=using A4=empty A5=empty A6=empty ", types.toString());
		assertEquals("zhangsan", ((TextView) main.findViewById(R.id.waiter_name)).getText().toString());
	}

	@Test
	public void wrongPasswordAndEmptyFieldAreRefused() {
		// First only the username is typed and the empty-field prompt appears; then a wrong
		// password is added and refused.
		Activity login = start(LoginAty.class, new Intent());
		type(login, R.id.login_merchant_name, "zhangsan");
		click(login, R.id.login_btn_login);
		waitForToast("请输入用户名和密码");
		type(login, R.id.login_merchant_password, "wrong");
		click(login, R.id.login_btn_login);
		waitForToast("用户名或密码错误");
		assertNull(shadowOf(login).getNextStartedActivity());
		assertNull(SharedTools.getToken(login));
	}

	@Test
	public void socketConnectsAndMainScreenShowsLinkGood() {
		Activity main = login("zhangsan", "123456");
		// Robolectric only records the service start the main screen asks for, so the test creates
		// and starts SocketService itself from that same intent.
		Intent asked = shadowOf(main.getApplication()).getNextStartedService();
		assertEquals(SocketService.class.getName(), asked.getComponent().getClassName());
		SocketService service = Robolectric.buildService(SocketService.class, asked).create().startCommand(0, 1).get();
		try {
			TextView link = (TextView) main.findViewById(R.id.main_internet);
			waitFor("link good", () -> "网络连接正常".equals(link.getText().toString()));
			waitFor("the stand-in to see the waiter", () -> stub.StubServer.connectedWaiters() == 1);
		} finally {
			// In finally, so the service is torn down even when a wait fails.
			service.onDestroy();
		}
	}

	@Test
	public void linkErrorShowsAndRestartStartsTheServiceAgain() {
		Activity main = login("zhangsan", "123456");
		// Earlier recorded starts are cleared so the start read below comes from the restart
		// broadcast.
		shadowOf(main.getApplication()).clearStartedServices();
		// The NET_ERROR flag turns the label to disconnected; the "Restart" broadcast stops
		// SocketService and starts it again, as the last two assertions read.
		main.sendBroadcast(new Intent(Constant.LOCATON_BRODCAST).putExtra("flag", Constant.NET_ERROR));
		main.sendBroadcast(new Intent("Restart"));
		TextView link = (TextView) main.findViewById(R.id.main_internet);
		waitFor("link error", () -> "网络连接断开".equals(link.getText().toString()));
		assertEquals(SocketService.class.getName(), shadowOf(main.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertEquals(SocketService.class.getName(), shadowOf(main.getApplication()).getNextStartedService().getComponent().getClassName());
	}
}

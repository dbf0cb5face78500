package com.renmevo.waiter;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import stub.StubServer;

/**
 * Test helpers: the stand-in backend (stubs/) runs in this JVM; screens are driven as the app
 * joins them, waiting on the main looper for the replies.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandIn {

	@Before
	public void startStandIn() {
		StubServer.start();
		StubServer.reset();
	}

	/** Runs the main looper until the condition holds (replies come from worker threads). */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out waiting for " + what);
	}

	public static <T extends Activity> T start(Class<T> cls, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
		return controller.setup().get();
	}

	/** The screen that {@code from} opened last, started for real. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from, Class<T> cls) {
		waitFor(cls.getSimpleName() + " to be opened", () -> {
			Intent in = shadowOf(from).peekNextStartedActivity();
			return in != null && cls.getName().equals(in.getComponent().getClassName());
		});
		return start(cls, shadowOf(from).getNextStartedActivity());
	}

	public static void type(Activity aty, int id, String text) {
		((EditText) aty.findViewById(id)).setText(text);
	}

	public static void click(Activity aty, int id) {
		View v = aty.findViewById(id);
		assertNotNull(v);
		v.performClick();
	}

	public static void waitForToast(String text) {
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Logs in through the login screen and returns the main screen it opens. */
	public static Activity login(String username, String password) {
		Activity login = start(com.renmevo.waiter.activity.LoginAty.class, new Intent());
		type(login, R.id.login_merchant_name, username);
		type(login, R.id.login_merchant_password, password);
		click(login, R.id.login_btn_login);
		return next(login, com.renmevo.waiter.activity.WaiterMainAty.class);
	}
}

/*
 * Starts the app the way a launcher does. It checks that the manifest's launcher activity is
 * LoadingAty, lets the splash open LoginAty and finish, and then prints every visible text of the
 * login screen. The test passes only if that text includes 登录.
 */
package com.renmevo.waiter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renmevo.waiter.activity.LoadingAty;
import com.renmevo.waiter.activity.LoginAty;

/**
 * The start: the manifest's launcher activity, through the splash to the login screen, printing
 * what that screen shows (README: the start command).
 */
public class StartTest extends StandIn {

	@Test
	public void splashOpensLogin() {
		// getLauncher fails the test unless the first launcher match is LoadingAty.
		Intent launch = getLauncher();
		Activity splash = start(LoadingAty.class, launch);
		Activity login = next(splash, LoginAty.class);
		assertEquals(true, splash.isFinishing());
		StringBuilder shown = new StringBuilder();
		print(login.getWindow().getDecorView(), shown);
		System.out.println("Login screen shows:" + shown);
		assertEquals(true, shown.toString().contains("登录"));
	}

	private static Intent getLauncher() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.renmevo.waiter");
		// Only the first activity answering MAIN and LAUNCHER in this package is checked.
		String name = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(main, 0).get(0).activityInfo.name;
		assertEquals(LoadingAty.class.getName(), name);
		return main;
	}

	private static void print(View v, StringBuilder out) {
		// An invisible or gone view is skipped along with all its children.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			// An empty text view prints its hint in parentheses instead.
			out.append("\n  [").append(v.getClass().getSimpleName()).append("] ")
					.append(t.getText().length() > 0 ? t.getText() : "(" + t.getHint() + ")");
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}

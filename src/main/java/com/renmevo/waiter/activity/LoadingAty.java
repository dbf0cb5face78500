package com.renmevo.waiter.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.renmevo.waiter.R;

public class LoadingAty extends Activity {

	private Thread thread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aty_loading);

		// Waits 3 seconds off the main thread so the splash layout stays visible, then opens login
		// from that worker thread, unless onDestroy ended the wait first.
		thread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(3000);
				} catch (Exception ex) {
					ex.printStackTrace();
					return;
				}
				toLogin();
			}
		});
		thread.start();
	}

	private void toLogin() {
		Intent in = new Intent(this, LoginAty.class);
		startActivity(in);
		finish();
	}

	@Override
	protected void onDestroy() {
		thread.interrupt();
		setContentView(R.layout.null_view);
		super.onDestroy();
	}

}

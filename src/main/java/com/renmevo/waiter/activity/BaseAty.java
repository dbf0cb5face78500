/*
 * Base activity that wraps every page in a shared layout with a title bar and a content area, and
 * runs HTTP requests off the main thread. Subclasses call setView after super.onCreate to inflate
 * their page into the content area, and call requestData to start a request. The response text
 * comes back in handleMsg on the main thread under the caller's what code. After onDestroy,
 * pending and late results are dropped, so handleMsg does not run on a destroyed page.
 */
package com.renmevo.waiter.activity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renmevo.waiter.R;

/**
 * 所有页面的基类：标题栏、内容区和网络请求
 */
public class BaseAty extends Activity implements View.OnClickListener {

	public static final int GET = 0;
	public static final int POST = 1;

	// setView放进来的页面
	protected View view;
	protected List<String> order_id_List = new ArrayList<String>();

	private View base_title;
	private TextView title_text;
	private LinearLayout base_layout;
	private boolean destroyed;
	/**
	 * Bound to the main looper so results sent from worker threads are handled on the UI thread;
	 * the destroyed check drops results that arrive after onDestroy, because
	 * removeCallbacksAndMessages only clears the messages already queued.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			if (!destroyed) {
				handleMsg(msg);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// super.setContentView installs the frame with the title bar and content area; pages go
		// into base_layout through setView, so the views looked up here exist for every subclass.
		super.setContentView(R.layout.aty_base);
		base_title = findViewById(R.id.base_title);
		title_text = (TextView) findViewById(R.id.title_text);
		base_layout = (LinearLayout) findViewById(R.id.base_layout);
		findViewById(R.id.title_back).setOnClickListener(this);
	}

	public void setView(int layoutResID) {
		// Clears the content area first, so calling setView again replaces the page instead of
		// stacking it; inflating with attachToRoot false keeps the layout params of the page's
		// root view.
		base_layout.removeAllViews();
		view = getLayoutInflater().inflate(layoutResID, base_layout, false);
		base_layout.addView(view);
	}

	public void setOnclick(View... views) {
		for (View v : views) {
			v.setOnClickListener(this);
		}
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		title_text.setText(title);
	}

	public void setTitleText(int resId) {
		setTitle(getString(resId));
	}

	public void setTitleVisibility(int visibility) {
		base_title.setVisibility(visibility);
	}

	public void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.title_back) {
			finish();
		}
	}

	/**
	 * 后台请求，结果回到主线程的handleMsg：msg.what = what，"json" = 返回的内容
	 * method: GET(0) 参数放在网址后，POST(1) 表单
	 */
	public void requestData(final int what, final int method, final String url, final Map<String, String> params) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				String json;
				try {
					json = request(method, url, params);
				} catch (Exception e) {
					// Any failure, such as no network, a timeout or a malformed URL, becomes JSON
					// with state 0, so a failure reaches handleMsg as text rather than as an
					// exception.
					json = "{\"state\":0,\"message\":\"网络错误\"}";
				}
				Message msg = handler.obtainMessage(what);
				Bundle data = new Bundle();
				data.putString("json", json);
				msg.setData(data);
				handler.sendMessage(msg);
			}
		}).start();
	}

	private static String request(int method, String url, Map<String, String> params) throws Exception {
		StringBuilder query = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				// Pairs are joined with '&' in map iteration order, and a null value is sent as
				// the text "null" by String.valueOf; for example a=1 and b="x y" become a=1&b=x+y.
				if (query.length() > 0) {
					query.append('&');
				}
				query.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
			}
		}
		boolean post = method == POST;
		// For GET the query is appended with '?', or with '&' if the URL already has a '?' (a URL
		// ending in p?x=1 with query a=1 becomes p?x=1&a=1). POST requests and requests with an
		// empty query use the URL as given.
		HttpURLConnection conn = (HttpURLConnection) new URL(post || query.length() == 0 ? url
				: url + (url.contains("?") ? "&" : "?") + query).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(15000);
		if (post) {
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(query.toString().getBytes("UTF-8"));
			out.close();
		}
		// Status codes of 400 and above are read from the error stream so the server's error body
		// still reaches the caller; getErrorStream can return null, and the loop condition handles
		// that case.
		InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; in != null && (n = in.read(buf)) > 0;) {
			body.write(buf, 0, n);
		}
		conn.disconnect();
		// An empty body is replaced by JSON that carries the HTTP status as its state; for
		// example, a 204 with no content yields {"state":204}, so callers still get an object to
		// parse.
		return body.size() > 0 ? body.toString("UTF-8") : "{\"state\":" + conn.getResponseCode() + "}";
	}

	/**
	 * Empty by default; subclasses override it and switch on msg.what to tell their requests
	 * apart.
	 */
	public void handleMsg(Message msg) {
	}

	@Override
	protected void onDestroy() {
		destroyed = true;
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}

/*
 * Background service that keeps one TCP link to a fixed host and port, reads newline-ended
 * messages and turns them into broadcasts. onStartCommand starts an AcceptThread that connects and
 * then loops in startMsgLooper. On the server's confirm message it replies with the waiter and
 * shop ids and starts a heartbeat timer. Other messages are stored on the application and
 * announced by broadcast. If heartbeat replies stop for over six seconds, the timer broadcasts
 * NET_ERROR and a Restart action, and onDestroy tears everything down.
 */
package com.renmevo.waiter.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.renmevo.waiter.WaiterApplication;
import com.renmevo.waiter.constant.Constant;
import com.renmevo.waiter.tools.NetUtils;
import com.renmevo.waiter.tools.SharedTools;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketService extends Service {

	private Socket socket;
	private AcceptThread thread;
	private boolean isStarted = false;
	private boolean isReceive = false;
	private TimerTask heartBeatTask;
	private Timer heartBeatTimer;
	/**
	 * Time of the last heartbeat reply; the timer's lastTime > 1000 test skips the timeout while
	 * it is still 0, so no timeout fires before a first reply.
	 */
	private long lastTime = 0;

	/**
	 * Gates outgoing heartbeats, and is cleared on a timeout, a send failure or onDestroy.
	 */
	private boolean heartFlag = false;

	private boolean sendError = false;

	@Override
	public IBinder onBind(Intent intent) {
		Log.d("json", "onbind.............");
		return null;
	}

	@Override
	public void onCreate() {
		Log.d("json", "onCreate-----");
		super.onCreate();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.d("json", "onLowMemory--------");
	}

	/**
	 * START_NOT_STICKY tells the system not to recreate the service after killing it; the switcher
	 * value 1 is set back to 0 in onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		startSocketServer();

		Log.d("json", "onStartCommand-----");

		WaiterApplication app = (WaiterApplication) getApplication();
		app.setSwitcher(1);

		return START_NOT_STICKY;
	}

	private void startSocketServer() {

		// a closed socket (onDestroy, or a link that failed): the read that failed on it must not connect again
		if (socket != null && socket.isClosed()) {
			return;
		}
		if (NetUtils.isConnected(getApplicationContext())) {

			// 首次启动开启线程
			thread = new AcceptThread();
			thread.start();

		}
	}

	// After a failure in AcceptThread: a link that was up is closed, so startSocketServer connects no
	// more and the heartbeat's check restarts the service; a failed connect waits 2 s before the next
	// try, unless onDestroy's interrupt ends the wait and the tries.
	private void startSocketServerAgain() {
		try {
			if (socket != null) {
				socket.close();
			} else {
				Thread.sleep(2000);
			}
		} catch (InterruptedException e) {
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		startSocketServer();
	}

	class AcceptThread extends Thread {

		@Override
		public void run() {
			super.run();

			// Only connects while no link is up, and every failure path goes through
			// startSocketServerAgain, which may start a new AcceptThread from this one.
			if (!isStarted) {
				try {

					Log.d("json", "启动socket-----");

					socket = new Socket("api.waiterapp.example", 9501);

					isStarted = true;
					isReceive = true;
					heartFlag = true;

					socket.setKeepAlive(true);

					// Returns only after onDestroy clears isReceive; the end of the stream or a
					// failed read surfaces as an IOException and takes the retry path below.
					startMsgLooper(socket);

				} catch (UnknownHostException e) {

					startSocketServerAgain();

				} catch (IOException e) {

					if (e instanceof SocketException) {
						Log.d("exception", "-------SocketException-----%%" + e.getMessage());
					}

					Log.d("exception", "断开连接-------IOException-----%%" + e.getMessage());

					startSocketServerAgain();

				} catch (Exception e) {
					Log.d("exception", "断开连接-------Exception-----%%" + e.getMessage());

					startSocketServerAgain();
				}

			}
		}
	}

	public void startMsgLooper(Socket socket) throws IOException {

		while (isReceive) {

			String msg = receiveMsg(socket);
			if (msg != null) {

				Log.d("asker", "@@@@@@@@@@" + msg + "@@@@@@@@@");

				// An exact text match, so a confirm with other key order or spacing falls through
				// to the data branch.
				if ("{\"state\":200,\"type\":\"confirm\"}".equals(msg)) {

					String content = "all";
					if (SharedTools.getInfoState(getApplicationContext()) != null) {
						content = SharedTools.getInfoState(getApplicationContext());
					}

					String json = setJson(content);

					sendMsg(json, socket);

					startHeartBeatThread();

					sendMyBroadcast(Constant.NET_GOOD);

				} else if ("heartbeat".equals(msg)) {

					lastTime = System.currentTimeMillis();

				} else {

					Log.d("json", "获取的数据" + msg + "-----");

					Message message = new Message();
					message.what = 256;

					Bundle bundle = new Bundle();
					bundle.putString("msg", msg);

					message.setData(bundle);

					// The broadcast carries only a flag, so receivers read the payload here, and
					// each new message replaces the previous one.
					WaiterApplication.getInstance().setMainJson(msg);
					sendMyBroadcast(Constant.JSON_MSG);
				}
			} else {
				// end of stream: the server closed the link, a failed read like any other
				throw new EOFException();
			}
		}
	}

	private void startHeartBeatThread() {

		heartBeatTimer = new Timer();

		heartBeatTask = new TimerTask() {

			@Override
			public void run() {

				try {

					if (socket != null) {
						if (heartFlag == true) {
							sendMsg("heartbeat", socket);
						}
					}
					long time = System.currentTimeMillis();

					// Example: with a reply at t, the tick at t+5 s sees 5000, which is not over
					// 6000, so heartFlag stays on; with no reply by the tick at t+10 s, 10000 >
					// 6000 and the timeout fires.
					if (lastTime > 1000) {

						if ((time - lastTime) > 6000) {

							Log.d("eeeee", "eeeeeeeee");

							// Nothing here cancels the timer, so NET_ERROR and Restart are
							// broadcast again on every later tick until a new reply updates
							// lastTime.
							heartFlag = false;
							sendMyBroadcast(Constant.NET_ERROR);

							Intent in = new Intent();
							in.setAction("Restart");
							SocketService.this.sendBroadcast(in);
						} else {
							heartFlag = true;
						}

					}
				} catch (IOException e) {

					// the link is gone: the next beat sends nothing and runs the check above, which
					// restarts the service
					heartFlag = false;
					Log.d("exception", "断开连接-------startHeartBeatThread-----%%" + e.getMessage());
				} catch (Exception e) {
					Log.d("exception", "断开连接---startHeartBeatThread----Exception-----%%" + e.getMessage());
				}

			}
		};

		heartBeatTimer.schedule(heartBeatTask, 1000, 5000);

	}

	private boolean checkNetwork() {

		ConnectivityManager cwjManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cwjManager.getActiveNetworkInfo();
		if (info != null && info.isConnected()) {
			return true;
		} else {
			return false;
		}

	}

	private void sendMsg(String msg, Socket socket) throws IOException {

		OutputStream os = socket.getOutputStream();

		os.write(msg.getBytes());
		os.flush();

	}

	private String receiveMsg(Socket socket) throws IOException {
		InputStream is = socket.getInputStream();
		PushbackInputStream in = new PushbackInputStream(is);
		return readLine(in);
	}

	/**
	 * Returns the bytes before \n, \r, \r\n or the end of the stream, with no terminator; each
	 * byte becomes one char, so a multi-byte character arrives as several chars.
	 */
	public static String readLine(PushbackInputStream in) throws IOException {
		char[] buf = new char[128];
		int room = buf.length;
		int offset = 0;
		int c;
		loop: while (true) {
			switch (c = in.read()) {
			case -1:
			case '\n':
				break loop;
			case '\r':
				int c2 = in.read();
				if ((c2 != '\n') && (c2 != -1)) {
					in.unread(c2);
				}
				break loop;
			default:
				// Example: after 128 bytes room drops to -1, the array grows to 256 and room
				// becomes 256 - 128 - 1 = 127, counting the slot this byte takes.
				if (--room < 0) {
					char[] buf2 = buf;
					buf = new char[offset + 128];
					room = buf.length - offset - 1;
					System.arraycopy(buf2, 0, buf, 0, offset);
				}
				buf[offset++] = (char) c;
				break;
			}
		}
		// Null only when the stream ends before any byte; an empty line gives an empty string.
		if ((c == -1) && (offset == 0)) {
			return null;
		}
		return String.copyValueOf(buf, 0, offset);
	}

	private String setJson(String type) {

		String json = null;
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("op", "connected");
			jsonObject.put("waiter_id", SharedTools.getWaiterId(getApplicationContext()));
			jsonObject.put("shop_id", SharedTools.getShopId(getApplicationContext()));
			jsonObject.put("return", type);
			json = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Every status goes out under the one LOCATON_BRODCAST action, with the status in the flag
	 * extra.
	 */
	public void sendMyBroadcast(String flag) {
		Intent intent = new Intent();
		intent.setAction(Constant.LOCATON_BRODCAST);
		intent.putExtra("flag", flag);
		sendBroadcast(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.d("json", "服务关闭====onDestroy-------SocketService");

		// Flags go first so the timer sends nothing more; closing the socket then makes the
		// blocked read fail, and the worker's retry finds the closed socket in startSocketServer
		// and stops.
		isStarted = false;
		isReceive = false;
		heartFlag = false;

		if (heartBeatTask != null) {
			heartBeatTask.cancel();
		}
		if (heartBeatTimer != null) {
			heartBeatTimer.cancel();
		}

		try {
			if (socket != null) {
				socket.close();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		WaiterApplication app = (WaiterApplication) getApplication();
		app.setSwitcher(0);

		if (thread != null) {
			try {
				// wakes a worker waiting to connect again, then waits for it to end (the closed
				// socket ends its read)
				thread.interrupt();
				thread.join(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}

}

/*
 * Shows a payment QR code for an order and polls the payment state until the order is paid.
 * onCreate asks the server for the code URL. When the URL arrives, ZXing draws it as a 480-pixel
 * QR bitmap and the first poll is scheduled 3 seconds later. Each poll reply schedules the next
 * poll until pay_state is "1". On payment the activity broadcasts PaySuccess3 and finishes;
 * leaving without payment sends a request to close the payment order.
 */
package com.renmevo.waiter.activity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.renmevo.waiter.R;
import com.renmevo.waiter.constant.Constant;
import com.renmevo.waiter.tools.JsonTools;
import com.renmevo.waiter.tools.SharedTools;

/**
 * 微信扫码支付：显示支付二维码，轮询支付状态，付款后发PaySuccess3
 */
public class CodeAty extends BaseAty {

	/**
	 * QR_CODE and PAY_STATE are the what codes of the two requests in handleMsg; POLL_MILLIS is
	 * the delay between a reply and the next poll.
	 */
	private static final int QR_CODE = 10001, PAY_STATE = 10002, POLL_MILLIS = 3000;

	private ImageView code;
	private boolean paid;
	private final Handler pollHandler = new Handler();
	/**
	 * Polls are chained, not repeated on a timer: a poll is posted only after a reply, so at most
	 * one status request is in flight.
	 */
	private final Runnable poll = new Runnable() {

		@Override
		public void run() {
			requestData(PAY_STATE, GET, Constant.WX_ORDER_STATE, params());
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.aty_code);
		setTitle("微信扫码支付");
		code = (ImageView) findViewById(R.id.code);
		Map<String, String> params = params();
		params.put("rebate", getIntent().getStringExtra("rebate"));
		params.put("minus", getIntent().getStringExtra("minus"));
		requestData(QR_CODE, GET, Constant.PAY_BY_WX, params);
	}

	/**
	 * Built anew on each call so every request carries the current token and the order ids from
	 * the starting intent.
	 */
	private Map<String, String> params() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", SharedTools.getToken(this));
		params.put("order_id", getIntent().getStringExtra("order_id"));
		params.put("shop_order", getIntent().getStringExtra("waiterorder"));
		return params;
	}

	@Override
	public void handleMsg(Message msg) {
		String json = msg.getData().getString("json");
		try {
			if (msg.what == QR_CODE) {
				if (JsonTools.stateJson(json, this)) {
					code.setImageBitmap(qrCode(new JSONObject(json).getString("code_url"), 480));
					pollHandler.postDelayed(poll, POLL_MILLIS);
				} else {
					showToast(getString(R.string.code_fail));
				}
			} else if (msg.what == PAY_STATE) {
				// Any reply other than success with pay_state "1", including the network-error
				// body, schedules another poll; a reply that cannot be parsed ends polling through
				// the catch below.
				if (JsonTools.stateJson(json, this) && "1".equals(new JSONObject(json).optString("pay_state"))) {
					paid = true;
					sendBroadcast(new Intent("PaySuccess3"));
					finish();
				} else {
					pollHandler.postDelayed(poll, POLL_MILLIS);
				}
			}
		} catch (JSONException | WriterException e) {
			showToast(getString(R.string.code_fail));
		}
	}

	private static Bitmap qrCode(String text, int size) throws WriterException {
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
		int[] pixels = new int[size * size];
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				// BitMatrix is indexed (x, y) while the pixel array is row-major, so each pixel
				// goes to y * size + x.
				pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
	}

	@Override
	protected void onDestroy() {
		// Removing the poll first keeps a queued poll from firing. The close request is sent with
		// what 0, and its reply is dropped by the base class because the activity is destroyed by
		// the time it arrives.
		pollHandler.removeCallbacks(poll);
		if (!paid) {
			requestData(0, GET, Constant.CLOSE_WX_ORDER, params());
		}
		super.onDestroy();
	}
}

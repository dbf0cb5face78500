/*
 * Shows one table's seating state and lets the waiter toggle it between empty and served through a
 * server request, or open ordering for that table. A press on the toggle button sends the current
 * state value and the table id under request code 15001. handleMsg receives the reply and, only on
 * success, switches the button, title, labels and icons, then stores the opposite value for the
 * next press. The screen closes on a "Finish2" broadcast, a rightward fling over the touch layout,
 * or the back button.
 */
package com.renmevo.waiter.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renmevo.waiter.R;
import com.renmevo.waiter.tools.JsonTools;
import com.renmevo.waiter.tools.MemoryTools;
import com.renmevo.waiter.tools.SharedTools;

import java.util.HashMap;
import java.util.Map;

/**
 * 功能：单一桌位设置(空桌与上桌)
 * 
 */
public class SetTableStatusAty extends BaseAty implements View.OnTouchListener,
		GestureDetector.OnGestureListener {
	private Button mSetServered;
	private Button mOrderMeal;
	private RelativeLayout on_touch;
	/**
	 * Holds the value the next request sends, the opposite of what the screen shows: 1 while it
	 * shows empty, 0 while it shows served. It starts at 1 because the screen always opens in the
	 * empty layout, whatever the table's real status.
	 */
	int state = 1;
	private TextView tv_null_people;
	private TextView tv_have_people;
	String table_id;
	private ImageView iv_no_people;
	private ImageView iv_have_people;
	/**
	 * Minimum rightward horizontal travel for a fling to close the screen; vertical travel and
	 * velocity are not checked.
	 */
	private int FLING_MIN_DISTANCE = 110;
	private GestureDetector detector = new GestureDetector(this);

	/**
	 * Called once from onCreate; onDestroy unregisters the same receiver.
	 */
	public void registerBoradcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("Finish2");
		registerReceiver(mBroadcastReceiver, myIntentFilter);

	}

	// 收到"Finish2"广播时关闭页面
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (action.equals("Finish2")) {
				finish();
			}

		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 注册
		registerBoradcastReceiver();
		setView(R.layout.aty_set_seat_status);
		initView();
	}

	private void initView() {
		on_touch = (RelativeLayout) findViewById(R.id.on_touch);
		on_touch.setOnTouchListener(this);
		// Null if the launching intent has no "table_id" extra; the set_servered click checks for
		// this before any request is sent.
		table_id = getIntent().getStringExtra("table_id");
		mSetServered = (Button) findViewById(R.id.set_servered);
		mOrderMeal = (Button) findViewById(R.id.order_meal);
		tv_null_people = (TextView) findViewById(R.id.tv_null_people);
		tv_have_people = (TextView) findViewById(R.id.tv_have_people);
		iv_no_people = (ImageView) findViewById(R.id.iv_no_people);
		iv_have_people = (ImageView) findViewById(R.id.iv_have_people);
		setTitle(getIntent().getExtras().getString("table_no") + "（空桌）");
		setOnclick(mSetServered, mOrderMeal);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.title_back:// 回退
				finish();
				break;
			case R.id.order_meal:// 点餐
				Intent in = new Intent(getApplicationContext(), OrderMealAty.class);
				in.putExtra("table_id", table_id);
				in.putExtra("table_no", getIntent().getExtras().getString("table_no"));
				in.putExtra("isFirstAddFood", "isFirstAddFood");
				startActivity(in);
				break;
			case R.id.set_servered:// 设置上桌、空桌
				if (table_id != null) {
					setServer();
				} else {
					showToast("获取桌位信息失败");
				}
				break;
		}
	}// 点击事件结束

	// 设置上桌、空桌
	public void setServer() {
		Map<String, String> params = new HashMap<String, String>();
		// Token and waiter id come from shared storage; handleMsg matches the reply to this
		// request by code 15001.
		params.put("token", SharedTools.getToken(getApplicationContext()));
		params.put("waiter", SharedTools.getWaiterId(getApplicationContext()));
		params.put("state", state + "");
		params.put("table_id", table_id);
		requestData(15001, GET, "https://api.waiter-shop.example/shopapi/shopWaiter/setTableState", params);
	}

	@Override
	public void handleMsg(Message msg) {
		// The reply body arrives in the message bundle under "json" and is logged before the code
		// is checked.
		String json = msg.getData().getString("json");
		Log.d("asker", "设置上桌---" + json);
		switch (msg.what) {
			case 15001: {// 设置上桌
				// State flips only when stateJson reports success; on failure it is kept, so the
				// next press resends the same value. Example: state 1, press, success, the else
				// branch shows served and sets 0; press again, success, the first branch shows
				// empty and sets 1.
				if (JsonTools.stateJson(json, this)) {// 判断服务器返回数据
					if (state == 0) {
						mSetServered.setText(R.string.set_servered);
						mSetServered.setBackground(getResources().getDrawable(
								R.drawable.button_yuanjiao));
						mSetServered.setTextColor(getResources().getColor(
								R.color.word_white));
						Toast toast = Toast.makeText(getApplicationContext(),
								"设置为空桌", Toast.LENGTH_SHORT);
						setTitle(getIntent().getExtras().getString("table_no")
								+ "（空桌）");
						toast.show();
						// 修改状态
						state = 1;
						tv_have_people.setVisibility(View.GONE);
						tv_null_people.setVisibility(View.VISIBLE);
						iv_have_people.setVisibility(View.GONE);
						iv_no_people.setVisibility(View.VISIBLE);
					} else {
						mSetServered.setText(R.string.set_empty);
						mSetServered.setBackground(getResources().getDrawable(
								R.drawable.button_yuanjiao_line));
						mSetServered.setTextColor(getResources().getColor(
								R.color.word_red));
						Toast toast = Toast.makeText(getApplicationContext(),
								"设置为已上桌", Toast.LENGTH_SHORT);
						setTitle(getIntent().getExtras().getString("table_no")
								+ "（已上桌）");
						toast.show();
						// 修改状态
						state = 0;
						tv_have_people.setVisibility(View.VISIBLE);
						tv_null_people.setVisibility(View.GONE);
						iv_have_people.setVisibility(View.VISIBLE);
						iv_no_people.setVisibility(View.GONE);
					}
				} else {// 服务器返回数据未成功
					Toast toast = Toast.makeText(getApplicationContext(),
							"设置失败,请联系管理员", Toast.LENGTH_SHORT);
					toast.show();
				}
			}
				break;
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	/**
	 * Only the X difference between the first and last events is tested: a start at 20 and an end
	 * at 150 give 130, above 110, so the screen finishes; a leftward fling gives a negative
	 * difference and is ignored.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// 向右滑动超过一定距离时关闭页面
		if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE) {

			finish();

		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		detector.onTouchEvent(event);
		// Returning true claims every event from the down onward, so the detector sees whole
		// gestures and can report flings.
		return true;
	}

	@Override
	protected void onDestroy() {
		// Views are dropped and the content is swapped for an empty layout before the receiver is
		// unregistered and the base class is destroyed.
		mSetServered = null;
		mOrderMeal = null;
		on_touch = null;
		tv_null_people = null;
		setContentView(R.layout.null_view);
		MemoryTools.unregisterReceiverSafe(this, mBroadcastReceiver);
		super.onDestroy();
	}
}

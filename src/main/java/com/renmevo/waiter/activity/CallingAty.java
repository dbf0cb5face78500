/*
 * Shows one table's service call, taken from the "bean" extra, and lets the waiter mark it as
 * served or close it. Pressing the option button sends a GET request with the token, the call's id
 * and state 1. handleMsg routes the reply for code 4001 to parseSetServered, which on success
 * broadcasts the list position to two receivers and finishes. A rightward fling on the touch area
 * also closes the screen, without sending any request.
 */
package com.renmevo.waiter.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renmevo.waiter.R;
import com.renmevo.waiter.bean.TableServices;
import com.renmevo.waiter.tools.JsonTools;
import com.renmevo.waiter.tools.SharedTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CallingAty extends BaseAty implements View.OnTouchListener,GestureDetector.OnGestureListener{

	private TextView number,name,services;
	private Button option;
	private LinearLayout on_touch;
	private ArrayList<TableServices> listDelServices = new ArrayList<TableServices>();
	/**
	 * Index handed in by the caller; it is sent back as "tag" in both broadcasts so the receivers
	 * know which entry was served.
	 */
	private int position;
	/**
	 * Optional; it is forwarded only in the "Receiver2" broadcast, and only when it is not null.
	 */
	private String service_id;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.aty_calling);
		listDelServices = (ArrayList<TableServices>) getIntent().getSerializableExtra("listServices");
		// getExtras() is used without a null check, so the launching intent has to carry extras.
		position = getIntent().getExtras().getInt("position");
		service_id = getIntent().getExtras().getString("service_id");
		initView();
	}
	

	private void initView() {
		on_touch = (LinearLayout) findViewById(R.id.on_touch);
		on_touch.setOnTouchListener(this);
		number = (TextView) findViewById(R.id.number);
		name = (TextView) findViewById(R.id.name);
		services = (TextView) findViewById(R.id.services);
		option = (Button) findViewById(R.id.option);
		setOnclick(option);

		
		// When the bean is missing, the views keep their layout defaults and the title is left
		// unchanged.
		TableServices tableServices = (TableServices) getIntent().getExtras().getSerializable("bean");
		if(tableServices!=null){
			number.setText(tableServices.getTable_no());
			services.setText(tableServices.getMessage());
			this.setTitle(tableServices.getTable_no() + "号桌（正在呼叫）");
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		case R.id.option:
			setRequest();
			break;
		}
	}
	
	/**
	 * 网络请求
	 */
	private void setRequest() {
		Log.d("asker","SetServicesStatus-----");
		// The bean is read again rather than kept from initView; unlike initView, this path needs
		// it to be non-null because getId is called on it.
		TableServices tableServices = (TableServices) getIntent().getExtras().getSerializable("bean");
		Map<String, String> params = new HashMap<String, String>();
		params.put("token",SharedTools.getToken(getApplicationContext()));
		params.put("service_id",tableServices.getId());	//服务需求id
		// State 1 is the value sent to set the call as served.
		params.put("state","1");
		// 4001 is the request code that handleMsg matches against msg.what to choose the parser.
		requestData(4001, GET, "https://api.waiterapp.example/shopapi/shopWaiter/setServiceState",params);
	}
	
	
	@Override
	public void handleMsg(Message msg) {
		// The reply body is read from the "json" key of the message data; codes other than 4001
		// are ignored.
		String json = msg.getData().getString("json");
		Log.d("asker","设置已服务json"+ json);
		switch (msg.what) {
		case 4001:
			Log.d("asker","set json"+json);
			parseSetServered(json);
			break;
		default:
			break;
		}
	}
	
	private void parseSetServered(String json) {
		
		// JsonTools.stateJson judges success from the reply and receives the activity as its
		// context.
		if(JsonTools.stateJson(json, this)){
			Log.d("ype","success111");
			//听筒服务广播
				Intent intent = new Intent();
				intent.setAction("Receiver2");
				intent.putExtra("tag", position);
				if(service_id!=null){
					intent.putExtra("tag_service_id", service_id);
				}
				// Both broadcasts carry position under "tag"; only this first one, with action
				// "Receiver2", can also carry the service id.
				sendBroadcast(intent);
				
				//服务列表
				Intent intent2 = new Intent();
				intent2.setAction("Receiver");
				intent2.putExtra("tag", position);
				sendBroadcast(intent2);
				
				
				
				
				// The activity finishes only after both broadcasts have been sent, so the
				// receivers can update their lists.
				finish();
			}else {
				// On failure the activity stays open so the option button can be pressed again;
				// the dialog's button only dismisses it.
				Dialog loseDialog = new AlertDialog.Builder(this)
				.setTitle("失败")
				.setMessage("设置失败!")
				.setNeutralButton("确定",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.create();
				
				loseDialog.show();
			}
	}
	
	
	
	//定义手势检测器实例
		@SuppressWarnings("deprecation")
		GestureDetector detector = new GestureDetector(this);

		// 下面的代码将onTouch事件交给手势监听器处理
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning true claims the whole touch sequence, so the detector keeps receiving the
			// move and up events it needs to recognise a fling.
			detector.onTouchEvent(event);
			return true;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		// 滑屏监测
		private int FLING_MIN_DISTANCE = 110;// 移动最小距离

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Only a rightward swipe counts: moving from x=40 to x=200 gives 160, which is over
			// 110, and the screen closes. A leftward or shorter swipe does nothing, and velocity
			// is ignored.
			if(e2.getX() - e1.getX() > FLING_MIN_DISTANCE){
				finish();
			}
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
			
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

}

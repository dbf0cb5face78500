/*
 * Main screen: lists the shop's tables in a grid, shows the connection state and opens the call
 * desk and order pages. It starts SocketService and listens for its broadcasts. A pushed call is
 * parsed from the Application's mainJson, appended to the shared call list and shown in
 * CallingAty, while a Receiver2 broadcast removes a handled call by id. Every change to the call
 * list goes through callsChanged, which republishes the table ids, tells other pages to refresh
 * and reloads the tables. Each table's grid state comes from the pending calls and the server's
 * is_using flag.
 */
package com.renmevo.waiter.activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.renmevo.waiter.R;
import com.renmevo.waiter.WaiterApplication;
import com.renmevo.waiter.adapter.MainTableGvAdapter;
import com.renmevo.waiter.bean.TableBaseBean;
import com.renmevo.waiter.bean.TableServices;
import com.renmevo.waiter.constant.Constant;
import com.renmevo.waiter.service.SocketService;
import com.renmevo.waiter.tools.JsonTools;
import com.renmevo.waiter.tools.SharedTools;

/**
 * 主页：桌位、连接状态、呼叫台和订单入口
 */
public class WaiterMainAty extends BaseAty {

	private TextView main_internet;
	private GridView main_table_gv;
	private LinearLayout right_frag_server_lin, right_frag_order_lin;
	/**
	 * Rebuilt on each table reply; the grid adapter holds this same list.
	 */
	private List<TableBaseBean> listTables = new ArrayList<TableBaseBean>();
	private MainTableGvAdapter adapter;
	private WaiterApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.aty_waiter_main);
		setTitleVisibility(View.GONE);
		app = (WaiterApplication) getApplication();
		((TextView) findViewById(R.id.main_title)).setText(SharedTools.getShopName(this));
		((TextView) findViewById(R.id.waiter_name)).setText(SharedTools.getWaiterName(this));
		main_internet = (TextView) findViewById(R.id.main_internet);
		main_table_gv = (GridView) findViewById(R.id.main_table_gv);
		right_frag_server_lin = (LinearLayout) findViewById(R.id.right_frag_server_lin);
		right_frag_order_lin = (LinearLayout) findViewById(R.id.right_frag_order_lin);
		setOnclick(right_frag_server_lin, right_frag_order_lin);
		adapter = new MainTableGvAdapter(listTables, this);
		main_table_gv.setAdapter(adapter);
		main_table_gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// position indexes listTables, which matches the grid because the adapter was
				// given this list.
				openTable(listTables.get(position));
			}
		});
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constant.LOCATON_BRODCAST);
		filter.addAction("Restart");
		filter.addAction("Receiver2");
		// Registered in onCreate and unregistered in onDestroy, so the receiver keeps working
		// while other pages opened from here are in front.
		registerReceiver(receiver, filter);
		// The receiver is registered before the service is started, so it is already in place when
		// the service broadcasts.
		startService(new Intent(this, SocketService.class));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloaded on every resume so the table states reflect changes made on the pages opened
		// from here.
		loadTables();
	}

	private void loadTables() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("shop_id", SharedTools.getShopId(this));
		requestData(7001, GET, Constant.GET_TABLE, params);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.right_frag_server_lin:
			startActivity(new Intent(this, CallingTableAty.class));
			break;
		case R.id.right_frag_order_lin:
			startActivity(new Intent(this, Order2Aty.class));
			break;
		default:
			super.onClick(v);
		}
	}

	private void openTable(TableBaseBean table) {
		// Only the type "empty" opens SetTableStatusAty; "using" and "service" both open
		// EatingAty, with the table's pending calls attached.
		Intent intent = new Intent(this, "empty".equals(table.getType()) ? SetTableStatusAty.class : EatingAty.class);
		intent.putExtra("table_id", table.getTable_id());
		intent.putExtra("table_no", table.getTable_no());
		intent.putExtra("listServices", callsAt(table.getTable_id()));
		startActivity(intent);
	}

	// 这张桌子待处理的呼叫
	private ArrayList<TableServices> callsAt(String table_id) {
		ArrayList<TableServices> list = new ArrayList<TableServices>();
		for (TableServices ts : app.getListSendServices()) {
			// Calls with a null table id are skipped; a table with several calls gets all of them,
			// in arrival order.
			if (ts.getTable_id() != null && ts.getTable_id().equals(table_id)) {
				list.add(ts);
			}
		}
		return list;
	}

	@Override
	public void handleMsg(Message msg) {
		String json = msg.getData().getString("json");
		// Only the table request (7001) is handled; a failed reply leaves the grid as it was.
		if (msg.what != 7001 || !JsonTools.stateJson(json, this)) {
			return;
		}
		try {
			JSONArray tables = new JSONObject(json).getJSONArray("tables");
			listTables.clear();
			for (int i = 0; i < tables.length(); i++) {
				JSONObject t = tables.getJSONObject(i);
				String table_id = t.getString("table_id");
				// 有呼叫的桌子显示为呼叫，其次是否占用
				String type = !callsAt(table_id).isEmpty() ? "service" : "1".equals(t.optString("is_using")) ? "using" : "empty";
				// Pending calls decide the type first: a table with one call and is_using "1"
				// becomes "service"; without calls it becomes "using"; with is_using missing or
				// not "1" it becomes "empty".
				listTables.add(new TableBaseBean(table_id, t.getString("table_no"), type));
			}
			// Tables the reply no longer lists disappear, because the list was cleared before the
			// loop.
			adapter.setData(listTables);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 呼叫列表变了：记下桌号，通知各页面刷新，桌位重新加载
	private void callsChanged() {
		List<TableServices> calls = app.getListSendServices();
		// One entry per call, not per table, so a table that has called twice appears twice.
		String[] tableId = new String[calls.size()];
		for (int i = 0; i < tableId.length; i++) {
			tableId[i] = calls.get(i).getTable_id();
		}
		app.setTableId(tableId);
		// refresh and RefreshEating go out before the reload, so other pages can update from the
		// shared list at once; the grid itself changes only when the table reply arrives.
		sendBroadcast(new Intent("refresh"));
		sendBroadcast(new Intent("RefreshEating"));
		loadTables();
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("Restart".equals(action)) {
				// A Restart broadcast stops SocketService and starts it again.
				stopService(new Intent(WaiterMainAty.this, SocketService.class));
				startService(new Intent(WaiterMainAty.this, SocketService.class));
			} else if ("Receiver2".equals(action)) {
				String service_id = intent.getStringExtra("tag_service_id");
				for (Iterator<TableServices> it = app.getListSendServices().iterator(); it.hasNext();) {
					// Removes every call whose id matches, so duplicates of one call are all
					// cleared; a null service_id matches none.
					if (it.next().getId().equals(service_id)) {
						it.remove();
					}
				}
				callsChanged();
			} else if (Constant.JSON_MSG.equals(intent.getStringExtra("flag"))) {
				TableServices call = new Gson().fromJson(app.getMainJson(), TableServices.class);
				List<TableServices> calls = app.getListSendServices();
				calls.add(call);
				callsChanged();
				Intent in = new Intent(WaiterMainAty.this, CallingAty.class);
				in.putExtra("bean", call);
				// position is the index of the new call in the shared list, and CallingAty gets a
				// copy of the list, so later changes here do not alter what it was given.
				in.putExtra("position", calls.size() - 1);
				in.putExtra("service_id", call.getId());
				in.putExtra("listServices", new ArrayList<TableServices>(calls));
				startActivity(in);
			} else if (intent.hasExtra("flag")) {
				main_internet.setText(Constant.NET_GOOD.equals(intent.getStringExtra("flag")) ? "网络连接正常" : "网络连接断开");
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Stopping the service here ties the socket connection to the main screen's lifetime.
		unregisterReceiver(receiver);
		stopService(new Intent(this, SocketService.class));
		super.onDestroy();
	}
}

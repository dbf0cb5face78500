/*
 * Shows one occupied table's screen: the orders placed there in recent hours and its open service
 * requests, as two tabs sharing one ListView, and lets the waiter add food, mark a request served
 * or set the table free. onCreate reads table_id and the request list from the launching Intent,
 * picks the first tab and asks the server for current orders. Each request passes a numeric code
 * that handleMsg switches on to route the JSON reply to its parser. Broadcasts from other screens
 * remove a served request, reload orders, rebuild the request list from the application-wide list,
 * or close the screen. left_right_tag records the visible tab and decides whether a parser may
 * swap the list's adapter.
 */
package com.renmevo.waiter.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.TextPaint;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.renmevo.waiter.R;
import com.renmevo.waiter.WaiterApplication;
import com.renmevo.waiter.bean.EatingOrder;
import com.renmevo.waiter.bean.TableDelServices;
import com.renmevo.waiter.bean.TableServices;
import com.renmevo.waiter.tools.CustomToast;
import com.renmevo.waiter.tools.DatabaseManager;
import com.renmevo.waiter.tools.JsonTools;
import com.renmevo.waiter.tools.LoadingUtils;
import com.renmevo.waiter.tools.MemoryTools;
import com.renmevo.waiter.tools.SharedTools;
import com.renmevo.waiter.tools.TimestampToString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnTouchListener so the on_touch layout can hand its events to the GestureDetector,
 * and OnGestureListener so onFling can close the screen on a rightward swipe.
 */
public class EatingAty extends BaseAty implements View.OnTouchListener, GestureDetector.OnGestureListener {

	private TextView mTvName;
	private TextView mTvNumber;
	private Button mBtnOrderMeal;
	private Button mBtnSetAlready;
	private Button mBtnSetAlready_gray;
	private ListView eating_order_list;
	private LoadingUtils loadingUtils;
	private EatingOrderAdapter eatingOrderAdapter;
	private EatingOrderAdapter eatingOrderAdapterForRefrest;
	private LinearLayout ll_havePeople_noOrder;

	private CallingTableAdapter callingTableAdapter;
	private TextView unsettledorder;
	private TextView servicesorder;
	private TextView t1;
	private LinearLayout ll_line_left;
	private LinearLayout ll_line_right;
	
	
	/**
	 * 0 while the orders tab is shown, 1 while the services tab is shown; order parsers and the
	 * RefreshEating branch only replace or redraw the list when their own tab is the visible one.
	 */
	private int left_right_tag;
	String table_id;
	
	
	/**
	 * Sent as the "intent_tag" extra to both order detail screens; it holds 0.
	 */
	private final int intent_tag = 0;
	/**
	 * Row of the service request whose setServiceState reply is still pending; parseSetServered
	 * reads it to find the request id and to tell the receiver which row to drop.
	 */
	private int service_position;
	private String tag_service_id;
	
	/**
	 * Request code for setTableState; handleMsg routes code 512 to stateJson.
	 */
	public final int TAG = 512;
	/**
	 * Sent as the table state by setServer; nothing in this class assigns it, so that call always
	 * sends 0.
	 */
	int state =0;
	private RelativeLayout on_touch;
	
	/**
	 * Rows of the orders tab: entries of both "shop_orders" and "orders", sorted newest first.
	 */
	private ArrayList<EatingOrder> listOrder = new ArrayList<EatingOrder>();
	/**
	 * Filled only by parseUnPayOrderJson, which checks nothing but its size.
	 */
	private ArrayList<EatingOrder> listUnPayOrder = new ArrayList<EatingOrder>();
	/**
	 * Holds the rows of the latest refresh reply; the refresh adapter is built directly on this
	 * list.
	 */
	private ArrayList<EatingOrder> listOrderRefresh = new ArrayList<EatingOrder>();
	private ArrayList<TableServices> listDelServices = new ArrayList<TableServices>();	//订单中的服务请求
	
	//本地数据库
	private DatabaseManager manager;
	/**
	 * Row index from the last "Receiver2" broadcast; -1 until one arrives.
	 */
	private int tag = -1;
	private boolean sort = false;
	/**
	 * Pixels the finger must travel rightward in one fling for onFling to close the screen.
	 */
	private int FLING_MIN_DISTANCE = 110;
	/**
	 * The one-argument constructor takes this activity as the gesture listener.
	 */
	private GestureDetector detector = new GestureDetector(this);
	
	
	/**
	 * Handles the buttons and tab labels registered through setOnclick.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.order_meal:// 点单
			Intent in = new Intent(getApplicationContext(),
					OrderMealAty.class);
			in.putExtra("table_id", table_id);
			// table_no is read again from the launching extras rather than stored, so those extras
			// must still hold it.
			in.putExtra("table_no", getIntent().getExtras().getString("table_no"));
			in.putExtra("isFirstAddFood", "isFirstAddFood");
			startActivity(in);
			break;
		case R.id.set_already:// 设置离桌
			// table_id is null when the launching extras carried no "table_id", so no request is
			// sent then.
			if (table_id != null) {
				setServer();
			} else {
				showToast("桌位信息失效");
			}
			break;
		case R.id.title_back:// 返回
			finish();
			break;
			
		case R.id.unsettledorder:
			left_right_tag = 0;
			unsettledorder.setTextColor(getResources().getColor(R.color.word_black_title));
			servicesorder.setTextColor(getResources().getColor(R.color.word_grey_title));
			ll_line_left.setVisibility(View.VISIBLE);
			ll_line_right.setVisibility(View.GONE);
			// A fresh adapter on listOrder replaces whatever adapter was showing; listOrder
			// already mirrors the last refresh, and the click listener is attached again so rows
			// open their details.
			eatingOrderAdapter = new EatingOrderAdapter(
					this, listOrder);
			eating_order_list.setAdapter(eatingOrderAdapter);
			eating_order_list_OnClick();
			break;
		case R.id.servicesorder:
			left_right_tag = 1;
			unsettledorder.setTextColor(getResources().getColor(R.color.word_grey_title));
			servicesorder.setTextColor(getResources().getColor(R.color.word_black_title));
			ll_line_left.setVisibility(View.GONE);
			ll_line_right.setVisibility(View.VISIBLE);
			
			// The services tab reuses the single adapter built in onCreate, which shares the
			// listDelServices object, so removals made by the receiver appear here.
			eating_order_list.setAdapter(callingTableAdapter);
			callingTableAdapter.notifyDataSetChanged();
			
			break;

		default:
			break;
		}
	}

	/**
	 * 设置服务状态
	 * 
	 * @param position
	 */
	private void setServiceRequest(int position) {
		// Marks the request at position as served (state "1"); position indexes listDelServices as
		// it stood when the row was drawn, and the reply comes back with code 4001.
		Log.d("asker", "SetServicesStatus-----");
		TableServices tableServices = listDelServices.get(position);
		Map<String, String> params = new HashMap<>();
		params.put("token", SharedTools.getToken(getApplicationContext()));
		params.put("service_id", tableServices.getId());
		params.put("state", "1");
		requestData(4001, GET, "https://api.service.example/shopapi/shopWaiter/setServiceState", params);
	}
	
	/**
	 * Asks for this table's current orders; the reply with code 6001 is appended to listOrder, so
	 * this suits the first load.
	 */
	private void getUnsettledOrders() {
		Log.d("asker", "UnsettledOrder-----");
		Map<String, String> params = new HashMap<>();
		params.put("token", SharedTools.getToken(getApplicationContext()));
		params.put("time", "5");//近5小时的订单
		params.put("table_id", table_id);//桌号id
		params.put("onlynotpay", "0");
		requestData(6001, GET, "https://api.service.example/shopapi/order/getCurrentOrders", params);
	}
	
	/**
	 * Same query as getUnsettledOrders, but code 60012 sends the reply to parseOrderRefreshJson,
	 * which replaces the rows instead of appending.
	 */
	private void getEatingOrdersForRefresh() {
		Log.d("asker", "UnsettledOrder-----");
		Map<String, String> params = new HashMap<>();
		params.put("token", SharedTools.getToken(getApplicationContext()));
		params.put("time", "5");//近5小时的订单
		params.put("table_id", table_id);//桌号id
		params.put("onlynotpay", "0");
		requestData(60012, GET, "https://api.service.example/shopapi/order/getCurrentOrders", params);
	}



	/**
	 * Asks the server to change this table's state on behalf of the logged-in waiter; the reply
	 * returns with code TAG to stateJson.
	 */
	public void setServer() {
		Map<String, String> params = new HashMap<>();
		params.put("token", SharedTools.getToken(getApplicationContext()));
		params.put("waiter", SharedTools.getWaiterId(getApplicationContext()));
		params.put("state", state + "");
		params.put("table_id", table_id);
		
		requestData(TAG, GET, "https://api.service.example/shopapi/shopWaiter/setTableState", params);
	}


	@Override
	public void handleMsg(Message msg) {
		// The reply text travels in the message bundle under "json"; msg.what is the code given to
		// requestData.
		String json = msg.getData().getString("json");
		Log.d("json", "设置桌位状态" + json);
		switch (msg.what) {
		case TAG:
			stateJson(json);
			break;
		case 6001:
			parseUnsettledOrdersJson(json);
			break;
		case 4001:// 设置服务
			Log.d("asker", "set json" + json);
			parseSetServered(json);
			break;
		case 6002:// 未付款订单
			Log.d("asker", "set json" + json);
			parseUnPayOrderJson(json);
			break;
		case 60012:// 刷新订单
			Log.d("asker", "set json" + json);
			parseOrderRefreshJson(json);
			break;

		default:
			break;
		}

	}


	/**
	 * Appends every order from the reply to listOrder without clearing it first, then sorts and
	 * shows it. With two entries under "shop_orders" and one under "orders" the tab gains three
	 * rows.
	 */
	private void parseUnsettledOrdersJson(String json) {
		// Nothing is parsed or shown unless JsonTools.stateJson accepts the reply.
		if (JsonTools.stateJson(json, this)) {
			try {
				// The loading cover is swapped for content before parsing; a JSONException below
				// switches it to the error view instead.
				loadingUtils.showSuccessView(json);
				Log.d("asker", "5小时内订单的result" + json);
				JSONObject jsonObject = new JSONObject(json);
				// getJSONArray throws when a key is missing, so a reply lacking either array adds
				// no rows at all.
				JSONArray jsonArray = jsonObject.getJSONArray("shop_orders");
				JSONArray jsonArray2 = jsonObject.getJSONArray("orders");
				
				if(jsonArray.length() > 0){
					for (int i = 0; i < jsonArray.length(); i++) {
						Gson gson = new Gson();
						EatingOrder eatingOrder = gson.fromJson(
								jsonArray.getString(i), EatingOrder.class);
						// Entries that Gson turns into null are skipped.
						if (eatingOrder != null) {
							listOrder.add(eatingOrder);
						}
					}
				}
				
				
				if(jsonArray2.length() > 0){
					for (int i = 0; i < jsonArray2.length(); i++) {
						Gson gson = new Gson();
						EatingOrder eatingOrder = gson.fromJson(
								jsonArray2.getString(i), EatingOrder.class);
						if (eatingOrder != null) {
							listOrder.add(eatingOrder);
						}
					}
				}

				if(listOrder !=null && listOrder.size()>0){
					// Sorts newest first by comparing created as integers in reverse: created
					// "200" goes before "100". Every created must be a decimal integer string in
					// int range, since Integer.valueOf throws otherwise.
					Collections.sort(listOrder, new Comparator<EatingOrder>() {
						@Override
						public int compare(EatingOrder lhs, EatingOrder rhs) {
							return Integer.valueOf(rhs.getCreated()).compareTo(Integer.valueOf(lhs.getCreated()));
						}
					});
				}
				
					
				// When the services tab is showing, the rows stay in listOrder and appear when the
				// orders tab is chosen.
				if(left_right_tag == 0){
					eatingOrderAdapter = new EatingOrderAdapter(
							this, listOrder);
					eating_order_list.setAdapter(eatingOrderAdapter);
				}
				
				
				// The empty hint appears only when the table has neither orders nor service
				// requests.
				if ((listOrder == null || listOrder.size() == 0) && (listDelServices == null || listDelServices.size() == 0)) {
					ll_havePeople_noOrder.setVisibility(View.VISIBLE);
				} else {
					ll_havePeople_noOrder.setVisibility(View.GONE);
				}
				
			} catch (JSONException e) {
				loadingUtils.showErrorView();
				e.printStackTrace();
			}
		}
	}
	
	private void parseOrderRefreshJson(String json) {
		if (JsonTools.stateJson(json, this)) {
			// The refresh list is emptied on every response, so repeated refreshes do not pile up
			// rows. listOrder takes the same rows below, since the orders tab is rebuilt on it.
			if(listOrderRefresh != null && listOrderRefresh.size()>0){
				listOrderRefresh.clear();
			}
			
			try {
				Log.d("asker", "5小时内订单的result" + json);
				JSONObject jsonObject = new JSONObject(json);
				JSONArray jsonArray = jsonObject.getJSONArray("shop_orders");
				JSONArray jsonArray2 = jsonObject.getJSONArray("orders");
				
				if(jsonArray.length() > 0){
					for (int i = 0; i < jsonArray.length(); i++) {
						Gson gson = new Gson();
						EatingOrder eatingOrder = gson.fromJson(
								jsonArray.getString(i), EatingOrder.class);
						if (eatingOrder != null) {
							listOrderRefresh.add(eatingOrder);
						}
					}
				}
				
				
				if(jsonArray2.length() > 0){
					for (int i = 0; i < jsonArray2.length(); i++) {
						Gson gson = new Gson();
						EatingOrder eatingOrder = gson.fromJson(
								jsonArray2.getString(i), EatingOrder.class);
						if (eatingOrder != null) {
							listOrderRefresh.add(eatingOrder);
						}
					}
				}
					
				if(listOrderRefresh !=null && listOrderRefresh.size()>0){
					Collections.sort(listOrderRefresh, new Comparator<EatingOrder>() {
						@Override
						public int compare(EatingOrder lhs, EatingOrder rhs) {
							return Integer.valueOf(rhs.getCreated()).compareTo(Integer.valueOf(lhs.getCreated()));
						}
					});
				}
				listOrder.clear();
				listOrder.addAll(listOrderRefresh);
				
				// The new adapter is built on listOrderRefresh, so item clicks must read that list
				// while this adapter is attached.
				if(left_right_tag == 0 && listOrderRefresh != null){
					eatingOrderAdapterForRefrest = new EatingOrderAdapter(
							this, listOrderRefresh);
					eating_order_list.setAdapter(eatingOrderAdapterForRefrest);
				}
				
			} catch (JSONException e) {
				// On a parse error listOrderRefresh may be empty or half filled while listOrder
				// keeps its old rows, and no error view is shown.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Collects unpaid orders and greys out the leave button when any exist. Unlike the other
	 * parsers, null entries are added too, and the list is never cleared, so once greyed the
	 * button is not restored here.
	 */
	private void parseUnPayOrderJson(String json) {
		if(JsonTools.stateJson(json, this)){
			try {
				Log.d("asker", "5小时内订单的result" + json);
				JSONObject jsonObject = new JSONObject(json);
				JSONArray jsonArray = jsonObject.getJSONArray("shop_orders");
				JSONArray jsonArray2 = jsonObject.getJSONArray("orders");
				
				if(jsonArray.length() > 0){
					for (int i = 0; i < jsonArray.length(); i++) {
						Gson gson = new Gson();
						EatingOrder eatingOrder = gson.fromJson(
								jsonArray.getString(i), EatingOrder.class);
						listUnPayOrder.add(eatingOrder);
					}
				}
				
				
				if(jsonArray2.length() > 0){
					for (int i = 0; i < jsonArray2.length(); i++) {
						Gson gson = new Gson();
						EatingOrder eatingOrder = gson.fromJson(
								jsonArray2.getString(i), EatingOrder.class);
						listUnPayOrder.add(eatingOrder);
					}
				}
				
				if(listUnPayOrder.size() > 0){
					mBtnSetAlready.setVisibility(View.GONE);
					mBtnSetAlready_gray.setVisibility(View.VISIBLE);
					mBtnSetAlready_gray.setClickable(false);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Opens the detail screen for a tapped order: orders without an opname go to OrderDetailsAty,
	 * the others to WaiterOrderDetailsAty with extras under "waiter_"-prefixed keys.
	 */
	private void eating_order_list_OnClick() {
		eating_order_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row shown: after a refresh the list shows listOrderRefresh.
				List<EatingOrder> listOrder = parent.getAdapter() == eatingOrderAdapterForRefrest ? listOrderRefresh : EatingAty.this.listOrder;
				// Only a null opname counts as a customer order here; an empty or single-space
				// opname still opens the waiter screen, although the row shows no waiter name.
				if(listOrder.get(position).getOpname() == null){
					Intent intent = new Intent(EatingAty.this, OrderDetailsAty.class);
					intent.putExtra("order_id", listOrder.get(position).getId());
					intent.putExtra("order_date", listOrder.get(position).getCreated());
					intent.putExtra("order_nickname", listOrder.get(position).getNickname());
					intent.putExtra("order_truename", listOrder.get(position).getTruename());
					intent.putExtra("order_telephone", listOrder.get(position).getUsername());
					intent.putExtra("order_amount", listOrder.get(position).getAmount());
					intent.putExtra("order_pay_by", listOrder.get(position).getPay_by());
					intent.putExtra("order_remark", listOrder.get(position).getRemark());
					intent.putExtra("order_ticket_by", "1");
					intent.putExtra("order_confirmed_by", listOrder.get(position).getConfirmed_by());
					
					
					
					// A missing pay state is sent as "0", matching the row that shows such an
					// order as unpaid.
					if(listOrder.get(position).getPay_state() == null){
						intent.putExtra("order_pay_state", "0");
					}else{
						intent.putExtra("order_pay_state", listOrder.get(position).getPay_state());
					}
					
					intent.putExtra("order_confirmed", listOrder.get(position).getConfirmed());
					intent.putExtra("order_table_id", listOrder.get(position).getTable_id());
					intent.putExtra("order_table_no", listOrder.get(position).getTable_no());
					
					
					
					intent.putExtra("intent_tag", intent_tag);				//Intent请求编码
					intent.putExtra("order_rebate", listOrder.get(position).getRebate());
					intent.putExtra("order_amount", listOrder.get(position).getAmount());
					intent.putExtra("order_cost", listOrder.get(position).getCost());
					intent.putExtra("order_table_no", listOrder.get(position).getTable_no());
					intent.putExtra("position", position);
					
					startActivity(intent);
				}else{										//服务员帮用户点的单
					Intent intent = new Intent(EatingAty.this, WaiterOrderDetailsAty.class);
					Log.d("asker", "order_id:" + listOrder.get(position).getId());
					intent.putExtra("waiter_order_id", listOrder.get(position).getId());
					intent.putExtra("waiter_order_date", listOrder.get(position).getCreated());
					intent.putExtra("waiter_order_nickname", listOrder.get(position).getNickname());
					intent.putExtra("waiter_order_truename", listOrder.get(position).getTruename());
					intent.putExtra("waiter_order_telephone", listOrder.get(position).getUsername());
					intent.putExtra("waiter_order_amount", listOrder.get(position).getAmount());
					intent.putExtra("waiter_order_pay_by", listOrder.get(position).getPay_by());
					intent.putExtra("waiter_order_remark", listOrder.get(position).getRemark());
					
					
					
					if(listOrder.get(position).getPay_state() == null){
						intent.putExtra("waiter_order_pay_state", "0");
					}else{
						intent.putExtra("waiter_order_pay_state", listOrder.get(position).getPay_state());
					}
					
					intent.putExtra("waiter_order_confirmed", listOrder.get(position).getConfirmed());
					intent.putExtra("waiter_order_table_id", listOrder.get(position).getTable_id());
					intent.putExtra("waiter_order_table_no", listOrder.get(position).getTable_no());
					
					
					
					intent.putExtra("intent_tag", intent_tag);				//Intent请求编码
					intent.putExtra("waiter_order_rebate", listOrder.get(position).getRebate());
					intent.putExtra("waiter_order_amount", listOrder.get(position).getAmount());
					intent.putExtra("waiter_order_cost", listOrder.get(position).getCost());
					intent.putExtra("waiter_order_table_number", listOrder.get(position).getTable_no());
					intent.putExtra("position", position);
					
					intent.putExtra("waiter_order_ticket_by", "1");
					intent.putExtra("waiter_order_confirmed_by", listOrder.get(position).getConfirmed_by());
					
					
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * Handles the setServiceState reply for the row in service_position; success is announced by
	 * broadcast so the receiver removes that row.
	 */
	private void parseSetServered(String json) {
		// Removes the cover shown when the serve button was tapped, whatever the outcome.
		loadingUtils.showSuccessView(json);
		// service_position must still index listDelServices here, since get throws for a position
		// beyond its end.
		String service_id = listDelServices.get(service_position).getId();
		if (JsonTools.stateJson(json, this)) {
			Log.d("ype", "success111");
			Intent intent = new Intent();
			// "Receiver2" is one of the actions this activity's own receiver listens for, carrying
			// the row index in "tag".
			intent.setAction("Receiver2");
			intent.putExtra("tag", service_position);// 用来标识用户操作是哪一个
			if (service_id != null) {
				intent.putExtra("tag_service_id", service_id);
			}

			sendBroadcast(intent);// 发广播通知更新。
			CustomToast.showToast(this, "服务完成", 1000);
		} else {
			// On failure only a dialog is shown; its button just closes it and the row stays.
			Dialog loseDialog = new AlertDialog.Builder(this)
					.setTitle("失败")
					.setMessage("设置失败!")
					.setNeutralButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							}).create();
			loseDialog.show();
		}

	}

	/**
	 * Chooses the first tab: services when the launching Intent brought any requests, otherwise
	 * orders. The orders branch sets no adapter; parseUnsettledOrdersJson attaches one when the
	 * reply arrives, as left_right_tag is 0.
	 */
	private void initTag() {
		
		if (listDelServices != null && listDelServices.size() > 0) {
			left_right_tag = 1;
			unsettledorder.setTextColor(getResources().getColor(R.color.word_grey_title));
			servicesorder.setTextColor(getResources().getColor(R.color.word_black_title));
			ll_line_right.setVisibility(View.VISIBLE);
			ll_line_left.setVisibility(View.GONE);
			eating_order_list.setAdapter(callingTableAdapter);
			
		}else {//订单
			
			left_right_tag = 0;
			unsettledorder.setTextColor(getResources().getColor(R.color.word_black_title));
			servicesorder.setTextColor(getResources().getColor(R.color.word_grey_title));
			ll_line_right.setVisibility(View.GONE);
			ll_line_left.setVisibility(View.VISIBLE);
			eating_order_list_OnClick();
		}
		
		
	}

	/**
	 * Reads the "state" string of the setTableState reply. "200" deletes this table's row from the
	 * local database and closes the screen; "403" reports unsettled orders; "404", "500" and other
	 * values do nothing. A missing "state" throws and is caught.
	 */
	public void stateJson(String json) {

		try {
			JSONObject jsonObject = new JSONObject(json);
			String state = jsonObject.getString("state");
			if (state != null && state.length() > 0) {
				if (state.equals("200")) {
					
					CustomToast.showToast(EatingAty.this, "设置离桌成功", 1000);
					
					manager = new DatabaseManager(getApplicationContext());
					manager.delete(table_id);//在数据库表里删除
					finish();
					
				} else if (state.equals("404")) {
				} else if (state.equals("403")) {
					showToast("有未结算订单");
				} else if (state.equals("500")) {
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes entries whose id repeats an earlier one, keeping the first. For ids a, b, a, b: with
	 * i = 0 the a at index 2 goes, leaving a, b, b; with i = 1 the last b goes, leaving a, b.
	 * Walking j backward means a removal never shifts an index still to be checked. Every id must
	 * be non-null.
	 */
	public void removeDuplicate(List<TableServices> list) {
		for (int i = 0; i < list.size() - 1; i++) {
			for (int j = list.size() - 1; j > i; j--) {
				if (list.get(j).getId().equals(list.get(i).getId())) {
					list.remove(j);
				}
			}
		}
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The receiver is registered before the views exist; it is removed again in onDestroy.
		registerBoradcastReceiver();
		setView(R.layout.aty_eating);
		loadingUtils = new LoadingUtils(this) {

			@Override
			public void right_click() {
				
			}
		};
		left_right_tag = 0;
		initView();
		
		// The extra, when present, must be an ArrayList of TableServices for this cast to hold.
		listDelServices = (ArrayList<TableServices>) getIntent().getSerializableExtra("listServices");
		if (listDelServices == null) {
			listDelServices = new ArrayList<TableServices>();
		}
		// No reply has arrived yet, so listOrder is empty and only the service requests decide
		// whether the leave button starts greyed.
		if(listDelServices !=null && listDelServices.size() > 0 || listOrder.size() >0){
			mBtnSetAlready.setVisibility(View.GONE);
			mBtnSetAlready_gray.setVisibility(View.VISIBLE);
			mBtnSetAlready_gray.setClickable(false);
		}else{
			mBtnSetAlready.setVisibility(View.VISIBLE);
		}
		
		// Duplicates are removed before either adapter is built, so both tabs and the receiver's
		// row indexes see the same list.
		if(listDelServices !=null && listDelServices.size() >= 2){
			removeDuplicate(listDelServices);
		}
		
		
		eatingOrderAdapter = new EatingOrderAdapter(
				this, listOrder);
		callingTableAdapter = new CallingTableAdapter(
				this, listDelServices);
		// initTag needs the views from initView and callingTableAdapter, so it must come after
		// both.
		initTag();
		// The cover stays until parseUnsettledOrdersJson swaps it for content or the error view.
		loadingUtils.showLoadingView();
		
		getUnsettledOrders();
		
		
		setOnclick(unsettledorder,servicesorder);
	}
	
	private void initView() {
		findViewById(R.id.line_top).setVisibility(View.GONE);
		
		ll_line_left = (LinearLayout)findViewById(R.id.ll_line_left);
		ll_line_right = (LinearLayout)findViewById(R.id.ll_line_right);
		on_touch = (RelativeLayout)findViewById(R.id.on_touch);
		on_touch.setOnTouchListener(this);
		
		mBtnOrderMeal = (Button) findViewById(R.id.order_meal);// 点单按钮
		mBtnSetAlready = (Button) findViewById(R.id.set_already);// 用户结账
		mBtnSetAlready_gray = (Button) findViewById(R.id.set_already_gray);// 用户结账
		ll_havePeople_noOrder = (LinearLayout)findViewById(R.id.ll_havePeople_noOrder);
		
		// getExtras must be non-null here, or this line throws.
		table_id = getIntent().getExtras().getString("table_id");
		eating_order_list = (ListView) findViewById(R.id.eating_order_list);
		unsettledorder = (TextView) findViewById(R.id.unsettledorder);
		servicesorder = (TextView) findViewById(R.id.servicesorder);
		t1 = (TextView) findViewById(R.id.t1);
		
		setTitle(getIntent().getExtras().getString("table_no") + "（正在用餐）");
		setOnclick(mBtnOrderMeal, mBtnSetAlready);
	}


	/**
	 * Draws order rows from the list it is given, which it holds by reference, so later changes to
	 * that list show after a redraw. getItem and getItemId return nothing useful, so callers work
	 * with positions.
	 */
	public class EatingOrderAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater listContainer; // 视图容器
		private List<EatingOrder> listItems;// 数据集合
		private TextPaint	tp;

		public EatingOrderAdapter(Context context, List<EatingOrder> listItems) {
			this.context = context;
			this.listContainer = LayoutInflater.from(context);
			this.listItems = listItems;
		}

		@Override
		public int getCount() {
			return listItems == null ? 0 : listItems.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// 自定义视图
			ListItemView listItemView = null;

			// A new row view is inflated only when none is recycled; its child views are kept in
			// the tag so reuse skips the lookups.
			if (convertView == null) {
				listItemView = new ListItemView();

				convertView = listContainer.inflate(R.layout.merge_order_item,
						null);

				listItemView.table_number = (TextView) convertView
						.findViewById(R.id.order_table_number);
				
				listItemView.name = (TextView) convertView
						.findViewById(R.id.order_name);
				listItemView.money = (TextView) convertView
						.findViewById(R.id.order_money);
				listItemView.date = (TextView) convertView
						.findViewById(R.id.order_date);
				listItemView.state = (TextView) convertView
						.findViewById(R.id.state);
				convertView.setTag(listItemView);
			} else {
				listItemView = (ListItemView) convertView.getTag();
			}

			EatingOrder eatingorder = listItems.get(position);

			// Picks the first name that is set and not blank (null, "" or one space): opname with
			// a waiter prefix, then nickname, then truename, else username. Opname " " with
			// nickname "abc" shows "abc".
			String out_put_name = "";
			if(eatingorder.getOpname() != null 
					&& !eatingorder.getOpname().equals(" ")
					&& !eatingorder.getOpname().equals("")){
				out_put_name = "服务员: " + eatingorder.getOpname();
			}else if(eatingorder.getNickname() != null
					&& !eatingorder.getNickname().equals(" ")
					&& !eatingorder.getNickname().equals("")){
				out_put_name = eatingorder.getNickname();
			}else if(eatingorder.getTruename() != null
					&& !eatingorder.getTruename().equals(" ")
					&& !eatingorder.getTruename().equals("")){
				out_put_name = eatingorder.getTruename();
			}else{
				out_put_name = eatingorder.getUsername();
			}
			
			
			listItemView.name.setText(out_put_name);
			
			
			listItemView.table_number.setText(eatingorder.getTable_no());
			listItemView.money.setText("¥"+eatingorder.getAmount());

			
			String date = "";
			// A missing creation time shows as two spaces.
			if(eatingorder.getCreated() !=null){
				date = TimestampToString.getStrTime2(eatingorder.getCreated());
			}else{
				date = "  ";
			}
			
			listItemView.date.setText(date);
			
			
			

			// 无付款状态按未付款处理
			if (eatingorder.getPay_state() == null || eatingorder.getPay_state().equals("0")) {
				listItemView.state.setText("未付款");
				listItemView.state.setTextColor(Color.RED);
				listItemView.money.setTextColor(Color.RED);
			} else {
				listItemView.state.setText("已付款");
				listItemView.state.setTextColor(getResources().getColor(
						R.color.word_grey));
				listItemView.money.setTextColor(getResources().getColor(
						R.color.word_grey));
			}

			return convertView;
		}

		/**
		 * Swaps in a new list and redraws at once.
		 */
		public void setData(List<EatingOrder> listItems) {
			this.listItems = listItems;
			this.notifyDataSetChanged();
		}

		public final class ListItemView { // 自定义控件集合
			public TextView table_number;
			public TextView name;
			public TextView money;
			public TextView date;
			public TextView state;
		}
	}
	
	
	
	/**
	 * Draws one row per service request, each with a button that marks it served.
	 */
	public class CallingTableAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater listContainer; // 视图容器
		private List<TableServices> listItems;// 数据集合

		public CallingTableAdapter(Context context, List<TableServices> listItems) {
			this.context = context;
			this.listContainer = LayoutInflater.from(context);
			this.listItems = listItems;
		}

		@Override
		public int getCount() {
			return listItems == null ? 0 : listItems.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// 自定义视图
			ListItemView listItemView = null;

			if (convertView == null) {
				listItemView = new ListItemView();

				convertView = listContainer.inflate(R.layout.calling_list_item,
						null);

				listItemView.tablenumber = (TextView) convertView
						.findViewById(R.id.table_number);
				listItemView.activities = (TextView) convertView
						.findViewById(R.id.activities);
				listItemView.option = (Button) convertView
						.findViewById(R.id.option);
				convertView.setTag(listItemView);
			} else {
				listItemView = (ListItemView) convertView.getTag();
			}

			// 设置item里面的内容
			listItemView.option.setTag(position);
			// The listener is attached on every getView, so a recycled button reads the position
			// of the row it now shows from its tag.
			listItemView.option
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Stored in the field so parseSetServered knows which row the response
							// belongs to; the cover keeps a second tap out until that response.
							service_position = (Integer) v.getTag();
							setServiceRequest(service_position);
							loadingUtils.showLoadingViewNoText();
						}
					});
			TableDelServices tds = listItems
					.get(position);
			listItemView.tablenumber.setText(tds.getTable_no());
			// Service name and message are joined with no separator.
			listItemView.activities.setText(tds.getService_name()
					+ tds.getMessage());

			return convertView;
		}

		public void setData(List<TableServices> listItems) {
			this.listItems = listItems;
			this.notifyDataSetChanged();
		}

		public final class ListItemView { // 自定义控件集合
			public TextView tablenumber;
			public TextView activities;
			public Button option;
		}
	}

	/**
	 * Registers the receiver for every action handled in mBroadcastReceiver.
	 */
	public void registerBoradcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("Receiver2");// 设置服务
		myIntentFilter.addAction("Finish2");
		myIntentFilter.addAction("EatingOrderFinish2");
		myIntentFilter.addAction("PaySuccess2");
		myIntentFilter.addAction("PayWaiterSuccess2");
		myIntentFilter.addAction("RefreshOrder");// 刷新订单状态
		myIntentFilter.addAction("RefreshEating");// 刷新服务请求
		registerReceiver(mBroadcastReceiver, myIntentFilter);
	}

	/**
	 * Runs on the main thread, so it never interleaves with handleMsg or click handlers.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("Receiver2")) {
				tag = intent.getExtras().getInt("tag");

				// The range check ignores -1 and indexes that no longer exist in the list.
				if (tag >= 0 && tag < listDelServices.size()) {
					listDelServices.remove(tag);
					callingTableAdapter.setData(listDelServices);
				}
				
				// The leave button turns active once no service requests remain, whatever orders
				// are still listed.
				if (listDelServices != null && listDelServices.size() > 0) {
					mBtnSetAlready.setVisibility(View.GONE);
					mBtnSetAlready_gray.setVisibility(View.VISIBLE);
					mBtnSetAlready_gray.setClickable(false);
				}else{
					mBtnSetAlready.setVisibility(View.VISIBLE);
					mBtnSetAlready_gray.setVisibility(View.GONE);
				}
				
				callingTableAdapter.notifyDataSetChanged();
			} else if(intent.getAction().equals("Finish2")){
				finish();
			}else if(intent.getAction().equals("EatingOrderFinish2")){
				// The refresh request is sent even though the screen closes straight after.
				getEatingOrdersForRefresh();
				finish();
			}else if(intent.getAction().equals("PaySuccess2")){
				finish();
			}else if(intent.getAction().equals("PayWaiterSuccess2")){
				finish();
			}else if(intent.getAction().equals("RefreshOrder")){
				getEatingOrdersForRefresh();
			}else if(intent.getAction().equals("RefreshEating")){
				// Replaces the contents of listDelServices, keeping the same list object, with the
				// application-wide requests whose table_id equals this table's; table_id must be
				// non-null here.
				List<TableServices> listSendServices = ((WaiterApplication) getApplication()).getListSendServices();
				
				if(listDelServices != null && listDelServices.size() >0){
					listDelServices.clear();
				}
				
				for(int i = 0;i<listSendServices.size();i++){
					if(table_id.equals(listSendServices.get(i).getTable_id())){
						listDelServices.add(listSendServices.get(i));
					}
				}
				
				// When the orders tab is showing, the shared list is changed but not redrawn; the
				// services tab shows it once chosen.
				if(left_right_tag == 1){
					callingTableAdapter.setData(listDelServices);
				}
				
			}
		}
	};

	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}

	/**
	 * Closes the screen when the finger moved more than FLING_MIN_DISTANCE pixels to the right,
	 * whatever its speed; down at x 100 and up at x 250 gives 150, which closes it. Leftward
	 * flings give negative values and never close it.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE) {
            finish();
        }
		return false;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {
		
		
	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {
		
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}
	@Override
	public boolean onTouch(View arg0, MotionEvent event) {
		// Returning true consumes every touch, ACTION_DOWN included, so the detector keeps
		// receiving the rest of each gesture.
		detector.onTouchEvent(event);//表示进入onFling
		return true;
	}
	/**
	 * Drops view, adapter and list references, swaps in an empty layout and unregisters the
	 * receiver before super.onDestroy, so no later broadcast reaches this instance with its fields
	 * set to null.
	 */
	@Override
	protected void onDestroy() {
		mTvName = null;
		mTvNumber = null;
		mBtnOrderMeal = null;
		mBtnSetAlready = null;
		mBtnSetAlready_gray = null;
		eatingOrderAdapter = null;
		eatingOrderAdapterForRefrest = null;
		callingTableAdapter = null;
		listDelServices = null;

		unsettledorder = null;
		servicesorder = null;
		t1 = null;
		
		on_touch = null;
		
		setContentView(R.layout.null_view);
		MemoryTools.unregisterReceiverSafe(this, mBroadcastReceiver);
		super.onDestroy();
	}
	
}

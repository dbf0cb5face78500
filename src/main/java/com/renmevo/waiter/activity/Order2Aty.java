/*
 * Shows a waiter two order lists on one tabbed screen, orders placed by customers and orders
 * entered by waiters, and lets the waiter tick unpaid orders and merge them into one bill. tag_tab
 * picks the tab. List requests go out through requestData with a numeric code and come back
 * through handleMsg, whose parsers replace or extend listOrder and waiterOrder and hand them to
 * the swipe adapters for the normal list and to the checkbox adapters for the merge list. Ticked
 * orders are kept in the merge lists and counters and copied into WaiterApplication after each
 * change. Entering and leaving merge mode, changes to the ticked set and reload requests travel as
 * broadcasts that mBroadcastReceiver handles. A merge runs as a chain: the merge request returns a
 * combined order, a weighing check follows, and its answer opens either the pay screen or, once
 * the merged order's detail is fetched, the detail screen.
 */
package com.renmevo.waiter.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renmevo.waiter.R;
import com.renmevo.waiter.WaiterApplication;
import com.renmevo.waiter.adapter.BaseSwipeAdapter;
import com.renmevo.waiter.bean.Order;
import com.renmevo.waiter.bean.OrderInfo;
import com.renmevo.waiter.bean.WaiterOrderInfo;
import com.renmevo.waiter.layout.SimpleSwipeListener;
import com.renmevo.waiter.layout.SwipeLayout;
import com.renmevo.waiter.tools.CustomToast;
import com.renmevo.waiter.tools.DatabaseManager;
import com.renmevo.waiter.tools.JsonTools;
import com.renmevo.waiter.tools.MemoryTools;
import com.renmevo.waiter.tools.SharedTools;
import com.renmevo.waiter.tools.TimestampToString;
import com.renmevo.waiter.view.MyListView2;

import java.text.DecimalFormat;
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
 * Implements the touch and gesture callbacks so that a rightward fling on the on_touch area closes
 * the screen, and the list listener so that pull-down and load-more on the main list reach
 * onRefresh and onLoadMore.
 */
public class Order2Aty extends BaseAty implements View.OnTouchListener,
		GestureDetector.OnGestureListener, MyListView2.MyListViewListener {
	/**
	 * First header row of tab labels; user_order2 and waiter_order2 below form a second row that
	 * line_left_show and line_right_show recolour together with this one.
	 */
	private TextView user_order;
	private TextView waiter_order;
	private TextView user_order2;
	private TextView waiter_order2;
	/**
	 * Main pull-to-refresh list; it shows orderAdapter or waiterOrderAdapter depending on tag_tab
	 * and is hidden while merge mode shows order_list2.
	 */
	private MyListView2 order;
	/**
	 * pages and pages2 swap between VISIBLE and INVISIBLE when merge mode is entered or left, so
	 * only one header row shows at a time.
	 */
	private LinearLayout pages;
	private LinearLayout pages2;
	// 合并：入口，选中的单数、金额和合并支付
	private LinearLayout bottom_merge;
	/**
	 * Filled only by showMergeSelection with the ticked-order count and the summed amount for the
	 * current tab.
	 */
	private TextView merge_number, merge_amount;
	/**
	 * Customer orders for the first tab. The page parsers replace this field with a new list on
	 * refresh or reload and append to it on load-more, then pass it to the adapters through
	 * setData.
	 */
	private List<OrderInfo> listOrder = new ArrayList<OrderInfo>();
	private List<WaiterOrderInfo> waiterOrder = new ArrayList<WaiterOrderInfo>();
	/**
	 * Holds only the page most recently fetched by load-more, before its rows are appended to
	 * listOrder; waiterOrder2 plays the same part for waiterOrder.
	 */
	private List<OrderInfo> listOrder2 = new ArrayList<OrderInfo>();
	private List<WaiterOrderInfo> waiterOrder2 = new ArrayList<WaiterOrderInfo>();

	// 合并
	private List<OrderInfo> listMergeOrder = new ArrayList<OrderInfo>();
	/**
	 * Together with listMergeOrder above, holds the orders ticked in merge mode for each tab,
	 * while the id lists below hold their ids in tick order; all are copied into WaiterApplication
	 * after every change, and showMergeSelection and the merge button read the application copies.
	 */
	private List<WaiterOrderInfo> listMergeWaiterOrder = new ArrayList<WaiterOrderInfo>();
	private List<String> listUserOrderId = new ArrayList<String>();
	private List<String> listWaiterOrderId = new ArrayList<String>();
	/**
	 * Running count of ticked rows per tab: plus one on tick, minus one on untick, and back to 0
	 * when merge mode is left or a merge finishes.
	 */
	private int mergeOrderNumber = 0;
	private int mergeWaiterOrderNumber = 0;
	/**
	 * Position-to-false maps rebuilt by the merge adapters' constructors and by the reset branches
	 * in the receiver; the checkbox a row shows is taken from each item's ischecked field.
	 */
	private HashMap<Integer, Boolean> isSelected;
	private HashMap<Integer, Boolean> isSelectedWaiter;
	private OrderAdapter2 orderAdapter;
	private WaiterOrderAdapter waiterOrderAdapter;
	private MergeOrderAdapter mergeOrderAdapter;
	private MergeWaiterOrderAdapter mergeWaiterOrderAdapter;
	/**
	 * Checkbox list used in merge mode; it shows mergeOrderAdapter or mergeWaiterOrderAdapter,
	 * which exist only once a page parser has built them.
	 */
	private ListView order_list2;
	private LinearLayout ll_line_left;
	private LinearLayout ll_line_right;
	private LinearLayout check_or_not;
	/**
	 * Overwritten by both merge adapters with the content view of each row they inflate.
	 */
	private LinearLayout content;
	/**
	 * 0 for the customer tab, 1 for the waiter tab; it picks which list refresh, load-more and the
	 * broadcast reloads work on. WaiterApplication's tag mirrors it and picks the merge endpoint.
	 */
	private int tag_tab = 0;
	/**
	 * Posts the delayed refresh and load-more work; created in initView, so onRefresh and
	 * onLoadMore rely on initView having run.
	 */
	private Handler mHandler;
	/**
	 * Four scale animations configured in initView, each lasting 500 ms.
	 */
	private Animation showAction1;
	private Animation hideAction1;
	private Animation showAction2;
	private Animation hideAction2;
	/**
	 * Area whose touches are handed to the gesture detector, so a fling there can close the
	 * screen.
	 */
	private LinearLayout on_touch;

	public int tag = 0;
	/**
	 * Index in listOrder of the row whose delete was tapped last; parseDeleteUnPayOrder and
	 * parsePayOrder read listOrder.get(pos), so it must be set before those responses arrive, and
	 * it stays -1 until the first delete.
	 */
	public int pos = -1;

	/**
	 * Sent as the "intent_tag" extra on every path here that opens OrderDetailsAty.
	 */
	private final int intent_tag = 1;

	/**
	 * Open-row tracking for the customer tab: swipeLayout2 is the row last opened, swip is 0 while
	 * a row is open and 1 otherwise, and pos2 is that row's position.
	 */
	public SwipeLayout swipeLayout2;
	public int swip = 1;
	public int pos2 = -1;

	/**
	 * Same open-row tracking for the waiter tab, set by WaiterOrderAdapter's swipe listener.
	 */
	public SwipeLayout swipeLayout3;
	public int swip2 = 1;
	public int pos3 = -1;

	/**
	 * Id, amount and cost of the merged customer order from the 11001 response, read by the
	 * weighing check and the pay and detail requests.
	 */
	public String merge_order_id = "";
	public double merge_order_amount = 0.0;
	public double merge_order_cost = 0.0;

	/**
	 * Id, amount and cost of the merged waiter order from the 11002 response;
	 * parseWaiterWeighOrNot and getMergeWaiterOrderDetail read these instead of the fields above.
	 */
	public String merge_order_id2 = "";
	public double merge_order_amount2 = 0.0;
	public double merge_order_cost2 = 0.0;

	/**
	 * Written by both merge parsers, so it holds whichever merge answered last; both detail
	 * parsers read it.
	 */
	private String last_merge_order_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The receiver is registered before the views exist, so a broadcast handled during setup
		// can reach fields that initView has not yet set.
		registerBoradcastReceiver();
		setView(R.layout.aty_order_list2);

		// Both first pages are requested here; their parsers call orderAdapter.setData and
		// waiterOrderAdapter.setData, so the adapters built just below must exist when the
		// responses are handled.
		getUserOrderList();
		getWaiterOrderList();

		initView();
		orderAdapter = new OrderAdapter2(Order2Aty.this, listOrder);
		waiterOrderAdapter = new WaiterOrderAdapter(Order2Aty.this, waiterOrder);
		// tag_tab is still 0 at this point, so the customer adapters are bound. mergeOrderAdapter
		// is only built by the page parsers, so order_list2 gets its real adapter once the first
		// page arrives.
		if (tag_tab == 0) {
			order.setAdapter(orderAdapter);
			order_list2.setAdapter(mergeOrderAdapter);
		} else if (tag_tab == 1) {
			order.setAdapter(waiterOrderAdapter);
			order_list2.setAdapter(mergeWaiterOrderAdapter);
		}

		// Item clicks on the main list; the swipe adapters also open detail screens through their
		// own SwipeLayout click listeners, which send more extras than this path does.
		order.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Only the customer tab is handled here; every other tab value falls to the waiter
				// branch below, which uses the same position offset against waiterOrder.
				if (tag_tab == 0) {
					// The list reports positions one higher than the data index, so position 0 (the
					// header) and the footer after the last row are skipped and position p reads
					// listOrder.get(p - 1).
					if (position > 0 && position <= listOrder.size()) {
						// Every detail value is copied from the tapped order into extras, so the
						// detail screen opens without a new request; intent_tag goes with them.
						Intent intent = new Intent(Order2Aty.this,
								OrderDetailsAty.class);
						Log.d("asker", "order_id:"
								+ listOrder.get(position - 1).getOrder()
										.getId());
						intent.putExtra("order_id", listOrder.get(position - 1)
								.getOrder().getId());
						intent.putExtra("order_date", listOrder.get(position - 1)
								.getOrder().getCreated());
						intent.putExtra("order_truename", listOrder
								.get(position - 1).getTruename());
						intent.putExtra("order_telephone", listOrder
								.get(position - 1).getUsername());
						intent.putExtra("order_amount", listOrder.get(position - 1)
								.getOrder().getAmount());
						intent.putExtra("order_pay_by", listOrder.get(position - 1)
								.getOrder().getPay_by());
						intent.putExtra("order_remark", listOrder.get(position - 1)
								.getOrder().getRemark());
						intent.putExtra("order_pay_state", listOrder
								.get(position - 1).getOrder().getPay_state());
						intent.putExtra("order_confirmed", listOrder
								.get(position - 1).getOrder().getConfirmed());
						intent.putExtra("order_table_id", listOrder.get(position - 1)
								.getOrder().getTable_id());
						intent.putExtra("order_table_no", listOrder.get(position - 1)
								.getOrder().getTable_no());
						intent.putExtra("order_confirmed_by", listOrder
								.get(position - 1).getOrder().getConfirmed_by());
						intent.putExtra("order_nickname", listOrder
								.get(position - 1).getNickname());
						intent.putExtra("order_pay_time", listOrder
								.get(position - 1).getOrder().getPay_time());
						intent.putExtra("order_shop_id", listOrder.get(position - 1)
								.getOrder().getShop_id());
						intent.putExtra("order_state", listOrder.get(position - 1)
								.getOrder().getState());
						intent.putExtra("order_uid", listOrder.get(position - 1)
								.getOrder().getUid());
						intent.putExtra("order_username", listOrder
								.get(position - 1).getUsername());
						intent.putExtra("intent_tag", intent_tag);
						Order2Aty.this.startActivity(intent);
					}
				}
				else if (position > 0 && position <= waiterOrder.size()) {
					Intent intent = new Intent(Order2Aty.this,
							WaiterOrderDetailsAty.class);
					intent.putExtra("waiter_order_id", waiterOrder
							.get(position - 1).getOrder().getId());
					intent.putExtra("waiter_order_date", waiterOrder
							.get(position - 1).getOrder().getCreated());
					intent.putExtra("waiter_order_amount", waiterOrder
							.get(position - 1).getOrder().getAmount());
					intent.putExtra("waiter_order_remark", waiterOrder
							.get(position - 1).getOrder().getRemark());
					intent.putExtra("waiter_order_pay_by", waiterOrder
							.get(position - 1).getOrder().getPay_by());
					intent.putExtra("waiter_order_table_number", waiterOrder
							.get(position - 1).getTable_no());
					intent.putExtra("waiter_order_pay_state", waiterOrder
							.get(position - 1).getOrder().getPay_state());
					Order2Aty.this.startActivity(intent);
				}
			}

		});

	}

	/** 当前标签选中要合并的单数和金额 */
	private void showMergeSelection() {
		// Totals come from the application's copies of the ticked lists, so they match what the
		// merge button will send.
		WaiterApplication app = (WaiterApplication) getApplication();
		// Each amount string is parsed with Double.parseDouble, so a non-numeric amount throws
		// NumberFormatException. Example: ticked amounts "12.5" and "30" give 42.5.
		double amount = 0;
		if (tag_tab == 0) {
			for (OrderInfo info : app.getListMergeOrder()) {
				amount += Double.parseDouble(info.getOrder().getAmount());
			}
		} else {
			for (WaiterOrderInfo info : app.getListMergeWaiterOrder()) {
				amount += Double.parseDouble(info.getOrder().getAmount());
			}
		}
		// The count shown is the size of the id list for the current tab, not of the ticked-order
		// list.
		merge_number.setText((tag_tab == 0 ? app.getListUserOrderId() : app.getListWaiterOrderId()).size() + "");
		// Pattern "0.00" always shows two decimals: 42.5 becomes "42.50" and an empty selection
		// gives "0.00".
		merge_amount.setText(new DecimalFormat("0.00").format(amount));
	}

	/**
	 * Subscribes one receiver to every action this screen reacts to; several of them, such as
	 * Merge, DisableMerge, MergeUserOrder, AddMergeOrder, LessMergeOrder and MergeAndPaySuccess,
	 * are also sent by this activity itself.
	 */
	public void registerBoradcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("RefreshOrder");
		myIntentFilter.addAction("RefreshOrderForNew");
		myIntentFilter.addAction("OrderFinish2");
		myIntentFilter.addAction("PrintSuccess");
		myIntentFilter.addAction("PaySuccess2");
		myIntentFilter.addAction("EatingOrderFinish2");
		myIntentFilter.addAction("Merge");
		myIntentFilter.addAction("DisableMerge");
		myIntentFilter.addAction("MergeUserOrder");
		myIntentFilter.addAction("MergeAndPaySuccess");
		myIntentFilter.addAction("ChangeWaiterOrder2");
		myIntentFilter.addAction("PayWaiterSuccess2");
		myIntentFilter.addAction("AddMergeOrder");
		myIntentFilter.addAction("LessMergeOrder");
		// From API 33 the receiver is registered as not exported, so only broadcasts from this app
		// are delivered to it; earlier versions use the two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mBroadcastReceiver, myIntentFilter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mBroadcastReceiver, myIntentFilter);
		}
	}

	/**
	 * Binds views, wiring and animations; it must run after setView, because every findViewById
	 * here reads the layout set there.
	 */
	private void initView() {
		// The base title bar is hidden and the tab rows serve as the header; the application tag
		// starts at 0 to match tag_tab.
		setTitleVisibility(View.GONE);
		findViewById(R.id.line_top).setVisibility(View.GONE);
		ll_line_left = (LinearLayout) findViewById(R.id.ll_line_left);
		ll_line_right = (LinearLayout) findViewById(R.id.ll_line_right);
		((WaiterApplication) Order2Aty.this.getApplication()).setTag(0);

		// Touches on this area go to onTouch, which feeds the gesture detector.
		on_touch = (LinearLayout) findViewById(R.id.on_touch);
		on_touch.setOnTouchListener(this);

		pages = (LinearLayout) findViewById(R.id.pages);
		pages2 = (LinearLayout) findViewById(R.id.pages2);

		// Enables the load-more footer and routes pull-down and load-more to onRefresh and
		// onLoadMore.
		order = (MyListView2) findViewById(R.id.order_list);
		order.setPullLoadEnable(true);
		order.setXListViewListener(this);
		mHandler = new Handler();
		order_list2 = (ListView) findViewById(R.id.order_list2);
		user_order = (TextView) findViewById(R.id.user_order);
		waiter_order = (TextView) findViewById(R.id.waiter_order);
		user_order2 = (TextView) findViewById(R.id.user_order2);
		waiter_order2 = (TextView) findViewById(R.id.waiter_order2);
		// The screen opens on the customer tab, matching tag_tab 0.
		line_left_show();
		bottom_merge = (LinearLayout) findViewById(R.id.bottom_merge);
		merge_number = (TextView) findViewById(R.id.merge_number);
		merge_amount = (TextView) findViewById(R.id.merge_amount);
		// Hands the two tab labels, the merge toggle and the merge action to this class, whose
		// onClick switches on their ids.
		setOnclick(user_order, waiter_order, findViewById(R.id.merge), findViewById(R.id.merge_action));
		setTitleText(R.string.order_list);

		// 初始化动画
		showAction1 = new ScaleAnimation(0, 1, 1, 1,// 尺寸变化
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
		// showAction1 above scales x from 0 to 1 with y fixed, pivoting on the left bottom corner,
		// so the view grows from its left edge.
		showAction1.setDuration(500);
		// Keeps x at full size and shrinks y from 1 to 0 about the bottom edge, folding the view
		// down.
		hideAction1 = new ScaleAnimation(1, 1, 1, 0,// 尺寸变化
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
		hideAction1.setDuration(500);
		// Narrows x from 1.0 to 0.9 about the right bottom corner, so the view shrinks by a tenth
		// toward its right edge.
		showAction2 = new ScaleAnimation(1.0f, 0.9f, 1.0f, 1.0f,
				Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF,
				1.0f);
		showAction2.setDuration(500);
		// Same collapse as hideAction1: y from 1 to 0 about the bottom edge.
		hideAction2 = new ScaleAnimation(1, 1, 1, 0,// 尺寸变化
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
		hideAction2.setDuration(500);
	}

	/**
	 * Marks the customer tab as active in both header rows and shows only the left underline.
	 */
	private void line_left_show() {
		user_order.setTextColor(getResources().getColor(
				R.color.word_black_title));
		waiter_order.setTextColor(getResources().getColor(R.color.word_grey_title));
		user_order2.setTextColor(getResources().getColor(
				R.color.word_black_title));
		waiter_order2.setTextColor(getResources().getColor(R.color.word_grey_title));
		ll_line_left.setVisibility(View.VISIBLE);
		ll_line_right.setVisibility(View.GONE);
	}

	/**
	 * Mirror of line_left_show for the waiter tab: waiter labels dark, customer labels grey, right
	 * underline shown.
	 */
	private void line_right_show() {
		user_order.setTextColor(getResources().getColor(R.color.word_grey_title));
		waiter_order.setTextColor(getResources().getColor(
				R.color.word_black_title));
		ll_line_left.setVisibility(View.GONE);
		ll_line_right.setVisibility(View.VISIBLE);
		user_order2.setTextColor(getResources().getColor(R.color.word_grey_title));
		waiter_order2.setTextColor(getResources().getColor(
				R.color.word_black_title));
	}

	/**
	 * Pull-down handler: after a 2000 ms delay it re-requests page 0 of the current tab.
	 */
	@Override
	public void onRefresh() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// tag_tab is read when the runnable runs, not when the pull began, so switching
				// tabs within the 2 s reloads the newly shown tab. stopRefresh is called as soon
				// as the request is issued, before any response is parsed.
				if (tag_tab == 0) {
					getUserOrderList();
					order.stopRefresh();
				} else {
					getWaiterOrderList();
					order.stopRefresh();
				}
			}
		}, 2000);
	}

	/**
	 * Load-more handler: after 2000 ms it asks the current tab for its next page, or shows a toast
	 * when none is left.
	 */
	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (tag_tab == 0) {
					getUserOrderList2();
					order.stopLoadMore();
				} else {
					getWaiterOrderList2();
					order.stopLoadMore();
				}
			}
		}, 2000);
	}

	// 以下是初始化或下拉刷新
	private void getUserOrderList() {
		Log.d("asker", "OrderList-----");
		// Page 0 with 15 rows; the answer arrives as code 30010 in parseUserOrderByPage, which
		// replaces listOrder and resets paging.
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", SharedTools.getToken(getApplicationContext()));
		params.put("waiter", "1");
		params.put("pagesize", "15");
		params.put("currentpage", "0");
		requestData(30010, GET, "https://api.orderdesk.example/shopapi/order/getorders", params);
	}

	/**
	 * Waiter counterpart of getUserOrderList; the answer arrives as code 30011 in
	 * parseWaiterOrderByPage.
	 */
	private void getWaiterOrderList() {
		Log.d("asker", "WaiterOrderList-----");
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", SharedTools.getToken(getApplicationContext()));
		params.put("waiter", "1");
		params.put("pagesize", "15");
		params.put("currentpage", "0");
		requestData(30011, GET,
				"https://api.orderdesk.example/shopapi/waiterorder/getWaiterOrders",
				params);
	}

	/**
	 * Next zero-based page that load-more will request. It starts at 1 because page 0 comes from
	 * the first load, and the page parsers set or advance it.
	 */
	public int currentUserPage = 1;
	/**
	 * Same paging counter for the waiter tab.
	 */
	public int currentWaiterPage = 1;

	// 以下是加载更多
	private void getUserOrderList2() {
		// Only pages below the server's page count are requested. Example: with 3 pages stored by
		// parseUserOrderByPage, pages 1 and 2 load, and at currentUserPage 3 the "all user orders
		// loaded" toast shows instead; with a single page the toast shows at once.
		if (currentUserPage <= ((WaiterApplication) getApplication()).getUserOrderPages() - 1) {
			Log.d("asker", "OrderList-----");
			Map<String, String> params = new HashMap<String, String>();
			params.put("token", SharedTools.getToken(getApplicationContext()));
			params.put("waiter", "1");
			params.put("pagesize", "15");
			params.put("currentpage", "" + currentUserPage);
			requestData(30012, GET,
					"https://api.orderdesk.example/shopapi/order/getorders", params);
		} else {
			Toast toast = Toast.makeText(getApplicationContext(),
					"用户订单已全部加载完", Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	private void getWaiterOrderList2() {
		// Waiter guard works the same way against the page count stored by parseWaiterOrderByPage.
		if (currentWaiterPage <= ((WaiterApplication) getApplication()).getWaiterOrderPages() - 1) {
			Log.d("asker", "WaiterOrderList-----");
			Map<String, String> params = new HashMap<String, String>();
			params.put("token", SharedTools.getToken(getApplicationContext()));
			params.put("waiter", "1");
			params.put("pagesize", "15");
			params.put("currentpage", "" + currentWaiterPage);
			requestData(30013, GET,
					"https://api.orderdesk.example/shopapi/waiterorder/getWaiterOrders",
					params);
		} else {
			Toast toast = Toast.makeText(getApplicationContext(), "服务员订单已全部加载完",
					Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	// 以下是加载最后一次的数据
	private void getUserOrderList3() {
		Log.d("asker", "OrderList-----");
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", SharedTools.getToken(getApplicationContext()));
		params.put("waiter", "1");
		// Reloads everything loaded so far as one page 0 whose size is the loaded-row count, so a
		// reload keeps the rows the user had scrolled to. Example: after two load-mores the count
		// is 45, so one request asks for 45 rows and parseUserOrderByPage3 sets currentUserPage to
		// 3.
		params.put("pagesize", ""
				+ ((WaiterApplication) getApplication()).getUserOrderNumber());
		params.put("currentpage", "0");
		requestData(30014, GET,
				"https://api.orderdesk.example/shopapi/order/getorders", params);
	}

	/**
	 * Waiter counterpart of getUserOrderList3; the answer arrives as code 30015.
	 */
	private void getWaiterOrderList3() {
		Log.d("asker", "WaiterOrderList-----");
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", SharedTools.getToken(getApplicationContext()));
		params.put("waiter", "1");
		params.put("pagesize", ""
				+ ((WaiterApplication) getApplication()).getWaiterOrderNumber());
		params.put("currentpage", "0");
		requestData(30015, GET,
				"https://api.orderdesk.example/shopapi/waiterorder/getWaiterOrders",
				params);
	}

	/**
	 * Handles the views passed to setOnclick plus the base title's back button.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		// Switching to the customer tab re-binds both lists and records tag 0 in the application,
		// which later picks the customer merge endpoint.
		case R.id.user_order:
			tag_tab = 0;
			line_left_show();
			order.setAdapter(orderAdapter);
			orderAdapter.notifyDataSetChanged();
			order_list2.setAdapter(mergeOrderAdapter);
			((WaiterApplication) Order2Aty.this.getApplication()).setTag(0);
			break;
		// Switching to the waiter tab does the same with the waiter adapters and tag 1.
		case R.id.waiter_order:
			tag_tab = 1;
			line_right_show();
			order.setAdapter(waiterOrderAdapter);
			waiterOrderAdapter.notifyDataSetChanged();
			order_list2.setAdapter(mergeWaiterOrderAdapter);
			((WaiterApplication) Order2Aty.this.getApplication()).setTag(1);
			break;
		case R.id.merge:
			// The toggle only sends a broadcast, chosen by whether the merge list is showing; the
			// receiver does the actual view switching.
			sendBroadcast(new Intent(order_list2.getVisibility() == View.VISIBLE ? "DisableMerge" : "Merge"));
			break;
		// Sends the ticked ids of the current tab as one comma-joined string, for example ids 101
		// and 102 become "101,102". An empty selection gives "", which the MergeUserOrder branch
		// ignores.
		case R.id.merge_action:
			WaiterApplication app = (WaiterApplication) getApplication();
			sendBroadcast(new Intent("MergeUserOrder").putExtra("order_ids",
					TextUtils.join(",", tag_tab == 0 ? app.getListUserOrderId() : app.getListWaiterOrderId())));
			break;
		default:
			break;
		}

	}

	/**
	 * Reads the response body from the message's "json" entry and dispatches on the request code;
	 * each code passed to requestData in this class has a case here.
	 */
	@Override
	public void handleMsg(Message msg) {
		// The body is logged in full before parsing.
		String json = msg.getData().getString("json");
		Log.d("asker", "订单json" + json);
		switch (msg.what) {
		case 3001:
			parseOrderInfo(json);
			break;
		case 3002:
			parseOrderDetailInfo(json);
			break;
		case 3005:
			parseWaiterOrderInfo(json);
			break;
		case 3006:
			parseWaiterOrderDetailInfo(json);
			break;
		case 3007:
			parsePayOrder(json);
			break;
		case 3008:
			parseDeleteUnPayOrder(json);
			break;
		case 3009:
			parseDeleteWaiterUnPayOrder(json);
			break;
		case 11001:
			Log.d("asker", "merge:" + json);
			parseMergeUserOrder(json);
			break;
		case 11002:
			Log.d("asker", "mergeWaiter:" + json);
			parseMergeWaiterOrder(json);
			break;
		case 13001:
			parseUserWeighOrNot(json);
			break;
		case 13002:
			parseWaiterWeighOrNot(json);
			break;
		case 30010:
			parseUserOrderByPage(json);
			break;
		case 30011:
			parseWaiterOrderByPage(json);
			break;
		case 30012:
			parseUserOrderByPage2(json);
			break;
		case 30013:
			parseWaiterOrderByPage2(json);
			break;
		case 30014:
			parseUserOrderByPage3(json);
			break;
		case 30015:
			parseWaiterOrderByPage3(json);
			break;
		default:
			break;
		}
	}

	/**
	 * Waiter counterpart of parseOrderDetailInfo, reached through getMergeWaiterOrderDetail (3006)
	 * after a failed waiter weighing check.
	 */
	private void parseWaiterOrderDetailInfo(String json) {
		// JsonTools.stateJson gates every parser here: nothing is read unless it returns true.
		if (JsonTools.stateJson(json, Order2Aty.this)) {
			JSONObject obj;
			JSONObject item;
			try {
				obj = new JSONObject(json);
				item = obj.getJSONObject("item");
				Intent intent = new Intent(Order2Aty.this,
						WaiterOrderDetailsAty.class);
				Log.d("asker", "waiter_order_id:"
						+ last_merge_order_id);
				intent.putExtra("waiter_order_id", last_merge_order_id);
				// created, amount and cost are read at the top level while table_no, confirm and
				// ticket come from the nested "item" object; a missing key throws JSONException,
				// which is printed, and no screen opens.
				intent.putExtra("waiter_order_date", obj.getString("created"));
				intent.putExtra("waiter_order_amount", obj.getString("amount"));
				intent.putExtra("waiter_order_cost", obj.getString("cost"));
				intent.putExtra("waiter_order_table_number",
						item.getString("table_no"));
				intent.putExtra("waiter_order_confirmed_by",
						item.getString("confirm"));
				// Pay state and rebate are fixed values rather than read from the response.
				intent.putExtra("waiter_order_pay_state", "0");
				intent.putExtra("waiter_order_ticket_by", item.getString("ticket"));
				intent.putExtra("waiter_order_rebate", "1.00");
				Order2Aty.this.startActivity(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reached after a failed weighing check, through getMergeOrderDetail (3002). The merged order
	 * is not yet paid, so the pay state is fixed at "0" and the rebate at "1.00" rather than read
	 * from the response.
	 */
	private void parseOrderDetailInfo(String json) {
		if (JsonTools.stateJson(json, Order2Aty.this)) {
			JSONObject obj;
			JSONObject user;
			try {
				obj = new JSONObject(json);
				// The nested "user" object supplies the nickname, which is sent as both the true
				// name and the nickname, and the username, which is sent as both telephone and
				// username.
				user = obj.getJSONObject("user");
				Intent intent = new Intent(Order2Aty.this,
						OrderDetailsAty.class);
				Log.d("asker", "order_id:" + last_merge_order_id);
				intent.putExtra("order_id", last_merge_order_id);
				intent.putExtra("order_date", obj.getString("created"));
				intent.putExtra("order_truename", user.getString("nickname"));
				intent.putExtra("order_telephone", user.getString("username"));
				intent.putExtra("order_amount", obj.getString("amount"));
				intent.putExtra("order_pay_state", "0");
				intent.putExtra("order_confirmed_by", obj.getString("confirm"));
				intent.putExtra("order_table_no", obj.getString("table_no"));
				intent.putExtra("order_nickname", user.getString("nickname"));
				intent.putExtra("order_ticket_by", obj.getString("ticket"));
				// The same "ticket" value is sent as both ticket_by and print_back_state, and
				// "confirm" as both confirmed_by and printed.
				intent.putExtra("order_print_back_state", obj.getString("ticket"));
				intent.putExtra("order_printed", obj.getString("confirm"));
				intent.putExtra("order_rebate", "1.00");
				intent.putExtra("order_created", obj.getString("created"));
				intent.putExtra("order_cost", obj.getString("cost"));
				intent.putExtra("order_username", user.getString("username"));
				intent.putExtra("intent_tag", intent_tag);
				Order2Aty.this.startActivity(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Handles page 0 of customer orders (30010): stores the page count, replaces listOrder,
	 * rebuilds the merge adapter and resets the paging counters.
	 */
	private void parseUserOrderByPage(String json) {
		if (JsonTools.stateJson(json, Order2Aty.this)) {
			JSONObject obj;
			JSONArray orderinfo;
			try {
				obj = new JSONObject(json);
				orderinfo = obj.getJSONArray("items");
				// Stored page count is what the load-more guard in getUserOrderList2 compares
				// against.
				int pages = obj.getInt("pages");
				((WaiterApplication) Order2Aty.this.getApplication())
						.setUserOrderPages(pages);
				Gson gson = new Gson();
				// Gson builds a new list, so listOrder now refers to a different object than
				// before and the adapters only see it through setData.
				listOrder = gson.fromJson(orderinfo.toString(),
						new TypeToken<List<OrderInfo>>() {
						}.getType());
				// Newest first: each created value is parsed with Integer.valueOf and compared in
				// reverse, so it must be a decimal integer string. Example: created "200" sorts
				// ahead of "150".
				Collections.sort(listOrder, new Comparator<OrderInfo>() {
					@Override
					public int compare(OrderInfo orderInfo1,
							OrderInfo orderInfo2) {
						return Integer.valueOf(
								orderInfo2.getOrder().getCreated())
								.compareTo(
										Integer.valueOf(orderInfo1.getOrder()
												.getCreated()));
					}
				});
				// The swipe adapter keeps its object and only takes the new list, while a new
				// merge adapter is built each time, which also resets isSelected to false per row.
				orderAdapter.setData(listOrder);
				mergeOrderAdapter = new MergeOrderAdapter(Order2Aty.this,
						listOrder);
				mergeOrderAdapter.setData(listOrder);
				order_list2.setAdapter(mergeOrderAdapter);
				// LoadOK is sent once the first page is shown. The loaded-row count then goes back
				// to one page, 15 rows, and the next page to load is page 1.
				Intent intent = new Intent();
				intent.setAction("LoadOK");
				sendBroadcast(intent);
				currentUserPage = 1;
				((WaiterApplication) Order2Aty.this.getApplication())
						.setUserOrderNumber(15);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Load-more for customer orders (30012): appends the fetched page to listOrder, re-sorts the
	 * combined list and advances paging.
	 */
	private void parseUserOrderByPage2(String json) {
		if (JsonTools.stateJson(json, Order2Aty.this)) {
			JSONObject obj;
			JSONArray orderinfo;
			try {
				obj = new JSONObject(json);
				orderinfo = obj.getJSONArray("items");
				Gson gson = new Gson();
				listOrder2 = gson.fromJson(orderinfo.toString(),
						new TypeToken<List<OrderInfo>>() {
						}.getType());
				// Rows are appended to the existing listOrder; a row the server returns again
				// would show twice.
				for (int i = 0; i < listOrder2.size(); i++) {
					listOrder.add(listOrder2.get(i));
				}

				// The whole combined list is re-sorted, so newer rows from a later page still move
				// to the top.
				Collections.sort(listOrder, new Comparator<OrderInfo>() {
					@Override
					public int compare(OrderInfo orderInfo1,
							OrderInfo orderInfo2) {
						return Integer.valueOf(
								orderInfo2.getOrder().getCreated())
								.compareTo(
										Integer.valueOf(orderInfo1.getOrder()
												.getCreated()));
					}
				});

				orderAdapter.setData(listOrder);
				mergeOrderAdapter = new MergeOrderAdapter(Order2Aty.this,
						listOrder);
				mergeOrderAdapter.setData(listOrder);
				order_list2.setAdapter(mergeOrderAdapter);
				// After the increment, currentUserPage counts the pages now loaded, so the
				// loaded-row count is that times 15. Example: from 1, loading page 1 makes it 2
				// and the count 30.
				currentUserPage = currentUserPage + 1;
				((WaiterApplication) Order2Aty.this.getApplication())
						.setUserOrderNumber(currentUserPage * 15);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Reload of all loaded customer rows (30014): replaces listOrder with the response and derives
	 * the paging counter from the stored row count.
	 */
	private void parseUserOrderByPage3(String json) {
		if (JsonTools.stateJson(json, Order2Aty.this)) {
			JSONObject obj;
			JSONArray orderinfo;
			try {
				obj = new JSONObject(json);
				orderinfo = obj.getJSONArray("items");
				Gson gson = new Gson();
				// The list created here is replaced by Gson's result on the next statement.
				listOrder = new ArrayList<OrderInfo>();
				listOrder = gson.fromJson(orderinfo.toString(),
						new TypeToken<List<OrderInfo>>() {
						}.getType());

				Collections.sort(listOrder, new Comparator<OrderInfo>() {
					@Override
					public int compare(OrderInfo orderInfo1,
							OrderInfo orderInfo2) {
						return Integer.valueOf(
								orderInfo2.getOrder().getCreated())
								.compareTo(
										Integer.valueOf(orderInfo1.getOrder()
												.getCreated()));
					}
				});

				orderAdapter.setData(listOrder);
				mergeOrderAdapter = new MergeOrderAdapter(Order2Aty.this,
						listOrder);
				mergeOrderAdapter.setData(listOrder);
				order_list2.setAdapter(mergeOrderAdapter);
				// The next page is the stored row count divided by 15, for example 30 gives page
				// 2. The page count is not refreshed here; only parseUserOrderByPage sets it.
				currentUserPage = ((WaiterApplication) Order2Aty.this
						.getApplication()).getUserOrderNumber() / 15;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Waiter counterpart of parseUserOrderByPage (30011): stores the waiter page count, replaces
	 * waiterOrder and resets waiter paging.
	 */
	private void parseWaiterOrderByPage(String json) {
		if (JsonTools.stateJson(json, Order2Aty.this)) {
			JSONObject obj;
			JSONArray waiterorderinfo;
			try {
				obj = new JSONObject(json);
				waiterorderinfo = obj.getJSONArray("items");
				int pages = obj.getInt("pages");
				((WaiterApplication) Order2Aty.this.getApplication())
						.setWaiterOrderPages(pages);
				Gson gson = new Gson();
				waiterOrder = gson.fromJson(waiterorderinfo.toString(),
						new TypeToken<List<WaiterOrderInfo>>() {
						}.getType());

				Collections.sort(waiterOrder,
						new Comparator<WaiterOrderInfo>() {
							@Override
							public int compare(WaiterOrderInfo waiterOrderInfo1,
									WaiterOrderInfo waiterOrderInfo2) {
								return Integer.valueOf(
										waiterOrderInfo2.getOrder()
												.getCreated())
										.compareTo(
												Integer.valueOf(waiterOrderInfo1
														.getOrder().getCreated()));
							}
						});

				// Same binding as the customer tab: the swipe adapter takes the new list and the
				// merge adapter is rebuilt, which resets isSelectedWaiter.
				waiterOrderAdapter.setData(waiterOrder);
				mergeWaiterOrderAdapter = new MergeWaiterOrderAdapter(
						Order2Aty.this, waiterOrder);
				mergeWaiterOrderAdapter.setData(waiterOrder);
				order_list2.setAdapter(mergeWaiterOrderAdapter);
				// Back to one loaded page of 15 rows, with page 1 next. Unlike the customer
				// version, this parser sends no LoadOK broadcast.
				currentWaiterPage = 1;
				((WaiterApplication) Order2Aty.this.getApplication())
						.setWaiterOrderNumber(15);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Waiter load-more (30013): appends, re-sorts and advances paging exactly as
	 * parseUserOrderByPage2 does.
	 */
	private void parseWaiterOrderByPage2(String json) {
		if (JsonTools.stateJson(json, Order2Aty.this)) {
			JSONObject obj;
			JSONArray waiterorderinfo;
			try {
				obj = new JSONObject(json);
				waiterorderinfo = obj.getJSONArray("items");
				Gson gson = new Gson();
				waiterOrder2 = gson.fromJson(waiterorderinfo.toString(),
						new TypeToken<List<WaiterOrderInfo>>() {
						}.getType());
				for (int i = 0; i < waiterOrder2.size(); i++) {
					waiterOrder.add(waiterOrder2.get(i));
				}

				Collections.sort(waiterOrder,
						new Comparator<WaiterOrderInfo>() {
							@Override
							public int compare(WaiterOrderInfo waiterOrderInfo1,
									WaiterOrderInfo waiterOrderInfo2) {
								return Integer.valueOf(
										waiterOrderInfo2.getOrder()
												.getCreated())
										.compareTo(
												Integer.valueOf(waiterOrderInfo1
														.getOrder().getCreated()));
							}
						});

				waiterOrderAdapter.setData(waiterOrder);
				mergeWaiterOrderAdapter = new MergeWaiterOrderAdapter(
						Order2Aty.this, waiterOrder);
				mergeWaiterOrderAdapter.setData(waiterOrder);
				order_list2.setAdapter(mergeWaiterOrderAdapter);
				// Example: currentWaiterPage 1 becomes 2 and the waiter row count becomes 30.
				currentWaiterPage = currentWaiterPage + 1;
				((WaiterApplication) Order2Aty.this.getApplication())
						.setWaiterOrderNumber(currentWaiterPage * 15);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Waiter reload of all loaded rows (30015); the next page becomes the stored row count divided
	 * by 15.
	 */
	private void parseWaiterOrderByPage3(String json) {
		if (JsonTools.stateJson(json, Order2Aty.this)) {
			JSONObject obj;
			JSONArray waiterorderinfo;
			try {
				obj = new JSONObject(json);
				waiterorderinfo = obj.getJSONArray("items");
				Gson gson = new Gson();
				waiterOrder = new ArrayList<WaiterOrderInfo>();
				waiterOrder = gson.fromJson(waiterorderinfo.toString(),
						new TypeToken<List<WaiterOrderInfo>>() {
						}.getType());

				Collections.sort(waiterOrder,
						new Comparator<WaiterOrderInfo>() {
							@Override
							public int compare(WaiterOrderInfo waiterOrderInfo1,
									WaiterOrderInfo waiterOrderInfo2) {
								return Integer.valueOf(
										waiterOrderInfo2.getOrder()
												.getCreated())
										.compareTo(
												Integer.valueOf(waiterOrderInfo1
														.getOrder().getCreated()));
							}
						});

				waiterOrderAdapter.setData(waiterOrder);
				mergeWaiterOrderAdapter = new MergeWaiterOrderAdapter(
						Order2Aty.this, waiterOrder);
				mergeWaiterOrderAdapter.setData(waiterOrder);
				order_list2.setAdapter(mergeWaiterOrderAdapter);
				currentWaiterPage = ((WaiterApplication) Order2Aty.this
						.getApplication()).getWaiterOrderNumber() / 15;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Handles the response to the user-side merge request (11001). The merged order's id, amount
	 * and cost are kept for the weighing check and the pay screen. last_merge_order_id
	 * lets the detail parser label the screen it opens with this id.
	 */
	private void parseMergeUserOrder(String json) {
		if (JsonTools.stateJson(json, Order2Aty.this)) {
			JSONObject orderinfo2;
			try {
				// Id, amount and cost come from the response's "orderInfo" object; getDouble turns
				// an amount of "12.5" into 12.5.
				orderinfo2 = new JSONObject(json).getJSONObject("orderInfo");
				merge_order_id = orderinfo2.getString("id");
				last_merge_order_id = merge_order_id;
				merge_order_amount = orderinfo2.getDouble("amount");
				merge_order_cost = orderinfo2.getDouble("cost");
				order_id_List.add(merge_order_id);
				// The merged order goes straight into a weighing check whose answer (13001)
				// decides between the pay screen and the detail screen.
				requestUserWeighOrNot(merge_order_id);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			Toast toast = Toast.makeText(getApplicationContext(),
					"合并订单失败，请刷新用户订单列表后重试", Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	/**
	 * Weighing check for a merged order; shopOrder "0" marks a customer order here and "1" a
	 * waiter order in requestWaiterWeighOrNot.
	 */
	private void requestUserWeighOrNot(String orderId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("order_id", orderId);
		params.put("shopOrder", "0");
		requestData(13001, GET,
				"https://v2.orderdesk.example/order/check-weigh", params);
	}

	/**
	 * Same check for waiter merges; its answer arrives as 13002.
	 */
	private void requestWaiterWeighOrNot(String orderId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("order_id", orderId);
		params.put("shopOrder", "1");
		requestData(13002, GET,
				"https://v2.orderdesk.example/order/check-weigh", params);
	}

	/**
	 * A passing check opens PayAty2 with the merged order; a failing one leaves merge mode and
	 * opens the merged order's detail screen instead.
	 */
	private void parseUserWeighOrNot(String json) {
		if (JsonTools.stateJson(json, Order2Aty.this)) {
			Intent intent = new Intent(Order2Aty.this, PayAty2.class);
			// Pads the amount to two decimals when its text has exactly one digit after the point:
			// 12.5 gives "12.50" and 12.0 gives "12.00", while 12.75 stays as is; text without a
			// point gets ".00".
			if (("" + merge_order_amount).contains(".")) {
				if (("" + merge_order_amount).substring(
						("" + merge_order_amount).length() - 2,
						("" + merge_order_amount).length() - 1).equals(".")) {
					intent.putExtra("total_amount", merge_order_amount + "0");
				} else {
					intent.putExtra("total_amount", merge_order_amount + "");
				}
			} else {
				intent.putExtra("total_amount", merge_order_amount + ".00");
			}
			// Cost only gets ".00" when its text has no point, so a cost of 8.5 is sent as "8.5".
			if (("" + merge_order_cost).contains(".")) {
				intent.putExtra("total_cost", merge_order_cost + "");
			} else {
				intent.putExtra("total_cost", merge_order_cost + ".00");
			}
			// style "merge" and shop_order "0" go with the id so the pay screen can tell this is a
			// merged customer order.
			intent.putExtra("order_id", merge_order_id);
			intent.putExtra("style", "merge");
			intent.putExtra("shop_order", "0");
			startActivity(intent);
		} else {
			// Failing check: MergeAndPaySuccess makes the receiver leave merge mode, clear the
			// selections and reload; merge_order_id is left as it is, so the detail request below
			// still has it.
			Intent in = new Intent();
			in.setAction("MergeAndPaySuccess");
			sendBroadcast(in);
			getMergeOrderDetail();
			CustomToast.showToast(Order2Aty.this, "有菜品需要称重，请称重后支付", 2000);
		}
	}

	/**
	 * Waiter counterpart of parseUserWeighOrNot: it formats merge_order_amount2 and
	 * merge_order_cost2 the same way, sends shop_order "1", and on failure fetches the waiter
	 * detail and shows its toast for 1000 ms.
	 */
	private void parseWaiterWeighOrNot(String json) {
		if (JsonTools.stateJson(json, Order2Aty.this)) {
			Intent intent = new Intent(Order2Aty.this, PayAty2.class);
			if (("" + merge_order_amount2).contains(".")) {
				if (("" + merge_order_amount2).substring(
						("" + merge_order_amount2).length() - 2,
						("" + merge_order_amount2).length() - 1).equals(".")) {
					intent.putExtra("total_amount", merge_order_amount2 + "0");
				} else {
					intent.putExtra("total_amount", merge_order_amount2 + "");
				}
			} else {
				intent.putExtra("total_amount", merge_order_amount2 + ".00");
			}
			if (("" + merge_order_cost2).contains(".")) {
				intent.putExtra("total_cost", merge_order_cost2 + "");
			} else {
				intent.putExtra("total_cost", merge_order_cost2 + ".00");
			}
			intent.putExtra("order_id", merge_order_id2);
			intent.putExtra("style", "merge");
			intent.putExtra("shop_order", "1");
			startActivity(intent);
		} else {
			Intent in = new Intent();
			in.setAction("MergeAndPaySuccess");
			sendBroadcast(in);
			getMergeWaiterOrderDetail();
			CustomToast.showToast(Order2Aty.this, "有菜品需要称重，请称重后支付", 1000);
		}
	}

	/**
	 * Requests the merged customer order's detail; the answer (3002) opens OrderDetailsAty through
	 * parseOrderDetailInfo.
	 */
	private void getMergeOrderDetail() {
		Log.d("asker", "OrderList-----");
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", SharedTools.getToken(getApplicationContext()));
		params.put("waiter", "1");
		// The customer detail call takes the id as "order_id", while the waiter call below uses
		// "id".
		params.put("order_id", merge_order_id);
		requestData(3002, GET,
				"https://api.orderdesk.example/shopapi/order/getOrderDetailByID",
				params);
	}

	/**
	 * Requests the merged waiter order's detail; the answer (3006) opens WaiterOrderDetailsAty
	 * through parseWaiterOrderDetailInfo.
	 */
	private void getMergeWaiterOrderDetail() {
		Log.d("asker", "WaiterOrderList-----");
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", SharedTools.getToken(getApplicationContext()));
		params.put("waiter", "1");
		params.put("id", merge_order_id2);
		requestData(3006, GET,
				"https://api.orderdesk.example/shopapi/waiterorder/getWaiterOrderDetails",
				params);
	}

	/**
	 * Waiter counterpart of parseMergeUserOrder (11002): stores the merged order in the "2" fields
	 * and starts the waiter weighing check; a failed state shows a toast asking to refresh the
	 * waiter list.
	 */
	private void parseMergeWaiterOrder(String json) {
		if (JsonTools.stateJson(json, Order2Aty.this)) {
			JSONObject orderinfo2;
			try {
				orderinfo2 = new JSONObject(json).getJSONObject("orderInfo");
				// last_merge_order_id is overwritten here too, so the detail parsers show
				// whichever merge answered last.
				merge_order_id2 = orderinfo2.getString("id");
				last_merge_order_id = merge_order_id2;
				merge_order_amount2 = orderinfo2.getDouble("amount");
				merge_order_cost2 = orderinfo2.getDouble("cost");
				requestWaiterWeighOrNot(merge_order_id2);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			CustomToast.showToast(Order2Aty.this, "合并订单失败,请刷新服务员订单列表后重试",
					2000);
		}
	}

	/**
	 * Marks the row at pos as paid by building a fresh OrderInfo from it with pay_state "1" and
	 * then rebuilding the customer list's adapter.
	 */
	private void parsePayOrder(String json) {
		if (JsonTools.stateJson(json, Order2Aty.this)) {
			// Only the fields copied below are carried over; every other field of the new Order
			// stays as a newly built Order has it.
			OrderInfo orderInfoModel = new OrderInfo();
			Order orderModel = new Order();
			orderModel.setAmount(listOrder.get(pos).getOrder().getAmount());
			orderModel.setConfirmed(listOrder.get(pos).getOrder().getConfirmed());
			orderModel.setConfirmed_by(listOrder.get(pos).getOrder()
					.getConfirmed_by());
			orderModel.setCreated(listOrder.get(pos).getOrder().getCreated());
			orderModel.setFinished(listOrder.get(pos).getOrder().getFinished());
			orderModel.setId(listOrder.get(pos).getOrder().getId());
			orderModel.setIs_appraised(listOrder.get(pos).getOrder()
					.getIs_appraised());
			orderModel.setOrder_sn(listOrder.get(pos).getOrder().getOrder_sn());
			orderModel.setPay_by(listOrder.get(pos).getOrder().getPay_by());
			orderModel.setPay_state("1");
			orderModel.setPay_time(listOrder.get(pos).getOrder().getPay_time());
			orderModel.setRemark(listOrder.get(pos).getOrder().getRemark());
			orderModel.setShop_id(listOrder.get(pos).getOrder().getShop_id());
			orderModel.setState(listOrder.get(pos).getOrder().getState());
			orderModel.setTable_id(listOrder.get(pos).getOrder().getTable_id());
			orderModel.setTable_no(listOrder.get(pos).getOrder().getTable_no());
			orderModel.setUid(listOrder.get(pos).getOrder().getUid());
			orderInfoModel.setOrder(orderModel);
			orderInfoModel.setNickname(listOrder.get(pos).getNickname());
			orderInfoModel.setTruename(listOrder.get(pos).getTruename());
			orderInfoModel.setUid(listOrder.get(pos).getUid());
			orderInfoModel.setUsername(listOrder.get(pos).getUsername());
			// The copy replaces the old item at the same index, so list order and size do not
			// change.
			listOrder.set(pos, orderInfoModel);
			// A new adapter is created and bound, so orderAdapter no longer refers to the one
			// bound before.
			orderAdapter = new OrderAdapter2(Order2Aty.this, listOrder);
			order.setAdapter(orderAdapter);
		}
	}

	/**
	 * After the server confirms a customer-order delete, removes the order from the local database
	 * and reloads all loaded rows.
	 */
	private void parseDeleteUnPayOrder(String json) {
		if (JsonTools.stateJson(json, Order2Aty.this)) {
			DatabaseManager manager = new DatabaseManager(
					getApplicationContext());
			// The id is read from listOrder at pos before the reload below replaces listOrder, so
			// these two steps must keep this order.
			manager.deleteOrder(listOrder.get(pos).getOrder().getId());
			getUserOrderList3();

		}
	}

	/**
	 * Waiter deletes only trigger the waiter reload; no local database row is touched.
	 */
	private void parseDeleteWaiterUnPayOrder(String json) {
		if (JsonTools.stateJson(json, Order2Aty.this)) {
			getWaiterOrderList3();
		}
	}

	/**
	 * Same parsing and binding as parseUserOrderByPage, without storing the page count or touching
	 * the paging counters.
	 */
	private void parseOrderInfo(String json) {
		if (JsonTools.stateJson(json, Order2Aty.this)) {
			JSONArray orderinfo;
			try {
				orderinfo = new JSONObject(json).getJSONArray("items");
				Gson gson = new Gson();
				listOrder = gson.fromJson(orderinfo.toString(),
						new TypeToken<List<OrderInfo>>() {
						}.getType());

				Collections.sort(listOrder, new Comparator<OrderInfo>() {
					@Override
					public int compare(OrderInfo orderInfo1,
							OrderInfo orderInfo2) {
						return Integer.valueOf(
								orderInfo2.getOrder().getCreated())
								.compareTo(
										Integer.valueOf(orderInfo1.getOrder()
												.getCreated()));
					}
				});

				orderAdapter.setData(listOrder);
				mergeOrderAdapter = new MergeOrderAdapter(Order2Aty.this,
						listOrder);
				mergeOrderAdapter.setData(listOrder);
				order_list2.setAdapter(mergeOrderAdapter);
				// LoadOK is broadcast here as well once the list is bound.
				Intent intent = new Intent();
				intent.setAction("LoadOK");
				sendBroadcast(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Replaces and sorts waiterOrder but updates only the swipe adapter; the merge adapter keeps
	 * its previous list.
	 */
	private void parseWaiterOrderInfo(String json) {
		if (JsonTools.stateJson(json, Order2Aty.this)) {
			JSONArray waiterorderinfo;
			try {
				waiterorderinfo = new JSONObject(json).getJSONArray("items");
				Gson gson = new Gson();
				waiterOrder = gson.fromJson(waiterorderinfo.toString(),
						new TypeToken<List<WaiterOrderInfo>>() {
						}.getType());

				Collections.sort(waiterOrder,
						new Comparator<WaiterOrderInfo>() {
							@Override
							public int compare(WaiterOrderInfo waiterOrderInfo1,
									WaiterOrderInfo waiterOrderInfo2) {
								return Integer.valueOf(
										waiterOrderInfo2.getOrder()
												.getCreated())
										.compareTo(
												Integer.valueOf(waiterOrderInfo1
														.getOrder().getCreated()));
							}
						});

				waiterOrderAdapter.setData(waiterOrder);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Swipe-row adapter for the customer tab: generateView inflates order_item2 and fillValues
	 * binds one order, its tap, swipe and delete actions.
	 */
	class OrderAdapter2 extends BaseSwipeAdapter {
		// 填充数据的list
		private List<OrderInfo> listItems;
		// 上下文
		private Context context;
		// 用来导入布局
		private LayoutInflater listContainer;

		public OrderAdapter2(Context context, List<OrderInfo> listItems) {
			this.context = context;
			listContainer = LayoutInflater.from(context);
			this.listItems = listItems;
		}

		@Override
		public int getCount() {
			// A null list counts as empty, so setData(null) shows no rows instead of throwing
			// here.
			return listItems == null ? 0 : listItems.size();
		}

		@Override
		public Object getItem(int position) {
			return listItems.get(position);
		}

		/**
		 * Every row reports id 0.
		 */
		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Each row's swipe container is found by R.id.swipe in order_item2.
		 */
		@Override
		public int getSwipeLayoutResourceId(int position) {
			return R.id.swipe;
		}

		@Override
		public View generateView(int position, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(
					R.layout.order_item2, parent, false);
		}

		/**
		 * Binds one row: pay colours and label, display name, table, amount and time, then the
		 * click, swipe and delete listeners.
		 */
		@Override
		public void fillValues(final int position, final View convertView) {
			TextView table_number = (TextView) convertView
					.findViewById(R.id.order_table_number);
			TextView name = (TextView) convertView.findViewById(R.id.order_name);
			TextView money = (TextView) convertView
					.findViewById(R.id.order_money);
			TextView date = (TextView) convertView.findViewById(R.id.order_date);
			TextView state = (TextView) convertView.findViewById(R.id.state);
			TextView view = (TextView) convertView.findViewById(R.id.t1);
			TextView view1 = (TextView) convertView.findViewById(R.id.t2);
			TextView view2 = (TextView) convertView.findViewById(R.id.t3);
			LinearLayout tv_del = (LinearLayout) convertView
					.findViewById(R.id.delete);
			LinearLayout tv_cannotdel = (LinearLayout) convertView
					.findViewById(R.id.cannot_delete);
			final SwipeLayout swipeLayout = (SwipeLayout) convertView
					.findViewById(getSwipeLayoutResourceId(position));

			final OrderInfo orderinfo = listItems.get(position);
			// Pay state "0" paints the row red as unpaid and "1" paints it as paid; any other
			// value sets neither text nor colours, and a null pay state throws.
			if (orderinfo.getOrder().getPay_state().equals("0")) {
				state.setText("未付款");
				state.setTextColor(getResources().getColor(R.color.word_red));
				money.setTextColor(getResources().getColor(R.color.word_red));
				name.setTextColor(getResources().getColor(R.color.word_red));
				date.setTextColor(getResources().getColor(R.color.word_red));
			}
			else if (orderinfo.getOrder().getPay_state().equals("1")) {
				state.setText("已付款");
				money.setTextColor(getResources().getColor(
						R.color.word_black_title));
				name.setTextColor(getResources().getColor(R.color.word_black_title));
				state.setTextColor(getResources().getColor(R.color.word_grey));
				date.setTextColor(getResources().getColor(R.color.word_grey));
			}
			// The display name is the first of nickname, true name and username that is not null,
			// "" or a single space. Example: nickname " " and true name "abc" show "abc".
			String out_put_name = "";
			if (orderinfo.getNickname() != null
					&& !orderinfo.getNickname().equals(" ")
					&& !orderinfo.getNickname().equals("")) {
				out_put_name = orderinfo.getNickname();
			}
			else if (orderinfo.getTruename() != null
					&& !orderinfo.getTruename().equals(" ")
					&& !orderinfo.getTruename().equals("")) {
				out_put_name = orderinfo.getTruename();
			}
			else {
				out_put_name = orderinfo.getUsername();
			}
			name.setText(out_put_name);
			table_number.setText(orderinfo.getOrder().getTable_no());
			// The amount string is shown as it is after a "¥" sign, with no formatting.
			money.setText("¥" + orderinfo.getOrder().getAmount());
			String datetext = "";
			// A missing created time shows two spaces instead of a formatted time.
			if (orderinfo.getOrder().getCreated() != null) {
				datetext = TimestampToString.getStrTime2(orderinfo.getOrder()
						.getCreated());
			}
			else {
				datetext = "  ";
			}
			date.setText(datetext);

			// Tapping a row while another row is swiped open only closes that open row; the next
			// tap opens the detail screen.
			swipeLayout.setOnClickListener(new SwipeLayout.OnClickListener() {
				@Override
				public void onClickListener(SwipeLayout layout, boolean surface) {
					if (swip == 0 && pos2 >= 0) {
						swipeLayout2.close();
						swip = 1;
					}
					else {
						// This path sends the full set of order fields, including ticket, printed,
						// rebate, cost and update time.
						Intent intent = new Intent(Order2Aty.this,
								OrderDetailsAty.class);
						Log.d("asker",
								"order_id:" + orderinfo.getOrder().getId());
						intent.putExtra("order_id", orderinfo.getOrder().getId());
						intent.putExtra("order_date", orderinfo.getOrder()
								.getCreated());
						intent.putExtra("order_truename", orderinfo.getTruename());
						intent.putExtra("order_telephone", orderinfo.getUsername());
						intent.putExtra("order_amount", orderinfo.getOrder()
								.getAmount());
						intent.putExtra("order_pay_by", orderinfo.getOrder()
								.getPay_by());
						intent.putExtra("order_remark", orderinfo.getOrder().getRemark());
						intent.putExtra("order_pay_state", orderinfo.getOrder().getPay_state());
						intent.putExtra("order_confirmed", orderinfo.getOrder().getConfirmed());
						intent.putExtra("order_table_id", orderinfo.getOrder().getTable_id());
						intent.putExtra("order_table_no", orderinfo.getOrder().getTable_no());
						intent.putExtra("order_confirmed_by", orderinfo.getOrder().getConfirmed_by());
						intent.putExtra("order_nickname", orderinfo.getNickname());
						intent.putExtra("order_pay_time", orderinfo.getOrder().getPay_time());
						intent.putExtra("order_shop_id", orderinfo.getOrder().getShop_id());
						intent.putExtra("order_state", orderinfo.getOrder().getState());
						intent.putExtra("order_uid", orderinfo.getOrder().getUid());
						intent.putExtra("order_wechat_uid", orderinfo.getOrder().getWechat_uid());
						intent.putExtra("order_ticket", orderinfo.getOrder().getTicket());
						intent.putExtra("order_ticket_by", orderinfo.getOrder().getTicket_by());
						intent.putExtra("order_printed", orderinfo.getOrder().getPrinted());
						intent.putExtra("order_is_appraised", orderinfo.getOrder().getIs_appraised());
						intent.putExtra("order_finished", orderinfo.getOrder().getFinished());
						intent.putExtra("order_vid", orderinfo.getOrder().getVid());
						intent.putExtra("order_order_sn", orderinfo.getOrder().getOrder_sn());
						intent.putExtra("order_rebate", orderinfo.getOrder().getRebate());
						intent.putExtra("order_rebate_by", orderinfo.getOrder().getRebate_by());
						intent.putExtra("order_created", orderinfo.getOrder().getCreated());
						intent.putExtra("order_updated", orderinfo.getOrder().getUpdated());
						intent.putExtra("order_cost", orderinfo.getOrder().getCost());					
						intent.putExtra("order_username", orderinfo.getUsername());
						intent.putExtra("intent_tag", intent_tag);
						Order2Aty.this.startActivity(intent);
					}
				}
			});

			// Remembers the row just swiped open so that the next tap on any row closes it first.
			swipeLayout.addSwipeListener(new SimpleSwipeListener() {
				@Override
				public void onOpen(SwipeLayout layout) {
					swipeLayout2 = (SwipeLayout) convertView
							.findViewById(getSwipeLayoutResourceId(position));
					swip = 0;
					pos2 = position;
				}
			});
			// Paid orders show the "cannot delete" panel instead of the delete button.
			if (orderinfo.getOrder().getPay_state().equals("1")) {
				tv_del.setVisibility(View.GONE);
				tv_cannotdel.setVisibility(View.VISIBLE);
			} else {
				tv_del.setVisibility(View.VISIBLE);
				tv_cannotdel.setVisibility(View.GONE);
			}
			// Delete closes the row, clears the open-row flag and asks the server to delete the
			// order; the answer (3008) is handled by parseDeleteUnPayOrder.
			convertView.findViewById(R.id.delete).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// deleteUnPayOrder
							swipeLayout.close();
							swip = 1;
							Map<String, String> params = new HashMap<String, String>();
							params.put("token", SharedTools
									.getToken(getApplicationContext()));
							params.put("order_id", orderinfo.getOrder().getId());
							params.put("waiter", "1");
							requestData(
									3008,
									GET,
									"https://api.orderdesk.example/shopapi/order/delOrder",
									params);
							// pos is stored for parseDeleteUnPayOrder, which uses it to find the
							// id to remove from the local database.
							pos = position;
						}
					});
		}

		/**
		 * Replaces the list reference and redraws; the caller's list is used directly, so later
		 * changes to it show on the next redraw.
		 */
		public void setData(List<OrderInfo> listItems) {
			this.listItems = listItems;
			notifyDataSetChanged();
		}
	}

	/**
	 * Swipe-row adapter for the waiter tab, built like OrderAdapter2 but inflating
	 * waiter_order_item2 and deleting through a separate endpoint.
	 */
	class WaiterOrderAdapter extends BaseSwipeAdapter {
		// 填充数据的list
		private List<WaiterOrderInfo> listItems;
		// 上下文
		private Context context;
		// 用来导入布局
		private LayoutInflater listContainer;

		public WaiterOrderAdapter(Context context,
				List<WaiterOrderInfo> listItems) {
			this.context = context;
			listContainer = LayoutInflater.from(context);
			this.listItems = listItems;
		}

		@Override
		public int getCount() {
			return listItems == null ? 0 : listItems.size();
		}

		@Override
		public Object getItem(int position) {
			return listItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getSwipeLayoutResourceId(int position) {
			return R.id.swipe;
		}

		@Override
		public View generateView(int position, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(
					R.layout.waiter_order_item2, parent, false);
		}

		@Override
		public void fillValues(final int position, final View convertView) {
			TextView table_number = (TextView) convertView
					.findViewById(R.id.order_table_number);
			TextView name = (TextView) convertView.findViewById(R.id.order_name);
			TextView money = (TextView) convertView
					.findViewById(R.id.order_money);
			TextView date = (TextView) convertView.findViewById(R.id.order_date);
			TextView state = (TextView) convertView.findViewById(R.id.state);
			TextView view = (TextView) convertView.findViewById(R.id.t1);
			TextView view1 = (TextView) convertView.findViewById(R.id.t2);
			TextView view2 = (TextView) convertView.findViewById(R.id.t3);
			LinearLayout tv_del = (LinearLayout) convertView
					.findViewById(R.id.delete);
			LinearLayout tv_cannotdel = (LinearLayout) convertView
					.findViewById(R.id.cannot_delete);
			final SwipeLayout swipeLayout = (SwipeLayout) convertView
					.findViewById(getSwipeLayoutResourceId(position));

			final WaiterOrderInfo waiterorderinfo = listItems.get(position);
			// Only pay state "0" counts as unpaid here; every other value, unlike in
			// OrderAdapter2, is shown as paid.
			if (waiterorderinfo.getOrder().getPay_state().equals("0")) {
				state.setText("未付款");
				state.setTextColor(getResources().getColor(R.color.word_red));
				money.setTextColor(getResources().getColor(R.color.word_red));
				name.setTextColor(getResources().getColor(R.color.word_red));
				date.setTextColor(getResources().getColor(R.color.word_red));
			} else {
				state.setText("已付款");
				money.setTextColor(getResources().getColor(
						R.color.word_black_title));
				name.setTextColor(getResources().getColor(R.color.word_black_title));
				state.setTextColor(getResources().getColor(R.color.word_grey));
				date.setTextColor(getResources().getColor(R.color.word_grey));
			}
			// With a waiter true name the row shows "truename(name)", for example "abc(w1)";
			// without one the name text is left as the layout or a recycled row had it.
			if (waiterorderinfo.getWaiter().getTruename() != null) {
				name.setText(waiterorderinfo.getWaiter().getTruename() + "("
						+ waiterorderinfo.getWaiter().getName() + ")");
			}
			money.setText("¥" + waiterorderinfo.getOrder().getAmount());
			table_number.setText(waiterorderinfo.getTable_no());
			String date2 = "";
			if (waiterorderinfo.getOrder().getCreated() != null) {
				date2 = TimestampToString.getStrTime2(waiterorderinfo
						.getOrder().getCreated());
			} else {
				date2 = "  ";
			}
			date.setText(date2);

			// Same close-first rule as the customer tab, using swip2, pos3 and swipeLayout3.
			swipeLayout.setOnClickListener(new SwipeLayout.OnClickListener() {
				@Override
				public void onClickListener(SwipeLayout layout, boolean surface) {
					if (swip2 == 0 && pos3 >= 0) {
						swipeLayout3.close();
						swip2 = 1;
					} else {
						Intent intent = new Intent(Order2Aty.this,
								WaiterOrderDetailsAty.class);
						Log.d("asker", "waiter_order_id:"
								+ waiterorderinfo.getOrder().getId());
						intent.putExtra("waiter_order_id", waiterorderinfo
								.getOrder().getId());
						intent.putExtra("waiter_order_date", waiterorderinfo
								.getOrder().getCreated());
						intent.putExtra("waiter_order_amount", waiterorderinfo
								.getOrder().getAmount());
						intent.putExtra("waiter_order_remark", waiterorderinfo
								.getOrder().getRemark());
						intent.putExtra("waiter_order_table_number",
								waiterorderinfo.getTable_no());
						intent.putExtra("waiter_order_confirmed", waiterorderinfo
								.getOrder().getConfirmed());
						intent.putExtra("waiter_order_pay_state", waiterorderinfo
								.getOrder().getPay_state());
						intent.putExtra("waiter_order_confirmed_by",
								waiterorderinfo.getOrder().getConfirmed_by());
						intent.putExtra("waiter_order_ticket_by", waiterorderinfo
								.getOrder().getTicket_by());
						intent.putExtra("waiter_order_pay_by", waiterorderinfo
								.getOrder().getPay_by());
						intent.putExtra("waiter_order_pay_time", waiterorderinfo
								.getOrder().getPay_time());
						intent.putExtra("waiter_order_shop_id", waiterorderinfo
								.getOrder().getShop_id());
						intent.putExtra("waiter_order_table_id", waiterorderinfo
								.getOrder().getTable_id());
						intent.putExtra("waiter_order_cost", waiterorderinfo
								.getOrder().getCost());
						intent.putExtra("waiter_order_rebate", waiterorderinfo
								.getOrder().getRebate());
						Order2Aty.this.startActivity(intent);

					}
				}
			});

			// Records the waiter row just opened for the close-first rule above.
			swipeLayout.addSwipeListener(new SimpleSwipeListener() {
				@Override
				public void onOpen(SwipeLayout layout) {
					swipeLayout3 = (SwipeLayout) convertView
							.findViewById(getSwipeLayoutResourceId(position));
					swip2 = 0;
					pos3 = position;
				}
			});
			if (waiterorderinfo.getOrder().getPay_state().equals("1")) {
				tv_del.setVisibility(View.GONE);
				tv_cannotdel.setVisibility(View.VISIBLE);
			} else {
				tv_del.setVisibility(View.VISIBLE);
				tv_cannotdel.setVisibility(View.GONE);
			}
			// Waiter delete sends "iswaiter" 1 with the order id; the answer (3009) only reloads
			// the waiter list.
			tv_del.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// deleteUnPayWaiterOrder
					swipeLayout.close();
					swip2 = 1;
					Map<String, String> params = new HashMap<String, String>();
					params.put("token", SharedTools
							.getToken(getApplicationContext()));
					params.put("order_id", waiterorderinfo.getOrder().getId());
					params.put("iswaiter", "1");
					requestData(3009, GET,
							"https://v2.orderdesk.example/shop/order/del", params);
					// The position is stored in pos2.
					pos2 = position;
				}
			});
		}

		/**
		 * Replaces the list reference and redraws, as in OrderAdapter2.
		 */
		public void setData(List<WaiterOrderInfo> listItems) {
			this.listItems = listItems;
			notifyDataSetChanged();
		}
	}

	/**
	 * Checkbox adapter for merge mode on the waiter tab; each tick updates the item's ischecked
	 * flag, the activity's merge lists and counter and their WaiterApplication copies, and
	 * broadcasts the change.
	 */
	public class MergeWaiterOrderAdapter extends BaseAdapter {
		private Context context; // 运行上下文
		private List<WaiterOrderInfo> listItems; // 订单信息集合
		private LayoutInflater listContainer; // 视图容器

		/**
		 * Holder for one row's views, stored in the row's tag so a recycled row skips the
		 * findViewById calls.
		 */
		public final class ListItemView { // 自定义控件集合
			public CheckBox checked;
			public LinearLayout check_or_not;
			public LinearLayout merge_waiter_order_item_content;
			public TextView name;
			public TextView money;
			public TextView date;
			public TextView table_number;
			public TextView state;
		}

		public MergeWaiterOrderAdapter(Context context,
				List<WaiterOrderInfo> listItems) {
			this.context = context;
			listContainer = LayoutInflater.from(context); // 创建视图容器并设置上下文
			this.listItems = listItems;
			// Building the adapter resets isSelectedWaiter to false for every position of the new
			// list.
			isSelectedWaiter = new HashMap<Integer, Boolean>();
			for (int i = 0; i < listItems.size(); i++) {
				isSelectedWaiter.put(i, false);
			}
		}

		@Override
		public int getCount() {
			return listItems == null ? 0 : listItems.size();
		}

		@Override
		public Object getItem(int position) {
			return listItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * ListView Item设置
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// A holder is created on every call but is replaced by the one in the tag when
			// convertView is recycled.
			ListItemView listItemView = new ListItemView();

			final WaiterOrderInfo waiterorderinfo = listItems.get(position);
			// 自定义视图
			if (convertView == null) {
				// 获取list_item布局文件的视图
				convertView = listContainer.inflate(R.layout.merge_waiter_order_item,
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
				listItemView.merge_waiter_order_item_content = (LinearLayout) convertView
						.findViewById(R.id.merge_waiter_order_item_content);
				listItemView.checked = (CheckBox) convertView
						.findViewById(R.id.checked);
				listItemView.check_or_not = (LinearLayout) convertView
						.findViewById(R.id.check_or_not);
				// Each newly inflated row also overwrites the activity field content.
				content = (LinearLayout) convertView.findViewById(R.id.content);

				convertView.setTag(listItemView);
			}
			else {
				listItemView = (ListItemView) convertView.getTag();
			}

			if (waiterorderinfo.getWaiter().getTruename() != null) {
				listItemView.name.setText(waiterorderinfo.getWaiter()
						.getTruename()
						+ "("
						+ waiterorderinfo.getWaiter().getName() + ")");
			}
			listItemView.table_number.setText(waiterorderinfo.getTable_no());
			listItemView.money.setText("¥" + waiterorderinfo.getOrder().getAmount());
			String date2 = "";
			if (waiterorderinfo.getOrder().getCreated() != null) {
				date2 = TimestampToString.getStrTime2(waiterorderinfo
						.getOrder().getCreated());
			}
			else {
				date2 = "  ";
			}
			listItemView.date.setText(date2);
			// Unpaid here means pay_by is empty or "0", not the pay_state test the swipe adapters
			// use; only unpaid rows show the checkbox area and react to taps.
			if (TextUtils.isEmpty(waiterorderinfo.getOrder().getPay_by())
					|| waiterorderinfo.getOrder().getPay_by().equals("0")) {
				listItemView.state.setText("未付款");
				listItemView.money.setTextColor(getResources().getColor(
						R.color.word_red));
				listItemView.state.setTextColor(getResources().getColor(
						R.color.word_red));
				listItemView.name.setTextColor(getResources().getColor(
						R.color.word_red));
				listItemView.date.setTextColor(getResources().getColor(
						R.color.word_red));
				listItemView.check_or_not.setVisibility(View.VISIBLE);
			} else {
				listItemView.state.setText("已付款");
				listItemView.money.setTextColor(getResources().getColor(
						R.color.word_black_title));
				listItemView.name.setTextColor(getResources().getColor(
						R.color.word_black_title));
				listItemView.state.setTextColor(getResources().getColor(
						R.color.word_grey));
				listItemView.date.setTextColor(getResources().getColor(
						R.color.word_grey));
				listItemView.check_or_not.setVisibility(View.GONE);
			}
			// The row container carries its current position in its tag, so the click handler
			// reads the position of the row as bound last, not the one captured at inflation.
			listItemView.merge_waiter_order_item_content.setTag(position);
			listItemView.merge_waiter_order_item_content
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (TextUtils.isEmpty(waiterorderinfo.getOrder()
									.getPay_by())
									|| waiterorderinfo.getOrder().getPay_by()
											.equals("0")) {
								// The checkbox is looked up inside the tapped container, so the
								// layout must keep R.id.checked beneath
								// merge_waiter_order_item_content.
								int position = (Integer) v.getTag();
								CheckBox checked = (CheckBox) v
										.findViewById(R.id.checked);
								boolean checked_or_not = checked.isChecked();
								// The tap flips the box itself, and the branch below follows the
								// box's new state.
								checked.setChecked(!checked_or_not);

								// Unticking clears the flag, removes entries whose id matches from
								// the ticked list and the id list, lowers the counter, copies all
								// three to the application and broadcasts LessMergeOrder so the
								// totals redraw.
								if (!checked.isChecked()) {
									listItems.get(position).ischecked = false;
									for (int i = 0; i < listMergeWaiterOrder
											.size(); i++) {
										if (waiterorderinfo
												.getOrder()
												.getId()
												.equals(listMergeWaiterOrder
														.get(i).getOrder()
														.getId())) {
											listMergeWaiterOrder.remove(i);
										}
									}
									mergeWaiterOrderNumber = mergeWaiterOrderNumber - 1;
									for (int i = 0; i < listWaiterOrderId.size(); i++) {
										if (waiterorderinfo.getOrder().getId()
												.equals(listWaiterOrderId.get(i))) {
											listWaiterOrderId.remove(i);
										}
									}

									((WaiterApplication) Order2Aty.this
											.getApplication())
											.setListMergeWaiterOrder(listMergeWaiterOrder);
									((WaiterApplication) Order2Aty.this
											.getApplication())
											.setMergeWaiterOrderNumber(mergeWaiterOrderNumber);
									((WaiterApplication) Order2Aty.this
											.getApplication())
											.setListWaiterOrderId(listWaiterOrderId);
									Intent intent = new Intent();
									intent.setAction("LessMergeOrder");
									sendBroadcast(intent);
								}
								else {
									// Ticking sets the flag, appends the order and its id, raises
									// the counter, copies all three to the application and
									// broadcasts AddMergeOrder.
									listItems.get(position).ischecked = true;
									listMergeWaiterOrder.add(waiterorderinfo);
									mergeWaiterOrderNumber = mergeWaiterOrderNumber + 1;
									listWaiterOrderId.add(waiterorderinfo.getOrder()
											.getId());

									((WaiterApplication) Order2Aty.this
											.getApplication())
											.setListMergeWaiterOrder(listMergeWaiterOrder);
									((WaiterApplication) Order2Aty.this
											.getApplication())
											.setMergeWaiterOrderNumber(mergeWaiterOrderNumber);
									((WaiterApplication) Order2Aty.this
											.getApplication())
											.setListWaiterOrderId(listWaiterOrderId);
									Intent intent = new Intent();
									intent.setAction("AddMergeOrder");
									sendBroadcast(intent);
								}
								// Redrawing rebinds every row so each checkbox again shows its
								// item's ischecked flag.
								notifyDataSetChanged();

							}
						}
					});

			// The checkbox gets its position tag and its checked state from the item before its
			// own click listener is set; setChecked does not fire the click listener, so binding
			// never changes the selection.
			listItemView.checked.setTag(position);
			listItemView.checked.setChecked(listItems.get(position).ischecked);
			// A direct tap on the box has already toggled it when onClick runs, so its new state
			// is used as is; v.findViewById on the box returns the box itself because its own id
			// matches.
			listItemView.checked.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					CheckBox checked = (CheckBox) v.findViewById(R.id.checked);
					listItems.get(position).ischecked = checked.isChecked();
					if (!checked.isChecked()) {
						listItems.get(position).ischecked = false;
						for (int i = 0; i < listMergeWaiterOrder.size(); i++) {
							if (waiterorderinfo.getOrder().getId()
									.equals(listMergeWaiterOrder.get(i).getOrder().getId())) {
								listMergeWaiterOrder.remove(i);
							}
						}
						mergeWaiterOrderNumber = mergeWaiterOrderNumber - 1;
						for (int i = 0; i < listWaiterOrderId.size(); i++) {
							if (waiterorderinfo.getOrder().getId()
									.equals(listWaiterOrderId.get(i))) {
								listWaiterOrderId.remove(i);
							}
						}

						((WaiterApplication) Order2Aty.this.getApplication())
								.setListMergeWaiterOrder(listMergeWaiterOrder);
						((WaiterApplication) Order2Aty.this.getApplication())
								.setMergeWaiterOrderNumber(mergeWaiterOrderNumber);
						((WaiterApplication) Order2Aty.this.getApplication())
								.setListWaiterOrderId(listWaiterOrderId);
						Intent intent = new Intent();
						intent.setAction("LessMergeOrder");
						sendBroadcast(intent);
					}
					else {
						listItems.get(position).ischecked = true;
						listMergeWaiterOrder.add(waiterorderinfo);
						mergeWaiterOrderNumber = mergeWaiterOrderNumber + 1;
						listWaiterOrderId.add(waiterorderinfo.getOrder().getId());

						((WaiterApplication) Order2Aty.this.getApplication())
								.setListMergeWaiterOrder(listMergeWaiterOrder);
						((WaiterApplication) Order2Aty.this.getApplication())
								.setMergeWaiterOrderNumber(mergeWaiterOrderNumber);
						((WaiterApplication) Order2Aty.this.getApplication())
								.setListWaiterOrderId(listWaiterOrderId);
						Intent intent = new Intent();
						intent.setAction("AddMergeOrder");
						sendBroadcast(intent);
					}
					notifyDataSetChanged();
				}
			});
			return convertView;
		}

		public void setData(List<WaiterOrderInfo> listItems) {
			this.listItems = listItems;
			notifyDataSetChanged();
		}

	}

	/**
	 * Checkbox adapter for merge mode on the customer tab, with the same tick, untick and
	 * broadcast flow as MergeWaiterOrderAdapter but writing the customer merge list, counter and
	 * ids.
	 */
	public class MergeOrderAdapter extends BaseAdapter {
		private Context context; // 运行上下文
		private List<OrderInfo> listItems; // 订单信息集合
		private LayoutInflater listContainer; // 视图容器

		public class ListItemView { // 自定义控件集合
			public CheckBox checked;
			public LinearLayout check_or_not;
			public LinearLayout merge_user_order_item_content;
			public TextView name;
			public TextView money;
			public TextView date;
			public TextView table_number;
			public TextView state;
		}

		/**
		 * Building the adapter resets isSelected to false for every position of the new list.
		 */
		public MergeOrderAdapter(Context context, List<OrderInfo> listItems) {
			this.context = context;
			listContainer = LayoutInflater.from(context); // 创建视图容器并设置上下文
			this.listItems = listItems;
			isSelected = new HashMap<Integer, Boolean>();
			for (int i = 0; i < listItems.size(); i++) {
				isSelected.put(i, false);
			}
		}

		@Override
		public int getCount() {
			return listItems == null ? 0 : listItems.size();
		}

		/**
		 * Returns the OrderInfo type directly, narrowing the Object return of the base adapter.
		 */
		@Override
		public OrderInfo getItem(int position) {
			return listItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * ListView Item设置
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// Binds one customer row: pay state by pay_by, display name, table, amount and time,
			// then the tick handlers.
			ListItemView listItemView = new ListItemView();

			final OrderInfo orderinfo = listItems.get(position);
			// 自定义视图
			if (convertView == null) {
				// 获取list_item布局文件的视图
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
				listItemView.checked = (CheckBox) convertView
						.findViewById(R.id.checked);
				listItemView.merge_user_order_item_content = (LinearLayout) convertView
						.findViewById(R.id.merge_user_order_item_content);
				listItemView.check_or_not = (LinearLayout) convertView
						.findViewById(R.id.check_or_not);
				content = (LinearLayout) convertView.findViewById(R.id.content);

				convertView.setTag(listItemView);
			}
			else {
				listItemView = (ListItemView) convertView.getTag();
			}
			// As in the waiter merge adapter, empty or "0" pay_by counts as unpaid and is the only
			// case with a visible checkbox.
			if (TextUtils.isEmpty(orderinfo.getOrder().getPay_by())
					|| orderinfo.getOrder().getPay_by().equals("0")) {
				listItemView.state.setText("未付款");
				listItemView.state.setTextColor(getResources().getColor(
						R.color.word_red));
				listItemView.money.setTextColor(getResources().getColor(
						R.color.word_red));
				listItemView.name.setTextColor(getResources().getColor(
						R.color.word_red));
				listItemView.date.setTextColor(getResources().getColor(
						R.color.word_red));
				listItemView.check_or_not.setVisibility(View.VISIBLE);
			} else {
				listItemView.state.setText("已付款");
				listItemView.money.setTextColor(getResources().getColor(
						R.color.word_black_title));
				listItemView.name.setTextColor(getResources().getColor(
						R.color.word_black_title));
				listItemView.state.setTextColor(getResources().getColor(
						R.color.word_grey));
				listItemView.date.setTextColor(getResources().getColor(
						R.color.word_grey));
				listItemView.check_or_not.setVisibility(View.GONE);
			}

			// Here opname is tried first, then nickname, true name and username, each skipped when
			// null, "" or a single space.
			String out_put_name = "";
			if (orderinfo.getOpname() != null
					&& !orderinfo.getOpname().equals(" ")
					&& !orderinfo.getOpname().equals("")) {
				out_put_name = orderinfo.getOpname();
			}
			else if (orderinfo.getNickname() != null
					&& !orderinfo.getNickname().equals(" ")
					&& !orderinfo.getNickname().equals("")) {
				out_put_name = orderinfo.getNickname();
			}
			else if (orderinfo.getTruename() != null
					&& !orderinfo.getTruename().equals(" ")
					&& !orderinfo.getTruename().equals("")) {
				out_put_name = orderinfo.getTruename();
			}
			else {
				out_put_name = orderinfo.getUsername();
			}
			listItemView.name.setText(out_put_name);

			listItemView.table_number.setText(orderinfo.getOrder().getTable_no());
			listItemView.money.setText("¥" + orderinfo.getOrder().getAmount());
			String datetext = "";
			if (orderinfo.getOrder().getCreated() != null) {
				datetext = TimestampToString.getStrTime2(orderinfo.getOrder()
						.getCreated());
			}
			else {
				datetext = "  ";
			}
			listItemView.date.setText(datetext);
			// Tagging the container with the position lets its click handler find the right item
			// after rows are recycled.
			listItemView.merge_user_order_item_content.setTag(position);
			listItemView.merge_user_order_item_content
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (TextUtils.isEmpty(orderinfo.getOrder()
									.getPay_by())
									|| orderinfo.getOrder().getPay_by()
											.equals("0")) {
								int position = (Integer) v.getTag();
								CheckBox checked = (CheckBox) v
										.findViewById(R.id.checked);
								boolean checked_or_not = checked.isChecked();
								checked.setChecked(!checked_or_not);
								// The flag takes the box's new state; the branches below set it
								// again and update the customer merge lists.
								listItems.get(position).ischecked = checked.isChecked();
								// Unticking removes matching ids from listMergeOrder and
								// listUserOrderId, lowers mergeOrderNumber, copies the three to
								// the application and broadcasts LessMergeOrder.
								if (!checked.isChecked()) {
									listItems.get(position).ischecked = false;
									for (int i = 0; i < listMergeOrder.size(); i++) {
										if (orderinfo.getOrder().getId()
												.equals(listMergeOrder.get(i).getOrder().getId())) {
											listMergeOrder.remove(i);
										}
									}
									mergeOrderNumber = mergeOrderNumber - 1;
									for (int i = 0; i < listUserOrderId.size(); i++) {
										if (orderinfo.getOrder().getId().equals(listUserOrderId.get(i))) {
											listUserOrderId.remove(i);
										}
									}
									((WaiterApplication) Order2Aty.this
											.getApplication()).setListMergeOrder(listMergeOrder);
									((WaiterApplication) Order2Aty.this
											.getApplication()).setMergeOrderNumber(mergeOrderNumber);
									((WaiterApplication) Order2Aty.this
											.getApplication()).setListUserOrderId(listUserOrderId);
									Intent intent = new Intent();
									intent.setAction("LessMergeOrder");
									sendBroadcast(intent);

								}
								else {
									// Ticking appends the order and its id, raises
									// mergeOrderNumber, copies the three to the application and
									// broadcasts AddMergeOrder.
									listItems.get(position).ischecked = true;
									listMergeOrder.add(orderinfo);
									mergeOrderNumber = mergeOrderNumber + 1;
									listUserOrderId.add(orderinfo.getOrder().getId());

									((WaiterApplication) Order2Aty.this
											.getApplication())
											.setListMergeOrder(listMergeOrder);
									((WaiterApplication) Order2Aty.this
											.getApplication())
											.setMergeOrderNumber(mergeOrderNumber);
									((WaiterApplication) Order2Aty.this
											.getApplication())
											.setListUserOrderId(listUserOrderId);
									Intent intent = new Intent();
									intent.setAction("AddMergeOrder");
									sendBroadcast(intent);
								}

								// Only taps on unpaid rows get this far, so paid rows never redraw
								// from a tap.
								notifyDataSetChanged();
							}
						}
					});
			// Same tagging and state restore for the checkbox itself, done before its listener is
			// attached.
			listItemView.checked.setTag(position);
			listItemView.checked.setChecked(listItems.get(position).ischecked);
			// Direct box taps follow the same add and remove steps as the row tap, using the state
			// the box already toggled to.
			listItemView.checked.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					CheckBox checked = (CheckBox) v.findViewById(R.id.checked);
					listItems.get(position).ischecked = checked.isChecked();
					if (!checked.isChecked()) {
						listItems.get(position).ischecked = false;
						for (int i = 0; i < listMergeOrder.size(); i++) {
							if (orderinfo.getOrder().getId()
									.equals(listMergeOrder.get(i).getOrder().getId())) {
								listMergeOrder.remove(i);
							}
						}
						mergeOrderNumber = mergeOrderNumber - 1;
						for (int i = 0; i < listUserOrderId.size(); i++) {
							if (orderinfo.getOrder().getId()
									.equals(listUserOrderId.get(i))) {
								listUserOrderId.remove(i);
							}
						}

						((WaiterApplication) Order2Aty.this.getApplication())
								.setListMergeOrder(listMergeOrder);
						((WaiterApplication) Order2Aty.this.getApplication())
								.setMergeOrderNumber(mergeOrderNumber);
						((WaiterApplication) Order2Aty.this.getApplication())
								.setListUserOrderId(listUserOrderId);
						Intent intent = new Intent();
						intent.setAction("LessMergeOrder");
						sendBroadcast(intent);
					}
					else {
						listItems.get(position).ischecked = true;
						listMergeOrder.add(orderinfo);
						mergeOrderNumber = mergeOrderNumber + 1;
						listUserOrderId.add(orderinfo.getOrder().getId());

						((WaiterApplication) Order2Aty.this.getApplication())
								.setListMergeOrder(listMergeOrder);
						((WaiterApplication) Order2Aty.this.getApplication())
								.setMergeOrderNumber(mergeOrderNumber);
						((WaiterApplication) Order2Aty.this.getApplication())
								.setListUserOrderId(listUserOrderId);
						Intent intent = new Intent();
						intent.setAction("AddMergeOrder");
						sendBroadcast(intent);
					}
					notifyDataSetChanged();
				}
			});
			return convertView;
		}

		/**
		 * Replaces the list reference and redraws; the isSelected map is not rebuilt here.
		 */
		public void setData(List<OrderInfo> listItems) {
			this.listItems = listItems;
			notifyDataSetChanged();
		}

	}

	/**
	 * The return value of onDown does not stop the detector, since onTouch always consumes the
	 * touch.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	/**
	 * Only the horizontal distance between the down and up events is checked; velocity and
	 * vertical movement are ignored.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// A rightward move of more than 110 px closes the screen. Example: down at x 20 and up at
		// x 150 is 130, so the screen finishes; a leftward fling never does.
		if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE) {
			Order2Aty.this.finish();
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

	/**
	 * Built in the constructor, so it is ready before any touch reaches onTouch.
	 */
	private GestureDetector detector;
	/**
	 * Minimum rightward travel in pixels for the closing fling.
	 */
	private int FLING_MIN_DISTANCE = 110;

	/**
	 * Feeds every touch on the on_touch area to the detector.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		detector.onTouchEvent(event);
		// Returning true keeps the move and up events coming to this view, which the detector
		// needs in order to report a fling.
		return true;
	}

	/**
	 * Builds the detector with this activity as its listener, so onFling above receives the
	 * flings.
	 */
	public Order2Aty() {
		super();
		detector = new GestureDetector(this);
	}

	/**
	 * Unregisters the receiver before the base class is destroyed, so no broadcast reaches a
	 * finished screen.
	 */
	@Override
	protected void onDestroy() {
		MemoryTools.unregisterReceiverSafe(this, mBroadcastReceiver);
		super.onDestroy();
	}

	/**
	 * Reacts to every action in registerBoradcastReceiver; the refresh-style actions reload all
	 * loaded rows of the current tab, and the merge actions switch modes, update totals or start
	 * the merge chain.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Order finished, refresh, new order, print, payment and eating-finished actions, and
			// the two later refresh actions, all call the list3 reload for the current tab.
			if (intent.getAction().equals("OrderFinish2")) {
				if (tag_tab == 0) {
					getUserOrderList3();
				}
				else {
					getWaiterOrderList3();
				}
			}
			else if (intent.getAction().equals("RefreshOrder")) {
				if (tag_tab == 0) {
					getUserOrderList3();
				}
				else {
					getWaiterOrderList3();
				}
			}
			else if (intent.getAction().equals("RefreshOrderForNew")) {
				if (tag_tab == 0) {
					getUserOrderList3();
				}
				else {
					getWaiterOrderList3();
				}
			}
			else if (intent.getAction().equals("PrintSuccess")) {

				if (tag_tab == 0) {
					getUserOrderList3();
				}
				else {
					getWaiterOrderList3();
				}
			}
			else if (intent.getAction().equals("PaySuccess2")) {
				if (tag_tab == 0) {
					getUserOrderList3();
				}
				else {
					getWaiterOrderList3();
				}

			}
			else if (intent.getAction().equals("EatingOrderFinish2")) {
				if (tag_tab == 0) {
					getUserOrderList3();
				}
				else {
					getWaiterOrderList3();
				}
			}
			else if (intent.getAction().equals("Merge")) {
				// Entering merge mode: the current tab's adapters are bound again, the checkbox
				// list and second header row replace the main list, and the bottom bar shows the
				// current totals.
				if (tag_tab == 0) {
					order.setAdapter(orderAdapter);
					order_list2.setAdapter(mergeOrderAdapter);
				}
				else if (tag_tab == 1) {
					order.setAdapter(waiterOrderAdapter);
					order_list2.setAdapter(mergeWaiterOrderAdapter);
				}
				// Only visibility changes here; the checkbox list shows whatever mergeOrderAdapter
				// or mergeWaiterOrderAdapter holds now.
				order.setVisibility(View.GONE);
				order_list2.setVisibility(View.VISIBLE);
				pages.setVisibility(View.INVISIBLE);
				pages2.setVisibility(View.VISIBLE);
				bottom_merge.setVisibility(View.VISIBLE);
				showMergeSelection();
			}
			else if (intent.getAction().equals("AddMergeOrder") || intent.getAction().equals("LessMergeOrder")) {
				// A tick or untick only redraws the count and amount from the application's lists.
				showMergeSelection();
			}
			else if (intent.getAction().equals("DisableMerge")) {
				// Leaving merge mode: the main list comes back, both tabs reload their first page,
				// which rebuilds both merge adapters, and every selection is reset.
				order.setVisibility(View.VISIBLE);
				order_list2.setVisibility(View.GONE);
				pages.setVisibility(View.VISIBLE);
				pages2.setVisibility(View.INVISIBLE);
				bottom_merge.setVisibility(View.GONE);
				getUserOrderList();
				getWaiterOrderList();

				// MergeAndPaySuccess2 is broadcast on leaving merge mode.
				Intent intent2 = new Intent();
				intent2.setAction("MergeAndPaySuccess2");
				sendBroadcast(intent2);

				// The maps are rebuilt at the current list sizes.
				isSelected = new HashMap<Integer, Boolean>();
				for (int i = 0; i < listOrder.size(); i++) {
					isSelected.put(i, false);
				}
				isSelectedWaiter = new HashMap<Integer, Boolean>();
				for (int i = 0; i < waiterOrder.size(); i++) {
					isSelectedWaiter.put(i, false);
				}

				// Both merge adapters are redrawn here.
				mergeOrderAdapter.notifyDataSetChanged();
				mergeWaiterOrderAdapter.notifyDataSetChanged();
				// New empty lists and zero counters replace the old ones, and each is then copied
				// to the application so its totals and ids agree.
				listMergeOrder = new ArrayList<OrderInfo>();
				listMergeWaiterOrder = new ArrayList<WaiterOrderInfo>();
				listUserOrderId = new ArrayList<String>();
				listWaiterOrderId = new ArrayList<String>();
				mergeOrderNumber = 0;
				mergeWaiterOrderNumber = 0;
				((WaiterApplication) Order2Aty.this.getApplication())
						.setListMergeOrder(listMergeOrder);
				((WaiterApplication) Order2Aty.this.getApplication())
						.setMergeOrderNumber(mergeOrderNumber);
				((WaiterApplication) Order2Aty.this.getApplication())
						.setListUserOrderId(listUserOrderId);
				((WaiterApplication) Order2Aty.this.getApplication())
						.setListMergeWaiterOrder(listMergeWaiterOrder);
				((WaiterApplication) Order2Aty.this.getApplication())
						.setMergeWaiterOrderNumber(mergeWaiterOrderNumber);
				((WaiterApplication) Order2Aty.this.getApplication())
						.setListWaiterOrderId(listWaiterOrderId);
			}
			else if (intent.getAction().equals("MergeUserOrder")) {
				// The id string sent by the merge button; an empty string means nothing is ticked,
				// and no request is made.
				String order_ids = intent.getExtras().getString("order_ids");
				if (order_ids.length() > 0) {
					Map<String, String> params = new HashMap<String, String>();
					params.put("token", SharedTools
							.getToken(getApplicationContext()));
					params.put("order_ids", order_ids);
					params.put("iswaiter", "1");

					// The endpoint follows the application tag: 0 sends the customer merge (11001)
					// and 1 the waiter merge (11002); any other tag sends nothing.
					if (((WaiterApplication) getApplication()).getTag() == 0) {
						requestData(11001, GET,
								"https://v2.orderdesk.example/shop/ticket", params);
					}
					else if (((WaiterApplication) getApplication()).getTag() == 1) {
						requestData(11002, GET,
								"https://v2.orderdesk.example/shop/ticket/waiter",
								params);
					}
				}
			}
			else if (intent.getAction().equals("MergeAndPaySuccess")) {
				// Sent on a finished merge or a failed weighing check: MergeAndPaySuccess2 goes
				// out first, then merge mode is left.
				Intent intent2 = new Intent();
				intent2.setAction("MergeAndPaySuccess2");
				sendBroadcast(intent2);
				// Unlike DisableMerge, the selection maps are reset in place rather than rebuilt,
				// and only the current tab is reloaded, through its list3 reload.
				order.setVisibility(View.VISIBLE);
				order_list2.setVisibility(View.GONE);
				pages.setVisibility(View.VISIBLE);
				pages2.setVisibility(View.INVISIBLE);
				bottom_merge.setVisibility(View.GONE);
				// Positions already in the maps are set to false, and positions up to the current
				// list size are added.
				for (int i = 0; i < listOrder.size(); i++) {
					isSelected.put(i, false);
				}
				mergeOrderAdapter.notifyDataSetChanged();
				for (int i = 0; i < waiterOrder.size(); i++) {
					isSelectedWaiter.put(i, false);
				}
				mergeWaiterOrderAdapter.notifyDataSetChanged();
				listMergeOrder = new ArrayList<OrderInfo>();
				listMergeWaiterOrder = new ArrayList<WaiterOrderInfo>();
				listUserOrderId = new ArrayList<String>();
				listWaiterOrderId = new ArrayList<String>();
				mergeOrderNumber = 0;
				mergeWaiterOrderNumber = 0;
				((WaiterApplication) Order2Aty.this.getApplication())
						.setListMergeOrder(listMergeOrder);
				((WaiterApplication) Order2Aty.this.getApplication())
						.setMergeOrderNumber(mergeOrderNumber);
				((WaiterApplication) Order2Aty.this.getApplication())
						.setListUserOrderId(listUserOrderId);
				((WaiterApplication) Order2Aty.this.getApplication())
						.setListMergeWaiterOrder(listMergeWaiterOrder);
				((WaiterApplication) Order2Aty.this.getApplication())
						.setMergeWaiterOrderNumber(mergeWaiterOrderNumber);
				((WaiterApplication) Order2Aty.this.getApplication())
						.setListWaiterOrderId(listWaiterOrderId);
				// Reloading through list3 keeps as many rows as were loaded before the merge.
				if (tag_tab == 0) {
					getUserOrderList3();
				}
				else {
					getWaiterOrderList3();
				}
			}
			else if (intent.getAction().equals("ChangeWaiterOrder2")) {
				// A changed waiter order reloads all loaded rows of the current tab.
				if (tag_tab == 0) {
					getUserOrderList3();
				}
				else {
					getWaiterOrderList3();
				}
			}
			else if (intent.getAction().equals("PayWaiterSuccess2")) {
				// A paid waiter order reloads the current tab the same way.
				if (tag_tab == 0) {
					getUserOrderList3();
				}
				else {
					getWaiterOrderList3();
				}
			}
		}
	};
}

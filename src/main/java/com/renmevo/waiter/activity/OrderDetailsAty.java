/*
 * Shows one order's details and lets staff act on it: edit, print the front ticket, print the
 * confirmation ticket, pay, delete, and return dishes. Header fields come from the launching
 * intent's extras. The dish rows come from a detail request whose reply reaches handleMsg, which
 * sends each request code to its parse method. OrderDetailsAdapter draws the rows and opens the
 * return-dish dialog, which sends the retreat request and then reloads the details. A broadcast
 * receiver registered in onCreate and released in onDestroy refreshes the screen or closes it when
 * other screens report that an edit or payment has finished.
 */
package com.renmevo.waiter.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renmevo.waiter.R;
import com.renmevo.waiter.adapter.BaseSwipeAdapter;
import com.renmevo.waiter.bean.EatingOrder;
import com.renmevo.waiter.bean.OrderDetail;
import com.renmevo.waiter.layout.SimpleSwipeListener;
import com.renmevo.waiter.layout.SwipeLayout;
import com.renmevo.waiter.tools.CustomToast;
import com.renmevo.waiter.tools.DatabaseManager;
import com.renmevo.waiter.tools.DialogUtils;
import com.renmevo.waiter.tools.JsonTools;
import com.renmevo.waiter.tools.MemoryTools;
import com.renmevo.waiter.tools.SharedTools;
import com.renmevo.waiter.tools.TimestampToString2;
import com.renmevo.waiter.tools.Utility;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own gesture listener and touch listener, so a rightward fling on the on_touch area
 * closes the screen.
 */
public class OrderDetailsAty extends BaseAty implements View.OnTouchListener,
		GestureDetector.OnGestureListener {

	/**
	 * Read from the extras in onCreate; only when it is 0 is "position" read and later passed on
	 * to the edit screen.
	 */
	private int intent_tag;
	private int position;
	private TextView order_detail_number;
	private TextView order_detail_date;
	private TextView order_detail_name;
	private TextView order_detail_phone;
	private TextView order_detail_amount;
	private TextView order_detail_payway;
	private TextView order_detail_remark;
	private TextView table_number;
	private TextView totalamount;
	private TextView totalprice;
	private ListView dishes_list;
	private OrderDetailsAdapter orderDetailsAdapter;
	/**
	 * Replaced as a whole by parseOrderDetailInfo; onClick reads it to count unweighed dishes, so
	 * the buttons always check the latest fetched rows.
	 */
	private List<OrderDetail> listOrderDetail = new ArrayList<OrderDetail>();
	private ScrollView scrollView;
	private ImageView iv_delete_order;
	private Map<String, Object> mapFood;

	private LinearLayout bottom;

	private LinearLayout l_pay_way;
	private LinearLayout l_remark;
	private LinearLayout change;
	private LinearLayout on_touch;
	private LinearLayout print_front;
	private LinearLayout print_back;
	private LinearLayout pay;
	private ImageView front_pic;
	private ImageView back_pic;
	private TextView front_text;
	private TextView back_text;

	public TextView dish_name;
	public TextView dish_amount;
	public TextView dish_price;
	private TextView tv_back_food_number;

	/**
	 * At most one timer per print button runs at a time: each tap cancels the previous timer
	 * before starting a new one.
	 */
	private MyCountDownTimer1 mc1;
	private MyCountDownTimer2 mc2;

	private LinearLayout amount_linear;
	private LinearLayout rebate;
	private TextView original_price;
	private TextView now_price;
	private TextView rebate_number;

	private String order_amount;
	private String order_cost;
	private String order_rebate;

	/**
	 * Stays 0 when the "order_pay_state" extra is missing; a value of 1 hides the change and pay
	 * buttons, and 0 disables row swiping in the adapter.
	 */
	private int pay_state;
	private int pay_confirmed;
	/**
	 * A null value or "0" means not printed yet; any other value shows that button's print_on icon
	 * when the view is set up.
	 */
	private String order_print_front_state;
	private String order_print_back_state;

	/**
	 * Together with swip, records the one row whose swipe menu is open: swip is 0 while
	 * on_swipeLayout is open and 1 when no row is open.
	 */
	private SwipeLayout on_swipeLayout;
	public int swip = 1;
	private String table_id;
	private String food_id;
	public static TextView tv_backfood_number;
	private Button btn_less_backfood;
	private Button btn_add_backfood;
	public static TextView tv_backfood_amount;
	/**
	 * State of the return-dish dialog, shared between the row click in the adapter and the
	 * dialog's buttons: retreat_dialog counts the units being returned and backfood_number counts
	 * the units still kept.
	 */
	private int backfoodnumber_all;
	private int backfoodnumber;
	private int backfood_number;
	private int retreat_dialog;

	private List<OrderDetail> listItemsNew;

	/**
	 * Measured in pixels along x; onFling compares it with the end point minus the start point, so
	 * only a rightward fling counts.
	 */
	private int FLING_MIN_DISTANCE = 110;

	/**
	 * Built with this activity as its listener, so onFling and the other gesture callbacks below
	 * receive what onTouch feeds it.
	 */
	private GestureDetector detector = new GestureDetector(this);

	/**
	 * Listens for three actions sent by other screens of this app; mBroadcastReceiver handles each
	 * of them.
	 */
	public void registerBoradcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("OrderFinish1");
		myIntentFilter.addAction("EatingOrderFinish1");
		myIntentFilter.addAction("PaySuccess");
		// 注册广播
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// On Android 13 and later, a receiver registered at runtime must say whether it is
			// exported; not exported limits it to broadcasts from this app, which the senders here
			// target by setting the package.
			registerReceiver(mBroadcastReceiver, myIntentFilter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mBroadcastReceiver, myIntentFilter);
		}
	}

	@SuppressWarnings("static-access")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The receiver is registered before the views exist; initView must follow setView because
		// it looks up views in that layout.
		registerBoradcastReceiver();
		setView(R.layout.aty_order_detail);
		initView();

		// getInt returns 0 when the key is absent, so a missing tag behaves as tag 0.
		intent_tag = getIntent().getExtras().getInt("intent_tag");

		if (intent_tag == 0) {
			position = getIntent().getExtras().getInt("position");
		}

		// The adapter below starts on the empty listOrderDetail; when the detail reply arrives,
		// parseOrderDetailInfo hands it the parsed rows through setData.
		getListData();
		orderDetailsAdapter = new OrderDetailsAdapter(this, listOrderDetail);
		dishes_list.setAdapter(orderDetailsAdapter);
		Utility.setListViewHeightBasedOnChildren(dishes_list);

	}

	/**
	 * Fills every header view from the intent extras and sets which rows and buttons are shown. It
	 * runs again from the broadcast receiver, and each run resets these texts to the original
	 * extras.
	 */
	private void initView() {
		order_detail_number = (TextView) findViewById(R.id.order_detail_number);
		order_detail_number.setText(getIntent().getExtras()
				.getString("order_id"));
		iv_delete_order = (ImageView) findViewById(R.id.iv_delete);

		bottom = (LinearLayout) findViewById(R.id.bottom);
		l_pay_way = (LinearLayout) findViewById(R.id.l_pay_way);
		l_remark = (LinearLayout) findViewById(R.id.l_remark);

		on_touch = (LinearLayout) findViewById(R.id.on_touch);
		on_touch.setOnTouchListener(this);

		order_detail_date = (TextView) findViewById(R.id.order_detail_date);
		String date = "";
		if (getIntent().getExtras().getString("order_date") != null) {
			date = TimestampToString2.getStrTime(getIntent().getExtras()
					.getString("order_date"));
		}

		order_detail_date.setText(date);
		order_detail_name = (TextView) findViewById(R.id.order_detail_name);
		String name = "";
		// The displayed name falls back from nickname to true name to telephone, taking the first
		// one that is not null.
		if (getIntent().getExtras().getString("order_nickname") != null) {
			name = getIntent().getExtras().getString("order_nickname");
		} else if (getIntent().getExtras().getString("order_truename") != null) {
			name = getIntent().getExtras().getString("order_truename");
		} else {
			name = getIntent().getExtras().getString("order_telephone");
		}
		order_detail_name.setText(name);
		order_detail_phone = (TextView) findViewById(R.id.order_detail_phone);
		order_detail_phone.setText(getIntent().getExtras().getString(
				"order_telephone"));
		order_detail_amount = (TextView) findViewById(R.id.order_detail_amount);
		order_detail_amount.setText(getIntent().getExtras().getString(
				"order_amount"));
		order_detail_payway = (TextView) findViewById(R.id.order_detail_payway);
		order_detail_payway.setText(getIntent().getExtras().getString(
				"order_pay_by"));
		// TextView shows a null extra as empty text, so a missing pay method or remark hides its
		// whole row.
		if (order_detail_payway.getText().toString().length() == 0) {
			l_pay_way.setVisibility(view.GONE);
		}
		order_detail_remark = (TextView) findViewById(R.id.order_detail_remark);
		order_detail_remark.setText(getIntent().getExtras().getString(
				"order_remark"));
		if (order_detail_remark.getText().toString().length() == 0) {
			l_remark.setVisibility(view.GONE);
		}
		table_number = (TextView) findViewById(R.id.table_number);
		table_number.setText(getIntent().getExtras()
				.getString("order_table_no"));
		scrollView = (ScrollView) findViewById(R.id.scrollView2);
		totalamount = (TextView) findViewById(R.id.amount);
		totalprice = (TextView) findViewById(R.id.price);
		totalprice.setText(getIntent().getExtras().getString("order_cost"));
		dishes_list = (ListView) findViewById(R.id.dishes_list);
		// On a move event the outer ScrollView is allowed to intercept touches again; returning
		// false still lets the list handle the event.
		dishes_list.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					scrollView.requestDisallowInterceptTouchEvent(false);
				}
				return false;
			};
		});
		// Integer.parseInt throws on text that is not a number; when the extra is absent the field
		// keeps 0.
		if (getIntent().getExtras().getString("order_pay_state") != null) {
			pay_state = Integer.parseInt(getIntent().getExtras().getString(
					"order_pay_state"));
		}
		if (getIntent().getExtras().getString("order_confirmed") != null) {
			pay_confirmed = Integer.parseInt(getIntent().getExtras().getString(
					"order_confirmed"));
		}

		Log.d("asker", "pay_state!!! " + pay_state);
		Log.d("asker", "pay_confirmed!!! " + pay_confirmed);

		table_id = getIntent().getExtras().getString("order_table_id");

		setTitleText(R.string.order_detail_title);

		change = (LinearLayout) findViewById(R.id.change);
		print_front = (LinearLayout) findViewById(R.id.print_front);
		print_back = (LinearLayout) findViewById(R.id.print_back);
		pay = (LinearLayout) findViewById(R.id.pay);

		// When pay_state is 1, change and pay become INVISIBLE and keep their space; for any other
		// state the delete icon is shown instead.
		if (pay_state == 1) {
			change.setVisibility(View.INVISIBLE);
			pay.setVisibility(View.INVISIBLE);
		} else {
			iv_delete_order.setVisibility(View.VISIBLE);
		}

		front_pic = (ImageView) findViewById(R.id.front_pic);
		back_pic = (ImageView) findViewById(R.id.back_pic);

		front_text = (TextView) findViewById(R.id.front_text);
		back_text = (TextView) findViewById(R.id.back_text);

		order_print_front_state = getIntent().getExtras().getString(
				"order_ticket_by");
		order_print_back_state = getIntent().getExtras().getString(
				"order_confirmed_by");

		if (order_print_front_state != null
				&& !order_print_front_state.equals("0")) {
			front_pic.setImageResource(R.drawable.print_on);
		}
		if (order_print_back_state != null
				&& !order_print_back_state.equals("0")) {
			back_pic.setImageResource(R.drawable.print_on);
		}

		amount_linear = (LinearLayout) findViewById(R.id.amount_linear);
		rebate = (LinearLayout) findViewById(R.id.rebate);

		original_price = (TextView) findViewById(R.id.original_price);
		now_price = (TextView) findViewById(R.id.now_price);
		rebate_number = (TextView) findViewById(R.id.rebate_number);

		order_amount = getIntent().getExtras().getString("order_amount");
		order_cost = getIntent().getExtras().getString("order_cost");
		order_rebate = getIntent().getExtras().getString("order_rebate");

		// The rebate is shown times ten with 折 after it, e.g. "0.85" becomes 8.5 and shows as
		// "8.5折"; a null rebate leaves 0.0.
		double order_rebate2 = 0.0;

		if (order_rebate != null) {
			order_rebate2 = Double.parseDouble(order_rebate) * 10;
		}

		// The discount block replaces the plain amount only when the amount and cost strings
		// differ; the original price shows the cost, or the amount when the cost is null or empty.
		if (!order_amount.equals(order_cost)) {
			amount_linear.setVisibility(View.GONE);
			rebate.setVisibility(View.VISIBLE);

			if (order_cost != null) {
				if (order_cost.equals("")) {
					original_price.setText(order_amount);
				} else {
					original_price.setText(order_cost);
				}
			} else {
				original_price.setText(order_amount);
			}

			// setFlags replaces all of the paint's flags, leaving strike-through as the only one
			// set.
			original_price.getPaint().setFlags(
					Paint.STRIKE_THRU_TEXT_FLAG);
			now_price.setText(order_amount);
			rebate_number.setText(order_rebate2 + "折");
		}

		// Registers the five views whose ids onClick switches on.
		setOnclick(change, print_front, print_back, pay, iv_delete_order);

	}

	/**
	 * 获取订单详情
	 */
	private void getListData() {
		// Request code 3002 sends the reply to parseOrderDetailInfo. This runs at creation, after
		// a successful dish return, and after each edit-finished broadcast.
		Log.d("asker", "OrderList-----");
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", SharedTools.getToken(getApplicationContext()));
		params.put("waiter", "1");
		params.put("order_id", getIntent().getExtras().getString("order_id"));

		requestData(3002, GET,
				"https://api.shop-service.example/shopapi/order/getOrderDetailByID", params);
	}

	/**
	 * Prints the confirmation (back) ticket with confirmed and reconfirmed both set to 1; code
	 * 3003 sends the reply to parsePrint.
	 */
	private void sendPrintRequest() {
		Log.d("asker", "Print-----");
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", SharedTools.getToken(getApplicationContext()));
		params.put("waiter", "1");
		params.put("order_id", getIntent().getExtras().getString("order_id"));
		params.put("confirmed", "1");
		params.put("reconfirmed", "1");

		requestData(3003, GET, "https://api.shop-service.example/shopapi/waiterorder/confirm", params);
	}

	@Override
	public void onClick(View v) {
		// n counts dishes that are sold by weight (weigh "1") but not yet weighed (weighed "0").
		// Both print buttons and pay act only while n is 0.
		int n = 0;

		for (int i = 0; i < listOrderDetail.size(); i++) {
			if (listOrderDetail.get(i).getFood().getWeigh() != null) {
				if (listOrderDetail.get(i).getFood().getWeigh().equals("1")
						&& listOrderDetail.get(i).getWeighed().equals("0")) {
					n++;
				}
			}
		}

		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		case R.id.iv_delete:
			showDeleteDialog();
			break;
		case R.id.change:
			// Every order extra is passed on under an "order_detail_" prefix, except that
			// "order_detail_username" carries the telephone extra, plus the total price currently
			// displayed.
			intent.setClass(OrderDetailsAty.this, ConfirmOrderAty.class);
			intent.putExtra("order_detail_date", order_detail_date.getText()
					.toString());
			intent.putExtra("order_detail_name", order_detail_name.getText()
					.toString());
			intent.putExtra("order_detail_phone", order_detail_phone.getText()
					.toString());
			intent.putExtra("order_detail_amount", order_detail_amount
					.getText().toString());
			intent.putExtra("order_detail_payway", order_detail_payway
					.getText().toString());
			intent.putExtra("order_detail_table_no", getIntent().getExtras()
					.getString("order_table_no"));
			intent.putExtra("order_detail_remark", order_detail_remark
					.getText().toString());
			intent.putExtra("order_detail_id", getIntent().getExtras()
					.getString("order_id"));
			intent.putExtra("order_detail_table_id", table_id);
			intent.putExtra("order_detail_confirmed", getIntent().getExtras()
					.getString("order_confirmed"));
			intent.putExtra("order_detail_confirmed_by", getIntent().getExtras()
					.getString("order_confirmed_by"));
			intent.putExtra("order_detail_created", getIntent().getExtras()
					.getString("order_date"));
			intent.putExtra("order_detail_nickname", getIntent().getExtras()
					.getString("order_nickname"));
			intent.putExtra("order_detail_pay_by", getIntent().getExtras()
					.getString("order_pay_by"));
			intent.putExtra("order_detail_pay_state", getIntent().getExtras()
					.getString("order_pay_state"));
			intent.putExtra("order_detail_pay_time", getIntent().getExtras()
					.getString("order_pay_time"));
			intent.putExtra("order_detail_shop_id", getIntent().getExtras()
					.getString("order_shop_id"));
			intent.putExtra("order_detail_state", getIntent().getExtras()
					.getString("order_state"));
			intent.putExtra("order_detail_truename", getIntent().getExtras()
					.getString("order_truename"));
			intent.putExtra("order_detail_uid", getIntent().getExtras()
					.getString("order_uid"));
			intent.putExtra("order_detail_username", getIntent().getExtras()
					.getString("order_telephone"));
			intent.putExtra("total_price", totalprice.getText().toString());
			intent.putExtra("intent_tag", intent_tag);
			if (intent_tag == 0) {
				intent.putExtra("position", position);
			}
			// CLEAR_TOP reuses the edit screen if it is already in the task, instead of stacking a
			// second copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		case R.id.print_front:
			if (n == 0) {
				// The icon and red text change right after the request is sent, not when the reply
				// comes back; mc1 turns the text back to normal after one second.
				sendPrintFrontRequest();

				front_pic.setImageResource(R.drawable.print_on);
				front_text.setTextColor(Color.parseColor("#FF0000"));
				if (mc1 != null) {
					mc1.cancel();
				}
				mc1 = new MyCountDownTimer1(1000, 1000);
				mc1.start();
			} else {
				CustomToast.showToast(this, "请先到修改页面进行称重", 1500);
			}
			break;
		case R.id.print_back:
			if (n == 0) {
				sendPrintRequest();
				back_pic.setImageResource(R.drawable.print_on);
				back_text.setTextColor(Color.parseColor("#FF0000"));
				if (mc2 != null) {
					mc2.cancel();
				}
				mc2 = new MyCountDownTimer2(1000, 1000);
				mc2.start();
			} else {
				CustomToast.showToast(this, "请先到修改页面进行称重", 1500);
			}
			break;
		case R.id.pay:
			// The pay screen gets the amount currently displayed, which a broadcast may have
			// updated, along with the original extras; "style" and "shop_order" are fixed for this
			// single-order path.
			if (n == 0) {
				// 跳转到结账界面
				Intent intent2 = new Intent(this, PayAty2.class);
				intent2.putExtra("total_amount", order_detail_amount.getText()
						.toString());
				intent2.putExtra("order_amount", getIntent().getExtras()
						.getString("order_amount"));
				intent2.putExtra("order_confirmed", getIntent().getExtras()
						.getString("order_confirmed"));
				intent2.putExtra("order_confirmed_by", getIntent().getExtras()
						.getString("order_confirmed_by"));
				intent2.putExtra("order_date", getIntent().getExtras()
						.getString("order_date"));
				intent2.putExtra("order_id", getIntent().getExtras().getString(
						"order_id"));
				intent2.putExtra("order_nickname", getIntent().getExtras()
						.getString("order_nickname"));
				intent2.putExtra("order_pay_by", getIntent().getExtras()
						.getString("order_pay_by"));
				intent2.putExtra("order_pay_time", getIntent().getExtras()
						.getString("order_pay_time"));
				intent2.putExtra("order_remark", getIntent().getExtras()
						.getString("order_remark"));
				intent2.putExtra("order_shop_id", getIntent().getExtras()
						.getString("order_shop_id"));
				intent2.putExtra("order_state", getIntent().getExtras()
						.getString("order_state"));
				intent2.putExtra("order_table_id", getIntent().getExtras()
						.getString("order_table_id"));
				intent2.putExtra("order_table_no", getIntent().getExtras()
						.getString("order_table_no"));
				intent2.putExtra("order_truename", getIntent().getExtras()
						.getString("order_truename"));
				intent2.putExtra("order_uid", getIntent().getExtras()
						.getString("order_uid"));
				intent2.putExtra("order_username", getIntent().getExtras()
						.getString("order_username"));
				intent2.putExtra("total_cost", getIntent().getExtras()
						.getString("order_cost"));
				intent2.putExtra("style", "single");
				intent2.putExtra("shop_order", "0");
				startActivity(intent2);
			} else {
				Toast toast = Toast.makeText(getApplicationContext(),
						"需要称重后才可以结账", Toast.LENGTH_SHORT);
				toast.show();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Only the confirm button acts; cancel just closes the dialog.
	 */
	private void showDeleteDialog() {
		DialogUtils.showHintDialogTwoNoTitle(OrderDetailsAty.this, "确认",
				"取消", "是否确认删除", new DialogUtils.OnDialogListener() {
					@Override
					public void onOk(View view) {
						deleteOrder();
					}

					@Override
					public void onCancel(View view) {

					}
				});
	}

	/**
	 * Code 3008 sends the reply to parseDeleteOrder.
	 */
	protected void deleteOrder() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", SharedTools.getToken(getApplicationContext()));
		params.put("order_id", getIntent().getExtras().getString("order_id"));
		params.put("waiter", "1");
		requestData(3008, GET,
				"https://api.shop-service.example/shopapi/order/delOrder", params);

	}

	// 打印前单
	private void sendPrintFrontRequest() {
		// Prints the front ticket with reticket set to 1; code 9001 sends the reply to
		// parsePrintFront.
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", SharedTools.getToken(getApplicationContext()));
		params.put("order_id", getIntent().getExtras().getString("order_id"));
		params.put("iswaiter", "1");
		params.put("reticket", "1");
		requestData(9001, GET,
				"https://v2.shop-service.example/shop/ticket/order", params);

	}

	/**
	 * Code 3007 sends the reply to parsePay, which writes the paid state into the local database
	 * on success.
	 */
	@SuppressWarnings("unused")
	private void payOrder() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", SharedTools.getToken(getApplicationContext()));
		params.put("order_id", getIntent().getExtras().getString("order_id"));
		params.put("waiter", "1");
		params.put("pay", "1");
		requestData(3007, GET, "https://v2.shop-service.example/shop/order/manual-pay",
				params);
	}

	@Override
	public void handleMsg(Message msg) {
		// Each request above tags its reply with its own code, and the JSON body travels in the
		// message data under "json"; unknown codes are ignored.
		String json = msg.getData().getString("json");
		switch (msg.what) {
		case 3002:
			Log.d("asker", "订单详情json" + json);
			parseOrderDetailInfo(json);
			break;
		case 3003:
			Log.d("asker", "print json" + json);
			parsePrint(json);
			break;
		case 3007:
			parsePay(json);
			break;
		case 3008:
			parseDeleteOrder(json);
			break;
		case 9001:
			parsePrintFront(json);
			break;
		case 14001:
			parseBackFood(json);
			break;
		default:
			break;
		}
	}

	private void parseDeleteOrder(String json) {
		// On success the screen closes and RefreshOrder is broadcast only to this app's package so
		// that order lists can reload.
		if (JsonTools.stateJson(json, this)) {
			CustomToast.showToast(this, "该订单已删除", 1500);
			finish();
			Intent in = new Intent();
			in.setAction("RefreshOrder");
			in.setPackage(getPackageName());
			sendBroadcast(in);
		} else {
			CustomToast.showToast(this, "删除订单失败", 1500);
		}
	}

	private void parseBackFood(String json) {

		// After a successful return, the details are fetched again so each row shows the new
		// quantity and return count.
		if (JsonTools.stateJson(json, this)) {

			CustomToast.showToast(this, "退菜成功", 1500);
			getListData();

		} else {
			CustomToast.showToast(this, "退菜失败", 1500);
		}

	}

	// 解析打印前单结果
	private void parsePrintFront(String json) {
		// Success is reported to this app through the PrintSuccess broadcast; failure opens a
		// dialog instead of a toast.
		if (JsonTools.stateJson(json, this)) {
			CustomToast.showToast(this, "打印成功", 1000);
			Intent in = new Intent();
			in.setAction("PrintSuccess");
			in.setPackage(getPackageName());
			sendBroadcast(in);
		} else {
			showPrintFailDialog();
		}

	}

	/**
	 * Builds the same print_dialog layout as showPrintFailDialog with success text; its only
	 * button closes it.
	 */
	@SuppressWarnings("unused")
	private void showPrintSuccessDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = View.inflate(this, R.layout.print_dialog, null);
		TextView t1 = (TextView) view.findViewById(R.id.t1);
		t1.setText("打印成功");
		Button sure = (Button) view.findViewById(R.id.sure);
		builder.setView(view);
		final AlertDialog alertDialog = builder.create();
		sure.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
		alertDialog.show();
	}

	/**
	 * The dialog closes only from its own button; the layout's t1 text carries the failure
	 * message.
	 */
	private void showPrintFailDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = View.inflate(this, R.layout.print_dialog, null);
		TextView t1 = (TextView) view.findViewById(R.id.t1);
		t1.setText("打印失败");
		Button sure = (Button) view.findViewById(R.id.sure);
		builder.setView(view);
		final AlertDialog alertDialog = builder.create();
		sure.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
		alertDialog.show();
	}

	// 解析订单详情信息
	private void parseOrderDetailInfo(String json) {
		// Nothing changes on screen unless JsonTools.stateJson accepts the reply; a JSONException
		// is only logged.
		if (JsonTools.stateJson(json, this)) {
			try {
				JSONArray orderdetailinfo = new JSONObject(json)
						.getJSONArray("items");
				Gson gson = new Gson();
				// Gson builds the list from the "items" array; the new list replaces the field and
				// is handed to the adapter below.
				listOrderDetail = new ArrayList<OrderDetail>();
				listOrderDetail = gson.fromJson(orderdetailinfo.toString(),
						new TypeToken<List<OrderDetail>>() {
						}.getType());
				// The dish count counts each weighed-by-weight dish as one unit whatever its
				// weight, while other dishes add their quantity rounded to a whole number, e.g.
				// weighed "2.35" plus counted "3.00" gives 1 + 3 = 4.
				int n = 0;
				//判断单位是否是斤
				Double qty = 0.0;
				for (int i = 0; i < listOrderDetail.size(); i++) {
					if (listOrderDetail.get(i).getFood().getWeigh() != null) {
						if (listOrderDetail.get(i).getFood().getWeigh().equals("1")) {
							n++;
						} else {
							qty = Double.parseDouble(listOrderDetail.get(i).getQty());
							// DecimalFormat("0") rounds half to even, so "2.5" adds 2 and "3.5"
							// adds 4.
							int qty_int = Integer.parseInt((new DecimalFormat("0")).format(qty));
							n = n + qty_int;
						}
					} else {
						qty = Double.parseDouble(listOrderDetail.get(i).getQty());
						int qty_int = Integer.parseInt((new DecimalFormat("0")).format(qty));
						n = n + qty_int;
					}
				}
				totalamount.setText(n + "");
				Log.d("asker", "listOrderDetail:" + listOrderDetail);

				orderDetailsAdapter.setData(listOrderDetail);

				Utility.setListViewHeightBasedOnChildren(dishes_list);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Keeps the first row for each food id and removes later ones. j runs from the end toward i,
	 * so a removal never shifts a position still to be checked, e.g. ids A,B,A,C,B become A,B,C.
	 */
	public void removeDuplicate(List<OrderDetail> list) {
		for (int i = 0; i < list.size() - 1; i++) {
			for (int j = list.size() - 1; j > i; j--) {
				if (list.get(j).getFood().getId()
						.equals(list.get(i).getFood().getId())) {
					list.remove(j);
				}
			}
		}
	}

	/**
	 * Besides PrintSuccess, a successful back-ticket print also broadcasts AlreadyPrint within
	 * this app.
	 */
	private void parsePrint(String json) {
		if (JsonTools.stateJson(json, this)) {
			CustomToast.showToast(this, "打印成功", 1000);
			Intent in = new Intent();
			in.setAction("PrintSuccess");
			in.setPackage(getPackageName());
			sendBroadcast(in);
			Intent intent_to_home = new Intent();
			intent_to_home.setAction("AlreadyPrint");
			intent_to_home.setPackage(getPackageName());
			sendBroadcast(intent_to_home);
		} else {
			showPrintFailDialog();
		}

	}

	private void parsePay(String json) {
		if (JsonTools.stateJson(json, this)) {// 支付成功,更新已有订单支付状态
			EatingOrder eo = new EatingOrder();
			eo.setAmount(getIntent().getExtras().getString("order_amount"));
			eo.setConfirmed(getIntent().getExtras().getString("order_confirmed"));
			eo.setConfirmed_by(getIntent().getExtras().getString(
					"order_confirmed_by"));
			eo.setCreated(getIntent().getExtras().getString("order_date"));
			eo.setId(getIntent().getExtras().getString("order_id"));
			eo.setNickname(getIntent().getExtras().getString("order_nickname"));
			eo.setPay_by(getIntent().getExtras().getString("order_pay_by"));
			// The local copy is rebuilt from the launching extras with the pay state forced to "1"
			// before the database update.
			eo.setPay_state("1");
			eo.setPay_time(getIntent().getExtras().getString("order_pay_time"));
			eo.setRemark(getIntent().getExtras().getString("order_remark"));
			eo.setShop_id(getIntent().getExtras().getString("order_shop_id"));
			eo.setState(getIntent().getExtras().getString("order_state"));
			eo.setTable_id(getIntent().getExtras().getString("order_table_id"));
			eo.setTable_no(getIntent().getExtras().getString("order_table_no"));
			eo.setTruename(getIntent().getExtras().getString("order_truename"));
			eo.setUid(getIntent().getExtras().getString("order_uid"));
			eo.setUsername(getIntent().getExtras()
					.getString("order_username"));
			DatabaseManager manager = new DatabaseManager(
					getApplicationContext());
			manager.update(eo);
			Dialog successDialog = new AlertDialog.Builder(
					OrderDetailsAty.this,
					android.R.style.Theme_DeviceDefault_Dialog)
					.setTitle("成功")
					.setMessage("支付成功!")
					.setNeutralButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Closing the success dialog broadcasts PaySuccess and then
									// finishes; this activity's own receiver also listens for that
									// action.
									Intent intent = new Intent();
									intent.setAction("PaySuccess");
									intent.setPackage(getPackageName());
									sendBroadcast(intent);
									finish();
								}

							}).create();
			successDialog.show();
		} else {
			// On failure the dialog's button only dismisses it, and the screen stays open.
			Dialog loseDialog = new AlertDialog.Builder(
					OrderDetailsAty.this,
					android.R.style.Theme_DeviceDefault_Dialog)
					.setTitle("失败")
					.setMessage("支付失败!")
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
	 * Draws one swipeable row per order line. Returning a dish is started from a row's swipe menu,
	 * and swiping is disabled while pay_state is 0.
	 */
	public class OrderDetailsAdapter extends BaseSwipeAdapter {

		private Context context;
		private List<OrderDetail> listItems;
		private LayoutInflater listContainer; // 视图容器

		private TextView dish_remark;

		private TextView tv_back_food;

		/**
		 * These view fields are overwritten on every fillValues call and so point at whichever row
		 * was filled last; they are read only inside that call.
		 */
		public TextView t1;
		public TextView t2;
		public TextView unit;

		public RelativeLayout r1;

		public LinearLayout l1;

		public TextView unweigh;

		private List<OrderDetail> listItemsNew;

		public OrderDetailsAdapter(Context context, List<OrderDetail> listItems) {
			this.context = context;
			listContainer = LayoutInflater.from(context); // 创建视图容器并设置上下文
			this.listItems = listItems;
		}

		@Override
		public int getCount() {
			// A null list counts as zero rows, which can happen if Gson returns null for the items
			// array.
			return listItems == null ? 0 : listItems.size();

		}

		@Override
		public Object getItem(int arg0) {
			return listItems.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			// Every row reports id 0, so callers cannot tell rows apart by id.
			return 0;
		}

		/**
		 * Replaces the list reference without copying it and redraws the rows.
		 */
		public void setData(List<OrderDetail> listItems) {
			this.listItems = listItems;
			notifyDataSetChanged();
		}

		@Override
		public int getSwipeLayoutResourceId(int position) {
			// Each row layout must contain a SwipeLayout with this id; fillValues and the onOpen
			// listener look it up by this id.
			return R.id.detail_swipe;

		}

		@Override
		public View generateView(final int position, ViewGroup parent) {
			// Inflated without attaching to parent, as ListView requires; fillValues then binds
			// the data.
			return LayoutInflater.from(context).inflate(
					R.layout.order_detail_item2, parent, false);
		}

		@Override
		public void fillValues(final int position, final View convertView) {

			dish_remark = (TextView) convertView.findViewById(R.id.dish_remark);
			dish_name = (TextView) convertView.findViewById(R.id.dish_name);
			dish_amount = (TextView) convertView.findViewById(R.id.dish_amount);
			// A reused row may still be red from an unweighed dish; only that case sets red below.
			dish_amount.setTextColor(getResources().getColor(R.color.word_black_title));
			dish_price = (TextView) convertView.findViewById(R.id.dish_price);
			tv_back_food = (TextView) convertView
					.findViewById(R.id.tv_back_food);
			tv_back_food_number = (TextView) convertView
					.findViewById(R.id.dish_back_number);

			// The parse then cast drops any fraction, so retreat "2.00" gives 2.
			int retreat = (int) Double.parseDouble(listItems.get(position).getRetreat());

			unit = (TextView) convertView.findViewById(R.id.unit);

			t1 = (TextView) convertView.findViewById(R.id.t1);
			t2 = (TextView) convertView.findViewById(R.id.t2);

			l1 = (LinearLayout) convertView.findViewById(R.id.l1);
			r1 = (RelativeLayout) convertView.findViewById(R.id.r1);

			unweigh = (TextView) convertView.findViewById(R.id.unweigh);

			// The SwipeLayout found here is the one the listeners below attach to.
			SwipeLayout swipeLayout = (SwipeLayout) convertView
					.findViewById(getSwipeLayoutResourceId(position));

			OrderDetail orderdetail = listItems.get(position);

			// 显示备注
			if (orderdetail.getRemark() != null
					&& orderdetail.getRemark().length() > 0) {
				dish_remark.setVisibility(view.VISIBLE);
				String order_remark = orderdetail.getRemark();

				dish_remark.setText("备注:" + order_remark);
			} else {
				dish_remark.setVisibility(view.GONE);
			}

			// 点击时关闭已打开的拖动条
			swipeLayout.setOnClickListener(new SwipeLayout.OnClickListener() {

				@Override
				public void onClickListener(SwipeLayout layout, boolean surface) {
					// Tapping any row closes the one row that is open, which keeps at most one
					// swipe menu open at a time.
					if (swip == 0) {
						on_swipeLayout.close();
						swip = 1;
					}
				}
			});
			// 订单未支付时禁用拖动
			if (pay_state == 0) {
				swipeLayout.setEnabled(false);
			}

			// 如果有拖动
			swipeLayout
					.addSwipeListener(new SimpleSwipeListener() {

						@Override
						public void onOpen(SwipeLayout layout) {
							// Records this row as the open one so another tap or the return button
							// can close it.
							on_swipeLayout = (SwipeLayout) convertView
									.findViewById(getSwipeLayoutResourceId(position));
							swip = 0;
						}

					});

			// 退菜的小按钮
			tv_back_food.setTag(position);
			tv_back_food.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The position comes from the view's tag, so a recycled view reports the row
					// it was last filled for.
					int position = (Integer) v.getTag();
					retreat_dialog = (int) Double.parseDouble(
							listItems.get(position).getRetreat());
					// The dialog's upper limit is the current quantity plus what was already
					// returned, e.g. qty "3.00" and retreat "1.00" allow up to 4 returned, start
					// with 3 kept, and start the return count at 1.
					backfoodnumber_all = (int) Double.parseDouble(
							listItems.get(position).getQty())
							+ retreat_dialog;
					backfoodnumber = (int) Double.parseDouble(
							listItems.get(position).getQty());
					food_id = listItems.get(position).getFood().getId();
					showBackFoodDialog(backfoodnumber_all, backfoodnumber,food_id,retreat_dialog);
					// After the dialog opens, the recorded swipe menu is closed and swip goes back
					// to 1.
					on_swipeLayout.close();
					swip = 1;

				}
			});

			dish_name.setText(orderdetail.getFood().getFood_name());
			dish_price.setText(orderdetail.getSubtotal());

			if (orderdetail.getFood().getUnit() != null) {
				unit.setText(orderdetail.getFood().getUnit());
			}

			if (orderdetail.getFood().getWeigh() != null) {
				if (orderdetail.getFood().getWeigh().equals("1")) {

					// l1 is shown for dishes sold by weight; the weighed check further down
					// decides between r1 and the unweighed label.
					l1.setVisibility(view.VISIBLE);

					String qty1 = orderdetail.getQty();
					Double qty = Double.parseDouble(qty1);
					// The amount text is set only when the quantity string has a decimal point.
					// Trailing zeros are then cut, up to four of them, e.g. "1.2500" becomes
					// "1.25", "3.10" becomes "3.1" and "2.0000" becomes "2".
					if (qty1.contains(".")) {
						// 去掉小数部分末尾的0
						if (qty1.substring(qty1.length() - 1, qty1.length())
								.equals("0")) {
							if (qty1.substring(qty1.length() - 2,
									qty1.length() - 1).equals("0")) {
								if (qty1.substring(qty1.length() - 3,
										qty1.length() - 2).equals("0")) {
									if (qty1.substring(qty1.length() - 4,
											qty1.length() - 3).equals("0")) {
										qty1 = qty1.substring(0,
												qty1.length() - 5);
									} else {
										qty1 = qty1
												.substring(0, qty1.length() - 3);
									}
								} else {
									qty1 = qty1.substring(0, qty1.length() - 2);
								}
							} else {
								qty1 = qty1.substring(0, qty1.length() - 1);
							}
						}
						// A cut such as "2.0" becoming "2." leaves a trailing point, which is
						// removed here.
						if (qty1.substring(qty1.length() - 1, qty1.length())
								.equals(".")) {
							qty1 = qty1.substring(0, qty1.length() - 1);
						}

						// The value shown is a double, so weight 2.5 with one returned shows " 3.5
						// " and weight 2 with one returned shows " 3.0 ".
						dish_amount.setText(" "
								+ (Double.parseDouble(qty1) + retreat) + " "); // 数量后面加点空间给刪除標記
					}

					// An unweighed dish gets a red amount and the unweighed label instead of r1;
					// the black reset above fillValues undoes the red for other rows.
					if (orderdetail.getWeighed().equals("0")) {
						// 没有称重的情况
						dish_amount.setTextColor(Color.RED);
						r1.setVisibility(view.GONE);
						unweigh.setVisibility(view.VISIBLE);
					} else {
						r1.setVisibility(view.VISIBLE);
						unweigh.setVisibility(view.GONE);
					}

				} else {
					String qty1 = orderdetail.getQty();

					if (qty1.contains(".")) {
						int index1 = qty1.indexOf(".");
						String qty2 = qty1.substring(0, index1);

						// Only the whole part before the point is used, so qty "3.00" with retreat
						// 1 shows " 4 ".
						dish_amount
								.setText(" " + (Integer.parseInt(qty2) + retreat) + " "); // 數量後麵加點空間給刪除標記
					}
				}
			} else {
				String qty1 = orderdetail.getQty();

				if (qty1.contains(".")) {
					int index1 = qty1.indexOf(".");
					String qty2 = qty1.substring(0, index1);

					dish_amount
							.setText(" " + (Integer.parseInt(qty2) + retreat) + " "); // 數量後麵加點空間給刪除標記
				}
			}
			// The amount shown is the original ordered quantity, qty plus retreat. With returns it
			// is struck through and followed by "-retreat", e.g. " 4 " struck through next to "
			// -1".
			if(retreat!=0){
				tv_back_food_number.setVisibility(View.VISIBLE);
				dish_amount.getPaint().setFlags(
						Paint.STRIKE_THRU_TEXT_FLAG);
				tv_back_food_number.setText("  -" + retreat);

			}else{
				// Row views are reused, so the strike-through flag and the return label are
				// cleared here for rows with no returns.
				dish_amount.setText(Html.fromHtml(dish_amount.getText().toString()));
				dish_amount.getPaint().setFlags(0);
				tv_back_food_number.setVisibility(View.GONE);
			}
		}

	}

	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		// Only a rightward fling of more than FLING_MIN_DISTANCE closes the screen, e.g. from x 50
		// to x 200 gives 150 > 110; leftward flings do nothing.
		if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE) {

			finish();
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {

	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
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
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true takes every touch on on_touch, so the detector sees each event from down
		// to fling.
		detector.onTouchEvent(event);

		return true;
	}

	/**
	 * backfoodnumber_all caps the return count and backfoodnumber is the quantity now kept. The
	 * two static fields are rebound to this dialog's views each time it opens.
	 */
	@SuppressLint("InflateParams")
	public void showBackFoodDialog(final int backfoodnumber_all,
			int backfoodnumber, final String food_id, int retreat) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				OrderDetailsAty.this);
		View view = View.inflate(OrderDetailsAty.this, R.layout.backfood_dialog, null);
		tv_backfood_number = (TextView) view
				.findViewById(R.id.tv_backfood_number);
		btn_less_backfood = (Button) view.findViewById(R.id.btn_less_backfood);
		btn_add_backfood = (Button) view.findViewById(R.id.btn_add_backfood);
		tv_backfood_amount = (TextView) view.findViewById(R.id.tv_backfood_amount);
		tv_backfood_amount.setText(retreat+"");
		// retreat_dialog starts at the dish's current return count, so the dialog edits the total
		// returned, not a new amount.
		retreat_dialog = retreat;
		Button sure = (Button) view.findViewById(R.id.sure);
		Button cancel = (Button) view.findViewById(R.id.cancel);

		this.backfood_number = backfoodnumber;
		builder.setView(view);
		tv_backfood_number.setText(backfoodnumber + "");

		final AlertDialog alertDialog = builder.create();
		btn_less_backfood.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The minus button stops at zero returned; each step moves one unit from returned
				// to kept.
				if (retreat_dialog != 0) {
					retreat_dialog--;
					backfood_number++;
					tv_backfood_amount.setText(retreat_dialog+"");
					tv_backfood_number.setText(backfood_number + "");
				}
			}
		});
		btn_add_backfood.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The plus button stops at backfoodnumber_all, e.g. with a cap of 4 and a start of
				// 1, three taps reach 4 returned and 0 kept, and a fourth tap does nothing.
				if (retreat_dialog < backfoodnumber_all) {
					retreat_dialog++;
					backfood_number--;
					tv_backfood_amount.setText(retreat_dialog+"");
					tv_backfood_number.setText(backfood_number + "");
				}
			}
		});
		sure.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The total return count is sent, not the change made in this dialog.
				backfoodRequest(retreat_dialog, food_id);
				alertDialog.dismiss();
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
		alertDialog.show();

	}

	protected void backfoodRequest(int backfood_amount, String food_id) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", SharedTools.getToken(getApplicationContext()));
		params.put("order_id", getIntent().getExtras().getString("order_id"));
		params.put("food_id", food_id);
		params.put("shopOrder", "0");
		// qty is the dish's total return count from the dialog; code 14001 sends the reply to
		// parseBackFood.
		params.put("qty", backfood_amount + "");
		requestData(14001, GET,
				"https://v2.shop-service.example/shop/order/retreat", params);

	}

	@Override
	protected void onDestroy() {
		// The view references are dropped before the layout is swapped out below.
		order_detail_date = null;
		order_detail_name = null;
		order_detail_phone = null;
		order_detail_amount = null;
		order_detail_payway = null;
		order_detail_remark = null;
		table_number = null;
		totalamount = null;
		totalprice = null;
		dishes_list = null;
		orderDetailsAdapter = null;
		listOrderDetail = null;
		scrollView = null;
		bottom = null;
		l_pay_way = null;
		l_remark = null;

		change = null;
		print_front = null;
		print_back = null;
		pay = null;
		on_touch = null;

		front_pic = null;
		back_pic = null;
		front_text = null;
		back_text = null;

		amount_linear = null;
		rebate = null;
		original_price = null;
		now_price = null;
		rebate_number = null;

		// A print's timer still running would look up its views in the swapped layout.
		if (mc1 != null) {
			mc1.cancel();
		}
		if (mc2 != null) {
			mc2.cancel();
		}
		// The content is swapped for an empty layout and the receiver is released before
		// super.onDestroy runs.
		setContentView(R.layout.null_view);
		MemoryTools.unregisterReceiverSafe(this, mBroadcastReceiver);
		super.onDestroy();
	}

	/**
	 * Created for one second with a one-second interval, so only onFinish matters: it keeps the
	 * printed icon and turns the front label back from red to its normal color.
	 */
	class MyCountDownTimer1 extends CountDownTimer {

		public MyCountDownTimer1(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// The views are looked up again because initView may have rebound the fields since the
			// timer started.
			front_pic = (ImageView) findViewById(R.id.front_pic);
			front_text = (TextView) findViewById(R.id.front_text);
			front_pic.setImageResource(R.drawable.print_on);
			front_text.setTextColor(getResources().getColor(
					R.color.word_black_light));
		}

		@Override
		public void onTick(long millisUntilFinished) {

		}

	}

	/**
	 * Does the same for the back-ticket button after its one-second highlight.
	 */
	class MyCountDownTimer2 extends CountDownTimer {

		public MyCountDownTimer2(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			back_pic = (ImageView) findViewById(R.id.back_pic);
			back_text = (TextView) findViewById(R.id.back_text);
			back_pic.setImageResource(R.drawable.print_on);
			back_text.setTextColor(getResources().getColor(
					R.color.word_black_light));
		}

		@Override
		public void onTick(long millisUntilFinished) {

		}

	}

	/**
	 * Reacts to three actions from other screens of this app: two report that an order edit
	 * finished, the third reports a payment.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("OrderFinish1")) {
				// 第二次反向广播返回数据都进行刷新
				Intent in = new Intent();
				in.setAction("OrderFinish2");
				in.setPackage(getPackageName());
				sendBroadcast(in);
				// initView resets the header from the original extras, so the table number and
				// totals from the broadcast must be applied after it.
				initView();
				getListData();
				table_number.setText(intent.getStringExtra("table_no"));
				totalprice.setText(intent.getStringExtra("totalprice"));
				order_detail_amount.setText(intent.getStringExtra("totalprice"));

			} else if (intent.getAction().equals("EatingOrderFinish1")) {
				// The adapter is set on the list again before the reload, and EatingOrderFinish2
				// is sent only after the views are updated.
				initView();
				dishes_list.setAdapter(orderDetailsAdapter);
				Utility.setListViewHeightBasedOnChildren(dishes_list);
				getListData();
				table_number.setText(intent.getStringExtra("table_no"));
				totalprice.setText(intent.getStringExtra("totalprice"));
				order_detail_amount.setText(intent.getStringExtra("totalprice"));
				Intent in = new Intent();
				in.setAction("EatingOrderFinish2");
				in.setPackage(getPackageName());
				sendBroadcast(in);

			} else if (intent.getAction().equals("PaySuccess")) {
				// The order id from the broadcast is sent on as PaySuccess2 and this screen
				// closes.
				String order_id = intent.getExtras().getString("order_id");
				Intent in =new Intent();
				in.putExtra("order_id", order_id);
				in.setAction("PaySuccess2");
				in.setPackage(getPackageName());
				sendBroadcast(in);
				finish();
			}
		}
	};

}

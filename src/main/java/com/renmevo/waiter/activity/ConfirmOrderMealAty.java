/*
 * Lets the user review the dishes picked earlier, change their quantities and per-dish notes, add
 * a note for the whole order, and submit it. The selected FoodByMenu list comes in as an intent
 * extra, and the same list object is handed to the inner adapter. The adapter's plus and minus
 * buttons edit quantities in that list and rewrite the two static total views, and the remarks
 * screen writes notes back into it through onActivityResult. Submitting either passes the list on
 * for adding to an existing order (to ConfirmOrderAty or by broadcast) or posts a new order, whose
 * reply in handleMsg opens the order details screen and broadcasts finish and refresh actions. A
 * rightward fling on the touch layout closes the screen.
 */
package com.renmevo.waiter.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renmevo.waiter.R;
import com.renmevo.waiter.bean.FoodByMenu;
import com.renmevo.waiter.tools.JsonTools;
import com.renmevo.waiter.tools.LoadingUtils;
import com.renmevo.waiter.tools.SharedTools;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own touch listener and its own gesture listener, so touches on the on_touch
 * layout go into the GestureDetector and come back to onFling.
 */
public class ConfirmOrderMealAty extends BaseAty implements View.OnTouchListener, GestureDetector.OnGestureListener {

	private LoadingUtils loadingUtils;
	private View footerView;
	private ConfirmOrderMealAdapter confirmOrderMealAdapter;
	private Button mBtnSubmit;

	/**
	 * Request id given to requestData; handleMsg only acts on replies whose what equals this
	 * value.
	 */
	private static final int TAG = 4097;
	/**
	 * Holds the caller's list itself, so edits the adapter makes to quantities and remarks are
	 * what submitOrder later sends or forwards.
	 */
	private List<FoodByMenu> listItems = null;

	private ListView confirm_meal_list;
	/**
	 * Static so the adapter's buttons can update the totals. They point at the views of the most
	 * recently created instance, and are nulled in onDestroy.
	 */
	public static TextView confirm_dish_number; // 确认订单购物车的数量
	public static TextView confirm_dish_price; // 确认订单购物车的总价格

	String table_id; // 出餐时的table_id
	private String order_add_dish;
	/**
	 * "#.00" prints no digit before the point for values under one, e.g. 0.5 becomes ".50" and 0
	 * becomes ".00", which is why the totals get a "0" prepended when their text is three
	 * characters long.
	 */
	private DecimalFormat df = new DecimalFormat("#.00");

	// 校正系数，当手指滑动值大于此值时说明做的是翻页或退出动作不是涂抹
	private int FLING_MIN_DISTANCE = 110;
	/**
	 * Built during field initialisation with this activity as the OnGestureListener.
	 */
	private GestureDetector detector = new GestureDetector(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.aty_confirm_order_meal);
		// The right button of the loading view does nothing on this screen.
		loadingUtils = new LoadingUtils(this) {

			@Override
			public void right_click() {
			}
		};

		initView();
	}

	private RelativeLayout on_touch;
	private EditText et_remarks_forOrder;

	private void initView() {
		on_touch = (RelativeLayout) findViewById(R.id.on_touch);
		on_touch.setOnTouchListener(this);

		mBtnSubmit = (Button) findViewById(R.id.submit_order);
		confirm_meal_list = (ListView) findViewById(R.id.confirm_meal_list);
		confirm_dish_number = (TextView) findViewById(R.id.confirm_dish_number);
		confirm_dish_price = (TextView) findViewById(R.id.confirm_dish_price);

		setOnclick(mBtnSubmit);
		Intent in = getIntent();
		table_id = in.getStringExtra("table_id");
		// If the extra is missing, listItems stays null, no adapter or footer is set, and the
		// submit button only shows the "order first" toast.
		listItems = (List<FoodByMenu>) in.getSerializableExtra("listSelectFoods");

		if (listItems != null) {
			confirmOrderMealAdapter = new ConfirmOrderMealAdapter(this, listItems);

			// 备注订单的EditText
			footerView = View.inflate(this, R.layout.remarks_for_order, null);
			et_remarks_forOrder = (EditText) footerView.findViewById(R.id.et_remarks_forOrder);

			// The remarks footer is added before setAdapter, which older platform versions require
			// for header and footer views.
			confirm_meal_list.addFooterView(footerView);
			confirm_meal_list.setAdapter(confirmOrderMealAdapter);
			// This is the adapter's first total call, so its accumulators start at zero and the
			// sums are correct without resetting them.
			confirm_dish_number.setText("" + confirmOrderMealAdapter.getTotalNumber());
			confirm_dish_price.setText("" + df.format(confirmOrderMealAdapter.getTotalMoney()));
			// Example: one dish at 0.5 gives ".50", length 3, shown as "0.50"; an empty total
			// gives ".00", shown as "0.00".
			if (confirm_dish_price.getText().toString().length() == 3) {
				String ss = confirm_dish_price.getText().toString();
				confirm_dish_price.setText("0" + ss);
			}

		}

		setTitle("确认点餐");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		case R.id.submit_order: {
			Log.d("asker", "subclick");
			// An empty selection closes the screen instead of sending a request.
			if (listItems != null && listItems.size() > 0) {
				loadingUtils.showLoadingView();
				submitOrder();
			} else {
				Toast.makeText(getApplicationContext(), "请先点餐", Toast.LENGTH_SHORT).show();
				finish();
			}
			break;
		}

		}
	}

	public void submitOrder() {

		// "1" and "2" mean adding dishes to an existing order; when the extra is absent a new
		// order is posted; any other value does nothing here.
		order_add_dish = getIntent().getExtras().getString("order_add_dish");

		// 判断是否为加菜，1为加菜方式
		if (order_add_dish != null) {
			if (order_add_dish.equals("1")) {
				// Mode 1 copies the existing order's fields from this intent, renaming
				// confirm_order_* keys to order_detail_*, and sends them to ConfirmOrderAty with
				// the selected foods; CLEAR_TOP brings back an existing instance from the task
				// stack.
				Intent intent = new Intent(this, ConfirmOrderAty.class);
				String confirm_order_date = getIntent().getExtras().getString("confirm_order_date");
				String confirm_order_name = getIntent().getExtras().getString("confirm_order_name");
				String confirm_order_phone = getIntent().getExtras().getString("confirm_order_phone");
				String confirm_order_amount = getIntent().getExtras().getString("confirm_order_amount");
				String confirm_order_payway = getIntent().getExtras().getString("confirm_order_payway");
				String confirm_order_remark = getIntent().getExtras().getString("confirm_order_remark");
				String confirm_order_table_number = getIntent().getExtras().getString("confirm_order_table_number");
				String confirm_order_totalprice = getIntent().getExtras().getString("confirm_totalprice");
				String confirm_order_id = getIntent().getExtras().getString("confirm_order_id");

				intent.putExtra("order_detail_date", confirm_order_date);
				intent.putExtra("order_detail_name", confirm_order_name);
				intent.putExtra("order_detail_phone", confirm_order_phone);
				intent.putExtra("order_detail_amount", confirm_order_amount);
				intent.putExtra("order_detail_payway", confirm_order_payway);
				intent.putExtra("order_detail_remark", confirm_order_remark);
				intent.putExtra("order_detail_table_no", confirm_order_table_number);
				intent.putExtra("order_detail_id", confirm_order_id);
				intent.putExtra("listAddFoods", (Serializable) listItems);
				intent.putExtra("intent_tag", 1);
				intent.putExtra("order_detail_table_id", table_id);
				intent.putExtra("order_detail_confirmed", getIntent().getExtras().getString("confirm_order_confirmed"));
				intent.putExtra("order_detail_confirmed_by", getIntent().getExtras().getString("confirm_order_confirmed_by"));
				intent.putExtra("order_detail_created", getIntent().getExtras().getString("confirm_order_created"));
				intent.putExtra("order_detail_nickname", getIntent().getExtras().getString("confirm_order_nickname"));
				intent.putExtra("order_detail_pay_by", getIntent().getExtras().getString("confirm_order_pay_by"));
				intent.putExtra("order_detail_pay_state", getIntent().getExtras().getString("confirm_order_pay_state"));
				intent.putExtra("order_detail_pay_time", getIntent().getExtras().getString("confirm_order_pay_time"));
				intent.putExtra("order_detail_shop_id", getIntent().getExtras().getString("confirm_order_shop_id"));
				intent.putExtra("order_detail_state", getIntent().getExtras().getString("confirm_order_state"));
				intent.putExtra("order_detail_truename", getIntent().getExtras().getString("confirm_order_truename"));
				intent.putExtra("order_detail_uid", getIntent().getExtras().getString("confirm_order_uid"));
				intent.putExtra("order_detail_username", getIntent().getExtras().getString("confirm_order_username"));
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

			} else if (order_add_dish.equals("2")) {
				// 加菜方式2
				Intent in = new Intent();
				// Mode 2 sends the selected foods to whatever receiver listens for "add_dish1" and
				// closes this screen without calling the server.
				in.putExtra("listAddFoods", (Serializable) listItems);
				in.setAction("add_dish1");
				sendBroadcast(in);
				finish();
			}
		} else {
			// 加菜方式否
			try {
				JSONArray foods = new JSONArray();
				// 遍历所有加菜数组中的数据
				JSONObject remark = new JSONObject();
				// Example: dish A with qty "2" and remark "less salt" and dish B with qty "0" give
				// foods [{food_id A, qty "2"}] and remarks holding both A and B, since only the
				// foods array skips zero quantities.
				for (int i = 0; i < listItems.size(); i++) {
					JSONObject food = new JSONObject();
					if (Integer.parseInt(listItems.get(i).getQty()) != 0) {
						food.put("food_id", listItems.get(i).getId());
						food.put("qty", listItems.get(i).getQty());
						foods.put(food);
					}
					// org.json drops a key when its value is null, so a dish without a remark adds
					// no entry to remarks.
					remark.put(listItems.get(i).getId(), listItems.get(i).getRemark());
				}
				JSONObject order_info = new JSONObject();
				order_info.put("foods", foods);
				order_info.put("remarks", remark);
				String remarks_forOrderstr = et_remarks_forOrder.getText().toString();
				if (remarks_forOrderstr != null && remarks_forOrderstr.length() > 0) {
					order_info.put("remark", remarks_forOrderstr);
				} else {
					// Putting null removes the key, so an empty order note leaves no "remark"
					// field in the payload.
					order_info.put("remark", null);
				}

				// A missing table id is sent as "0" in the URL path.
				if (table_id == null) {
					table_id = "0";
				}

				// Token, table id and waiter id travel as path segments; only the order JSON goes
				// in the POST body under "order".
				String url = "https://api.shop-service.example/shopapi/waiterorder/addOrder/token/"
						+ SharedTools.getToken(getApplicationContext()) + "/table_id/" + table_id + "/waiter/"
						+ SharedTools.getWaiterId(getApplicationContext());
				Map<String, String> params = new HashMap<String, String>();
				params.put("order", order_info.toString());

				Log.d("asker", "请求数据-------" + params);
				requestData(TAG, POST, url, params);
			 
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void handleMsg(Message msg) {
		String json = msg.getData().getString("json");
		switch (msg.what) {
		case TAG:
			// On success the reply's "id" becomes the new order's id on the details screen.
			if (JsonTools.stateJson(json, this)) {
				loadingUtils.showSuccessView(json);
				try {
					String order_id = new JSONObject(json).getString("id");
					// Order time is sent as Unix seconds, e.g. 1700000000500 ms becomes
					// "1700000000".
					Long tsLong = System.currentTimeMillis() / 1000;
					String ts = tsLong.toString();

					Intent detailIntent = new Intent(this, WaiterOrderDetailsAty.class);
					detailIntent.putExtra("waiter_order_id", order_id);
					detailIntent.putExtra("waiter_order_date", ts);
					// Amount and cost are taken from the displayed total text, so they carry the
					// leading-zero formatting above.
					detailIntent.putExtra("waiter_order_amount", confirm_dish_price.getText().toString());
					detailIntent.putExtra("waiter_order_remark", "");
					detailIntent.putExtra("waiter_order_table_number", getIntent().getExtras().getString("table_no"));
					detailIntent.putExtra("waiter_order_table_id", getIntent().getExtras().getString("table_id"));
					detailIntent.putExtra("waiter_order_cost", confirm_dish_price.getText().toString());
					detailIntent.putExtra("waiter_order_rebate", "1.00");
					detailIntent.putExtra("waiter_order_confirmed", "");
					detailIntent.putExtra("waiter_order_pay_state", "0");
					detailIntent.putExtra("waiter_order_ticket_by", "0");
					detailIntent.putExtra("waiter_order_confirmed_by", "1");
					detailIntent.putExtra("waiter_order_pay_by", "");
					detailIntent.putExtra("waiter_order_pay_time", "");
					detailIntent.putExtra("waiter_order_shop_id", "");
					detailIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(detailIntent);
					// After starting the details screen, "Finish1" and "RefreshOrderForNew" are
					// broadcast for other screens to close or reload, then this one finishes.
					Intent finishIntent = new Intent();
					finishIntent.setAction("Finish1");
					sendBroadcast(finishIntent);

					Intent intentForRefresh = new Intent();
					intentForRefresh.setAction("RefreshOrderForNew");
					sendBroadcast(intentForRefresh);

					finish();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {

				try {
					// A missing "message" or "food_name" reads as "", so the toast and the error
					// view still show.
					JSONObject jsonObject = new JSONObject(json);
					String message = jsonObject.optString("message");
					String food_name = jsonObject.optString("food_name");
					Toast.makeText(getApplicationContext(), "点餐失败," + food_name + message, Toast.LENGTH_SHORT).show();
					loadingUtils.showErrorView();

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			break;
		}
	 
		// Runs for every message, whether or not its what matches TAG.
		Log.d("asker", "请求的数据" + json);
	}

	public class ConfirmOrderMealAdapter extends BaseAdapter {

		/**
		 * total_number and total_money are running sums that getTotalNumber and getTotalMoney add
		 * onto; callers zero them first, and the results are kept in total_number2 and
		 * total_money2.
		 */
		private int total_number = 0;
		private int total_number2;
		private double total_money = 0;
		private double total_money2;
		private DecimalFormat df = new DecimalFormat("#.00");

		private List<FoodByMenu> listItems;
		private LayoutInflater listContainer;
		/**
		 * Maps each list position to a flag, filled with false by initMap.
		 */
		public Map<Integer, Boolean> selectFood;

		public ConfirmOrderMealAdapter(Context context, List<FoodByMenu> listItems) {
			this.context = context;
			listContainer = LayoutInflater.from(context);
			this.listItems = listItems;
			this.selectFood = new HashMap<Integer, Boolean>();
			initMap();
		}

		/**
		 * Gives every position a false entry; a null list leaves the map empty.
		 */
		private void initMap() {
			if (listItems != null) {
				for (int i = 0; i < listItems.size(); i++) {
					selectFood.put(i, false);
				}
			}
		}

		/**
		 * Adds each dish's quantity to total_number; a quantity that is not all digits counts as
		 * 0. Calling it twice without resetting total_number doubles the result.
		 */
		public int getTotalNumber() {
			for (int i = 0; i < listItems.size(); i++) {
				FoodByMenu foodByMenu = listItems.get(i);
				int sum = 0;
				if (isNumeric(foodByMenu.getQty())) {
					sum = Integer.valueOf(foodByMenu.getQty());
				}
				total_number += sum;
			}
			return total_number;
		}

		/**
		 * Adds quantity times unit price for each dish to total_money; a non-digit quantity adds
		 * nothing and an unparsable price counts as 0, e.g. qty "3" at "12.5" adds 37.5.
		 */
		public double getTotalMoney() {
			for (int i = 0; i < listItems.size(); i++) {
				double total_prices = 0;
				FoodByMenu foodByMenu = listItems.get(i);
				if (isNumeric(foodByMenu.getQty())) {
					double unit_price = 0;
					try {
						unit_price = Double.valueOf(foodByMenu.getPrice());
					} catch (Exception e) {
					}
					total_prices = Integer.valueOf(foodByMenu.getQty()) * unit_price;
				}
				total_money += total_prices;
			}
			return total_money;
		}

		@Override
		public int getCount() {
			return listItems.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ListItemView listItemView;
			// Rows are recycled, so views are looked up once and kept in the tag; all texts and
			// listeners below are set again on every bind so a reused row shows its new dish.
			if (convertView == null) {
				listItemView = new ListItemView();
				convertView = listContainer.inflate(R.layout.confirm_order_meal_item, null);

				listItemView.ll_remarks_click = (LinearLayout) convertView.findViewById(R.id.ll_remarks_click);
				listItemView.tv_remarks_foods = (TextView) convertView.findViewById(R.id.tv_remarks_foods);
				listItemView.confirm_meal_name = (TextView) convertView.findViewById(R.id.confirm_meal_name);
				listItemView.confirm_meal_price = (TextView) convertView.findViewById(R.id.confirm_meal_price);
				listItemView.confirm_meal_number = (TextView) convertView.findViewById(R.id.confirm_meal_number);
				listItemView.confirm_number = (TextView) convertView.findViewById(R.id.confirm_number);
				listItemView.confirm_meal_less = (Button) convertView.findViewById(R.id.confirm_meal_less);
				listItemView.confirm_meal_add = (Button) convertView.findViewById(R.id.confirm_meal_add);
				listItemView.mPriceChangeLin = (LinearLayout) convertView.findViewById(R.id.confirm_price_change_lin);

				convertView.setTag(listItemView);
			} else {
				listItemView = (ListItemView) convertView.getTag();
			}
			final FoodByMenu foods = listItems.get(position);

			listItemView.confirm_meal_name.setText(foods.getFood_name());
			listItemView.confirm_meal_price.setText(foods.getPrice());
			listItemView.confirm_number.setText(foods.getQty());
			// 备注
			if (!(TextUtils.isEmpty(listItems.get(position).getRemark()))) {
				listItemView.tv_remarks_foods.setVisibility(View.VISIBLE);
				listItemView.tv_remarks_foods.setText("备注：" + listItems.get(position).getRemark());
			} else {
				listItemView.tv_remarks_foods.setVisibility(View.GONE);
			}

			// The row index is stored on the clickable view and read back in the click, giving the
			// remarks screen the position it must return.
			listItemView.ll_remarks_click.setTag(position);
			listItemView.ll_remarks_click.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mIntent = new Intent();
					// 得到点击item的tag，并且放到intent中
					int position = (int) v.getTag();

					mIntent.putExtra("remarksPosition", position);
					mIntent.putExtra("remarksForFood", listItems.get(position).getRemark());
					mIntent.setClass(ConfirmOrderMealAty.this, RemarksRorFoodsAty.class);
					// The reply comes back through onActivityResult with this request code.
					requestCode = 0;
					startActivityForResult(mIntent, requestCode);
				}
			});

			// The row's price cell shows the unit price; this line total only decides whether it
			// shows "0.00", which happens when the quantity or the price is zero or not parsable.
			double total_prices = 0;
			if (isNumeric(foods.getQty())) {
				double unit_price = 0;
				try {
					unit_price = Double.valueOf(foods.getPrice());
				} catch (Exception e) {
				}
				total_prices = Integer.valueOf(foods.getQty()) * unit_price;
			}

			if (total_prices == 0) {
				listItemView.confirm_meal_price.setText("0.00");
			} else {

				// A nonzero row price such as ".50" gets a leading "0", like the totals.
				if (listItemView.confirm_meal_price.getText().toString().startsWith(".")) {
					String ss2 = listItemView.confirm_meal_price.getText().toString();
					listItemView.confirm_meal_price.setText("0" + ss2);
				}
			}

			listItemView.confirm_meal_number.setText(foods.getQty());
			// Minus lowers this dish's quantity, resets both accumulators so the totals are summed
			// afresh, updates the bottom bar and redraws the list.
			listItemView.confirm_meal_less.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setQty(foods, "minus");
					total_number = 0;
					total_number2 = getTotalNumber();
					total_money = 0;
					total_money2 = getTotalMoney();
					confirm_dish_number.setText("" + total_number2);
					// A zero total is written as "0.00" directly instead of going through the
					// formatter.
					if (total_money2 > 0) {
						confirm_dish_price.setText("" + df.format(total_money2));
						if (confirm_dish_price.getText().toString().length() == 3) {
							String ss3 = confirm_dish_price.getText().toString();
							confirm_dish_price.setText("0" + ss3);
						}

					} else {
						confirm_dish_price.setText("0.00");
					}

					notifyDataSetChanged();

				}
			});

			listItemView.confirm_meal_add.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setQty(foods, "add");
					total_number = 0;
					total_number2 = getTotalNumber();
					total_money = 0;
					total_money2 = getTotalMoney();
					confirm_dish_number.setText("" + total_number2);

					// Example: a single 0.8 dish formats to ".80", which is padded to "0.80"; 12.5
					// formats to "12.50" and is left alone.
					confirm_dish_price.setText("" + df.format(total_money2));
					if (confirm_dish_price.getText().toString().length() == 3) {
						String ss4 = confirm_dish_price.getText().toString();
						confirm_dish_price.setText("0" + ss4);
					}

					notifyDataSetChanged();
				}
			});

			return convertView;
		}

		public final class ListItemView {
			public LinearLayout ll_remarks_click;
			public TextView tv_remarks_foods;
			public TextView confirm_meal_name;
			public TextView confirm_meal_price;
			public TextView confirm_meal_number;
			public TextView confirm_number;
			public Button confirm_meal_less;
			public Button confirm_meal_add;
			public LinearLayout mPriceChangeLin;
		}

		private Context context;
		private Intent mIntent;
		private int requestCode;
		private int remarksPosition = -1;
		private String remarkText;

		/**
		 * Changes the quantity by one in the given direction and never lets it fall below zero:
		 * "1" minus gives "0", "0" minus gives "0". A non-digit quantity or an unknown flag sets
		 * it to "0".
		 */
		public void setQty(FoodByMenu foods, String flag) {
			String myQty = foods.getQty();
			if (isNumeric(myQty)) {
				int myQty_int = 0;
				if ("minus".equals(flag)) {
					myQty_int = Integer.parseInt(myQty) - 1;
				} else if ("add".equals(flag)) {
					myQty_int = Integer.parseInt(myQty) + 1;
				}
				if (myQty_int <= 0) {
					foods.setQty("0");
				} else {
					foods.setQty("" + myQty_int);
				}
			} else {

				foods.setQty("0");
			}
		}

		/**
		 * True only when the whole string is one or more ASCII digits, so "-1", "" and "2.5" are
		 * not numeric.
		 */
		public boolean isNumeric(String str) {
			Pattern pattern = Pattern.compile("[0-9]+");
			Matcher isNum = pattern.matcher(str);
			if (!isNum.matches()) {
				return false;
			}
			return true;
		}

		/**
		 * Positions outside the list, including the -1 default from onActivityResult, are ignored.
		 */
		public void setRemarkText(String remarkText, int remarksPosition) {
			if (remarksPosition >= 0 && remarksPosition < listItems.size()) {
				listItems.get(remarksPosition).setRemark(remarkText);
				this.notifyDataSetChanged();
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true consumes the down event, so the layout keeps getting the rest of the
		// gesture and the detector can report a fling.
		detector.onTouchEvent(event);
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Only a rightward move longer than FLING_MIN_DISTANCE counts; leftward or shorter flings
		// do nothing.
		if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE) {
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

	@Override
	protected void onDestroy() {
		confirm_dish_number = null;
		confirm_dish_price = null;
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Cancelled remarks screens change nothing; on success the note is written into the shared
		// list and the rows are redrawn.
		if (resultCode == RESULT_OK) {
			confirmOrderMealAdapter.setRemarkText(data.getStringExtra("remarksForfoods"), data.getIntExtra("remarksPosition", -1));
		}

	}
}

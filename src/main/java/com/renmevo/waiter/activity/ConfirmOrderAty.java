/*
 * Lets a waiter edit an existing order. It requests the shop's tables and the order's items,
 * merges repeated dishes and any dishes handed back from the menu screen, and lists them with add
 * and less buttons for counted foods or a weight dialog for weighed foods. It then posts the
 * edited order back. Requests are sent through requestData with a numeric code, and handleMsg
 * routes each reply to its parser by that same code. listConfirmOrder is the working list that the
 * adapter draws and updateRequest serializes. listConfirmOrder2 is the snapshot the weight dialog
 * reverts to, and the static total views are written by both the activity and its row adapter.
 */
package com.renmevo.waiter.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renmevo.waiter.R;
import com.renmevo.waiter.bean.AddFood;
import com.renmevo.waiter.bean.ChooseTable;
import com.renmevo.waiter.bean.Food;
import com.renmevo.waiter.bean.FoodByMenu;
import com.renmevo.waiter.bean.OrderDetail;
import com.renmevo.waiter.tools.JsonTools;
import com.renmevo.waiter.tools.SharedTools;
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
 * Listens for touches and gestures itself, so that a left-to-right fling on the on_touch area
 * closes the screen.
 */
public class ConfirmOrderAty extends BaseAty implements OnTouchListener,
		OnGestureListener {
	
	private Context context;
	// 确认订单
	private TextView confirm_order_date, confirm_order_name,
			confirm_order_phone, confirm_order_amount, confirm_order_payway,
			detail_remark, dishes_name, dishes_amount, dishes_price;
	/**
	 * Static so the inner row adapter's click handlers can rewrite the totals; onDestroy sets both
	 * back to null.
	 */
	public static TextView totalamount, totalprice;
	private TextView tablenumber, table_number;
	private ListView confirm_list, table_no_list;
	private View footerView;
	private ScrollView scrollView;
	private ConfirmOrderAdapter confirmOrderAdapter;
	/**
	 * Working rows of the order; parseConfirmOrderInfo replaces this list with a new one, so the
	 * adapter must be handed it again through setData.
	 */
	private List<OrderDetail> listConfirmOrder = new ArrayList<OrderDetail>();
	/**
	 * Per-index snapshot of the rows as first shown after merging; the weight dialog copies qty
	 * and subtotal back from it when an entry counts as empty or zero.
	 */
	private List<OrderDetail> listConfirmOrder2 = new ArrayList<OrderDetail>();
	private EditText confirm_order_remark;
	private Button confirm_order;
	/**
	 * Index of the row last tapped in the order list, passed on to the weight dialog.
	 */
	public int pos = 0;// 用来标示请求某一项的位置
	/**
	 * 0 keeps the order's table; 1, set when a table is picked in the dialog, makes updateRequest
	 * append table_id to the update address.
	 */
	public int change_tag = 0;
	/**
	 * Replaced as a whole by parseManageTableInfo; a table dialog opened before that reply is
	 * parsed shows no rows.
	 */
	private List<ChooseTable> listChooseTable = new ArrayList<ChooseTable>();// 这里的集合是弹出框的，不是列表的
	private LinearLayout change_table_no;
	/**
	 * Starts as the order's table from the intent and is overwritten when another table is picked.
	 */
	private String table_id;
	private String table_numberString;
	/**
	 * Dishes passed in under the intent extra listAddFoods; when present they are appended to the
	 * order's rows and merged with matching foods.
	 */
	private List<FoodByMenu> listAddFoods;
	private List<AddFood> listAdd = new ArrayList<AddFood>();
	/**
	 * "#.00" writes no digit before the point when the integer part is zero, so 0.5 formats as
	 * ".50"; the length-3 checks below prepend "0" to give "0.50".
	 */
	private DecimalFormat df = new DecimalFormat("#.00");
	private Button add_order, sure;
	private LinearLayout on_touch;
	private LinearLayout l_pay_way, linearLayout1, linearLayout2, linearLayout3;

	private EditText edit_weigh;
	/**
	 * Running sum of row subtotals built in parseConfirmOrderInfo and shown as the total price.
	 */
	private double my_totalprice;
	
	private TextView weigh,t1,t2,t3;
	/**
	 * Read from the intent only when intent_tag is 0.
	 */
	private int position;
	/**
	 * Picks which broadcast parseModify sends after a successful update: 0 and 2 send
	 * EatingOrderFinish1, 1 sends OrderFinish1; parseConfirmOrderInfo forces it to 1 when dishes
	 * were handed in.
	 */
	private int  intent_tag;
	/**
	 * Fires the table-list request, builds the views, then fires the order-detail request; the
	 * adapter starts on the still-empty list and is given the parsed rows by
	 * parseConfirmOrderInfo.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.aty_confirm_order);
		context = this;
		getTableNumberList();
		initView();
		// The launching intent must carry extras; a missing intent_tag reads as 0 through
		// Bundle.getInt's default.
		intent_tag = getIntent().getExtras().getInt("intent_tag");
		if (intent_tag==0) {
			 position  = getIntent().getExtras().getInt("position");
		}
		getListData();
		confirmOrderAdapter = new ConfirmOrderAdapter(this, listConfirmOrder);
		confirm_list.setAdapter(confirmOrderAdapter);
		Utility.setListViewHeightBasedOnChildren(confirm_list);
	}

	// 手势滑动
	private int FLING_MIN_DISTANCE = 110;
	/**
	 * The activity serves as the detector's listener, and FLING_MIN_DISTANCE is the horizontal
	 * travel in pixels that onFling requires before it closes the screen.
	 */
	private GestureDetector detector = new GestureDetector(this);

	/**
	 * Wires the views and fills them from the intent extras order_detail_table_no,
	 * order_detail_remark, order_detail_amount and order_detail_table_id.
	 */
	private void initView() {
		l_pay_way = (LinearLayout) findViewById(R.id.l_pay_way);
		on_touch = (LinearLayout) findViewById(R.id.on_touch);
		on_touch.setOnTouchListener(this);

		// 总数
		totalamount = (TextView) findViewById(R.id.amount);
		// 总价
		totalprice = (TextView) findViewById(R.id.price);

		// 桌号
		table_number = (TextView) findViewById(R.id.table_number);
		// Kept in a field because the add-dishes button passes it on to the menu screen.
		table_numberString = getIntent().getExtras().getString("order_detail_table_no");
		table_number.setText(table_numberString);

		// 列表数据
		confirm_list = (ListView) findViewById(R.id.confirm_list);
		// 订单备注
		footerView = View.inflate(this, R.layout.remarks_for_order, null);
		// The order remark lives in a list footer, so it scrolls with the dishes and sits at
		// position listConfirmOrder.size(), the one row the item click handler skips.
		confirm_order_remark = (EditText) footerView
				.findViewById(R.id.et_remarks_forOrder);

		// 备注的内容
		confirm_order_remark.setText(getIntent().getExtras().getString("order_detail_remark"));
		// Added before onCreate calls setAdapter, because older platform versions only accept
		// footers added before the adapter is set.
		confirm_list.addFooterView(footerView);

		// 修改选择桌号
		change_table_no = (LinearLayout) findViewById(R.id.change_table_no);
		
		// Disables the over-scroll glow on the list.
		confirm_list.setOverScrollMode(View.OVER_SCROLL_NEVER);
		confirm_list.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				pos = position;
				// Only weigh-type foods ("1") open the weight dialog. Counted foods are changed
				// with the row's add and less buttons, and the remark footer row has no food.
				if (position < listConfirmOrder.size() && "1".equals(listConfirmOrder
						.get(position).getFood().getWeigh())) {
					showEditWeighDialog(pos);
				}
			}
		});

		// Shows the amount from the intent until parseConfirmOrderInfo writes the recalculated
		// total.
		totalprice.setText(getIntent().getExtras().getString("order_detail_amount"));
		// Initial table id; the table dialog may replace it before the update is sent.
		table_id = getIntent().getExtras().getString("order_detail_table_id");

		// 确认订单的两个按钮
		add_order = (Button) findViewById(R.id.add_order);
		confirm_order = (Button) findViewById(R.id.confirm_order);

		// Registers the four views so that their clicks reach onClick below; on_touch has no case
		// there and falls to default.
		setOnclick(confirm_order, change_table_no, on_touch, add_order);

		setTitle("修改订单");
	}

	// 实现菜品数量为多个的小计和总价的费用
	private void calculateTotalPrice() {
		// Adds the subtotal strings of every row and writes the sum to totalprice; each subtotal
		// must parse as a double. Example: "12.50" + "0.50" gives 13.0, shown as "13.00", and a
		// sum of 0 formats as ".00" and is padded to "0.00".
		double total_price1 = 0.0;
		for (int i = 0; i < listConfirmOrder.size(); i++) {
			String total_price2 = listConfirmOrder.get(i).getSubtotal();
			Double total_price3 = Double.parseDouble(total_price2);
			total_price1 = total_price1 + total_price3;
		}
		String total_price4 = df.format(total_price1);
		if (total_price4.length() == 3) {
			total_price4 = "0" + total_price4;
		}
		totalprice.setText(total_price4);
	}

	// 菜品小计
	private void calculateSubTotal(int position) {
		// Recomputes one row's subtotal as qty times food price. Example: qty "0.2" at price "2"
		// gives 0.4, which formats as ".40" and is stored as "0.40"; both strings must parse as
		// doubles.
		Double sub_total1 = 0.0;
		String qty1 = listConfirmOrder.get(position).getQty();
		String price1 = listConfirmOrder.get(position).getFood().getPrice();
		Double qty2 = Double.parseDouble(qty1);
		Double price2 = Double.parseDouble(price1);
		Double sub_total2 = qty2 * price2;

		String sub_total3 = df.format(sub_total2);
		if (sub_total3.length() == 3) {
			sub_total3 = "0" + sub_total3;
		}
		listConfirmOrder.get(position).setSubtotal(sub_total3);
	}

	/**
	 * Opens a dialog for typing the weight of a weighed food at row position. The confirm handler
	 * normalises the text into a qty string, then either stores it with weighed "1" and recomputes
	 * the subtotal and total, or restores the row from listConfirmOrder2 with weighed "0". Each
	 * path dismisses the dialog, refreshes the adapter, clears the remark focus and hides the
	 * keyboard.
	 */
	private void showEditWeighDialog(final int position) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = View.inflate(this, R.layout.edit_weigh_dialog, null);
		final EditText edit_weigh = (EditText) view
				.findViewById(R.id.edit_weigh);
		Button sure = (Button) view.findViewById(R.id.sure);
		Button cancel = (Button) view.findViewById(R.id.cancel);
		builder.setView(view);
		final AlertDialog alertDialog = builder.create();

		// 确定
		sure.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String text = edit_weigh.getText().toString();
				// Empty input reverts the row to the values it was first shown with.
				if (text.length() == 0) {
					alertDialog.dismiss();
					listConfirmOrder.get(position).setWeighed("0");
					listConfirmOrder.get(position).setQty(
							listConfirmOrder2.get(position).getQty());
					listConfirmOrder.get(position).setSubtotal(
							listConfirmOrder2.get(position).getSubtotal());
					calculateTotalPrice();
					confirmOrderAdapter.setData(listConfirmOrder);
					confirmOrderAdapter.notifyDataSetChanged();

					// 清除listview焦点，隐藏软键盘

					confirm_order_remark.clearFocus();

					InputMethodManager imm = (InputMethodManager) getSystemService(ConfirmOrderAty.this.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				} else if (text.length() == 1) {
					// A single "0" or "." records an explicit zero weight: weighed "1", qty "0"
					// and subtotal "0.00", rather than reverting. Any other single character, such
					// as "3", is stored as the qty.
					if (text.equals("0") || text.equals(".")) {
						alertDialog.dismiss();
						listConfirmOrder.get(position).setWeighed("1");
						listConfirmOrder.get(position).setQty("0");
						listConfirmOrder.get(position).setSubtotal("0.00");

						calculateTotalPrice();
						confirmOrderAdapter.setData(listConfirmOrder);
						confirmOrderAdapter.notifyDataSetChanged();

						// 清除listview焦点，隐藏软键盘
						confirm_order_remark.clearFocus();
						InputMethodManager imm = (InputMethodManager) getSystemService(ConfirmOrderAty.this.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					} else {
						alertDialog.dismiss();
						listConfirmOrder.get(position).setWeighed("1");
						listConfirmOrder.get(position).setQty(text);

						calculateSubTotal(position);
						calculateTotalPrice();
						confirmOrderAdapter.setData(listConfirmOrder);
						confirmOrderAdapter.notifyDataSetChanged();
						// 清除listview焦点，隐藏软键盘
						confirm_order_remark.clearFocus();
						InputMethodManager imm = (InputMethodManager) getSystemService(ConfirmOrderAty.this.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					}
				} else if (text.contains(".")) {
					// Exactly one decimal point; text with two or more points is reverted in the
					// last else of this block.
					if (counter(text, ".") == 1) {
						// Input such as ".5" that begins with the point; the checks below look at
						// the digits after it, and a "0" is prepended to the result.
						if (text.substring(0, 1).equals(".")) {
							int m = 0;
							// At most four digits after the point are kept: ".12345" is cut to
							// ".1234".
							if (text.length() > 5) {
								String text2 = text.substring(0, 5);
								String text3 = null;
								for (int i = 1; i < text2.length(); i++) {
									if (text2.substring(i, i + 1).equals("0")) {
										m = m + 1;
									}
								}
								// Every digit after the point is zero, as in ".0000", so the
								// weight counts as empty and the row reverts.
								if (m == text2.length() - 1) {
									alertDialog.dismiss();
									listConfirmOrder.get(position).setWeighed(
											"0");
									listConfirmOrder
											.get(position)
											.setQty(
													listConfirmOrder2
															.get(position)
															.getQty());
									listConfirmOrder
											.get(position)
											.setSubtotal(
													listConfirmOrder2.get(
															position)
															.getSubtotal());
									calculateTotalPrice();
									confirmOrderAdapter
											.setData(listConfirmOrder);
									confirmOrderAdapter
											.notifyDataSetChanged();

									// 清除listview焦点，隐藏软键盘
									confirm_order_remark.clearFocus();
									InputMethodManager imm = (InputMethodManager) getSystemService(ConfirmOrderAty.this.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(
											v.getWindowToken(), 0);
								} else {
									// Drops up to three trailing zeros and then stores "0" plus
									// the rest. Example: ".1200" becomes ".120", then ".12",
									// giving qty "0.12".
									if (text2
											.substring(text2.length() - 1,
													text2.length()).equals("0")) {
										text3 = text2.substring(0,
												text2.length() - 1);
										if (text3
												.substring(
														text3.length() - 1,
														text3.length())
												.equals("0")) {
											text3 = text2.substring(0,
													text2.length() - 2);
											if (text3
													.substring(
															text3.length() - 1,
															text3.length())
													.equals("0")) {
												text3 = text2.substring(0,
														text2.length() - 3);
											}
										}
									} else {
										text3 = text2;
									}
									alertDialog.dismiss();
									listConfirmOrder.get(position).setWeighed(
											"1");
									listConfirmOrder.get(position).setQty(
											"0" + text3);

									calculateSubTotal(position);
									calculateTotalPrice();
									confirmOrderAdapter
											.setData(listConfirmOrder);
									confirmOrderAdapter
											.notifyDataSetChanged();

									// 清除listview焦点，隐藏软键盘
									confirm_order_remark.clearFocus();
									InputMethodManager imm = (InputMethodManager) getSystemService(ConfirmOrderAty.this.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(
											v.getWindowToken(), 0);
								}
							} else {
								// Same zero test and trailing-zero trimming for inputs of five or
								// fewer characters. Example: ".00" reverts, and ".500" becomes
								// ".5", stored as "0.5".
								for (int i = 1; i < text.length(); i++) {
									if (text.substring(i, i + 1).equals("0")) {
										m = m + 1;
									}
								}
								if (m == text.length() - 1) {
									alertDialog.dismiss();
									listConfirmOrder.get(position).setWeighed(
											"0");
									listConfirmOrder.get(position).setQty(
											listConfirmOrder2.get(position)
													.getQty());
									listConfirmOrder.get(position).setSubtotal(
											listConfirmOrder2.get(position)
													.getSubtotal());
									calculateTotalPrice();
									confirmOrderAdapter
											.setData(listConfirmOrder);
									confirmOrderAdapter
											.notifyDataSetChanged();

									// 清除listview焦点，隐藏软键盘
									confirm_order_remark.clearFocus();
									InputMethodManager imm = (InputMethodManager) getSystemService(ConfirmOrderAty.this.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(
											v.getWindowToken(), 0);
								} else {
									String text3 = null;
									if (text.substring(text.length() - 1,
											text.length()).equals("0")) {
										text3 = text
												.substring(0, text.length() - 1);
										if (text3
												.substring(
														text3.length() - 1,
														text3.length())
												.equals("0")) {
											text3 = text.substring(0,
													text.length() - 2);
											if (text3
													.substring(
															text3.length() - 1,
															text3.length())
													.equals("0")) {
												text3 = text.substring(0,
														text.length() - 3);
											}
										}
									} else {
										text3 = text;
									}
									alertDialog.dismiss();
									listConfirmOrder.get(position).setWeighed(
											"1");
									listConfirmOrder.get(position).setQty(
											"0" + text3);

									calculateSubTotal(position);
									calculateTotalPrice();
									confirmOrderAdapter
											.setData(listConfirmOrder);
									confirmOrderAdapter
											.notifyDataSetChanged();

									// 清除listview焦点，隐藏软键盘
									confirm_order_remark.clearFocus();
									InputMethodManager imm = (InputMethodManager) getSystemService(ConfirmOrderAty.this.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(
											v.getWindowToken(), 0);
								}
							}
						} else {
							// Input ending in the point, such as "12." or "012.": the part before
							// the point is used as a whole number.
							if (text.substring(text.length() - 1,
									text.length()).equals(".")) {
								String text2 = text.substring(0,
										text.length() - 1);
								int k = 0;
								for (int j = 0; j < text2.length(); j++) {
									if (text2.substring(j, j + 1).equals("0")) {
										k = k + 1;
									}
								}
								// Only zeros before the point, as in "00.", so the row reverts.
								if (k == text2.length()) {
									alertDialog.dismiss();
									listConfirmOrder.get(position).setWeighed(
											"0");
									listConfirmOrder.get(position).setQty(
											listConfirmOrder2.get(position)
													.getQty());
									listConfirmOrder.get(position).setSubtotal(
											listConfirmOrder2.get(position)
													.getSubtotal());
									calculateTotalPrice();
									confirmOrderAdapter
											.setData(listConfirmOrder);
									confirmOrderAdapter
											.notifyDataSetChanged();

									// 清除listview焦点，隐藏软键盘
									confirm_order_remark.clearFocus();
									InputMethodManager imm = (InputMethodManager) getSystemService(ConfirmOrderAty.this.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(
											v.getWindowToken(), 0);
								} else {
									// Leading zeros are stripped: "012." gives qty "12".
									if (text2.substring(0, 1).equals("0")) {
										String text3 = text.substring(0,
												text.length() - 1);
										text3 = text3.replaceAll("^0*", "");
										alertDialog.dismiss();
										listConfirmOrder.get(position).setWeighed(
												"1");
										listConfirmOrder.get(position).setQty(
												text3);

										calculateSubTotal(position);
										calculateTotalPrice();
										confirmOrderAdapter
												.setData(listConfirmOrder);
										confirmOrderAdapter
												.notifyDataSetChanged();

										// 清除listview焦点，隐藏软键盘
										confirm_order_remark.clearFocus();
										InputMethodManager imm = (InputMethodManager) getSystemService(ConfirmOrderAty.this.INPUT_METHOD_SERVICE);
										imm.hideSoftInputFromWindow(
												v.getWindowToken(), 0);
									} else {
										// No leading zero: "12." gives qty "12".
										String text3 = null;
										text3 = text.substring(0,
												text.length() - 1);
										alertDialog.dismiss();
										listConfirmOrder.get(position).setWeighed(
												"1");
										listConfirmOrder.get(position).setQty(
												text3);

										calculateSubTotal(position);
										calculateTotalPrice();
										confirmOrderAdapter
												.setData(listConfirmOrder);
										confirmOrderAdapter
												.notifyDataSetChanged();

										// 清除listview焦点，隐藏软键盘
										confirm_order_remark.clearFocus();
										InputMethodManager imm = (InputMethodManager) getSystemService(ConfirmOrderAty.this.INPUT_METHOD_SERVICE);
										imm.hideSoftInputFromWindow(
												v.getWindowToken(), 0);
									}
								}
							} else {
								// Input of the form "0.xxx"; because text ending in the point was
								// handled above, this input is always longer than two characters.
								if (text.substring(0, 1).equals("0")
										&& text.substring(1, 2).equals(".")) {
									if (text.length() > 2) {
										// Keeps "0." plus four decimals: "0.123456" is cut to
										// "0.1234".
										if (text.length() > 6) {
											// Trailing zeros are cut back one at a time. Example:
											// "0.0000" goes to "0.000", "0.00", "0.0", then the
											// fivefold cut gives "0".
											String text2 = text.substring(0, 6);
											String text3 = null;
											if (text2
													.substring(
															text2.length() - 1,
															text2.length())
													.equals("0")) {
												text3 = text2.substring(0,
														text2.length() - 1);
												if (text3
														.substring(
																text3.length() - 1,
																text3.length())
														.equals("0")) {
													text3 = text2.substring(0,
															text2.length() - 2);
													if (text3
															.substring(
																	text3.length() - 1,
																	text3.length())
															.equals("0")) {
														text3 = text2
																.substring(
																		0,
																		text2.length() - 3);
														if (text3
																.substring(
																		text3.length() - 1,
																		text3.length())
																.equals("0")) {
															text3 = text2
																	.substring(
																			0,
																			text2.length() - 5);
															if (text3
																	.contains(".")) {
																text3 = text3
																		.replace(
																				".",
																				"");
															}
														}
													}
												}
											} else {
												text3 = text2;
											}
											// A leftover trailing point is dropped. Example:
											// "0.00" trims to "0." and then "0".
											if (text3
													.substring(
															text3.length() - 1,
															text3.length())
													.equals(".")) {
												text3 = text3.substring(0,
														text3.length() - 1);
											}
											// A value that trims to "0" reverts the row instead of
											// recording a zero weight.
											if (text3.equals("0")) {
												alertDialog.dismiss();
												listConfirmOrder.get(position)
														.setWeighed("0");
												listConfirmOrder
														.get(position)
														.setQty(
																listConfirmOrder2
																		.get(position)
																		.getQty());
												listConfirmOrder
														.get(position)
														.setSubtotal(
																listConfirmOrder2
																		.get(
																				position)
																		.getSubtotal());
												calculateTotalPrice();
												confirmOrderAdapter
														.setData(listConfirmOrder);
												confirmOrderAdapter
														.notifyDataSetChanged();

												// 清除listview焦点，隐藏软键盘
												confirm_order_remark
														.clearFocus();
												InputMethodManager imm = (InputMethodManager) getSystemService(ConfirmOrderAty.this.INPUT_METHOD_SERVICE);
												imm.hideSoftInputFromWindow(
														v.getWindowToken(), 0);
											} else {
												alertDialog.dismiss();
												listConfirmOrder.get(position)
														.setWeighed("1");
												listConfirmOrder.get(position)
														.setQty(text3);

												calculateSubTotal(position);
												calculateTotalPrice();
												confirmOrderAdapter
														.setData(listConfirmOrder);
												confirmOrderAdapter
														.notifyDataSetChanged();

												// 清除listview焦点，隐藏软键盘
												confirm_order_remark
														.clearFocus();
												InputMethodManager imm = (InputMethodManager) getSystemService(ConfirmOrderAty.this.INPUT_METHOD_SERVICE);
												imm.hideSoftInputFromWindow(
														v.getWindowToken(), 0);
											}
										} else {
											// Same trimming for "0.x" input of six characters or
											// fewer. Example: "0.50" becomes "0.5", stored with
											// weighed "1".
											String text2 = text;
											String text3 = null;
											if (text2
													.substring(
															text2.length() - 1,
															text2.length())
													.equals("0")) {
												text3 = text2.substring(0,
														text2.length() - 1);
												if (text3
														.substring(
																text3.length() - 1,
																text3.length())
														.equals("0")) {
													text3 = text2.substring(0,
															text2.length() - 2);
													if (text3
															.substring(
																	text3.length() - 1,
																	text3.length())
															.equals("0")) {
														text3 = text2
																.substring(
																		0,
																		text2.length() - 3);
														if (text3
																.substring(
																		text3.length() - 1,
																		text3.length())
																.equals("0")) {
															text3 = text2
																	.substring(
																			0,
																			text2.length() - 5);
															if (text3
																	.contains(".")) {
																text3 = text3
																		.replace(
																				".",
																				"");
															}
														}
													}
												}
											} else {
												text3 = text2;
											}
											if (text3
													.substring(
															text3.length() - 1,
															text3.length())
													.equals(".")) {
												text3 = text3.substring(0,
														text3.length() - 1);
											}
											if (text3.equals("0")) {
												alertDialog.dismiss();
												listConfirmOrder.get(position)
														.setWeighed("0");
												listConfirmOrder
														.get(position)
														.setQty(
																listConfirmOrder2
																		.get(position)
																		.getQty());
												listConfirmOrder
														.get(position)
														.setSubtotal(
																listConfirmOrder2
																		.get(
																				position)
																		.getSubtotal());
												calculateTotalPrice();
												confirmOrderAdapter
														.setData(listConfirmOrder);
												confirmOrderAdapter
														.notifyDataSetChanged();

												// 清除listview焦点，隐藏软键盘
												confirm_order_remark
														.clearFocus();

												InputMethodManager imm = (InputMethodManager) getSystemService(ConfirmOrderAty.this.INPUT_METHOD_SERVICE);
												imm.hideSoftInputFromWindow(
														v.getWindowToken(), 0);
											} else {
												alertDialog.dismiss();
												listConfirmOrder.get(position)
														.setWeighed("1");
												listConfirmOrder.get(position)
														.setQty(text3);

												calculateSubTotal(position);
												calculateTotalPrice();
												confirmOrderAdapter
														.setData(listConfirmOrder);
												confirmOrderAdapter
														.notifyDataSetChanged();

												// 清除listview焦点，隐藏软键盘
												confirm_order_remark
														.clearFocus();
												InputMethodManager imm = (InputMethodManager) getSystemService(ConfirmOrderAty.this.INPUT_METHOD_SERVICE);
												imm.hideSoftInputFromWindow(
														v.getWindowToken(), 0);
											}
										}
									} else {
										alertDialog.dismiss();
										listConfirmOrder.get(position).setWeighed(
												"0");
										listConfirmOrder.get(position).setQty(
												listConfirmOrder2.get(position)
														.getQty());
										listConfirmOrder.get(position).setSubtotal(
												listConfirmOrder2.get(position)
														.getSubtotal());
										confirmOrderAdapter
												.setData(listConfirmOrder);
										confirmOrderAdapter
												.notifyDataSetChanged();

										// 清除listview焦点，隐藏软键盘
										confirm_order_remark.clearFocus();
										InputMethodManager imm = (InputMethodManager) getSystemService(ConfirmOrderAty.this.INPUT_METHOD_SERVICE);
										imm.hideSoftInputFromWindow(
												v.getWindowToken(), 0);
									}
								} else {
									// A point in the middle after a non-zero digit or several
									// zeros, as in "12.500" or "00.5".
									int i = text.indexOf(".");
									String text2;
									String text3;
									// Keeps at most four digits after the point: "12.345678"
									// becomes "12.3456".
									if (text.length() > i + 5) {
										text2 = text.substring(0, i + 5);
									} else {
										text2 = text;
									}
									// One zero stays before the dot: "00.00" becomes "0.00", then "0".
									if (text2.substring(0, 1).equals("0")) {
										text2 = text2.replaceAll("^0+(?=[0-9])", "");
									}
									// Trailing zeros and a bare point are trimmed as above.
									// Example: "12.500" becomes "12.5", and "10.0000" becomes
									// "10".
									if (text2
											.substring(text2.length() - 1,
													text2.length()).equals("0")) {
										text3 = text2.substring(0,
												text2.length() - 1);
										if (text3
												.substring(
														text3.length() - 1,
														text3.length())
												.equals("0")) {
											text3 = text2.substring(0,
													text2.length() - 2);
											if (text3
													.substring(
															text3.length() - 1,
															text3.length())
													.equals("0")) {
												text3 = text2.substring(0,
														text2.length() - 3);
												if (text3
														.substring(
																text3.length() - 1,
																text3.length())
														.equals("0")) {
													text3 = text2.substring(0,
															text2.length() - 5);
													if (text3.contains(".")) {
														text3 = text3.replace(
																".", "");
													}
												}
											}
										}
									} else {
										text3 = text2;
									}
									if (text3
											.substring(text3.length() - 1,
													text3.length()).equals(".")) {
										text3 = text3.substring(0,
												text3.length() - 1);
									}
									// Unlike the "0.x" branch, a value that trims to "0" is stored
									// as a zero weight here and is not reverted.
									alertDialog.dismiss();
									listConfirmOrder.get(position).setWeighed(
											"1");
									listConfirmOrder.get(position).setQty(text3);

									calculateSubTotal(position);
									calculateTotalPrice();
									confirmOrderAdapter
											.setData(listConfirmOrder);
									confirmOrderAdapter
											.notifyDataSetChanged();

									// 清除listview焦点，隐藏软键盘
									confirm_order_remark.clearFocus();
									InputMethodManager imm = (InputMethodManager) getSystemService(ConfirmOrderAty.this.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(
											v.getWindowToken(), 0);
								}
							}
						}
					} else {
						// Two or more points, as in "1.2.3", cannot be a weight, so the row
						// reverts.
						alertDialog.dismiss();
						listConfirmOrder.get(position).setWeighed("0");
						listConfirmOrder.get(position).setQty(
								listConfirmOrder2.get(position).getQty());
						listConfirmOrder.get(position).setSubtotal(
								listConfirmOrder2.get(position).getSubtotal());
						calculateTotalPrice();
						confirmOrderAdapter.setData(listConfirmOrder);
						confirmOrderAdapter.notifyDataSetChanged();

						// 清除listview焦点，隐藏软键盘
						confirm_order_remark.clearFocus();
						InputMethodManager imm = (InputMethodManager) getSystemService(ConfirmOrderAty.this.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					}
				} else {
					// Whole numbers of two or more digits: leading zeros are stripped, and all
					// zeros become "0". Example: "007" gives qty "7", and "00" gives qty "0" with
					// weighed "1".
					if (text.substring(0, 1).equals("0")) {
						String text2 = text;
						text2 = text2.replaceAll("^0*", "");
						// replaceAll on "00" leaves an empty string, and qty "0" is stored in its
						// place.
						if ("".equals(text2)) {
							text2 = "0";
						}

						alertDialog.dismiss();
						listConfirmOrder.get(position).setWeighed("1");
						listConfirmOrder.get(position).setQty(text2);

						calculateSubTotal(position);
						calculateTotalPrice();
						confirmOrderAdapter.setData(listConfirmOrder);
						confirmOrderAdapter.notifyDataSetChanged();
						// 清除listview焦点，隐藏软键盘
						confirm_order_remark.clearFocus();
						InputMethodManager imm = (InputMethodManager) getSystemService(ConfirmOrderAty.this.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					} else {
						alertDialog.dismiss();
						listConfirmOrder.get(position).setWeighed("1");
						listConfirmOrder.get(position).setQty(text);

						calculateSubTotal(position);
						calculateTotalPrice();
						confirmOrderAdapter.setData(listConfirmOrder);
						confirmOrderAdapter.notifyDataSetChanged();
						// 清除listview焦点，隐藏软键盘
						confirm_order_remark.clearFocus();
						InputMethodManager imm = (InputMethodManager) getSystemService(ConfirmOrderAty.this.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					}
				}
			}
		});

		// 取消
		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				// 隐藏软键盘
				InputMethodManager imm = (InputMethodManager) getSystemService(ConfirmOrderAty.this.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

			}
		});
		// 让控件获取焦点
		edit_weigh.requestFocus();

		// 设置对软键盘的监听反馈
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				InputMethodManager imm = (InputMethodManager) ConfirmOrderAty.this
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				// Shown from onShow because the dialog window exists by then.
				imm.showSoftInput(edit_weigh, InputMethodManager.SHOW_IMPLICIT);
			}
		});
		// 取消FLAG_ALT_FOCUSABLE_IM
		alertDialog.getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		// The listeners and the window flag are all set before the dialog is shown, so the
		// keyboard can open for the weight field on the first showing.
		alertDialog.show();
	}

	/**
	 * Counts the positions where s2 begins by sliding one character at a time, so overlapping
	 * matches also count. Example: counter("1.2.3", ".") returns 2, and a null s1 returns 0.
	 */
	public int counter(String s1, String s2) {
		int count = 0;
		String tmp = s1;
		while (tmp != null && tmp.length() >= s2.length()) {
			if (tmp.indexOf(s2) == 0)
				count++;
			tmp = tmp.substring(1);
		}
		return count;
	}

	// 收到选择的桌号
	private void getTableNumberList() {
		// Requests the shop's tables under code 7001; handleMsg passes the reply to
		// parseManageTableInfo.
		Log.d("asker", "---------get TableList-----");
		Map<String, String> params = new HashMap<String, String>();
		params.put("shop_id", SharedTools.getShopId(getApplicationContext()));
		requestData(7001, GET,
				"https://api.waiter-backend.example/appapi/shop/getTableList", params);
	}

	// 获取确认订单信息
	private void getListData() {
		// Requests the order's items under code 3002 for the order id in the intent; the reply
		// goes to parseConfirmOrderInfo.
		Log.d("asker", "ConfirmOrderList-----");
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", SharedTools.getToken(getApplicationContext()));
		params.put("waiter", "1");
		params.put("order_id", getIntent().getExtras().getString("order_detail_id"));
		requestData(3002, GET,
				"https://api.waiter-backend.example/shopapi/order/getOrderDetailByID",
				params);
	}

	// 修改订单
	private void updateRequest() throws JSONException {
		// Serializes the edited order and posts it under code 3004, and parseModify handles the
		// reply.
		Log.d("asker", "Update-----");
		JSONArray updates = new JSONArray();
		JSONObject remark = new JSONObject();
		for (int i = 0; i < listConfirmOrder.size(); i++) {
			// Each row becomes an entry in updates with name, id and qty; the weighed flag is sent
			// only for weighed foods.
			JSONObject food = new JSONObject();
			food.put("food_name", listConfirmOrder.get(i).getFood()
					.getFood_name());
			food.put("food_id", listConfirmOrder.get(i).getFood().getId());
			food.put("qty", listConfirmOrder.get(i).getQty());
			if (listConfirmOrder.get(i).getFood().getWeigh().equals("1")) {
				food.put("weighed", listConfirmOrder.get(i).getWeighed());
			}
			updates.put(food);
			// Per-dish remarks are keyed by food id, so rows that share an id share one remark;
			// the merging in parseConfirmOrderInfo leaves one row per id.
			remark.put(listConfirmOrder.get(i).getFood().getId(),
					listConfirmOrder.get(i).getRemark());
		}

		JSONObject order_info = new JSONObject();
		order_info.put("remarks", remark);
		order_info.put("remark", confirm_order_remark.getText().toString());
		order_info.put("updates", updates);

		Log.d("asker", "order!!!" + order_info.toString());

		Map<String, String> params = new HashMap<String, String>();
		// The whole order travels as a single JSON string in the form field "order".
		params.put("order", order_info.toString());
		Log.d("asker", "params!!! " + params);

		// The order id and token go into the update address. When a table was picked, change_tag 1
		// also appends the chosen table_id, which moves the order to that table.
		if (change_tag == 0) {
			requestData(3004, POST,
					"https://api.waiter-backend.example/shopapi/waiterorder/update/id/"
							+ getIntent().getExtras().getString("order_detail_id") + "/token/"
							+ SharedTools.getToken(getApplicationContext()),
					params);
		} else if (change_tag == 1) {

			requestData(3004, POST,
					"https://api.waiter-backend.example/shopapi/waiterorder/update/id/"
							+ getIntent().getExtras().getString("order_detail_id") + "/token/"
							+ SharedTools.getToken(getApplicationContext())
							+ "/table_id/" + table_id, params);
		}
	}

	/**
	 * Routes the clicks of the views registered in initView and of title_back.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		case R.id.change_table_no:

			showChooseTableNumberDialog();

			break;
		case R.id.add_order:
			// Opens OrderMealAty for the same table. With order_add_dish "1" the dishes picked there
			// come back to this order in a new edit screen, which clears this one and the menu
			// screens above it (FLAG_ACTIVITY_CLEAR_TOP).
			Intent in = new Intent(getApplicationContext(),
					OrderMealAty.class);
			in.putExtra("table_id", table_id);
			in.putExtra("table_no", table_numberString);
			in.putExtra("isFirstAddFood", "isFirstAddFood");
			in.putExtra("order_add_dish", "1");
			in.putExtra("confirm_order_id", getIntent().getExtras().getString("order_detail_id"));
			in.putExtra("confirm_order_table_number", table_numberString);
			in.putExtra("confirm_order_remark", confirm_order_remark.getText().toString());
			startActivity(in);
			break;
		case R.id.confirm_order:
			// 修改订单
			try {
				// A JSONException while building the body is only logged, so no update is sent and
				// the screen stays open.
				updateRequest();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Shows the tables parsed so far; picking one updates the shown table number and table_id and
	 * sets change_tag to 1, while cancel changes nothing.
	 */
	private void showChooseTableNumberDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = View.inflate(this, R.layout.choose_table_no, null);
		table_no_list = (ListView) view.findViewById(R.id.table_no_list);
		Button cancel = (Button) view.findViewById(R.id.cancel);

		// The adapter holds the list reference current at the moment the dialog opens.
		ChooseTableNoAdapter chooseTableNoAdapter = new ChooseTableNoAdapter(
				this, listChooseTable);
		chooseTableNoAdapter.setData(listChooseTable);
		table_no_list.setAdapter(chooseTableNoAdapter);

		builder.setView(view);
		final AlertDialog alertDialog = builder.create();

		table_no_list.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				table_number.setText(listChooseTable.get(position)
						.getTable_no());
				table_id = listChooseTable.get(position).getTable_id();
				alertDialog.dismiss();
				change_tag = 1;

			}
		});

		// 取消
		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				alertDialog.dismiss();

			}
		});

		alertDialog.show();
	}

	/**
	 * Takes the reply body from the message's "json" string and dispatches on msg.what, using the
	 * same codes that were passed to requestData.
	 */
	public void handleMsg(Message msg) {
		String json = msg.getData().getString("json");
		Log.d("asker", "确认订单json" + json);
		switch (msg.what) {
		case 3002:// 获取确认订单信息
			parseConfirmOrderInfo(json);
			break;
		case 3003:// 确认后，打印
			Log.d("asker", "print json" + json);
			parsePrint(json);
			break;
		case 3004:// 修改订单
			Log.d("asker", "order json" + json);
			parseModify(json);
			break;
		// 请求桌号数据
		case 7001:
			Log.d("asker", "table_no123" + json);
			parseManageTableInfo(json);
			break;
		}
	}

	// 桌号信息处理
	private void parseManageTableInfo(String json) {
		// Parsed only when JsonTools.stateJson accepts the reply; on a JSONException the previous
		// table list stays.
		if (JsonTools.stateJson(json, this)) {
			JSONObject obj;
			try {
				obj = new JSONObject(json);
				JSONArray chooseTables = obj.getJSONArray("tables");
				Gson gson = new Gson();
				listChooseTable = gson.fromJson(chooseTables.toString(),
						new TypeToken<List<ChooseTable>>() {
						}.getType());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			;
		}
	}

	// 打印
	private void parsePrint(String json) {
		if (JsonTools.stateJson(json, this)) {
		}
	}

	// 确认订单信息处理
	private void parseConfirmOrderInfo(String json) {

		// Builds the working list: parse the items, drop repeated food ids, append the dishes
		// handed in, merge rows that share an id, snapshot the result, and then compute the
		// totals.
		if (JsonTools.stateJson(json, this)) {
			JSONObject obj;
			try {
				Intent in = getIntent();
				// The dishes picked on the menu screen, present only when this screen was reopened
				// after adding dishes.
				listAddFoods = (List<FoodByMenu>) in
						.getSerializableExtra("listAddFoods");
				obj = new JSONObject(json);
				JSONArray orderdetailinfo = obj.getJSONArray("items");
				Gson gson = new Gson();
				listConfirmOrder = gson.fromJson(orderdetailinfo.toString(),
						new TypeToken<List<OrderDetail>>() {
						}.getType());

				// 去除集合中菜名相同项
				if (listConfirmOrder != null && listConfirmOrder.size() >= 2) {
					// Keeps only the first server row of each food id; the quantities of the later
					// rows are dropped, not added.
					removeDuplicate(listConfirmOrder);
				}
				if (listAddFoods != null) {
					// Having dishes handed in switches the success broadcast to OrderFinish1.
					intent_tag = 1;
					
					for (int i = 0; i < listAddFoods.size(); i++) {

						OrderDetail orderDetail = new OrderDetail();
						Food food = new Food();
						food.setFood_name(listAddFoods.get(i).getFood_name());
						food.setPrice(listAddFoods.get(i).getPrice());
						food.setId(listAddFoods.get(i).getId());
						food.setWeigh(listAddFoods.get(i).getWeigh());
						food.setUnit(listAddFoods.get(i).getUnit());
						orderDetail.setFood(food);
						orderDetail.setQty(listAddFoods.get(i).getQty());
						// The qty of an added dish must be a whole-number string; for example "2"
						// at price "12.5" gives "25.00".
						orderDetail
								.setSubtotal(df.format(Integer.parseInt(listAddFoods
												.get(i).getQty())
												* Double.parseDouble(listAddFoods
														.get(i).getPrice())));
						orderDetail.setWeighed("0");
						listConfirmOrder.add(orderDetail);
					}

				}
				// Merges each later row with the same food id into row i. Example: a server row of
				// qty "2" and an added row of qty "1" for the same food at price 10 become qty
				// "3.0" with subtotal "30.00".
				for (int i = 0; i < listConfirmOrder.size() - 1; i++) {
					for (int j = i + 1; j < listConfirmOrder.size(); j++) {

						// 第i个菜品的id求出与第j个菜品id相同的数量
						if (listConfirmOrder
								.get(i)
								.getFood()
								.getId()
								.equals(listConfirmOrder.get(j).getFood()
										.getId())) {
							String qty1 = listConfirmOrder.get(i).getQty();
							String qty2 = listConfirmOrder.get(j).getQty();
							Double qty3 = Double.parseDouble(qty1)
									+ Double.parseDouble(qty2);

							OrderDetail orderDetail = new OrderDetail();
							Food food = new Food();
							food.setFood_name(listConfirmOrder.get(i).getFood()
									.getFood_name());
							food.setPrice(listConfirmOrder.get(i).getFood()
									.getPrice());
							food.setId(listConfirmOrder.get(i).getFood().getId());
							food.setWeigh(listConfirmOrder.get(i).getFood()
									.getWeigh());
							food.setUnit(listConfirmOrder.get(i).getFood()
									.getUnit());
							orderDetail.setFood(food);
							// Adding the two quantities as doubles yields text such as "3.0"; the
							// adapter and the add and less buttons round it back to a whole
							// number.
							orderDetail.setQty(qty3 + "");

							// The merged row keeps row i's weighed flag, and a missing flag counts
							// as not weighed.
							if (listConfirmOrder.get(i).getWeighed() != null) {
								if (listConfirmOrder.get(i).getWeighed()
										.equals("0")) {
									orderDetail.setWeighed("0");
								} else {
									orderDetail.setWeighed("1");
								}
							} else {
								orderDetail.setWeighed("0");
							}

							orderDetail
									.setSubtotal(df.format(Double
													.parseDouble(listConfirmOrder
															.get(i)
															.getSubtotal())
													+ Double.parseDouble(listConfirmOrder
															.get(j)
															.getSubtotal())));

							listConfirmOrder.set(i, orderDetail);
							listConfirmOrder.remove(j);
							// The merged subtotal is replaced right away by qty times price from
							// calculateSubTotal.
							calculateSubTotal(i);// 重新计算合并后的小计

						}
					}
				}
				// A separate copy of the rows as first shown, index for index, so later edits to
				// listConfirmOrder leave listConfirmOrder2 holding the values the weigh dialog
				// reverts to.
				listConfirmOrder2 = gson.fromJson(gson.toJson(listConfirmOrder),
						new TypeToken<List<OrderDetail>>() {
						}.getType());
				calculateTotalPrice();
				Log.d("asker", "listConfirmOrder:" + listConfirmOrder);
				// 实现合并菜品数量和总的菜款数目
				int n = 0;
				// Item count for totalamount: each weighed food counts once whatever its weight,
				// and each counted food adds its qty rounded to a whole number. Example: a weighed
				// row and a counted row of qty "3.0" give 4.
				Double sum = 0.0;
				for (int i = 0; i < listConfirmOrder.size(); i++) {

					// Sums the subtotals, and this sum is what totalprice finally shows below.
					my_totalprice = my_totalprice
							+ Double.parseDouble(listConfirmOrder.get(i)
									.getSubtotal());
					if (listConfirmOrder.get(i).getFood().getWeigh()
							.equals("1")) {
						n = n + 1;
					} else {
						Double number1 = Double.parseDouble(listConfirmOrder
								.get(i).getQty());
						int number2 = Integer.parseInt(new DecimalFormat("0")
								.format(number1));
						n = n + number2;
					}
				}

				totalamount.setText("" + n);

				// Hands the new list object to the adapter; the adapter and listConfirmOrder then
				// share the same rows, so button edits in the rows show up in updateRequest.
				confirmOrderAdapter.setData(listConfirmOrder);
				totalprice.setText(df.format(my_totalprice));
				Utility.setListViewHeightBasedOnChildren(confirm_list); 

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	// 去除集合中重复的菜名和id
	public void removeDuplicate(List<OrderDetail> list) {
		// Walks j downward from the end, so removing list[j] does not move any index still to be
		// checked. Example: ids [A, B, A, A] become [A, B].
		for (int i = 0; i < list.size() - 1; i++) {
			for (int j = list.size() - 1; j > i; j--) {
				if (list.get(j).getFood().getId()
						.equals(list.get(i).getFood().getId())) {
					list.remove(j);
				}
			}
		}
	}

	private void sendPrintRequest() {
		// Confirms the order under code 3003; handleMsg passes the reply to parsePrint.
		Log.d("asker", "Print-----");
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", SharedTools.getToken(getApplicationContext()));
		params.put("waiter", "1");
		params.put("order_id", getIntent().getExtras().getString("order_detail_id"));
		params.put("confirmed", "1");
		requestData(3003, GET,
				"https://api.waiter-backend.example/shopapi/waiterorder/confirm", params);
	}

	// 确定修改订单操作
	private void parseModify(String json) {
		// When JsonTools.stateJson accepts the reply, a broadcast chosen by intent_tag is sent and
		// the screen closes; otherwise a short failure toast is shown and the screen stays.
		if (JsonTools.stateJson(json, this)) {

			// 修改后的销毁广播
			Intent intent = new Intent();
			// 判断进入确认订单的页面和用餐页面
			if (intent_tag == 1) {
				// Reached after dishes were added; carries the shown table number and total.
				intent.setAction("OrderFinish1");
				intent.putExtra("table_no", table_number.getText().toString());
				intent.putExtra("totalprice", totalprice.getText().toString());
				sendBroadcast(intent);

				finish();
			} else if (intent_tag == 0) {
				// Also carries table_id, which may be the table picked in the dialog.
				intent.putExtra("table_id", table_id);
				intent.putExtra("table_no", table_number.getText().toString());
				intent.putExtra("totalprice", totalprice.getText().toString());

				intent.setAction("EatingOrderFinish1");
				sendBroadcast(intent);

				finish();
			} else if (intent_tag == 2) {
				// Sends the action with no extras.
				intent.setAction("EatingOrderFinish1");

				sendBroadcast(intent);
				finish();
			}

		} else {
			Toast toast = Toast.makeText(getApplicationContext(), "修改失败", Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	/**
	 * Only horizontal travel matters: a fling from x 50 to x 200 moves 150 pixels, more than 110,
	 * and closes the screen; velocity and vertical movement are ignored.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// 从左向右滑动（左进右出）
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
		// Returning true keeps the whole gesture on on_touch, so the detector sees the lift that
		// completes a fling.
		detector.onTouchEvent(event);
		return true;
	}

	/**
	 * Draws each order row. Weighed foods show their weight text and hide the count controls, and
	 * counted foods show their quantity with less and add buttons. The buttons change the row's
	 * OrderDetail in place and rewrite the shared static totals.
	 */
	public class ConfirmOrderAdapter extends BaseAdapter {

		private Context context;
		private LayoutInflater listContainer;
		private List<OrderDetail> listItems;
		/**
		 * Accumulators: getTotalMoney and getTotalNumber add onto them, so each click handler
		 * resets them to zero first.
		 */
		private Double total_money = 0.0;
		private int total_number = 0;
		private Double total_price;
		private int index = 0;
		private DecimalFormat df = new DecimalFormat("#.00");
		private Double total_money2;
		private int total_number2;
		private int number;
		private Double single_price;
		private String number_s;
		private String single_price_s;
		private Intent mIntent;
		private int requestCode;

		private ListItemView listItemView = null;

		public ConfirmOrderAdapter(Context context,
				List<OrderDetail> listItems) {
			this.context = context;
			listContainer = LayoutInflater.from(context);
			this.listItems = listItems;
		}

		/**
		 * Counts items the same way parseConfirmOrderInfo does, adding onto total_number. Example:
		 * one weighed row plus counted rows of 2 and 3 give 6 when total_number starts at 0.
		 */
		public int getTotalNumber() {
			int n = 0;
			for (int i = 0; i < listItems.size(); i++) {
				if (listItems.get(i).getFood().getWeigh().equals("1")) {
					n = n + 1;
				} else {
					Double number1 = Double.parseDouble(listItems.get(i)
							.getQty());
					int number2 = Integer.parseInt(new DecimalFormat("0")
							.format(number1));
					total_number += number2;
				}
			}
			total_number += n;
			return total_number;
		}

		/**
		 * Adds every row's subtotal onto total_money; each subtotal must parse as a double.
		 */
		public double getTotalMoney() {
			for (int i = 0; i < listItems.size(); i++) {
				total_money = total_money
						+ Double.parseDouble(listItems.get(i).getSubtotal());
			}
			return total_money;
		}

		public int getCount() {
			return listItems.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Reuses the row holder stored in the view's tag when a recycled view is passed in; the
		 * click handlers capture this row's OrderDetail.
		 */
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				listItemView = new ListItemView();
				convertView = listContainer.inflate(
						R.layout.confirm_order_item2, null);
				listItemView.dish_name = (TextView) convertView
						.findViewById(R.id.dish_name);
				listItemView.dish_amount = (TextView) convertView
						.findViewById(R.id.dish_amount);
				listItemView.dish_price = (TextView) convertView
						.findViewById(R.id.dish_price);
				listItemView.btn_less = (Button) convertView
						.findViewById(R.id.btn_less);
				listItemView.btn_add = (Button) convertView
						.findViewById(R.id.btn_add);
				listItemView.weigh = (TextView) convertView
						.findViewById(R.id.weigh);
				listItemView.linearLayout1 = (LinearLayout) convertView
						.findViewById(R.id.linearLayout1);
				listItemView.dish_amount_forshow = (TextView) convertView
						.findViewById(R.id.dish_amount_forshow);

				listItemView.tv_remarks_foods = (TextView) convertView
						.findViewById(R.id.tv_remarks_foods);
				listItemView.ll_remarks_click = (LinearLayout) convertView
						.findViewById(R.id.ll_remarks_click);

				convertView.setTag(listItemView);
			} else {
				listItemView = (ListItemView) convertView.getTag();
			}
			final OrderDetail confirmorderdetail = listItems.get(position);
			listItemView.dish_name.setText(confirmorderdetail.getFood()
					.getFood_name());
			// A price stored without its leading zero gets one for display: ".5" is shown as "¥0.5
			// ".
			String dish_priceString = confirmorderdetail.getFood().getPrice();
			if (dish_priceString.startsWith(".")) {
				listItemView.dish_price.setText("\u00a5" + "0" + dish_priceString
						+ " ");
			} else {
				listItemView.dish_price.setText("\u00a5" + dish_priceString + " ");
			}

			if (!TextUtils.isEmpty(confirmorderdetail.getRemark())) {
				listItemView.tv_remarks_foods.setVisibility(View.VISIBLE);
				listItemView.tv_remarks_foods.setText("备注："
						+ confirmorderdetail.getRemark());
			} else {
				listItemView.tv_remarks_foods.setVisibility(View.GONE);
			}
			// The row index travels in the view's tag to the remark screen and comes back in the
			// result as remarksPosition.
			listItemView.ll_remarks_click.setTag(position);
			listItemView.ll_remarks_click
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							mIntent = new Intent();
							int position = (Integer) v.getTag();
							mIntent.putExtra("remarksPosition", position);
							mIntent.putExtra("remarksForFood",
									confirmorderdetail.getRemark());
							mIntent.setClass(ConfirmOrderAty.this,
									RemarksRorFoodsAty.class);

							// onActivityResult here does not check the request code; this is the
							// only request started for a result in this screen.
							requestCode = 0;
							startActivityForResult(mIntent, requestCode);
						}
					});

			// Weighed foods hide the plus and minus block and show the weight instead.
			if (confirmorderdetail.getFood().getWeigh().equals("1")) {
				listItemView.linearLayout1.setVisibility(View.GONE);
				listItemView.weigh.setVisibility(View.VISIBLE);
				// Weighed "1" means a weight was entered; otherwise the row shows the
				// not-yet-weighed label.
				if (confirmorderdetail.getWeighed().equals("1")) {
					String qty1 = confirmorderdetail.getQty();

					Double qty2 = Double.parseDouble(qty1);

					if (qty1.contains(".")) {
						// 去掉小数部分末尾的0
						String qty3 = qty1;
						String qty4;
						// Trims trailing zeros for display: "2.50" is shown as "2.5(unit)", and
						// "3.0" trims to "3." and then "3".
						if (qty3.substring(qty3.length() - 1, qty3.length())
								.equals("0")) {
							if (qty3.substring(qty3.length() - 2,
									qty3.length() - 1).equals("0")) {
								if (qty3.substring(qty3.length() - 3,
										qty3.length() - 2).equals("0")) {
									if (qty3.substring(qty3.length() - 4,
											qty3.length() - 3).equals("0")) {
										qty4 = qty3
												.substring(0, qty3.length() - 5);
										if (qty4.contains(".")) {
											qty4.replace(".", "");
										}
									} else {
										qty4 = qty3.substring(0, qty3.length() - 3);
									}
								} else {
									qty4 = qty3.substring(0, qty3.length() - 2);
								}
							} else {
								qty4 = qty3.substring(0, qty3.length() - 1);
							}
						} else {
							qty4 = qty3;
						}
						// Drops a trailing point left after trimming.
						if (qty4.substring(qty4.length() - 1, qty4.length())
								.equals(".")) {
							qty4 = qty4.substring(0, qty4.length() - 1);
						}
						listItemView.weigh.setText(qty4 + "("
								+ confirmorderdetail.getFood().getUnit() + ")");
					} else {
						// A whole-number weight of "0" is shown without its unit.
						if (qty1.length() == 1) {
							if (qty1.equals("0")) {
								listItemView.weigh.setText("0");
							} else {
								listItemView.weigh.setText(qty1 + "("
										+ confirmorderdetail.getFood().getUnit()
										+ ")");
							}
						} else {
							listItemView.weigh.setText(qty1 + "("
									+ confirmorderdetail.getFood().getUnit()
									+ ")");
						}
					}
				} else {
					listItemView.weigh.setText("(未称重)");
				}
			} else {
				// Counted foods show the qty rounded to a whole number: "3.0" shows as "3" and
				// "x3".
				String qty1 = confirmorderdetail.getQty();

				Double qty2 = Double.parseDouble(qty1);
				int qty3 = Integer.parseInt(new DecimalFormat("0")
						.format(qty2));
				listItemView.dish_amount.setText(qty3 + "");
				listItemView.dish_amount_forshow.setText("x" + qty3);
			}

			// 加减菜品
			listItemView.btn_less.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Adds up the order's items first; when the total is exactly 1 the click does
					// nothing, so the last remaining item cannot be removed here.
					int n = 0;
					for (int i = 0; i < listConfirmOrder.size(); i++) {
						if (listConfirmOrder.get(i).getFood().getWeigh()
								.equals("1")) {
							n = n + 1;
						} else {
							String qty1 = listConfirmOrder.get(i).getQty();
							Double qty2 = Double.parseDouble(qty1);
							int qty3 = Integer.parseInt(new DecimalFormat("0")
									.format(qty2));
							n = n + qty3;
						}
					}
					if (n != 1) {
					String qty1 = confirmorderdetail.getQty();
					Double qty2 = Double.parseDouble(qty1);
					int qty3 = Integer.parseInt(new DecimalFormat("0")
							.format(qty2));
					// Decrements the rounded qty; the branches below keep it at 0 or above and set
					// a zero subtotal. Example: qty 1 becomes 0 with subtotal "0.0".
					confirmorderdetail.setQty((qty3 - 1) + "");
					number = Integer.parseInt(confirmorderdetail.getQty());
					single_price = Double.parseDouble(confirmorderdetail
							.getFood().getPrice());

					if (number > 0) {
						confirmorderdetail.setSubtotal(""
								+ df.format(number * single_price));

						if (confirmorderdetail.getSubtotal().length() == 3) {
							confirmorderdetail.setSubtotal("0"
									+ df.format(number * single_price));
						}
					} else if (number == 0) {
						confirmorderdetail.setQty("0");
						confirmorderdetail.setSubtotal("0.0");
					} else {
						confirmorderdetail.setQty("0");
						confirmorderdetail.setSubtotal("0.0");
					}
					total_number = 0;
					total_number2 = getTotalNumber();
					total_money = 0.0;
					total_money2 = getTotalMoney();

					totalamount.setText(total_number2 + "");
					// A positive total is padded if it lacks a leading digit, and a total of zero
					// or less is shown as "0.00".
					if (total_money2 > 0) {
						if (df.format(total_money2).length() == 3) {
							totalprice.setText("0" + df.format(total_money2));
						} else {
							totalprice.setText(df.format(total_money2) + "");
						}
					} else {
						totalprice.setText("0.00");
					}

					ConfirmOrderAdapter.this.notifyDataSetChanged();
				}}
			});

			// 加减菜品
			listItemView.btn_add.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					String qty1 = confirmorderdetail.getQty();
					Double qty2 = Double.parseDouble(qty1);
					int qty3 = Integer.parseInt(new DecimalFormat("0")
							.format(qty2));
					// Increments the rounded qty and recomputes the subtotal. Example: qty "2" at
					// price "12.5" becomes 3 with subtotal "37.50".
					confirmorderdetail.setQty((qty3 + 1) + "");

					single_price = Double.parseDouble(confirmorderdetail
							.getFood().getPrice());

					number = Integer.parseInt(confirmorderdetail.getQty());
					confirmorderdetail.setSubtotal(""
							+ df.format(number * single_price));

					if (confirmorderdetail.getSubtotal().length() == 3) {
						confirmorderdetail.setSubtotal("0"
								+ df.format(number * single_price));
					}
					total_number = 0;
					total_number2 = getTotalNumber();
					total_money = 0.0;
					total_money2 = getTotalMoney();

					totalamount.setText(total_number2 + "");
					if (df.format(total_money2).length() == 3) {
						totalprice.setText("0" + df.format(total_money2));
					} else {
						totalprice.setText(df.format(total_money2) + "");
					}

					ConfirmOrderAdapter.this.notifyDataSetChanged();
				}
			});

			return convertView;
		}

		/**
		 * Keeps the list by reference, so row edits are made directly on the caller's OrderDetail
		 * objects.
		 */
		public void setData(List<OrderDetail> listItems) {
			this.listItems = listItems;
			notifyDataSetChanged();
		}

		public void setRemarkText(String remarkText, int remarksPosition) {
			// An index outside the list, such as the default -1, is ignored.
			if (remarksPosition >= 0 && remarksPosition < listItems.size()) {
				listItems.get(remarksPosition).setRemark(remarkText);
				notifyDataSetChanged();
			}
		}

		/**
		 * Row view holder kept in the row view's tag, so a recycled row reuses its lookups.
		 */
		public final class ListItemView {
			public TextView dish_name, dish_amount, dish_price;
			public Button btn_less, btn_add;
			public TextView weigh;
			public TextView add;
			public LinearLayout linearLayout1;
			public TextView dish_amount_forshow;
			// 增加的备注
			public TextView tv_remarks_foods;
			public LinearLayout ll_remarks_click;
		}
	}

	// 接收菜品备注
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK reply is applied. The remark is written through the adapter, which
		// redraws the row, and onto listConfirmOrder, which updateRequest reads.
		if (resultCode == Activity.RESULT_OK) {
			confirmOrderAdapter.setRemarkText(
					data.getStringExtra("remarksForfoods"),
					data.getIntExtra("remarksPosition", -1));
			listConfirmOrder.get(data.getIntExtra("remarksPosition", -1))
					.setRemark(data.getStringExtra("remarksForfoods"));
		}
	}

	/**
	 * 桌号适配器
	 */
	public class ChooseTableNoAdapter extends BaseAdapter {

		/**
		 * Lists table numbers for the change-table dialog.
		 */
		private Context context;
		private LayoutInflater listContainer;
		private List<ChooseTable> listItems;

		public ChooseTableNoAdapter(Context context, List<ChooseTable> listItems) {
			this.context = context;
			listContainer = LayoutInflater.from(context);
			this.listItems = listItems;
		}

		@Override
		public int getCount() {
			// A null list shows no rows.
			return null == listItems ? 0 : listItems.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			// Fills a table_no_item row from the ChooseTable at the row's position, reusing the
			// holder of a recycled view.
			ListItemView listItemView;
			if (convertView == null) {
				listItemView = new ListItemView();
				convertView = listContainer.inflate(R.layout.table_no_item,
						null);
				listItemView.table_no = (TextView) convertView
						.findViewById(R.id.table_no);
				convertView.setTag(listItemView);
			} else {
				listItemView = (ListItemView) convertView.getTag();
			}
			ChooseTable chooseTable = listItems.get(position);
			listItemView.table_no.setText(chooseTable.getTable_no());
			return convertView;
		}

		/**
		 * Swaps in a new list and redraws.
		 */
		public void setData(List<ChooseTable> listItems) {
			this.listItems = listItems;
			notifyDataSetChanged();
		}

		public final class ListItemView {
			public TextView table_no;
		}

	}

	/**
	 * Drops the view, list and adapter references, including the two static total views, so that
	 * the static fields do not keep this screen's views reachable after it is destroyed.
	 */
	@Override
	protected void onDestroy() {

		confirm_order_date = null;
		confirm_order_name = null;
		confirm_order_phone = null;
		confirm_order_amount = null;
		confirm_order_payway = null;
		confirm_order_remark = null;
		detail_remark = null;

		dishes_name = null;
		dishes_amount = null;
		dishes_price = null;

		totalamount = null;
		totalprice = null;
		tablenumber = null;

		confirm_list = null;

		scrollView = null;
		confirmOrderAdapter = null;
		listConfirmOrder = null;
		listConfirmOrder2 = null;
		confirm_order = null;
		listChooseTable = null;
		change_table_no = null;
		table_no_list = null;
		table_number = null;

		listAddFoods = null;
		listAdd = null;
		on_touch = null;
		l_pay_way = null;

		weigh = null;
		edit_weigh = null;
		sure = null;

		// Replaces the content with an empty layout before the superclass teardown.
		setContentView(R.layout.null_view);
		super.onDestroy();
	}
}

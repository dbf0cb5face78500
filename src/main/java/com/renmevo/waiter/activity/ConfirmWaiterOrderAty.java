/*
 * Lets a waiter edit a placed order and submit it. onCreate requests the order detail and the free
 * and in-use table lists, and handleMsg routes each reply by its request code to a parser. The
 * rows live in listConfirmWaiterOrder, which ConfirmWaiterOrderAdapter edits in place through its
 * minus and plus buttons, the weight dialog and the remark screen, while dishes arriving by the
 * add_dish2 broadcast are merged in. Quantity changes recompute the total in waiter_price; the
 * buttons, the load and merges also recount waiter_amount. Confirming posts the rows as JSON; an
 * accepted reply may set the new table's state, broadcasts ChangeWaiterOrder1 with table and
 * total, and closes the screen.
 */
package com.renmevo.waiter.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renmevo.waiter.R;
import com.renmevo.waiter.bean.ChooseTable;
import com.renmevo.waiter.bean.Detail;
import com.renmevo.waiter.bean.FoodByMenu;
import com.renmevo.waiter.tools.CustomToast;
import com.renmevo.waiter.tools.JsonTools;
import com.renmevo.waiter.tools.MemoryTools;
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
 * 订单详情  编辑，确认后返回并刷新
 *
 */

public class ConfirmWaiterOrderAty extends BaseAty{
	private LinearLayout change_table_no;
	private TextView waiter_table_number;
	private EditText waiter_order_detail_remark;
	/**
	 * Static, so the item-count and total-price views are shared by every instance of this
	 * activity; initView sets them, the parsers, the receiver and the adapter's buttons write to
	 * them, and onDestroy clears both.
	 */
	private static TextView waiter_amount;
	private static TextView waiter_price;
	private ListView waiter_dishes_list;
	private ListView table_no_list;

	/**
	 * 0 while the table is unchanged; set to 1 when a table is picked in the dialog, which makes
	 * updateRequest use the update URL that carries waiter_table_id.
	 */
	public int change_tag=0;
	/**
	 * Rows shown and submitted. parseWaiterOrderDetailInfo replaces it with the server rows, the
	 * add_dish2 receiver appends to it, and the adapter is handed this same list object, so edits
	 * made in either place touch the same Detail objects.
	 */
	private List<Detail> listConfirmWaiterOrder=new ArrayList<Detail>();
	/**
	 * This second copy of the rows as first shown (the server rows, then added dishes) is read only
	 * to restore qty and subtotal when a weight entry resets a row.
	 */
	private List<Detail> listConfirmWaiterOrder2=new ArrayList<Detail>();
	/**
	 * Two fixed decimals but no forced integer digit, so values below one format without a leading
	 * zero: 0.5 gives ".50", length 3, which is why results of length 3 get a "0" prefixed to read
	 * "0.50".
	 */
	private DecimalFormat df=new DecimalFormat("#.00");
	private ChooseTableNoAdapter chooseTableNoAdapter;
	private ConfirmWaiterOrderAdapter confirmWaiterOrderAdapter;

	private TextView waiter_order_detail_name;
	private TextView waiter_order_detail_date;
	private TextView waiter_order_detail_payway;
	private TextView waiter_order_detail_amount;
	/**
	 * Table number passed in by the caller; parseModify compares it with the number now shown to
	 * decide whether the table changed.
	 */
	private String table_number;
	private Button confirm_order;
	private Button add_order;
	private String waiter_deatil_this;
	/**
	 * Starts as the caller's table id and is replaced by the id picked in the table dialog; it
	 * goes into the update URL, to setServer and to OrderMealAty.
	 */
	private String waiter_table_id;
	/**
	 * Footer row holding the order remark EditText; it sits below the dish rows, so list positions
	 * at or past the row count belong to it.
	 */
	private View footerView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//注册加菜广播
		registerBoradcastReceiver();
		// The layout is set before initView looks its views up.
		setView(R.layout.aty_confirm_waiter_order);
		// Both table lists are requested up front so the picker has rows when opened; until their
		// replies arrive the picker shows only what has loaded.
		getTableNumberList();
		getTableNumberListUsing();
		initView();
		// The detail reply is handled by parseWaiterOrderDetailInfo, which calls
		// confirmWaiterOrderAdapter.setData, so the adapter must exist by the time that reply is
		// handled; here it is built around the still-empty list.
		getListData();
		confirmWaiterOrderAdapter=new ConfirmWaiterOrderAdapter(ConfirmWaiterOrderAty.this, listConfirmWaiterOrder);
		waiter_dishes_list.setAdapter(confirmWaiterOrderAdapter);
	}

	private void initView() {
		setTitle("修改订单");
		// getExtras() must be non-null; the table id, table number, amount and remark keys are
		// read from it.
		waiter_table_id=getIntent().getExtras().getString("waiter_table_id");
		add_order=(Button) findViewById(R.id.add_order);
		confirm_order=(Button) findViewById(R.id.confirm_order);
		change_table_no=(LinearLayout)findViewById(R.id.change_table_no);
		waiter_deatil_this=getIntent().getExtras().getString("waiter_deatil_this");
		// The confirm button, the table row and the add button all route to onClick.
		setOnclick(confirm_order, change_table_no,add_order);
		waiter_table_number=(TextView)findViewById(R.id.waiter_table_number);
		table_number=getIntent().getExtras().getString("waiter_detail_table_number");
		waiter_table_number.setText(table_number);
		waiter_amount=(TextView)findViewById(R.id.waiter_amount);
		waiter_price=(TextView)findViewById(R.id.waiter_price);
		// The starting total comes from the caller; it is recomputed only after a quantity edit.
		waiter_price.setText(getIntent().getExtras().getString("waiter_detail_amount"));
		waiter_dishes_list=(ListView)findViewById(R.id.waiter_dishes_list);
		footerView=View.inflate(this, R.layout.remarks_for_order, null);
		waiter_order_detail_remark=(EditText) footerView.findViewById(R.id.et_remarks_forOrder);
		waiter_order_detail_remark.setText(getIntent().getExtras().getString("waiter_detail_remark"));
		// The footer is added here, before onCreate sets the adapter, which older ListView
		// versions require.
		waiter_dishes_list.addFooterView(footerView);
		waiter_dishes_list.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// pos keeps the last tapped position.
				pos=position;
				// Only dishes with weigh "1" open the weight dialog; the remark footer row has none.
				if(position<listConfirmWaiterOrder.size() && "1".equals(listConfirmWaiterOrder.get(position).getWeigh())){
					showEditWeighDialog(pos);
				}
			}

		});
	}


	/**
	 * Weight entry for the row at position. Empty input, more than one point, or only zeros around
	 * a point resets the row to the qty and subtotal it was first shown with, and weighed "0". A
	 * lone "0" or "." sets qty "0" with weighed "1". Any other text is normalised, stored as qty
	 * with weighed "1", and the row subtotal and the total are recomputed.
	 */
	private void showEditWeighDialog(final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = View.inflate(this, R.layout.edit_weigh_dialog, null);
		TextView t1=(TextView)view.findViewById(R.id.t1);
		final EditText edit_weigh=(EditText) view.findViewById(R.id.edit_weigh);
		Button sure=(Button)view.findViewById(R.id.sure);
		Button cancel=(Button)view.findViewById(R.id.cancel);
		builder.setView(view);
		final AlertDialog alertDialog = builder.create();
		// Every branch below dismisses the dialog, writes qty, weighed and subtotal of the row,
		// recomputes the total, refreshes the adapter, clears the remark focus and hides the
		// keyboard; the branches differ only in how the typed text becomes qty.
		sure.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				String current_weigh_s=edit_weigh.getText().toString();
				// Empty input: the row takes back its first-shown qty and subtotal from
				// listConfirmWaiterOrder2 and is marked unweighed.
				if(current_weigh_s.length()==0){
					alertDialog.dismiss();
					listConfirmWaiterOrder.get(position).setWeighed("0");
					listConfirmWaiterOrder.get(position).setQty(listConfirmWaiterOrder2.get(position).getQty());
					listConfirmWaiterOrder.get(position).setSubtotal(listConfirmWaiterOrder2.get(position).getSubtotal());
					calculateTotalPrice();
					confirmWaiterOrderAdapter.setData(listConfirmWaiterOrder);
					confirmWaiterOrderAdapter.notifyDataSetChanged();
					waiter_order_detail_remark.clearFocus();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0); 
				}else if(current_weigh_s.length()==1){
					if(current_weigh_s.equals("0") || current_weigh_s.equals(".")){
						alertDialog.dismiss();
						listConfirmWaiterOrder.get(position).setWeighed("1");
						listConfirmWaiterOrder.get(position).setQty("0");
						listConfirmWaiterOrder.get(position).setSubtotal("0.00");
						calculateTotalPrice();
						confirmWaiterOrderAdapter.setData(listConfirmWaiterOrder);
						confirmWaiterOrderAdapter.notifyDataSetChanged();
						waiter_order_detail_remark.clearFocus();
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0); 
					}
					else{
						alertDialog.dismiss();
						listConfirmWaiterOrder.get(position).setWeighed("1");
						listConfirmWaiterOrder.get(position).setQty(current_weigh_s);
						calculateSubTotal(position);
						calculateTotalPrice();
						confirmWaiterOrderAdapter.setData(listConfirmWaiterOrder);
						confirmWaiterOrderAdapter.notifyDataSetChanged();
						waiter_order_detail_remark.clearFocus();
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0); 
					}
				}else if(current_weigh_s.contains(".")){
					int counter=counter(current_weigh_s,".");
					if(counter==1){
						// Leading point, e.g. ".50": at most four decimals are kept, the row
						// resets if every kept decimal is zero, otherwise trailing zeros are
						// trimmed and a "0" is prefixed.
						if(current_weigh_s.substring(0, 1).equals(".")){
							int count=0;
							String  temp1;
							// Over five characters: only the point and the first four decimals are
							// used, so ".12345" becomes ".1234" and then qty "0.1234".
							if(current_weigh_s.length()>5){
								temp1=current_weigh_s.substring(0,5);
								for(int i=1;i<temp1.length();i++){
									String current_weigh_s2=temp1.substring(i,i+1);
									if(current_weigh_s2.equals("0")){
										count++;
									}
								}
								// All four kept decimals are zero, as in ".00001" cut to ".0000",
								// so the row resets.
								if(count==temp1.length()-1){
									alertDialog.dismiss();
									listConfirmWaiterOrder.get(position).setWeighed("0");
									listConfirmWaiterOrder.get(position).setQty(listConfirmWaiterOrder2.get(position).getQty());
									listConfirmWaiterOrder.get(position).setSubtotal(listConfirmWaiterOrder2.get(position).getSubtotal());
									calculateTotalPrice();
									confirmWaiterOrderAdapter.setData(listConfirmWaiterOrder);
									confirmWaiterOrderAdapter.notifyDataSetChanged();
									waiter_order_detail_remark.clearFocus();
									InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(v.getWindowToken(), 0); 
								}else{
									// Trims one, two or three trailing zeros by testing the last
									// three characters: ".50001" is cut to ".5000", trimmed to
									// ".5" and stored as "0.5".
									String  temp2=temp1;
									if(temp1.substring(temp1.length()-1, temp1.length()).equals("0")){
										temp1.substring(0, temp1.length()-1);
										if(temp1.substring(temp1.length()-2,temp1.length()-1).equals("0")){
											temp1.substring(0, temp1.length()-2);
											if(temp1.substring(temp1.length()-3,temp1.length()-2).equals("0")){
												temp2=temp1.substring(0, temp1.length()-3);
											}else{
												temp2=temp1.substring(0, temp1.length()-2);
											}
										}else{
											temp2=temp1.substring(0, temp1.length()-1);
										}
									}	
									alertDialog.dismiss();
									listConfirmWaiterOrder.get(position).setWeighed("1");
									listConfirmWaiterOrder.get(position).setQty("0"+temp2);
									calculateSubTotal(position);
									calculateTotalPrice();
									confirmWaiterOrderAdapter.setData(listConfirmWaiterOrder);
									confirmWaiterOrderAdapter.notifyDataSetChanged();
									waiter_order_detail_remark.clearFocus();
									InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(v.getWindowToken(), 0); 
								}
							}else{
								// Up to five characters: the same zero test and trim on the whole
								// text, so ".00" resets and ".500" is stored as "0.5".
								for(int i=1;i<current_weigh_s.length();i++){
									String current_weigh_s2=current_weigh_s.substring(i,i+1);
									if(current_weigh_s2.equals("0")){
										count++;
									}
								}
								if(count==current_weigh_s.length()-1){
									alertDialog.dismiss();
									listConfirmWaiterOrder.get(position).setWeighed("0");
									listConfirmWaiterOrder.get(position).setQty(listConfirmWaiterOrder2.get(position).getQty());
									listConfirmWaiterOrder.get(position).setSubtotal(listConfirmWaiterOrder2.get(position).getSubtotal());
									calculateTotalPrice();
									confirmWaiterOrderAdapter.setData(listConfirmWaiterOrder);
									confirmWaiterOrderAdapter.notifyDataSetChanged();
									waiter_order_detail_remark.clearFocus();
									InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(v.getWindowToken(), 0); 
								}else{
									String  temp2=current_weigh_s;
									if(current_weigh_s.substring(current_weigh_s.length()-1, current_weigh_s.length()).equals("0")){
										temp2 = current_weigh_s.substring(0, current_weigh_s.length()-1);
										if(current_weigh_s.substring(current_weigh_s.length()-2,current_weigh_s.length()-1).equals("0")){
											temp2= current_weigh_s.substring(0, current_weigh_s.length()-2);
											if(current_weigh_s.substring(current_weigh_s.length()-3,current_weigh_s.length()-2).equals("0")){
												temp2=current_weigh_s.substring(0, current_weigh_s.length()-3);
											}
										}
									}
									alertDialog.dismiss();
									listConfirmWaiterOrder.get(position).setWeighed("1");
									listConfirmWaiterOrder.get(position).setQty("0"+temp2);
									calculateSubTotal(position);
									calculateTotalPrice();
									confirmWaiterOrderAdapter.setData(listConfirmWaiterOrder);
									confirmWaiterOrderAdapter.notifyDataSetChanged();
									waiter_order_detail_remark.clearFocus();
									InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(v.getWindowToken(), 0); 
								}
							}
						}else if(current_weigh_s.substring(current_weigh_s.length()-1, current_weigh_s.length()).equals(".")){
							String  temp1;
							temp1=current_weigh_s.substring(0,current_weigh_s.length()-1);
							int count=0;
							for(int i=0;i<temp1.length();i++){
								String current_weigh_s2=temp1.substring(i,i+1);
								if(current_weigh_s2.equals("0")){
									count++;
								}
							}
							if(count==temp1.length()){
								alertDialog.dismiss();
								listConfirmWaiterOrder.get(position).setWeighed("0");
								listConfirmWaiterOrder.get(position).setQty(listConfirmWaiterOrder2.get(position).getQty());
								listConfirmWaiterOrder.get(position).setSubtotal(listConfirmWaiterOrder2.get(position).getSubtotal());
								calculateTotalPrice();
								confirmWaiterOrderAdapter.setData(listConfirmWaiterOrder);
								confirmWaiterOrderAdapter.notifyDataSetChanged();
								waiter_order_detail_remark.clearFocus();
								InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(v.getWindowToken(), 0); 
							}else{
								// Leading zeros are stripped, so "012." gives qty "12", and "12."
								// gives "12" directly.
								if(temp1.substring(0,1).equals("0")){
									temp1=current_weigh_s.substring(0,current_weigh_s.length()-1).replaceAll("^0*","");
									alertDialog.dismiss();
									listConfirmWaiterOrder.get(position).setWeighed("1");
									listConfirmWaiterOrder.get(position).setQty(temp1);
									calculateSubTotal(position);
									calculateTotalPrice();
									confirmWaiterOrderAdapter.setData(listConfirmWaiterOrder);
									confirmWaiterOrderAdapter.notifyDataSetChanged();
									waiter_order_detail_remark.clearFocus();
									InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(v.getWindowToken(), 0); 
								}else{
									temp1=current_weigh_s.substring(0,current_weigh_s.length()-1);
									alertDialog.dismiss();
									listConfirmWaiterOrder.get(position).setWeighed("1");
									listConfirmWaiterOrder.get(position).setQty(temp1);
									calculateSubTotal(position);
									calculateTotalPrice();
									confirmWaiterOrderAdapter.setData(listConfirmWaiterOrder);
									confirmWaiterOrderAdapter.notifyDataSetChanged();
									waiter_order_detail_remark.clearFocus();
									InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(v.getWindowToken(), 0); 
								}
							}
						}else if(current_weigh_s.substring(0, 1).equals("0") && current_weigh_s.substring(1, 2).equals(".")){
							if(current_weigh_s.length()>2){
								// Over six characters: cut to "0." plus four decimals, so
								// "0.12345" gives qty "0.1234".
								if(current_weigh_s.length()>6){
									String  temp1;
									temp1=current_weigh_s.substring(0,6);
									String  temp2;
									// Trailing zeros are trimmed from the cut text: "0.1000" ends
									// as "0.1", while "0.0000" ends as "0", which resets the row.
									if(temp1.substring(temp1.length()-1, temp1.length()).equals("0")){
										temp1.substring(0, temp1.length()-1);
										if(temp1.substring(temp1.length()-2,temp1.length()-1).equals("0")){
											temp1.substring(0, temp1.length()-2);
											if(temp1.substring(temp1.length()-3,temp1.length()-2).equals("0")){
												temp2=temp1.substring(0, temp1.length()-3);
												if(temp1.substring(temp1.length()-4,temp1.length()-3).equals("0")){
													temp2=temp1.substring(0, temp1.length()-5);
													if(temp2.contains(".")){
														temp2.replace(".", "");
													}
												}

											}else{
												temp2=temp1.substring(0, temp1.length()-2);
											}
										}else{
											temp2=temp1.substring(0, temp1.length()-1);
										}
									}else{
										temp2=temp1;
									}
									if(temp2.substring(temp2.length()-1, temp2.length()).equals(".")){
										temp2=temp2.substring(0, temp2.length()-1);
									}
									// A zero weight resets the row to its first-shown values
									// instead of storing zero.
									if(temp2.equals("0")){
										alertDialog.dismiss();
										listConfirmWaiterOrder.get(position).setWeighed("0");
										listConfirmWaiterOrder.get(position).setQty(listConfirmWaiterOrder2.get(position).getQty());
										listConfirmWaiterOrder.get(position).setSubtotal(listConfirmWaiterOrder2.get(position).getSubtotal());
										calculateTotalPrice();
										confirmWaiterOrderAdapter.setData(listConfirmWaiterOrder);
										confirmWaiterOrderAdapter.notifyDataSetChanged();
										waiter_order_detail_remark.clearFocus();
										InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
										imm.hideSoftInputFromWindow(v.getWindowToken(), 0); 
									}else{
										alertDialog.dismiss();
										listConfirmWaiterOrder.get(position).setWeighed("1");
										listConfirmWaiterOrder.get(position).setQty(temp2);
										calculateSubTotal(position);
										calculateTotalPrice();
										confirmWaiterOrderAdapter.setData(listConfirmWaiterOrder);
										confirmWaiterOrderAdapter.notifyDataSetChanged();
										waiter_order_detail_remark.clearFocus();
										InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
										imm.hideSoftInputFromWindow(v.getWindowToken(), 0); 
									}
								}else{
									// Three to six characters: the same trim on the whole text, so
									// "0.50" becomes "0.5".
									String  temp2=current_weigh_s;
									if(current_weigh_s.substring(current_weigh_s.length()-1, current_weigh_s.length()).equals("0")){
										current_weigh_s.substring(0, current_weigh_s.length()-1);
										if(current_weigh_s.substring(current_weigh_s.length()-2,current_weigh_s.length()-1).equals("0")){
											current_weigh_s.substring(0, current_weigh_s.length()-2);
											if(current_weigh_s.substring(current_weigh_s.length()-3,current_weigh_s.length()-2).equals("0")){
												temp2 = current_weigh_s.substring(0, current_weigh_s.length()-3);
												if(current_weigh_s.substring(current_weigh_s.length()-4,current_weigh_s.length()-3).equals("0")){
													temp2=current_weigh_s.substring(0, current_weigh_s.length()-5);
													if(temp2.contains(".")){
														temp2.replace(".", "");
													}
												}
											}else{
												temp2 = current_weigh_s.substring(0, current_weigh_s.length()-2);
											}
										}else{
											temp2 = current_weigh_s.substring(0, current_weigh_s.length()-1);
										}
									}
									// A trim that leaves a dangling point drops it, so "0.0" and
									// "0.000" both become "0" here and the row resets.
									if(temp2.substring(temp2.length()-1, temp2.length()).equals(".")){
										temp2 = temp2.substring(0, temp2.length()-1);
									}
									if(temp2.equals("0")){
										alertDialog.dismiss();
										listConfirmWaiterOrder.get(position).setWeighed("0");
										listConfirmWaiterOrder.get(position).setQty(listConfirmWaiterOrder2.get(position).getQty());
										listConfirmWaiterOrder.get(position).setSubtotal(listConfirmWaiterOrder2.get(position).getSubtotal());
										calculateTotalPrice();
										confirmWaiterOrderAdapter.setData(listConfirmWaiterOrder);
										confirmWaiterOrderAdapter.notifyDataSetChanged();
										waiter_order_detail_remark.clearFocus();
										InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
										imm.hideSoftInputFromWindow(v.getWindowToken(), 0); 
									}else{
										alertDialog.dismiss();
										listConfirmWaiterOrder.get(position).setWeighed("1");
										listConfirmWaiterOrder.get(position).setQty(temp2);
										calculateSubTotal(position);
										calculateTotalPrice();
										confirmWaiterOrderAdapter.setData(listConfirmWaiterOrder);
										confirmWaiterOrderAdapter.notifyDataSetChanged();
										waiter_order_detail_remark.clearFocus();
										InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
										imm.hideSoftInputFromWindow(v.getWindowToken(), 0); 
									}
								}
							}else{
								alertDialog.dismiss();
								listConfirmWaiterOrder.get(position).setWeighed("0");
								listConfirmWaiterOrder.get(position).setQty(listConfirmWaiterOrder2.get(position).getQty());
								listConfirmWaiterOrder.get(position).setSubtotal(listConfirmWaiterOrder2.get(position).getSubtotal());
								confirmWaiterOrderAdapter.setData(listConfirmWaiterOrder);
								confirmWaiterOrderAdapter.notifyDataSetChanged();
								waiter_order_detail_remark.clearFocus();
								InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(v.getWindowToken(), 0); 
							}
						}else{
							// Point inside a number that does not start with "0.", e.g.
							// "12.3456789": kept to four decimals, giving "12.3456".
							int index_of_point=current_weigh_s.indexOf(".");
							String  temp1;
							if(current_weigh_s.length()>index_of_point+5){
								temp1=current_weigh_s.substring(0,index_of_point+5);
							}else{
								temp1=current_weigh_s;
							}

							// One zero stays before the point: "00.00" becomes "0.00", then "0".
							if(temp1.substring(0,1).equals("0")){
								temp1=temp1.replaceAll("^0+(?=[0-9])","");
							}
							String  temp2;
							// Trailing zeros are trimmed and a dangling point dropped: "12.000"
							// ends as "12" and "12.50" as "12.5". A zero result here is stored as
							// qty "0" with weighed "1", not reset.
							if(temp1.substring(temp1.length()-1, temp1.length()).equals("0")){
								temp1.substring(0, temp1.length()-1);
								if(temp1.substring(temp1.length()-2,temp1.length()-1).equals("0")){
									temp1.substring(0, temp1.length()-2);
									if(temp1.substring(temp1.length()-3,temp1.length()-2).equals("0")){
										temp2=temp1.substring(0, temp1.length()-3);
										if(temp1.substring(temp1.length()-4,temp1.length()-3).equals("0")){
											temp2=temp1.substring(0, temp1.length()-5);
											if(temp2.contains(".")){
												temp2.replace(".", "");
											}
										}
									}else{
										temp2=temp1.substring(0, temp1.length()-2);
									}

								}else{
									temp2=temp1.substring(0, temp1.length()-1);
								}
							}else{
								temp2=temp1;
							}
							if(temp2.substring(temp2.length()-1, temp2.length()).equals(".")){
								temp2=temp2.substring(0, temp2.length()-1);
							}
							alertDialog.dismiss();
							listConfirmWaiterOrder.get(position).setWeighed("1");
							listConfirmWaiterOrder.get(position).setQty(temp2);
							calculateSubTotal(position);
							calculateTotalPrice();
							confirmWaiterOrderAdapter.setData(listConfirmWaiterOrder);
							confirmWaiterOrderAdapter.notifyDataSetChanged();
							waiter_order_detail_remark.clearFocus();
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(v.getWindowToken(), 0); 
						}
					}else{
						alertDialog.dismiss();
						listConfirmWaiterOrder.get(position).setWeighed("0");
						listConfirmWaiterOrder.get(position).setQty(listConfirmWaiterOrder2.get(position).getQty());
						listConfirmWaiterOrder.get(position).setSubtotal(listConfirmWaiterOrder2.get(position).getSubtotal());
						calculateTotalPrice();
						confirmWaiterOrderAdapter.setData(listConfirmWaiterOrder);
						confirmWaiterOrderAdapter.notifyDataSetChanged();
						waiter_order_detail_remark.clearFocus();
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0); 
					}
				}else if(current_weigh_s.substring(0, 1).equals("0")){	
					String  temp1;
					temp1=current_weigh_s.replaceAll("^0*","");
					if("".equals(temp1)){
						temp1="0";
					}
					alertDialog.dismiss();
					listConfirmWaiterOrder.get(position).setWeighed("1");
					listConfirmWaiterOrder.get(position).setQty(temp1);
					calculateSubTotal(position);
					calculateTotalPrice();
					confirmWaiterOrderAdapter.setData(listConfirmWaiterOrder);
					confirmWaiterOrderAdapter.notifyDataSetChanged();
					waiter_order_detail_remark.clearFocus();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0); 
				}else{
					// Plain digits such as "12" are used as typed.
					alertDialog.dismiss();
					listConfirmWaiterOrder.get(position).setWeighed("1");
					listConfirmWaiterOrder.get(position).setQty(current_weigh_s);
					calculateSubTotal(position);
					calculateTotalPrice();
					confirmWaiterOrderAdapter.setData(listConfirmWaiterOrder);
					confirmWaiterOrderAdapter.notifyDataSetChanged();
					waiter_order_detail_remark.clearFocus();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0); 
				}
			}

		});
		// Cancel leaves the row as it was and only hides the keyboard.
		cancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0); 
			}

		});
		// The EditText takes focus and the keyboard is asked for once the dialog shows; clearing
		// FLAG_ALT_FOCUSABLE_IM lets the dialog window's EditText receive the soft keyboard.
		edit_weigh.requestFocus();
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				InputMethodManager inputManager = (InputMethodManager) edit_weigh
						.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(edit_weigh,
						InputMethodManager.SHOW_IMPLICIT);
			}
		});
		alertDialog.getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		alertDialog.show();
	}

	/**
	 * Counts occurrences of flag by dropping one leading character per pass and checking whether
	 * flag now starts the text, so "1.2.3" with "." gives 2 and overlapping matches count, "aa" in
	 * "aaa" giving 2. A null text gives 0; flag must be non-empty.
	 */
	public int counter(String temp1, String flag){
		int start = 0;
		int count = 0;
		while(temp1 != null && temp1.length() >= flag.length()){
			if(temp1.indexOf(flag) == start){
				count++;
			}
			temp1 = temp1.substring(1);
		}
		return count;
	}

	/**
	 * Sums every row's subtotal as a double, so a non-numeric subtotal throws; "12.50" and "0.50"
	 * give "13.00", and a sum of 0.5 is shown padded as "0.50".
	 */
	private void calculateTotalPrice(){
		double total_price1=0;
		for(int i=0;i<listConfirmWaiterOrder.size();i++){
			String total_price2=listConfirmWaiterOrder.get(i).getSubtotal();
			Double total_price3=Double.parseDouble(total_price2);
			total_price1=total_price1+total_price3;
		}
		String  total_price4=df.format(total_price1);
		if(total_price4.length()==3){
			total_price4="0"+total_price4;
		}
		waiter_price.setText(total_price4);
	}

	/**
	 * Subtotal is qty times price, both parsed as doubles: qty "0.5" at price "12" gives "6.00";
	 * qty "0.25" at price "2" gives ".50", padded to "0.50". It must run before
	 * calculateTotalPrice, which reads the stored subtotal.
	 */
	private void calculateSubTotal(int position){
		String qty1=listConfirmWaiterOrder.get(position).getQty();
		String price1=listConfirmWaiterOrder.get(position).getPrice();
		Double qty2=Double.parseDouble(qty1);
		Double price2=Double.parseDouble(price1);
		Double sub_total1=qty2*price2;
		String   sub_total2=df.format(sub_total1);
		if(sub_total2.length()==3){
			sub_total2="0"+sub_total2;
		}
		listConfirmWaiterOrder.get(position).setSubtotal(sub_total2);
	}

    /**
     * Reply code 3006 goes to parseWaiterOrderDetailInfo; the order id comes from the caller's
     * extras.
     */
    private void getListData() {
        Log.d("asker", "WaiterOrderList-----");
        Map<String, String> params = new HashMap<>();
        params.put("token", SharedTools.getToken(getApplicationContext()));
        params.put("id", getIntent().getExtras().getString("waiter_order_id"));
        requestData(3006, GET, "https://api.orderhost.example/shopapi/waiterorder/getWaiterOrderDetails",params);
    }
	/**
	 * is_using 0 asks for free tables (reply 7001) and the next method asks with 1 for tables in
	 * use (reply 7002); both fill the lists the table picker merges.
	 */
	private void getTableNumberList() {
        Log.d("asker", "---------get TableList-----");
        Map<String, String> params = new HashMap<>();
        params.put("shop_id", SharedTools.getShopId(getApplicationContext()));
        params.put("is_using", "0");
        requestData(7001, GET, "https://api.orderhost.example/appapi/shop/getTableList", params);
    }
	private void getTableNumberListUsing() {
        Log.d("asker", "---------get TableList-----");
        Map<String, String> params = new HashMap<>();
        params.put("shop_id", SharedTools.getShopId(getApplicationContext()));
        params.put("is_using", "1");
        requestData(7002, GET, "https://api.orderhost.example/appapi/shop/getTableList", params);
    }

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.title_back:
			finish();
			break;
		case R.id.change_table_no:
			showChooseTableNumberDialog();
			break;
			//添加订单，跳转到点菜页面
		case R.id.add_order:
			// Opens the ordering screen for this table; with order_add_dish "2" the dishes picked
			// there come back to this screen (add_dish2).
			Intent in = new Intent(getApplicationContext(), OrderMealAty.class);
			in.putExtra("table_id", waiter_table_id);
			in.putExtra("table_no", table_number);
			in.putExtra("isFirstAddFood", "isFirstAddFood");
			in.putExtra("order_add_dish", "2");
			startActivity(in);
			break;	
		case R.id.confirm_order:
			// A JSONException while building the body is only printed; nothing is sent and the
			// screen stays open.
			try {
				updateRequest();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		}	
	}

	//提交修改后的订单
	private void updateRequest() throws JSONException {
		// Each row becomes an update with name, id and qty; weighed is sent as stored when weigh
		// is "1", as "0" when weigh is null, and left out for any other weigh value.
		JSONArray updates = new JSONArray();
		JSONObject remark = new JSONObject();
		for (int i = 0; i < listConfirmWaiterOrder.size(); i++) {
			JSONObject food = new JSONObject();
			food.put("food_name", listConfirmWaiterOrder.get(i).getFood_name());
			food.put("food_id", listConfirmWaiterOrder.get(i).getFood_id());
			food.put("qty", listConfirmWaiterOrder.get(i).getQty());
			if(listConfirmWaiterOrder.get(i).getWeigh()!=null){
				if(listConfirmWaiterOrder.get(i).getWeigh().equals("1")){
					food.put("weighed", listConfirmWaiterOrder.get(i).getWeighed());
				}
			}else{
				food.put("weighed","0");
			}
			updates.put(food);
			// Remarks are keyed by food_id, so two rows with the same id leave only the later
			// row's remark.
			remark.put(listConfirmWaiterOrder.get(i).getFood_id(), listConfirmWaiterOrder.get(i).getRemark());
		}
		JSONObject order_info = new JSONObject();
		order_info.put("remarks", remark);
		// remarks holds the per-dish notes and remark the order note typed in the footer.
		order_info.put("remark", waiter_order_detail_remark.getText().toString());
		order_info.put("updates", updates);
		Log.d("asker", "order!!!" + order_info.toString());
		Map<String, String> params = new HashMap<>();
		// The whole order goes as one form field named order, while the order id and token travel
		// in the URL path.
		params.put("order", order_info.toString());
		Log.d("asker", "params!!! " + params);
		// change_tag picks the URL: with 1 the picked table_id is added to the path.
		if (change_tag == 0) {
			requestData(3004, POST,
					"https://api.orderhost.example/shopapi/waiterorder/update/id/" + getIntent().getExtras().getString("waiter_order_id") + "/token/" + SharedTools.getToken(getApplicationContext()) + "/customer/0",
					params);
		} else if (change_tag == 1) {
			requestData(3004, POST,
					"https://api.orderhost.example/shopapi/waiterorder/update/id/" + getIntent().getExtras().getString("waiter_order_id") + "/token/" + SharedTools.getToken(getApplicationContext()) + "/table_id/" + waiter_table_id + "/customer/0",
					params);
		}
	}

	//显示桌号列表
	private void showChooseTableNumberDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = View.inflate(this, R.layout.choose_table_no, null);
		table_no_list = (ListView)view.findViewById(R.id.table_no_list);
		TextView t1=(TextView)view.findViewById(R.id.t1);
		Button cancel = (Button)view.findViewById(R.id.cancel);
		// Rebuilt on each open from the two parsed lists, free tables first and then tables in
		// use, so replies that arrived since the last open show up.
		if (listChooseTable != null) {
			listChooseTable.clear();
		}
		listChooseTable.addAll(listChooseTableEmpty);
		listChooseTable.addAll(listChooseTableUsing);
		chooseTableNoAdapter = new ChooseTableNoAdapter(ConfirmWaiterOrderAty.this, listChooseTable);
		table_no_list.setAdapter(chooseTableNoAdapter);
		builder.setView(view);
		final AlertDialog alertDialog = builder.create();
		table_no_list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Picking a table only updates the shown number and waiter_table_id and sets
				// change_tag; nothing is sent until confirm. Picking the current table still sets
				// change_tag to 1.
				waiter_table_number.setText(listChooseTable.get(position).getTable_no());
				waiter_table_id=listChooseTable.get(position).getTable_id();
				alertDialog.dismiss();
				change_tag=1;
			}
		});
		cancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
		alertDialog.show();
	}
	//设置桌子销售员
	public  void setServer(String table_id){
		// Reply 15001 sets the given table's state to 1 for this waiter; handleMsg reports only a
		// failure, with a toast.
		Map<String, String> params = new HashMap<>();
		params.put("token", SharedTools.getToken(getApplicationContext()));
		params.put("waiter", SharedTools.getWaiterId(getApplicationContext()));
		params.put("state", "1");
		params.put("table_id", table_id);
		requestData(15001, GET, "https://api.orderhost.example/shopapi/shopWaiter/setTableState", params);
	}

	@Override
	public void handleMsg(Message msg) {
		// The reply text arrives in the message bundle under json, and msg.what carries the
		// request code given to requestData.
		String json = msg.getData().getString("json");
		Log.d("asker", "确认服务员订单json" + json);
		switch (msg.what) {
		case 3006:
			parseWaiterOrderDetailInfo(json);
			break;	
		case 3004:
			parseModify(json);
			break;
		case 7001:
			Log.d("asker", "table_no" + json);
			parseManageTableInfo(json);
			break;
		case 7002:
			Log.d("asker", "table_no" + json);
			parseManageTableUsingInfo(json);
			break;
		case 15001:
			if (!(JsonTools.stateJson(json, ConfirmWaiterOrderAty.this))) {
				CustomToast.showToast(ConfirmWaiterOrderAty.this, "换桌异常,请手动设置为上桌", 1000);
			}
			break;
		}
	}
	private void parseModify(String json) {
		// On an accepted reply, a shown table number that differs from the one passed in triggers
		// setServer for the picked table; then the new table number and the shown total are
		// broadcast as ChangeWaiterOrder1 and the screen closes. A rejected reply shows a toast
		// and keeps the edits on screen.
		if (JsonTools.stateJson(json, ConfirmWaiterOrderAty.this)) {
			if(!table_number.equals(waiter_table_number.getText().toString())){
				setServer(waiter_table_id);
			}
			Intent intent1 = new Intent();
			intent1.setAction("ChangeWaiterOrder1");
			intent1.putExtra("table_no",waiter_table_number.getText().toString());
			intent1.putExtra("totalprice",waiter_price.getText().toString());
			sendBroadcast(intent1);
			finish();
		} else {
			Toast toast = Toast.makeText(getApplicationContext(), "修改失败", Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	/**
	 * Lists tables for the picker; getItem and getItemId return placeholders, and the dialog's
	 * click handler reads listChooseTable by position instead.
	 */
	public class ChooseTableNoAdapter extends BaseAdapter{
		private LayoutInflater listContainer;
		private List<ChooseTable> listItems;
		private Context context;
		public ChooseTableNoAdapter(Context context,List<ChooseTable> listItems) {
			this.context=context;
			listContainer = LayoutInflater.from(context);
			this.listItems =listItems;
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
		public long getItemId(int arg0) {
			return 0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			// Views are inflated once per recycled row and their holder is kept in the view's tag.
			ListItemView listItemView = null;
			if (convertView == null) {
				listItemView = new ListItemView();
				convertView = listContainer.inflate(R.layout.table_no_item,null);
				listItemView.table_no = (TextView)convertView.findViewById(R.id.table_no);
				listItemView.table_stauts = (TextView)convertView.findViewById(R.id.table_status);
				convertView.setTag(listItemView);
			}else{
				listItemView = (ListItemView)convertView.getTag();
			}
			ChooseTable chooseTable = listItems.get(position);
			listItemView.table_no.setText(chooseTable.getTable_no());
			listItemView.table_stauts.setText(chooseTable.getTable_status());
			// Free tables, whose status label parseManageTableInfo assigns, are shown in red;
			// tables in use in grey.
			if ("未使用".equals(chooseTable.getTable_status())) {
				listItemView.table_stauts.setTextColor(getResources().getColor(R.color.word_red));
			}else{
				listItemView.table_stauts.setTextColor(getResources().getColor(R.color.word_grey_title));
			}
			return convertView;
		}
		public final class ListItemView {
			public TextView table_no;
			public TextView table_stauts;
		}
		public void setData(List<ChooseTable> listItems) {
			this.listItems = listItems;
			notifyDataSetChanged();
		}
	}
	/**
	 * listChooseTableEmpty holds free tables from reply 7001 and listChooseTableUsing tables in
	 * use from 7002; listChooseTable is their concatenation, rebuilt each time the picker opens.
	 */
	private List<ChooseTable> listChooseTable = new ArrayList<ChooseTable>();
	private List<ChooseTable> listChooseTableEmpty = new ArrayList<ChooseTable>();
	private List<ChooseTable> listChooseTableUsing = new ArrayList<ChooseTable>();
	/**
	 * Replaces the free-table list with the reply's tables array and labels each one as free; a
	 * rejected reply or a JSONException before the assignment keeps the previous list.
	 */
	private void parseManageTableInfo(String json) {
		if (JsonTools.stateJson(json, ConfirmWaiterOrderAty.this)) {
			try {
				JSONObject topjsonObject = new JSONObject(json);
				JSONArray chooseTables = topjsonObject.getJSONArray("tables");	
				Gson gson = new Gson();
				listChooseTableEmpty = gson.fromJson(chooseTables.toString(),new TypeToken<List<ChooseTable>>(){}.getType());
				for(int i=0;i<listChooseTableEmpty.size();i++){
					listChooseTableEmpty.get(i).setTable_status("未使用");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Same as the free-table parser, for the in-use list and its in-use label.
	 */
	private void parseManageTableUsingInfo(String json) {
		if (JsonTools.stateJson(json, ConfirmWaiterOrderAty.this)) {
			try {
				JSONObject topjsonObject = new JSONObject(json);
				JSONArray chooseTables = topjsonObject.getJSONArray("tables");	
				Gson gson = new Gson();
				listChooseTableUsing = gson.fromJson(chooseTables.toString(),new TypeToken<List<ChooseTable>>(){}.getType());
				for(int i=0;i<listChooseTableUsing.size();i++){
					listChooseTableUsing.get(i).setTable_status("使用中");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	private void parseWaiterOrderDetailInfo(String json) {
		// Parses item.detail twice into two separate lists, so the second keeps the first-shown
		// qty and subtotal while the first is edited; both share index order. item must hold
		// table_no, or the JSONException aborts the whole load.
		if (JsonTools.stateJson(json, ConfirmWaiterOrderAty.this)) {
			try {
				JSONObject topjsonObject = new JSONObject(json);
				JSONObject item = topjsonObject.getJSONObject("item");
				item.getString("table_no");
				JSONArray waiterorderdetailinfo = item.getJSONArray("detail");
				Gson gson = new Gson();
				listConfirmWaiterOrder = gson.fromJson(waiterorderdetailinfo.toString(),new TypeToken<List<Detail>>(){}.getType());
				listConfirmWaiterOrder2 = gson.fromJson(waiterorderdetailinfo.toString(),new TypeToken<List<Detail>>(){}.getType());
				Log.d("asker", "listWaiterOrderDetail:" + listConfirmWaiterOrder);
				// Item count: rows with weigh "1" or no weigh count one each, other rows add qty
				// rounded half-even by DecimalFormat, so "2.5" adds 2 and "3.5" adds 4.
				int total_w=0;
				for(int i=0;i<listConfirmWaiterOrder.size();i++){
					if(listConfirmWaiterOrder.get(i).getWeigh()!=null){
						if(listConfirmWaiterOrder.get(i).getWeigh().equals("1")){
							total_w=total_w+1;
						}else{
							Double qty=Double.parseDouble(listConfirmWaiterOrder.get(i).getQty());
							int qty_int=Integer.parseInt(new DecimalFormat("0").format(qty));
							total_w=total_w+qty_int;
						}
					}else{
						total_w=total_w+1;
					}
				}
				waiter_amount.setText(""+total_w);
				// The adapter now gets the parsed list object; until here it held the empty list
				// from onCreate.
				confirmWaiterOrderAdapter.setData(listConfirmWaiterOrder);
				Utility.setListViewHeightBasedOnChildren(waiter_dishes_list);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Position of the last tapped row, set by the list's item click.
	 */
	public int pos=0;
	/**
	 * Shows each row and edits it in place: counted dishes get minus and plus buttons, weighed
	 * dishes show the weight or an unweighed label, and a tap on the remark area opens the remark
	 * screen. Button handlers change the shared Detail, recompute waiter_amount and waiter_price,
	 * and redraw.
	 */
	public class ConfirmWaiterOrderAdapter extends BaseAdapter{
		private LayoutInflater listContainer;
		private List<Detail> listItems;
		private Context context;
		/**
		 * Running sums for getTotalMoney and getTotalNumber; each button handler zeroes them
		 * before calling.
		 */
		private	Double total_money=0.0;
		private int total_number=0;
		private	Double total_money2;
		private int total_number2;
		private Double single_price;
		private String single_price_s;
		private int index=0;
		private String number_s;
		private int number;
		/**
		 * Same pattern as the activity's df: values below one lose the leading zero, so handlers
		 * pad length-3 results with "0".
		 */
		private DecimalFormat df=new DecimalFormat("#.00");	
		private Double total_price;
		private Intent mIntent;
		private int requestCode;
		/**
		 * Holder of the row being bound; kept in a field and reassigned on every getView.
		 */
		private ListItemView listItemView = null;

		public ConfirmWaiterOrderAdapter(Context context,List<Detail> data) {
			this.context=context;
			listContainer = LayoutInflater.from(context);
			listItems=data;
		}

		/**
		 * Adds onto the field total_number instead of a local, so callers set it to 0 first.
		 * Unlike the count made when the rows load, a null weigh adds its rounded qty here rather
		 * than one.
		 */
		public int getTotalNumber(){
			int total_w=0;
			for(int i=0;i<listItems.size();i++){
				if(listItems.get(i).getWeigh()!=null){
					if(listItems.get(i).getWeigh().equals("1")){
						total_w=total_w+1;
					}else{
						String qty_s=listItems.get(i).getQty();
						Double qty=Double.parseDouble(qty_s);
						DecimalFormat  df = new DecimalFormat("0");
						int qty_int=Integer.parseInt(df.format(qty));
						total_number=total_number+qty_int;
					}
				}else{
					String qty_s=listItems.get(i).getQty();
					Double qty=Double.parseDouble(qty_s);
					DecimalFormat  df = new DecimalFormat("0");
					int qty_int=Integer.parseInt(df.format(qty));
					total_number=total_number+qty_int;
				}
			}
			total_number=total_number+total_w;
			return total_number;
		}
		/**
		 * Adds onto total_money, so it must be zeroed first; a non-numeric subtotal throws.
		 */
		public double getTotalMoney() {
			for(int i = 0; i < listItems.size(); i++){
				total_money = total_money + Double.parseDouble(listItems.get(i).getSubtotal());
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

			if (convertView == null) {
				listItemView = new ListItemView();
				convertView = listContainer.inflate(R.layout.confirm_order_item2, null);
				listItemView.ll_remarks_click=(LinearLayout) convertView.findViewById(R.id.ll_remarks_click);
				listItemView.dish_name = (TextView) convertView.findViewById(R.id.dish_name);
				listItemView.dish_amount = (TextView) convertView.findViewById(R.id.dish_amount);
				listItemView.dish_price = (TextView) convertView.findViewById(R.id.dish_price);
				listItemView.btn_less=(Button) convertView.findViewById(R.id.btn_less);
				listItemView.btn_add=(Button) convertView.findViewById(R.id.btn_add);
				listItemView.weigh=(TextView) convertView.findViewById(R.id.weigh);
				listItemView.linearLayout1=(LinearLayout)convertView.findViewById(R.id.linearLayout1);
				listItemView.dish_amount_forshow = (TextView) convertView.findViewById(R.id.dish_amount_forshow);
				listItemView.tv_remarks_foods=(TextView)convertView.findViewById(R.id.tv_remarks_foods);
				convertView.setTag(listItemView);
			}else{
				listItemView = (ListItemView)convertView.getTag();
			}
			final Detail detail = listItems.get(position);
			listItemView.dish_name.setText(detail.getFood_name());
			if (!TextUtils.isEmpty(detail.getRemark())) {
				listItemView.tv_remarks_foods.setVisibility(View.VISIBLE);
				listItemView.tv_remarks_foods.setText("备注：" + detail.getRemark());
			}else{
				listItemView.tv_remarks_foods.setVisibility(View.GONE);
			}
			// The row position rides on the tag and comes back with the remark result as
			// remarksPosition, so onActivityResult updates the right row.
			listItemView.ll_remarks_click.setTag(position);
			listItemView.ll_remarks_click.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mIntent=new Intent();
					int position = (Integer) v.getTag();
					mIntent.putExtra("remarksPosition", position);
					mIntent.putExtra("remarksForFood", detail.getRemark());
					mIntent.setClass(ConfirmWaiterOrderAty.this, RemarksRorFoodsAty.class);
					requestCode=0;
					// requestCode 0; onActivityResult does not check it and acts on any RESULT_OK
					// result.
					startActivityForResult(mIntent, requestCode);
				}
			});
			String dish_priceString = detail.getPrice();
			// A price such as ".50" lacks its integer zero, so it is shown as "¥0.50".
			if (dish_priceString.startsWith(".")) {
				listItemView.dish_price.setText("¥0" + dish_priceString + " ");
			} else {
				listItemView.dish_price.setText("¥" + dish_priceString + " ");
			}
			// Weighed dishes (weigh "1") hide the quantity controls and show the weight text
			// instead; weighed must be non-null for such rows.
			if(detail.getWeigh()!=null){
				if(detail.getWeigh().equals("1")){
					listItemView.linearLayout1.setVisibility(View.GONE);
					listItemView.weigh.setVisibility(View.VISIBLE);
					if(detail.getWeighed().equals("1")){
						String weigh_s=detail.getQty();
						Double weigh=Double.parseDouble(weigh_s);
						String temp;
						// A decimal weight is shown without trailing zeros or a dangling point, so
						// "0.50" shows as "0.5" and "2.000" as "2", followed by the unit in
						// brackets.
						if(weigh_s.contains(".")){
							temp=weigh_s;
							if(temp.substring(temp.length()-1, temp.length()).equals("0")){
								temp.substring(0, temp.length()-1);
								if(temp.substring(temp.length()-2,temp.length()-1).equals("0")){
									temp.substring(0, temp.length()-2);
									if(temp.substring(temp.length()-3,temp.length()-2).equals("0")){
										temp.substring(0, temp.length()-3);
										if(temp.substring(temp.length()-4,temp.length()-3).equals("0")){
											temp=temp.substring(0, temp.length()-5);
											if(temp.contains(".")){
												temp.replace(".", "");
											}
										}else{
											temp=temp.substring(0, temp.length()-3);
										}
									}else{
										temp=temp.substring(0, temp.length()-2);
									}
								}else{
									temp=temp.substring(0, temp.length()-1);
								}
							}
							if(temp.substring(temp.length()-1, temp.length()).equals(".")){
								temp=temp.substring(0, temp.length()-1);
							}
							listItemView.weigh.setText(temp+"("+detail.getUnit()+")");
						}else{
							// An integer weight shows with its unit, except "0", which shows
							// alone.
							if(weigh_s.length()==1){
								if(weigh_s.equals("0")){
									listItemView.weigh.setText("0");
								}else{
									listItemView.weigh.setText(weigh_s+"("+detail.getUnit()+")");
								}
							}else{
								listItemView.weigh.setText(weigh_s+"("+detail.getUnit()+")");
							}
						}
					}else{
						listItemView.weigh.setText("(未称重)");
					}
				}else{
					// Counted dishes show qty rounded half-even to a whole number, both in the
					// stepper and as "x" plus the count.
					String number_s=detail.getQty();
					Double qty=Double.parseDouble(number_s);
					DecimalFormat  df = new DecimalFormat("0");   
					String   total_s=df.format(qty);
					int  number=Integer.parseInt(total_s);
					listItemView.dish_amount.setText(""+number);
					listItemView.dish_amount_forshow.setText("x" + number);
				}
			}else{
				String number_s=detail.getQty();
				Double qty=Double.parseDouble(number_s);
				DecimalFormat  df = new DecimalFormat("0");   
				String   total_s=df.format(qty);
				int  number=Integer.parseInt(total_s);
				listItemView.dish_amount.setText(""+number);
				listItemView.dish_amount_forshow.setText("x" + number);
			}
			listItemView.btn_less.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Counts items over all rows, one per weighed dish and the rounded qty for the
					// rest; a total of exactly 1 blocks the decrement, so this button cannot take
					// the order from one item to none.
					int total_w=0;
					for(int i=0;i<listConfirmWaiterOrder.size();i++){
						if(listConfirmWaiterOrder.get(i).getWeigh()!=null){
							if(listConfirmWaiterOrder.get(i).getWeigh().equals("1")){
								total_w=total_w+1;
							}else{
								String qty_s=listConfirmWaiterOrder.get(i).getQty();
								Double qty=Double.parseDouble(qty_s);
								DecimalFormat  df_int = new DecimalFormat("0");
								int qty_int=Integer.parseInt(df_int.format(qty));
								total_w=total_w+qty_int;
							}
						}else{
							String qty_s=listConfirmWaiterOrder.get(i).getQty();
							Double qty=Double.parseDouble(qty_s);
							DecimalFormat  df_int = new DecimalFormat("0");
							int qty_int=Integer.parseInt(df_int.format(qty));
							total_w=total_w+qty_int;
						}
					}
					if(total_w==1){
						return;
					}else{
						// The rounded qty drops by one: price "12.5" and qty "3" give qty "2" and
						// subtotal "25.00". Zero or below stores qty "0" and subtotal "0.0", so a
						// row already at 0 stays at 0.
						String number_s=detail.getQty();
						Double qty=Double.parseDouble(number_s);
						DecimalFormat  df_int = new DecimalFormat("0");   
						String   total_s=df_int.format(qty);
						number=Integer.parseInt(total_s);
						number=number-1;
						detail.setQty(""+number);
						number=Integer.parseInt(detail.getQty());
						single_price=Double.parseDouble(detail.getPrice());
						if(number>0){
							detail.setSubtotal(""+df.format(number*single_price));
							if(detail.getSubtotal().length()==3){
								detail.setSubtotal("0"+df.format(number*single_price));
							}
						}else if(number==0){
							detail.setQty(""+0);
							detail.setSubtotal("0.0");
						}else{
							detail.setQty("0");
							detail.setSubtotal("0.0");
						}
						// Sums are zeroed before the getters add onto them; a total of zero shows
						// "0.00".
						total_number=0;
						total_number2=getTotalNumber();
						total_money=0.0;
						total_money2=getTotalMoney();
						waiter_amount.setText(""+total_number2);
						if(total_money2>0.0){
							if(df.format(total_money2).length()==3){
								waiter_price.setText("0"+(df.format(total_money2)));
							}else{
								waiter_price.setText(""+(df.format(total_money2)));
							}
						}else{
							waiter_price.setText("0.00");
						}
						notifyDataSetChanged();
					}
				}
			});

			listItemView.btn_add.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Adds one to the rounded qty with no upper limit, so "2.0" becomes "3"; the
					// subtotal and both totals are recomputed the same way as for minus.
					String number_s=detail.getQty();
					Double qty=Double.parseDouble(number_s);
					DecimalFormat  df_int = new DecimalFormat("0");  
					String   total_s=df_int.format(qty);
					number=Integer.parseInt(total_s);
					number=number+1;
					detail.setQty(""+number);
					single_price=Double.parseDouble(detail.getPrice());
					number_s=detail.getQty();
					number=Integer.parseInt(number_s);
					detail.setSubtotal(""+df.format(number*single_price));
					if(detail.getSubtotal().length()==3){
						detail.setSubtotal("0"+df.format(number*single_price));
					}
					total_number=0;
					total_number2=getTotalNumber();
					total_money=0.0;
					total_money2=getTotalMoney();
					waiter_amount.setText(""+total_number2);
					if(df.format(total_money2).length()==3){
						waiter_price.setText("0"+(df.format(total_money2)));
					}else{
						waiter_price.setText(""+(df.format(total_money2)));
					}
					notifyDataSetChanged();
				}
			});
			return convertView;
		}

		public final class ListItemView {
			public TextView dish_name;
			public TextView dish_amount;
			public TextView dish_price;
			public Button btn_less;
			public Button btn_add;
			public TextView weigh;
			public LinearLayout linearLayout1;
			public TextView add;
			public TextView dish_amount_forshow;
			public LinearLayout ll_remarks_click;
			public TextView tv_remarks_foods;
		}
		/**
		 * Swaps in the list object and redraws; callers pass listConfirmWaiterOrder, so the
		 * adapter and the activity keep sharing one list.
		 */
		public void setData(List<Detail> listItems) {
			this.listItems = listItems;
			notifyDataSetChanged();
		}
		public void setRemarkText(String text, int position) {
			// Positions outside the list, such as the -1 default for a missing extra, are ignored.
			if (position >= 0 && position < listItems.size()) {
				listItems.get(position).setRemark(text);
				notifyDataSetChanged();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are used; the remark comes back under remarksForfoods together
		// with the row's remarksPosition.
		if (resultCode == Activity.RESULT_OK) {
			confirmWaiterOrderAdapter.setRemarkText(data.getStringExtra("remarksForfoods"), data.getIntExtra("remarksPosition", -1));
			listConfirmWaiterOrder.get(data.getIntExtra("remarksPosition", -1)).setRemark(data.getStringExtra("remarksForfoods"));
		}
	}
	@Override
	protected void onDestroy() {
		// Views, lists and the adapter are released and a blank layout set, then the receiver is
		// unregistered before super.onDestroy; the static views are cleared as well, since static
		// fields would otherwise keep them reachable after this activity ends.
		confirm_order = null;
		change_table_no = null;
		waiter_table_number = null;
		waiter_order_detail_remark = null;
		waiter_amount = null;
		waiter_price = null;
		waiter_dishes_list = null;
		table_no_list = null;
		listChooseTable = null;
		listConfirmWaiterOrder = null;
		listConfirmWaiterOrder2 = null;
		confirmWaiterOrderAdapter = null;
		listAddFoods = null;
		setContentView(R.layout.null_view);
		//注销广播
		MemoryTools.unregisterReceiverSafe(this, mBroadcastReceiver);
		super.onDestroy();

	}
	/**
	 * Last list received through add_dish2.
	 */
	private List<FoodByMenu> listAddFoods;
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {  
		@SuppressWarnings("unchecked")
		@Override  
		public void onReceive(Context context, Intent intent) {  
			// Merges the dishes carried by add_dish2 into the order: an id already in the order
			// adds to that row's qty and subtotal, any other id becomes a new unweighed row. The
			// total and item count are recomputed afterwards.
			if(intent.getAction().equals("add_dish2")){
				// The extra is read as a serializable List of FoodByMenu.
				listAddFoods= (List<FoodByMenu>) intent.getSerializableExtra("listAddFoods");
				Log.d("asker", "listAddFoods:"+listAddFoods.toString());
				if(listAddFoods != null){
					// Only rows present before this broadcast are searched, so two entries with
					// the same new id in one broadcast become two separate rows.
					int listConfirmWaiterOrdersize = listConfirmWaiterOrder.size();
					boolean flag_isFound = false;
					for(int j =0; j < listAddFoods.size(); j++){
						flag_isFound = false;
						for(int i =0; i<listConfirmWaiterOrdersize; i++){
							if(listAddFoods.get(j).getId().equals(listConfirmWaiterOrder.get(i).getFood_id())){//如果添加单中的id和原始单中的id相同
								double oldqty = Double.valueOf(listConfirmWaiterOrder.get(i).getQty());//获取原始单中相同的数量
								double newqty = Double.valueOf(listAddFoods.get(j).getQty());//获取添加单中数量
								// qty becomes a double string: "2" plus "1" gives "3.0", and at
								// price "12" the subtotal "36.00". listConfirmWaiterOrder2 is not
								// changed, so a later weight reset returns the row to its
								// first-shown qty.
								listConfirmWaiterOrder.get(i).setQty(String.valueOf(oldqty + newqty));
								listConfirmWaiterOrder.get(i).setSubtotal(df.format((oldqty + newqty) * Double.parseDouble(listConfirmWaiterOrder.get(i).getPrice())) + ""); //更新小计
								flag_isFound = true;
								break;
							}
						}
						if(!flag_isFound){
							Detail detail=new Detail();
							detail.setFood_id(listAddFoods.get(j).getId());
							detail.setFood_name(listAddFoods.get(j).getFood_name());
							detail.setPrice(listAddFoods.get(j).getPrice());
							detail.setWeigh(listAddFoods.get(j).getWeigh());
							detail.setUnit(listAddFoods.get(j).getUnit());
							detail.setQty(listAddFoods.get(j).getQty());
							// The added qty must be an integer string, as it is parsed with
							// Integer.parseInt; a subtotal below one keeps df's bare form such as
							// ".50".
							detail.setSubtotal(df.format((Integer.parseInt(listAddFoods.get(j).getQty())) * Double.parseDouble(listAddFoods.get(j).getPrice())) + "");
							detail.setWeighed("0");
							listConfirmWaiterOrder.add(detail);
							// A Gson round trip gives listConfirmWaiterOrder2 its own copy,
							// appended at the same index as the new row, so the two lists stay
							// index-aligned for weight resets.
							listConfirmWaiterOrder2.add(new Gson().fromJson(new Gson().toJson(detail), Detail.class));
						}
					}
				}
				calculateTotalPrice();
				// Item count for the header: weigh "1" rows count one, all others, including rows
				// with no weigh, add their qty rounded half-even.
				int total_w=0;
				Double total_number=0.0;
				for(int i=0;i<listConfirmWaiterOrder.size();i++){
					if("1".equals(listConfirmWaiterOrder.get(i).getWeigh())){
						total_w=total_w+1;
					}else{
						String qty_s=listConfirmWaiterOrder.get(i).getQty();
						Double qty=Double.parseDouble(qty_s);
						DecimalFormat  df = new DecimalFormat("0");
						int qty_int=Integer.parseInt(df.format(qty));
						total_number=total_number+qty_int;
					}
				}
				waiter_amount.setText(""+(total_w+total_number.intValue()));
				confirmWaiterOrderAdapter.setData(listConfirmWaiterOrder);
				Utility.setListViewHeightBasedOnChildren(waiter_dishes_list);
			}  
		}  
	};
	/*** * 动态注册广播接收者 */  
	public void registerBoradcastReceiver(){  
		// Only the add_dish2 action is listened for.
		IntentFilter myIntentFilter = new IntentFilter();  
		myIntentFilter.addAction("add_dish2");  
		//注册广播        
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so only
			// broadcasts sent from within this app reach it; older versions use the plain call.
			registerReceiver(mBroadcastReceiver, myIntentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mBroadcastReceiver, myIntentFilter);
		}
	} 
}

/*
 * Shows one waiter-placed order whose header values arrive as Intent extras, and lists its dish
 * lines fetched from the server in a swipeable list where rows of orders not in pay state 0 can be
 * slid open to return dishes. onCreate registers the broadcast receiver, fills the header in
 * initView, then sends the detail request. Each server call goes through requestData with a
 * numeric code, and handleMsg routes the reply by that code to a parse method. The dish list, the
 * open-row tracking (swip, on_swipeLayout) and the return-dish counts are activity fields shared
 * by the adapter, the dialog and the handlers. Broadcasts from other screens either reload this
 * screen or close it.
 */
package com.renmevo.waiter.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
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
import com.renmevo.waiter.bean.Detail;
import com.renmevo.waiter.layout.SimpleSwipeListener;
import com.renmevo.waiter.layout.SwipeLayout;
import com.renmevo.waiter.tools.CustomToast;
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
 * Implements the touch and gesture listener interfaces itself, so touches on the on_touch area go
 * to one GestureDetector whose fling callback can close the screen.
 */
public class WaiterOrderDetailsAty extends BaseAty implements View.OnTouchListener, GestureDetector.OnGestureListener {

    private TextView waiter_order_detail_date, waiter_order_detail_amount,waiter_order_detail_remark,
                     totalamount, totalprice, table_number, waiter_order_detail_name, waiter_order_detail_payway,
                     waiter_table_number, t1, t2, t3, t4, t5, t6, t7, t8, front_text, back_text,
                     waiter_detail_name, waiter_detail_table_no, waiter_detail_payway, waiter_original_price,
                     waiter_now_price, waiter_rebate_number,waiter_order_id;

    private ImageView front_pic, back_pic,iv_delete_order;
    private LinearLayout bottom, l1, l2, amount_linear,rebate, change, print_front, print_back, pay,on_touch;

    private ListView waiter_dishes_list;
    private WaiterOrderDetailsAdapter waiterOrderDetailsAdapter;
    /**
     * Starts empty, so the adapter built in onCreate shows no rows until the detail reply replaces
     * this list with the parsed lines; onClick also scans it for unweighed dishes.
     */
    private List<Detail> listWaiterOrderDetail = new ArrayList<Detail>();
    private ScrollView scrollView;

    /**
     * Distance in pixels along X. A fling starting at x=100 and ending at x=250 moves 150 > 110
     * and closes the screen; a leftward fling never does.
     */
    private int FLING_MIN_DISTANCE = 110;
    /**
     * The activity itself is the gesture listener; only onFling acts, the other callbacks return
     * false or do nothing.
     */
    private GestureDetector detector = new GestureDetector(this);

    /**
     * One timer per print button; each resets that button's text colour about a second after a
     * tap.
     */
    private MyCountDownTimer1 mc1;
    private MyCountDownTimer2 mc2;
    private String food_id, order_amount, order_cost, order_rebate;

    private ComponentName component;
    /**
     * The swipe row most recently opened, recorded in onOpen; swip is 0 while such a row is open
     * and 1 otherwise.
     */
    private SwipeLayout on_swipeLayout;
    /**
     * Ticket and confirm markers from the extras: null or "0" means that print has not been done
     * yet.
     */
    private String order_print_front_state, order_print_back_state,confirmed;
    public static TextView tv_backfood_number, tv_backfood_amount;
    private Button btn_less_backfood, btn_add_backfood;
    /**
     * State of the return-dish dialog: backfoodnumber_all is current quantity plus
     * already-returned quantity, retreat_dialog is the count being chosen, backfood_number is what
     * would remain, pay_state comes from the extras.
     */
    private int backfoodnumber, backfoodnumber_all, backfood_number, retreat_dialog, pay_state;
    public int swip = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver is registered before the layout is set; its callbacks run on the main
        // thread, so they cannot run until this onCreate has returned and the views exist.
        registerBoradcastReceiver();
        setView(R.layout.aty_waiter_order_detail);
        initView();
        // Only sends the request; the reply later replaces both the list and the adapter set just
        // below.
        getListData();
        waiterOrderDetailsAdapter = new WaiterOrderDetailsAdapter(this, listWaiterOrderDetail);
        waiter_dishes_list.setAdapter(waiterOrderDetailsAdapter);

    }

    /**
     * Reads the launch extras into the header views and wires listeners. It is run again by the
     * receiver after an edit, so every lookup and listener here must tolerate being repeated, and
     * the header it writes always comes from the launch extras.
     */
    private void initView() {
        iv_delete_order = (ImageView) findViewById(R.id.iv_delete);
        waiter_order_id = (TextView) findViewById(R.id.order_detail_number);
        // getExtras() must be non-null; every value is read as a String.
        waiter_order_id.setText(getIntent().getExtras().getString("waiter_order_id"));
        order_amount = getIntent().getExtras().getString("waiter_order_amount");
        order_cost = getIntent().getExtras().getString("waiter_order_cost");
        order_rebate = getIntent().getExtras().getString("waiter_order_rebate");

        l1 = (LinearLayout) findViewById(R.id.l1);
        l2 = (LinearLayout) findViewById(R.id.l2);
        front_pic = (ImageView) findViewById(R.id.front_pic);
        back_pic = (ImageView) findViewById(R.id.back_pic);
        order_print_front_state = getIntent().getExtras().getString("waiter_order_ticket_by");
        order_print_back_state = getIntent().getExtras().getString("waiter_order_confirmed_by");

        // Any value other than null or "0" marks that print as done and shows the print_on icon.
        if(order_print_front_state!=null&&!(order_print_front_state.equals("0"))){
            front_pic.setImageResource(R.drawable.print_on);
        }
        if(order_print_back_state!=null&&!(order_print_back_state.equals("0"))){
            back_pic.setImageResource(R.drawable.print_on);
        }

        t5 = (TextView) findViewById(R.id.t5);
        on_touch = (LinearLayout) findViewById(R.id.on_touch);
        bottom = (LinearLayout) findViewById(R.id.bottom);
        change = (LinearLayout) findViewById(R.id.change);
        print_front = (LinearLayout) findViewById(R.id.print_front);
        print_back = (LinearLayout) findViewById(R.id.print_back);
        pay = (LinearLayout) findViewById(R.id.pay);
        // The extra must be a decimal integer string, or parseInt throws and the screen fails to
        // open; the adapter reads pay_state when filling rows.
        pay_state = Integer.parseInt(getIntent().getExtras().getString("waiter_order_pay_state")); // 未付款的订单pay_state 是0

        // Only the exact string "1" hides change and pay. A value such as "2" shows the delete
        // icon, and since pay_state is not 0 the rows can still be swiped.
        if("1".equals(getIntent().getExtras().getString("waiter_order_pay_state"))) { // 已付款的订单不能再变更
            change.setVisibility(View.INVISIBLE);
            pay.setVisibility(View.INVISIBLE);
        }else {
            iv_delete_order.setVisibility(View.VISIBLE);
        }
        setOnclick(change, print_front, print_back, pay,iv_delete_order);
        t1 = (TextView) findViewById(R.id.t1);
        t2 = (TextView) findViewById(R.id.t2);
        t3 = (TextView) findViewById(R.id.t3);
        t4 = (TextView) findViewById(R.id.t4);
        front_text = (TextView) findViewById(R.id.front_text);
        back_text = (TextView) findViewById(R.id.back_text);
        table_number = (TextView) findViewById(R.id.table_number);

        // onTouch below feeds every event on this area to the gesture detector.
        on_touch.setOnTouchListener(this);

        waiter_order_detail_date = (TextView) findViewById(R.id.waiter_order_detail_date);
        // With no date extra the field stays empty instead of passing null to the converter.
        String date="";
        if (getIntent().getExtras().getString("waiter_order_date")!= null){
            date = TimestampToString2.getStrTime(getIntent().getExtras().getString("waiter_order_date"));
        }
        waiter_order_detail_date.setText(date);
        waiter_order_detail_amount = (TextView) findViewById(R.id.waiter_order_detail_amount);
        waiter_order_detail_amount.setText(getIntent().getExtras().getString("waiter_order_amount"));
        waiter_order_detail_remark = (TextView) findViewById(R.id.waiter_order_detail_remark);
        waiter_order_detail_remark.setText(getIntent().getExtras().getString("waiter_order_remark"));
        totalamount = (TextView) findViewById(R.id.waiter_amount);
        totalprice = (TextView) findViewById(R.id.waiter_price);
        totalprice.setText(getIntent().getExtras().getString("waiter_order_cost"));
        waiter_dishes_list = (ListView) findViewById(R.id.waiter_dishes_list);

        scrollView = (ScrollView) findViewById(R.id.scrollView);
        // The list sits inside a ScrollView; on each move event the scroll view is allowed to
        // intercept again, and returning false leaves the event to the list as well.
        waiter_dishes_list.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_MOVE){
                    scrollView.requestDisallowInterceptTouchEvent(false);
                }
                return false;
            }
        });
        waiter_order_detail_name = (TextView) findViewById(R.id.waiter_order_detail_name);
        waiter_order_detail_payway = (TextView) findViewById(R.id.waiter_order_detail_payway);
        waiter_table_number = (TextView) findViewById(R.id.waiter_table_number);
        waiter_order_detail_name.setText(SharedTools.getWaiterName(getApplicationContext()));
        waiter_order_detail_payway.setText(getIntent().getExtras().getString("waiter_order_pay_by"));
        waiter_table_number.setText(getIntent().getExtras().getString("waiter_order_table_number"));
        // A missing pay method or remark hides its whole row instead of showing an empty label.
        if (waiter_order_detail_payway.getText().toString().length() == 0) {
            l1.setVisibility(view.GONE);
        }

        if (waiter_order_detail_remark.getText().toString().length() == 0) {
            l2.setVisibility(view.GONE);
        }

        amount_linear = (LinearLayout) findViewById(R.id.amount_linear);
        rebate = (LinearLayout) findViewById(R.id.rebate);
        t6 = (TextView) findViewById(R.id.t6);
        t7 = (TextView) findViewById(R.id.t7);
        t8 = (TextView) findViewById(R.id.t8);
        waiter_original_price = (TextView) findViewById(R.id.waiter_original_price);
        waiter_now_price = (TextView) findViewById(R.id.waiter_now_price);
        waiter_rebate_number = (TextView) findViewById(R.id.waiter_rebate_number);

        // The rebate extra is scaled by ten for display; "0.8" becomes 8.0 and is shown with the 折
        // suffix. A missing rebate leaves 0.
        double order_rebate2 = 0;
        if(order_rebate != null){
            order_rebate2 =Double.parseDouble(order_rebate)*10;
        }

        // order_amount must be non-null here. When amount and cost differ, the plain amount block
        // is replaced by the discount block: with amount "80", cost "100", rebate "0.8" it shows
        // 100 struck through, then 80 and 8.0折.
        if (!order_amount.equals(order_cost)) {
            amount_linear.setVisibility(view.GONE);
            rebate.setVisibility(view.VISIBLE);
            // A null or empty cost falls back to the amount as the original price.
            if (order_cost != null) {
                if (order_cost.equals("")) {
                    waiter_original_price.setText(order_amount);
                } else {
                    waiter_original_price.setText(order_cost);
                }
            } else {
                waiter_original_price.setText(order_amount);
            }

            // setFlags replaces every paint flag with strike-through alone, rather than adding it
            // to the existing ones.
            waiter_original_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            waiter_now_price.setText(order_amount);
            waiter_rebate_number.setText(order_rebate2+"折");
        }

        setTitleText(R.string.order_detail_title);

    }

    /**
     * Code 3006 ties the reply to handleMsg. This runs at start, after a successful return of
     * dishes and when an edit broadcast arrives.
     */
    private void getListData() {
        Log.d("asker", "WaiterOrderList-----");
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", SharedTools.getToken(getApplicationContext()));
        params.put("waiter", "1");
        params.put("id", getIntent().getExtras().getString("waiter_order_id"));
        requestData(3006, GET,
                "https://api.waiterapp.example/shopapi/waiterorder/getWaiterOrderDetails", params);
    }

    @Override
    public void onClick(View v) {
        // Counts dishes sold by weight (weigh "1") that are still unweighed (weighed "0"); any
        // such dish blocks both prints and pay. getWeighed must be non-null for weigh-by-weight
        // lines.
        int n = 0;
        for (int i = 0; i < listWaiterOrderDetail.size(); i++) {
            if (listWaiterOrderDetail.get(i).getWeigh() != null) {
                if (listWaiterOrderDetail.get(i).getWeigh().equals("1")) {
                    if (listWaiterOrderDetail.get(i).getWeighed().equals("0")) {
                        n++;
                    }
                }
            }
        }
        switch (v.getId()) {
            case R.id.title_back:
                finish();
                break;
            case R.id.iv_delete:
                showDeleteDialog();
                break;
            case R.id.change: // 修改订单
                // Passes the header as currently displayed, so values the receiver has written
                // since launch carry into the edit screen.
                Intent intent = new Intent();
                intent.setClass(WaiterOrderDetailsAty.this, ConfirmWaiterOrderAty.class);
                intent.putExtra("waiter_detail_date", waiter_order_detail_date.getText()
                        .toString());
                intent.putExtra("waiter_detail_name", waiter_order_detail_name
                        .getText().toString());
                intent.putExtra("waiter_detail_amount", waiter_order_detail_amount
                        .getText().toString());
                intent.putExtra("waiter_detail_payway", waiter_order_detail_payway
                        .getText().toString());
                intent.putExtra("waiter_detail_table_number",
                        waiter_table_number.getText().toString());
                intent.putExtra("waiter_detail_remark",
                        waiter_order_detail_remark.getText().toString());
                intent.putExtra("waiter_table_id", getIntent().getExtras().getString("waiter_order_table_id"));
                intent.putExtra("waiter_order_id", getIntent().getExtras().getString("waiter_order_id"));

                startActivity(intent);
                break;
            case R.id.print_front:
                if(n==0) {// 点击即发送，回调失败提示
                    // The request is sent and the button turns red at once; the outcome arrives
                    // later in parsePrintFront, and the timer turns the text black again whatever
                    // the result.
                    sendOnePrintFrontRequest();
                    front_pic.setImageResource(R.drawable.print_on);
                    front_text.setTextColor(Color.RED);
                    // Each tap starts a new one-shot timer in place of the earlier one.
                    if (mc1 != null) {
                        mc1.cancel();
                    }
                    // A one-second timer with a one-second interval, so only onFinish matters.
                    mc1 = new MyCountDownTimer1(1000, 1000);
                    mc1.start();
                }else {
                    CustomToast.showToast(WaiterOrderDetailsAty.this, "请先到修改页面进行称重", 1500);
                }
                break;
            case R.id.print_back:
                if(n==0) {
                    // Same pattern as the front print, with its own request code and timer.
                    sendPrintBackRequest();
                    back_pic.setImageResource(R.drawable.print_on);
                    back_text.setTextColor(Color.RED);
                    if (mc2 != null) {
                        mc2.cancel();
                    }
                    mc2 = new MyCountDownTimer2(1000, 1000);
                    mc2.start();
                }else {
                    CustomToast.showToast(WaiterOrderDetailsAty.this, "请先到修改页面进行称重", 1500);
                }
                break;
            case R.id.pay: //结账
                if(n==0) {
                    // All fields come from the launch extras except total_amount, which is the
                    // displayed amount and may have been updated by the edit broadcast.
                    Intent intent2 = new Intent(WaiterOrderDetailsAty.this,PayAty2.class);
                    intent2.putExtra("style","single");
                    intent2.putExtra("shop_order","1");
                    intent2.putExtra("total_amount",waiter_order_detail_amount.getText().toString());
                    intent2.putExtra("order_amount",getIntent().getExtras().getString("waiter_order_amount"));
                    intent2.putExtra("order_confirmed",getIntent().getExtras().getString("waiter_order_confirmed"));
                    intent2.putExtra("order_confirmed_by",getIntent().getExtras().getString("waiter_order_confirmed_by"));
                    intent2.putExtra("order_date",getIntent().getExtras().getString("waiter_order_date"));
                    intent2.putExtra("order_id",getIntent().getExtras().getString("waiter_order_id"));
                    intent2.putExtra("order_pay_by",getIntent().getExtras().getString("waiter_order_pay_by"));
                    intent2.putExtra("order_pay_time",getIntent().getExtras().getString("waiter_order_pay_time"));
                    intent2.putExtra("order_remark",getIntent().getExtras().getString("waiter_order_remark"));
                    intent2.putExtra("order_shop_id",getIntent().getExtras().getString("waiter_order_shop_id"));
                    intent2.putExtra("order_table_id",getIntent().getExtras().getString("waiter_order_table_id"));
                    intent2.putExtra("total_cost",getIntent().getExtras().getString("waiter_order_cost"));

                    startActivity(intent2);
                }else {
                    Toast toast = Toast.makeText(getApplicationContext(), "需要称重后才可以结账", Toast.LENGTH_SHORT);
                    toast.show();
                }
                break;

            default:
                break;
        }
    }

    // 点击垃圾桶，显示删除订单确认框
    private void showDeleteDialog() {
        // Confirm leads to the delete request; cancel does nothing here.
        DialogUtils.showHintDialogTwoNoTitle(this, "确认", "取消", "是否确认删除", new DialogUtils.OnDialogListener() {
            @Override
            public void onOk(View v) {
                deleteOrder();
            }

            @Override
            public void onCancel(View v) {

            }
        });
    }

    //删除订单请求
    protected void deleteOrder() {
        // Reply arrives in handleMsg under code 3009.
        Map<String,String> params = new HashMap<String,String>();
        params.put("token",SharedTools.getToken(getApplicationContext()));
        params.put("order_id",getIntent().getExtras().getString("waiter_order_id"));
        params.put("iswaiter","1");
        requestData(3009,GET,"https://v2.waiterapp.example/shop/order/del",params);
    }

    private void sendOnePrintFrontRequest() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", SharedTools.getToken(getApplicationContext()));
        params.put("order_id", getIntent().getExtras().getString("waiter_order_id"));
        params.put("iswaiter", "1");
        // Reply arrives under code 11003.
        requestData(11003, GET, "https://v2.waiterapp.example/shop/ticket/waiterorder", params);
    }

    private void sendPrintBackRequest() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", SharedTools.getToken(getApplicationContext()));
        params.put("order_id", getIntent().getExtras().getString("waiter_order_id"));
        // Reply arrives under code 12001; reconfirmed is always sent as "1".
        params.put("reconfirmed", "1");
        requestData(12001, GET, "https://v2.waiterapp.example/shop/order/waiter-confirm", params);
    }

    @Override
    public void handleMsg(Message msg) {
        // Each reply carries its body as the "json" string in the message data, and msg.what is
        // the code given to requestData; unknown codes are ignored.
        String json = msg.getData().getString("json");
        switch (msg.what) {
            case 3006:
                Log.d("asker", "服务员订单详情json" + json);
                parseWaiterOrderDetailInfo(json);
                break;
            case 11003:
                Log.d("asker", "打印前台订单json" + json);
                parsePrintFront(json);
                break;
            case 12001:
                parsePrintBack(json);
                break;
            case 14001:
                parseBackFood(json);
                break;
            case 3009:
                parseDeleteOrder(json);
                break;
            default:
                break;
        }
    }
    //删除订单请求后的回调
    private void parseDeleteOrder(String json) {
        // On success the screen closes and RefreshOrder tells other screens to reload; finish()
        // only schedules closing, so the broadcast still goes out.
        if(JsonTools.stateJson(json,this)){
            CustomToast.showToast(this,"该订单已删除",1500);
            finish();

            Intent in = new Intent();
            in.setAction("RefreshOrder");// 创建自定义广播
            sendBroadcast(in);

        }else{
            CustomToast.showToast(this,"删除订单失败",1500);
        }
    }
    private void parseBackFood(String json) {
        if(JsonTools.stateJson(json,this)){
            CustomToast.showToast(this,"退菜成功",1500);
            // Reloading redraws each row from the server's new quantity and returned count.
            getListData();  // 刷新数据
        }else{
            CustomToast.showToast(this,"退菜失败",1500);
        }
    }

    private void parsePrintFront(String json) {
        // Success gives a toast and a PrintSuccess broadcast; failure opens a dialog that waits
        // for a tap.
        if(JsonTools.stateJson(json,this)) {
            CustomToast.showToast(this,"打印成功",2000);

            Intent in = new Intent();
            in.setAction("PrintSuccess");
            sendBroadcast(in);

        }else{
            showPrintFailDialog();
        }
    }

    private void parsePrintBack(String json) {
        // Same handling as the front print reply.
        if (JsonTools.stateJson(json, this)) {
            CustomToast.showToast(WaiterOrderDetailsAty.this,"打印成功",2000);

            Intent in = new Intent();
            in.setAction("PrintSuccess");
            sendBroadcast(in);

        } else {
            showPrintFailDialog();
        }
    }

    private void showPrintSuccessDialog() {
        // Builds the dialog before wiring the button so the click handler can capture it and
        // dismiss it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View view = View.inflate(this, R.layout.print_dialog, null);
        TextView t1 = (TextView) view.findViewById(R.id.t1);
        t1.setText("打印成功");

        Button sure = (Button) view.findViewById(R.id.sure);
        builder.setView(view);
        final AlertDialog alertDialog = builder.create();
        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    private void showPrintFailDialog() {
        // The fail dialog uses the same layout as the success dialog, only its message text
        // differs.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View view = View.inflate(this, R.layout.print_dialog, null);
        TextView t1 = (TextView) view.findViewById(R.id.t1);
        t1.setText("打印失败");

        Button sure = (Button) view.findViewById(R.id.sure);
        builder.setView(view);
        final AlertDialog alertDialog = builder.create();
        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Reads item.detail into Detail objects, totals the item count and installs a new adapter on
     * the new list. A failed state check leaves the screen as it was; only JSONException is
     * caught.
     */
    private void parseWaiterOrderDetailInfo(String json) {
        if (JsonTools.stateJson(json, this)) {
            try {

                JSONArray waiterorderdetailinfo = new JSONObject(json)
                        .getJSONObject("item").getJSONArray("detail");

                Gson gson = new Gson();
                listWaiterOrderDetail = gson.fromJson(waiterorderdetailinfo.toString(),
                        new TypeToken<List<Detail>>() {
                        }.getType());
                Log.d("asker", "listWaiterOrderDetail:" + listWaiterOrderDetail);
                /**
                 * 统计订单的总数量
                 */
                int n = 0;
                // Weigh-by-weight lines count as one item each; other lines add their quantity
                // rounded by DecimalFormat("0"), which rounds half to even. Lines "2.00", weighed
                // "1.50" and "3.50" give 2 + 1 + 4 = 7.
                for (int i = 0; i < listWaiterOrderDetail.size(); i++) {
                    double qty;
                    int qty2;
                    if (listWaiterOrderDetail.get(i).getWeigh() != null) {

                        if (listWaiterOrderDetail.get(i).getWeigh().equals("1")) {
                            n++;
                        } else {
                            qty = Double.parseDouble(listWaiterOrderDetail.get(i).getQty());
                            qty2 = Integer.parseInt(new DecimalFormat("0").format(qty));
                            n = n + qty2;
                        }
                    } else {
                        qty = Double.parseDouble(listWaiterOrderDetail.get(i).getQty());
                        qty2 = Integer.parseInt(new DecimalFormat("0").format(qty));
                        n = n + qty2;
                    }
                }
                totalamount.setText("" + n);

                // A fresh adapter is set instead of updating the old one, since the list field now
                // refers to a new object.
                waiterOrderDetailsAdapter = new WaiterOrderDetailsAdapter(WaiterOrderDetailsAty.this,listWaiterOrderDetail);
                waiter_dishes_list.setAdapter(waiterOrderDetailsAdapter);
                // Runs after setAdapter so it measures the new rows.
                Utility.setListViewHeightBasedOnChildren(waiter_dishes_list);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public boolean onDown(MotionEvent arg0) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2,
                           float velocityX, float velocityY) {
        // Only horizontal travel is checked; vertical distance and both velocities are ignored.
        if ((e2.getX() - e1.getX()) > FLING_MIN_DISTANCE) {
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
        detector.onTouchEvent(event);
        // Returning true consumes the whole gesture, including the down event the detector needs
        // to recognise a fling.
        return true;
    }

    /**
     * Inflates each row, fills it in fillValues and wires swipe, tap and return-dish listeners.
     * The row view fields are overwritten on every fillValues call, so they refer to the row
     * filled last; the listeners capture position and convertView instead.
     */
    public class WaiterOrderDetailsAdapter extends BaseSwipeAdapter {

        private Context context;
        private LayoutInflater listContainer; // 视图容器
        private List<Detail> listItems; // 数据集合

        /**
         * These names shadow the activity's l1, t1 and t2, so inside the adapter they mean views
         * of the current row.
         */
        public LinearLayout l1;
        public TextView dish_name;
        private TextView dish_remark;
        private TextView tv_back_food;
        private TextView tv_back_food_number;
        public TextView dish_price;
        public TextView dish_amount;
        public TextView unit;
        public TextView t1;
        public TextView unweigh;
        public TextView t2;
        public RelativeLayout r1;

        public WaiterOrderDetailsAdapter(Context context,List<Detail> listWaiterOrderDetail) {
            // 创建视图容器
            this.context=context;
            this.listContainer = LayoutInflater.from(context);
            this.listItems = listWaiterOrderDetail;
        }

        @Override
        public int getCount() {
            // A null list yields zero rows.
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

        public void setData(List<Detail> listWaiterOrderDetail) {
            this.listItems = listWaiterOrderDetail;
            notifyDataSetChanged();
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            return R.id.detail_swipe;
        }

        @Override
        public View generateView(int position, ViewGroup parent) {
            // Inflated with attachToRoot false so the list adds the row itself.
            return LayoutInflater.from(context).inflate
                    (R.layout.waiter_order_detail_item, parent,false);

        }

        @Override
        public  void fillValues(final int position, final View convertView){
            dish_name = (TextView) convertView.findViewById(R.id.dish_name);
            dish_remark = (TextView) convertView.findViewById(R.id.dish_remark);
            dish_amount = (TextView) convertView.findViewById(R.id.dish_amount);
            // A reused row may still be red from an unweighed dish; only that case sets red below.
            dish_amount.setTextColor(getResources().getColor(R.color.word_black_title));
            dish_price = (TextView) convertView.findViewById(R.id.dish_price);
            unit = (TextView) convertView.findViewById(R.id.unit);
            t1 = (TextView)convertView.findViewById(R.id.t1);
            t2 = (TextView)convertView.findViewById(R.id.t2);
            unweigh = (TextView)convertView.findViewById(R.id.unweigh);
            l1 = (LinearLayout)convertView.findViewById(R.id.l1);
            r1 =(RelativeLayout) convertView.findViewById(R.id.r1);
            tv_back_food = (TextView) convertView.findViewById(R.id.tv_back_food);
            tv_back_food_number = (TextView) convertView.findViewById(R.id.dish_back_number);

            // Returned quantity arrives as a decimal string and is truncated; "1.00" gives 1. A
            // null or non-numeric value throws.
            final int retreat = (int) Double.parseDouble(listItems.get(position).getRetreat());
            SwipeLayout swipeLayout = (SwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position));
            // 获持数据
            final Detail waiterorderdetail = this.listItems.get(position);

            //倒带的点击事件
            swipeLayout.setOnClickListener(new SwipeLayout.OnClickListener() {
                @Override
                public void onClickListener(SwipeLayout layout, boolean surface) {
                    // While any row is open, tapping a row closes the recorded open row instead of
                    // acting on the tap.
                    if(swip == 0){
                        on_swipeLayout.close();
                        swip = 1;
                    }
                }
            });
            // Rows of orders with pay state 0 cannot be slid open, so their return label is
            // unreachable.
            if(pay_state == 0){ // 未付款的订单不允许滑动划出倒带菜品
                swipeLayout.setEnabled(false);
            }

            //点击item以外的位置,对item进行回弹
            swipeLayout.addSwipeListener(new SimpleSwipeListener() {
                @Override
                public void onOpen(SwipeLayout layout) {
                    // Records this row as the open one, so the tap handler and the return label
                    // can close it later.
                    on_swipeLayout = (SwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position));
                    swip=0;
                }
            });
            // 点击倒带标签
            tv_back_food.setTag(position);
            tv_back_food.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // With qty "3.00" and retreat "1.00": retreat_dialog 1, backfoodnumber_all 4,
                    // backfoodnumber 3. Closing on_swipeLayout relies on onOpen having set it,
                    // which happens because the label is only visible once a row is open.
                    int position = (Integer) v.getTag();
                    retreat_dialog = (int) Double.parseDouble(listItems.get(position).getRetreat());
                    backfoodnumber_all = (int) Double.parseDouble(listItems.get(position).getQty()) + retreat_dialog;
                    backfoodnumber = (int) Double.parseDouble(listItems.get(position).getQty());
                    food_id = listItems.get(position).getFood_id();
                    showBackFoodDialog(backfoodnumber_all, backfoodnumber, food_id,retreat_dialog);

                    on_swipeLayout.close();
                    swip = 1;
                }
            });

            dish_name.setText(waiterorderdetail.getFood_name());

            // A null or empty remark hides the remark line.
            if (waiterorderdetail.getRemark()!=null&&waiterorderdetail.getRemark().length()>0) {
                dish_remark.setVisibility(View.VISIBLE);
                dish_remark.setText("备注:"+waiterorderdetail.getRemark());
            }else{
                dish_remark.setVisibility(View.GONE);
            }

            dish_price.setText(waiterorderdetail.getSubtotal());

            // The unit is written only when the server sends a non-empty one.
            if(waiterorderdetail.getUnit()!=null && waiterorderdetail.getUnit().length()>0){
                unit.setText(waiterorderdetail.getUnit());
            }

            if (waiterorderdetail.getWeigh() != null) {
                if (waiterorderdetail.getWeigh().equals("1")) {

                    l1.setVisibility(view.VISIBLE);
                    String qty1 = "";
                    double qty2;
                    qty1 = waiterorderdetail.getQty();
                    qty2 = Double.parseDouble(qty1);
                    // Counts trailing zeros, checking up to four, to cut them off, then drops a
                    // bare trailing point: "1.500" becomes "1.5", "2.000" becomes "2", "10.0000"
                    // becomes "10". The result is added to retreat as a double, so "2" with
                    // retreat 1 shows " 3.0 ". A quantity with no point leaves the amount text
                    // untouched.
                    if (qty1.contains(".")) {
                        // 按原始字符串末尾的 0 的个数截掉小数部分
                        String qty4;
                        if (qty1.substring(qty1.length() - 1, qty1.length()).equals("0")) {
                            if (qty1.substring(qty1.length() - 2, qty1.length() - 1).equals("0")) {
                                if (qty1.substring(qty1.length() - 3, qty1.length() - 2).equals("0")) {
                                    if (qty1.substring(qty1.length() - 4, qty1.length() - 3).equals("0")) {
                                        qty4 = qty1.substring(0, qty1.length() - 5);
                                    } else {
                                        qty4 = qty1.substring(0, qty1.length() - 3);
                                    }
                                } else {
                                    qty4 = qty1.substring(0, qty1.length() - 2);
                                }
                            } else {
                                qty4 = qty1.substring(0, qty1.length() - 1);
                            }
                        } else {
                            qty4 = qty1;
                        }
                        if (qty4.substring(qty4.length() - 1, qty4.length()).equals(".")) {
                            qty4 = qty4.substring(0, qty4.length() - 1);
                        }
                        dish_amount.setText(" " + (Double.parseDouble(qty4)+retreat )+ " ");
                    }
                    // An unweighed line shows its amount in red and swaps the price block for the
                    // unweighed label.
                    if (waiterorderdetail.getWeighed().equals("0")) {
                        dish_amount.setTextColor(Color.RED);
                        r1.setVisibility(view.GONE);
                        unweigh.setVisibility(View.VISIBLE);
                    } else {
                        r1.setVisibility(View.VISIBLE);
                        unweigh.setVisibility(View.GONE);
                    }

                } else {
                    String qty1 = "";
                    qty1 = waiterorderdetail.getQty();
                    // The integer part plus the returned count is shown, so "3.00" with retreat 1
                    // shows " 4 ", the ordered quantity before any return.
                    if (qty1.contains(".")) {
                        int index1 = qty1.indexOf(".");
                        qty1 = qty1.substring(0, index1);
                        dish_amount.setText(" " + (Integer.parseInt(qty1) + retreat )+ " ");
                    }
                }
            } else {
                String qty1 = "";
                qty1 = waiterorderdetail.getQty();
                if (qty1.contains(".")) {
                    int index1 = qty1.indexOf(".");
                    qty1 = qty1.substring(0, index1);
                    dish_amount.setText(" " + (Integer.parseInt(qty1) + retreat )+ " ");
                }
            }
            // With a return, the ordered quantity is struck through and "-N" appears beside it;
            // e.g. " 4 " struck with "  -1".
            if (retreat != 0) {

                tv_back_food_number.setVisibility(View.VISIBLE);
                dish_amount.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                tv_back_food_number.setText("  -"+ retreat );
            }else{
                // setFlags(0) clears every paint flag, strike-through included, so a reused row
                // loses the strike from its previous dish.
                dish_amount.setText(Html.fromHtml(dish_amount.getText().toString()));
                dish_amount.getPaint().setFlags(0);
                tv_back_food_number.setVisibility(View.GONE);
            }

        }

    }

    /**
     * The parameters shadow the fields of the same names; the +/- handlers work on the fields
     * retreat_dialog and backfood_number, which this method resets, while the + limit reads the
     * backfoodnumber_all parameter.
     */
    public void showBackFoodDialog(int backfoodnumber_all, int backfoodnumber, String food_id,int retreat) {
        AlertDialog.Builder builder = new AlertDialog.Builder(WaiterOrderDetailsAty.this);
        final View view = View.inflate(WaiterOrderDetailsAty.this, R.layout.backfood_dialog, null);
        // 3. 对Dialog内部的控件进行操作
        tv_backfood_number = (TextView) view.findViewById(R.id.tv_backfood_number);
        btn_less_backfood = (Button) view.findViewById(R.id.btn_less_backfood);
        btn_add_backfood = (Button) view.findViewById(R.id.btn_add_backfood);
        tv_backfood_amount = (TextView) view.findViewById(R.id.tv_backfood_amount);
        tv_backfood_amount.setText(""+retreat);
        retreat_dialog = retreat;
        Button sure = (Button) view.findViewById(R.id.sure);
        Button cancel = (Button) view.findViewById(R.id.cancel);
        this.backfood_number = backfoodnumber;
        builder.setView(view);
        // 5. 对控件的点击事件进行操作
        tv_backfood_number.setText(""+backfoodnumber);
        final AlertDialog alertDialog = builder.create();
        btn_less_backfood.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The returned count never goes below 0; each step moves one item between returned
                // and remaining.
                if(retreat_dialog !=0){
                    retreat_dialog -=1;
                    backfood_number +=1;
                    tv_backfood_amount.setText(""+retreat_dialog);
                    tv_backfood_number.setText(""+backfood_number);
                }
            }
        });
        btn_add_backfood.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Upper bound is qty plus already returned. With 4 and a start of 1, three taps
                // reach 4 and a fourth is ignored because 4 < 4 fails.
                if(retreat_dialog <backfoodnumber_all){
                    retreat_dialog +=1;
                    backfood_number -=1;
                    tv_backfood_amount.setText(""+retreat_dialog);
                    tv_backfood_number.setText(""+backfood_number);
                }
            }
        });
        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Sends the total returned count chosen in the dialog, which started at the count
                // already returned, not only the change.
                backfoodRequest(retreat_dialog,food_id);
                alertDialog.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                alertDialog.dismiss();
            }
        });
        // 4. 通过Bulder构造器来实现Dialog
        alertDialog.show();
    }

    /**
     * The reply arrives under code 14001 and, on success, reloads the list.
     */
    protected void backfoodRequest(int backfood_amount, String food_id) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", SharedTools.getToken(getApplicationContext()));
        params.put("order_id", getIntent().getExtras().getString("waiter_order_id"));
        params.put("food_id", food_id);
        params.put("shopOrder", "1");
        // The count is sent as a decimal string.
        params.put("qty", backfood_amount + "");
        requestData(14001, GET, "https://v2.waiterapp.example/shop/order/retreat", params);
    }

    @Override
    protected void onDestroy() {
        // Drops the references to the views and the list.
        waiter_order_detail_date = null;
        waiter_order_detail_amount = null;
        waiter_order_detail_remark = null;
        totalamount = null;
        totalprice = null;
        table_number = null;
        waiter_dishes_list = null;
        waiterOrderDetailsAdapter = null;
        listWaiterOrderDetail = null;
        scrollView = null;
        waiter_order_detail_name = null;
        waiter_order_detail_payway = null;
        waiter_table_number = null;
        t1 = null;
        t2 = null;
        t3 = null;
        t4 = null;
        t5 = null;
        t6 = null;
        t7 = null;
        t8 = null;
        front_text = null;
        back_text = null;
        waiter_detail_name = null;
        waiter_detail_table_no = null;
        waiter_detail_payway = null;
        waiter_original_price = null;
        waiter_now_price = null;
        waiter_rebate_number = null;
        front_pic = null;
        back_pic = null;
        bottom = null;
        l1 = null;
        l2 = null;
        amount_linear =null;
        rebate = null;
        change = null;
        print_front = null;
        print_back = null;
        pay = null;
        on_touch = null;
        // A print's timer still running would look up its views in the swapped layout.
        if (mc1 != null) {
            mc1.cancel();
        }
        if (mc2 != null) {
            mc2.cancel();
        }
        // Content is swapped for an empty layout only after both timers are cancelled.
        setContentView(R.layout.null_view);
        // Unregisters the receiver registered at the start of onCreate.
        MemoryTools.unregisterReceiverSafe(this,mBroadcastReceiver);

        super.onDestroy();
    }


    /**
     * Ends a front print tap: the view fields are looked up again because onDestroy nulls them,
     * and the icon stays print_on while the text goes back to black.
     */
    class MyCountDownTimer1 extends CountDownTimer {
        public MyCountDownTimer1(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            front_pic = (ImageView) findViewById(R.id.front_pic);
            front_text = (TextView) findViewById(R.id.front_text);
            front_pic.setImageResource(R.drawable.print_on);
            front_text.setTextColor(Color.BLACK);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }
    }


    /**
     * Same as the front timer, for the back print button.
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
            back_text.setTextColor(Color.BLACK);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }
    }

    // 注册广播
    public void registerBoradcastReceiver() {
        // Only these two actions reach the receiver below.
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("ChangeWaiterOrder1");
        myIntentFilter.addAction("PayWaiterSuccess");
        // 注册广播
        registerReceiver(mBroadcastReceiver, myIntentFilter);
    }

    // 广播接收者 这是一个内部类
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 接收修改订单后刷新头信息的广播
            if (intent.getAction().equals("ChangeWaiterOrder1")) {
                initView();
                getListData();
                waiter_table_number.setText(intent.getStringExtra("table_no"));
                totalprice.setText(intent.getStringExtra("totalprice"));
                waiter_order_detail_amount.setText(intent.getStringExtra("totalprice"));

                Intent in = new Intent();
                in.setAction("ChangeWaiterOrder2");// 创建自定义广播
                sendBroadcast(in);

            }else if (intent.getAction().equals("PayWaiterSuccess")) {
                // After payment the screen closes and PayWaiterSuccess2 is relayed to other
                // listeners.
                finish();
                Intent in = new Intent();
                in.setAction("PayWaiterSuccess2");// 创建自定义广播
                sendBroadcast(in);
            }
        }
    };
}

/*
 * Runs the checkout screen for one order: it reads the total from the intent extras and lets the
 * waiter lower it by a discount in 折 (tenths of the price), a fixed cut, or the 抹零 switch that
 * drops the cents, then shows the change due for the cash received. The state the handlers share
 * is discount_number, pay_cut_num, wiper_switch and the text of new_price1/new_price2, and
 * ChangeText parses new_price2, so every handler writes the price before calling it. Paying either
 * sends the offline request and parses the reply in parsePay, or opens CodeAty for a WeChat QR
 * code, whose success comes back as the PaySuccess3 broadcast. Both paths end in
 * showSuccessDialog, whose two-second timer broadcasts the result, picked by style and shop_order,
 * and finishes the activity.
 */
package com.renmevo.waiter.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renmevo.waiter.R;
import com.renmevo.waiter.bean.PayWay;
import com.renmevo.waiter.tools.CustomToast;
import com.renmevo.waiter.tools.JsonTools;
import com.renmevo.waiter.tools.LoadingUtils;
import com.renmevo.waiter.tools.MemoryTools;
import com.renmevo.waiter.tools.SharedTools;
import com.renmevo.waiter.tools.StringTools;
import com.renmevo.waiter.tools.Utility;
import com.renmevo.waiter.view.CustomScrollView;
import com.renmevo.waiter.view.WiperSwitch;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements WiperSwitch.OnChangedListener so OnChanged receives the 抹零 switch, and onClick
 * handles the views handed to setOnclick in initView.
 */
public class PayAty2 extends BaseAty implements WiperSwitch.OnChangedListener {

    private LinearLayout                  l1, l2, l3, l4;
    private CustomScrollView              scrollView;
    private EditText                      discount_edit, et_pay_cut;
    private LinearLayout                  change_discount;
    private TextView                      new_price1, old_price1, new_price2, old_price2, should_change, discount_text,
                    coupon_no;
    private ImageView                     less, add;
    private ListView                      choose_pay_way;
    private ChoosePayWayAdapter           choosePayWayAdapter;
    private ImageView                     calculator, scan;
    /**
     * 0 when the 抹零 switch is off and 1 when it is on; the value is sent as the "floor" parameter
     * and tells ChangePrice and the cut handlers whether to drop the cents.
     */
    private int                           wiper_switch = 0;
    private WiperSwitch                   wiperSwitch;
    private EditText                      real_pay;
    public AlertDialog                    alertDialog2;
    private Button                        pay_bill;

    private String                        style;

    private List<PayWay>                  listPayWay = new ArrayList<PayWay>();
    /**
     * The pattern always gives two decimals but no digit before the point for values below 1, for
     * example 0.5 becomes ".50" and 0 becomes ".00", which is why results of length 3 get a "0"
     * put in front throughout the class.
     */
    private DecimalFormat                 df         = new DecimalFormat("#.00");
    /**
     * Index of the chosen row in listPayWay and so in the list view; 0 is offline payment and 1 is
     * the WeChat QR code, and pay_bill branches on it.
     */
    public int                            cur_position;
    /**
     * Discount in 折, where 10.0 means no discount and goes with the label 原价; it is sent divided
     * by ten, so 8.5 is sent as "0.85".
     */
    public double                         discount_number = 10.0;
    private double                        odd        = 0;                                       // 找零

    /**
     * Taken from the extras; "0" makes the success broadcast use the PaySuccess action and any
     * other value PayWaiterSuccess.
     */
    public String                         shop_order;
    private Handler                       handler    = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    l2.startAnimation(showAction);
                    l2.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    };

    private String                        order_id;
    private MyCountDownTimer              mc;
    private Animation                     showAction, hideAction, upAction, downAction;
    /**
     * tag records whether l4 has opened l2 (1) or closed it (0).
     */
    public int                            tag        = 0, tag2 = 0;
    private LoadingUtils                  loadingUtils;
    /**
     * The total_amount extra, the undiscounted total: cuts are subtracted from it and it is shown
     * again whenever a cut is cleared or rejected.
     */
    private String                        new_priceString;

    /**
     * Fixed amount taken off the total, sent as "minus"; it is reset to 0 when the cut field is
     * emptied or the cut exceeds the total.
     */
    private double                        pay_cut_num;
    private BroadcastReceiver             mBroadcastReceiver;

    /**
     * Listens only for "PaySuccess3"; from API 33 the receiver is registered with
     * RECEIVER_NOT_EXPORTED, so broadcasts from other apps are not delivered to it.
     */
    public void registerBoradcastReceiver() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("PaySuccess3");
        // 注册广播
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mBroadcastReceiver, myIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mBroadcastReceiver, myIntentFilter);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver must be assigned before registerBoradcastReceiver runs, since that method
        // reads this field.
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // 判断是哪个Action

                String action = intent.getAction();
                // A WeChat payment ends as a cash payment does: the success dialog, then the
                // broadcast for this order and the screen closes.
                if (action.equals("PaySuccess3")) {
                    showSuccessDialog();
                }
            }
        };
        registerBoradcastReceiver();
        setView(R.layout.aty_pay2);
        loadingUtils = new LoadingUtils(this) {

            @Override
            public void right_click() {

            }
        };
        // initView looks up views, so it has to come after setView has set the layout.
        initView();
    }

    private void initView() {
        // All four of shop_order, style, order_id and total_amount are read from the extras, which
        // the caller must supply; getExtras() is used without a null check.
        shop_order = getIntent().getExtras().getString("shop_order");
        style = getIntent().getExtras().getString("style");
        order_id = getIntent().getExtras().getString("order_id");
        // 输入框
        scrollView = (CustomScrollView) findViewById(R.id.scrollView);
        calculator = (ImageView) findViewById(R.id.calculator);
        scan = (ImageView) findViewById(R.id.scan);
        less = (ImageView) findViewById(R.id.less);
        add = (ImageView) findViewById(R.id.add);
        new_price1 = (TextView) findViewById(R.id.new_price1);
        old_price1 = (TextView) findViewById(R.id.old_price1);
        new_price2 = (TextView) findViewById(R.id.new_price2);
        old_price2 = (TextView) findViewById(R.id.old_price2);
        should_change = (TextView) findViewById(R.id.should_change);
        discount_text = (TextView) findViewById(R.id.discount_text);
        coupon_no = (TextView) findViewById(R.id.coupon_no);

        et_pay_cut = (EditText) findViewById(R.id.et_pay_cut);
        et_pay_cut.setCursorVisible(false);
        // 初始化金额显示
        new_priceString = getIntent().getExtras().getString("total_amount");
        // All four price views start at the total, and old_price1 remains the base that
        // ChangePrice multiplies by the discount.
        new_price1.setText(getIntent().getExtras().getString("total_amount"));
        old_price1.setText(getIntent().getExtras().getString("total_amount"));
        old_price1.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); // 中划线
        new_price2.setText(getIntent().getExtras().getString("total_amount"));
        old_price2.setText(getIntent().getExtras().getString("total_amount"));

        wiperSwitch = (WiperSwitch) findViewById(R.id.wiperSwitch);
        // The switch starts off, matching wiper_switch's initial 0.
        wiperSwitch.setChecked(false);
        wiperSwitch.setOnChangedListener(this);
        choose_pay_way = (ListView) findViewById(R.id.choose_pay_way);
        change_discount = (LinearLayout) findViewById(R.id.change_discount);
        l1 = (LinearLayout) findViewById(R.id.l1);
        l2 = (LinearLayout) findViewById(R.id.l2);
        l3 = (LinearLayout) findViewById(R.id.l3);
        l4 = (LinearLayout) findViewById(R.id.l4);
        // l2 stays hidden until a tap on l4 opens it.
        l2.setVisibility(View.GONE);
        real_pay = (EditText) findViewById(R.id.real_pay);
        discount_edit = (EditText) findViewById(R.id.discount_edit);
        pay_bill = (Button) findViewById(R.id.pay_bill);
        // Taps on these views arrive in onClick, which branches on their ids.
        setOnclick(discount_text, pay_bill, l1, less, add, l4);
        // The list sits inside the scroll view; on a move the scroll view is allowed to intercept
        // the touch again, and returning false leaves the list to handle the event as usual.
        choose_pay_way.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    scrollView.requestDisallowInterceptTouchEvent(false);
                }
                return false;
            }
        });
        // The order of the rows matters: position 0 leads to payOrderByCash and position 1 to
        // CodeAty, and getView picks each row's icon by these exact titles.
        PayWay pw1 = new PayWay();
        pw1.setTitle("线下支付");
        pw1.setContent("客户使用现金或者刷卡等线下方式支付");
        listPayWay.add(pw1);
        PayWay pw2 = new PayWay();
        pw2.setTitle("微信扫码支付");
        pw2.setContent("生成微信二维码，客户扫描二维码支付");
        listPayWay.add(pw2);
        choosePayWayAdapter = new ChoosePayWayAdapter(this, listPayWay);
        // 适配适配器
        choose_pay_way.setAdapter(choosePayWayAdapter);
        Utility.setListViewHeightBasedOnChildren(choose_pay_way);
        choose_pay_way.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Storing the position and setting the adapter again makes getView redraw every
                // row, moving the check mark to the row whose index equals cur_position.
                cur_position = position;
                choosePayWayAdapter.notifyDataSetChanged();
                choose_pay_way.setAdapter(choosePayWayAdapter);
                Utility.setListViewHeightBasedOnChildren(choose_pay_way);
            }
        });
        discount_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                discount_edit.setCursorVisible(true);
            }
        });
        // Gaining focus shows the total again in both price views; losing focus swaps the edit
        // back to the label, validates the typed discount and then reprices.
        discount_edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // 此处为得到焦点时的处理内容
                    new_price1.setText(new_priceString);
                    new_price2.setText(new_priceString);
                } else {
                    // 此处为失去焦点时的处理内容
                    discount_edit.setVisibility(View.GONE);
                    change_discount.setVisibility(View.VISIBLE);
                    // The accepted forms are one digit 1 to 9 ("8" gives "8.0折"), "10" (原价), a
                    // point and a nonzero digit (".5" gives "0.5折"), a nonzero digit and a point
                    // ("8." gives "8.0折"), and three characters with the point in the middle and a
                    // value above 0 ("8.5" gives "8.5折"); anything else goes to CheckTen, which
                    // puts back the label for the current discount_number.
                    String input = discount_edit.getText().toString();
                    // Typing exactly 原价 leaves the label hidden state alone and skips the
                    // repricing below.
                    if (input.equals("原价")) {
                        return;
                    } else {
                        if (input.length() == 0) {
                            CheckTen();
                        } else {
                            if (input.length() > 3) {
                                CheckTen();
                            } else if (input.length() == 3) {
                                if (input.contains(".")) {
                                    if (input.substring(1, 2).equals(".")) {
                                        if (input.substring(0, 1).equals(".")) {
                                            CheckTen();
                                        } else {
                                            if (input.substring(2, 3).equals(".")) {
                                                CheckTen();
                                            } else {
                                                if (Double.parseDouble(input) > 0) {
                                                    discount_text.setText(input + "折");
                                                    discount_number = Double.parseDouble(input);
                                                } else {
                                                    CheckTen();
                                                }
                                            }

                                        }
                                    } else {
                                        CheckTen();
                                    }
                                } else {
                                    CheckTen();
                                }
                            } else if (input.length() == 1) {
                                if (input.equals(".")) {
                                    CheckTen();
                                } else {
                                    if (input.equals("0")) {
                                        CheckTen();
                                    } else {
                                        discount_text.setText(input + ".0折");
                                        discount_number = Double.parseDouble(input);
                                    }
                                }
                            } else if (input.length() == 2) {
                                // "10" is the full price, so it sets the 原价 label rather than
                                // "10.0折", and ChangePrice then copies old_price1 unchanged.
                                if (input.equals("10")) {
                                    discount_text.setText("原价");
                                    discount_number = 10;
                                } else {
                                    if (input.contains(".")) {
                                        if (input.substring(0, 1).equals(".")) {
                                            if (input.substring(1, 2).equals("0")) {
                                                CheckTen();
                                            } else {
                                                discount_text.setText("0" + input + "折");
                                                discount_number = Double.parseDouble("0" + input);
                                            }
                                        } else {
                                            // For a two-character input with the point second,
                                            // such as "7.", the appended "0" makes both the label
                                            // "7.0折" and the parsed value 7.0; "0." is rejected
                                            // because it would mean a zero discount.
                                            if (input.substring(1, 2).equals(".")) {
                                                if (input.substring(0, 1).equals("0")) {
                                                    CheckTen();
                                                } else {
                                                    discount_text.setText(input + "0折");
                                                    discount_number = Double.parseDouble(input + "0");
                                                }
                                            }
                                        }
                                    } else {
                                        CheckTen();
                                    }
                                }
                            }
                        }
                        // ChangePrice reads the label just set, and ChangeText reads new_price2,
                        // which ChangePrice has just written, so the order of these two calls
                        // matters.
                        ChangePrice();
                        ChangeText();
                    }
                }
            }
        });
        et_pay_cut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et_pay_cut.requestFocus();
                // Entering a cut sets the label to 原价 and the discount with it, since the rebate
                // sent on payment uses discount_number.
                discount_text.setText("原价");
                discount_number = 10.0;
                et_pay_cut.setCursorVisible(true);
                et_pay_cut.setHint("");
                change_discount.setVisibility(View.VISIBLE);
                discount_edit.setVisibility(View.GONE);
                // An empty cut field means no cut, so the total is shown in place of any
                // discounted price that had been displayed.
                if ("".equals(et_pay_cut.getText().toString())) {
                    new_price1.setText(new_priceString);
                    new_price2.setText(new_priceString);
                }
                discount_edit.clearFocus();
            }
        });
        // On losing focus an empty field gets its hint back; otherwise the cut is applied again
        // the same way as in the text watcher below, so the shown price matches the field after
        // editing ends.
        et_pay_cut.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            private Double new_price_cut;

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String et_pay_cutString = et_pay_cut.getText().toString();
                    if (et_pay_cutString.equals("")) {
                        et_pay_cut.setHint("(选填)");
                    } else {
                        pay_cut_num = Double.parseDouble("0" + et_pay_cutString);
                        old_price1.setText(new_priceString);
                        if (Double.parseDouble(new_priceString) - pay_cut_num >= 0) {
                            // For example a total of 100.00 and a cut of 14.5 give 85.5; with 抹零
                            // on, df formats it to "85.50", Math.floor makes 85.0 and "85.00" is
                            // shown.
                            new_price_cut = Double.parseDouble(new_priceString) - pay_cut_num;
                            if (wiper_switch == 1) {
                                // 抹零: the floored amount is what is sent
                                new_price_cut = Math.floor(Double.parseDouble(df.format(new_price_cut)));
                            }
                            new_price1.setText("" + df.format(new_price_cut));
                            new_price2.setText("" + df.format(new_price_cut));
                        } else {
                            // the total is shown, so no cut is sent
                            pay_cut_num = 0;
                            CustomToast.showToast(PayAty2.this, "减免的太多了", 1000);
                            new_price1.setText(new_priceString);
                            new_price2.setText(new_priceString);
                        }
                    }
                    // The cursor is shown only while the field is being edited and hidden again
                    // here.
                    et_pay_cut.setCursorVisible(false);
                }
            }
        });
        et_pay_cut.addTextChangedListener(new TextWatcher() {
            private Double new_price_cut;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Recomputes on every keystroke. The cut is taken off new_priceString, the
                // undiscounted total, not the discounted price. For example 100.00 - 15 = 85.00.
                // If the cut is larger than the total, a toast is shown and the total is shown
                // again, with no cut kept.
                String et_pay_cutString = s.toString();
                // An emptied field clears the cut and shows the total again, and ChangeText below
                // then recomputes the change from it.
                if (et_pay_cutString.equals("")) {
                    pay_cut_num = 0;
                    new_price1.setText(new_priceString);
                    new_price2.setText(new_priceString);
                } else {
                    // A cut drops the discount here too, since a finger's first tap on the field
                    // only focuses it and its click listener does not run.
                    discount_text.setText("原价");
                    discount_number = 10.0;
                    // "0" in front reads a lone or leading point: "." is 0 and ".5" is 0.5.
                    pay_cut_num = Double.parseDouble("0" + et_pay_cutString);
                    old_price1.setText(new_priceString);
                    if (Double.parseDouble(new_priceString) - pay_cut_num >= 0) {
                        new_price_cut = Double.parseDouble(new_priceString) - pay_cut_num;
                        if (wiper_switch == 1) {
                            // 抹零: the floored amount is what is sent
                            new_price_cut = Math.floor(Double.parseDouble(df.format(new_price_cut)));
                        }
                        new_price1.setText("" + df.format(new_price_cut));
                        new_price2.setText("" + df.format(new_price_cut));
                    } else {
                        // the total is shown, so no cut is sent
                        pay_cut_num = 0;
                        CustomToast.showToast(PayAty2.this, "减免的太多了", 1000);
                        new_price1.setText(new_priceString);
                        new_price2.setText(new_priceString);
                    }
                }
                // Runs for every branch so the change due always follows the price just shown.
                ChangeText();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // showAction grows a view's height from 0 to full, pivoting on its top edge, and
        // hideAction shrinks it back; upAction slides a view up from half its height below into
        // place and downAction slides it down by a fraction of its height; each lasts 500 ms.
        showAction = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF,
                        0f, Animation.RELATIVE_TO_SELF, 0f);
        showAction.setDuration(500);
        hideAction = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF,
                        0f, Animation.RELATIVE_TO_SELF, 0f);
        hideAction.setDuration(500);
        upAction = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f,
                        TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF,
                        0.5f, TranslateAnimation.RELATIVE_TO_SELF, 0f);
        upAction.setDuration(500);
        downAction = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f,
                        TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF,
                        0f, TranslateAnimation.RELATIVE_TO_SELF, 0.435f);
        downAction.setDuration(500);
        showAction.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });
        // l2 is hidden while l3 slides down and shown when the slide ends.
        downAction.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                l2.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                l2.setVisibility(View.VISIBLE);
            }
        });
        // The change due is recomputed on every keystroke in the amount-received field.
        real_pay.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ChangeText();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        setTitle("买单");
    }

    /**
     * Rebuilds both price views from old_price1 and the discount label, and reads nothing from
     * discount_number, so the label must be current before this is called.
     */
    private void ChangePrice() {
        // Without 抹零 the label's number is divided by ten and applied to old_price1, for example
        // "8.5折" on 120.00 gives 120 × 0.85 = 102, shown as "102.00"; a result below 1 such as 0.5
        // becomes ".50" and then "0.50".
        if (wiper_switch == 0) {
            if (discount_text.getText().toString().equals("原价")) {
                new_price1.setText(old_price1.getText().toString());
                new_price2.setText(old_price1.getText().toString());
            } else {
                String discount1 = discount_text.getText().toString()
                                .substring(0, discount_text.getText().toString().length() - 1);
                Double discount2 = Double.parseDouble(discount1);
                Double discount3 = discount2 / 10.0;
                String amount1 = old_price1.getText().toString();
                Double amount2 = Double.parseDouble(amount1);
                Double new_amount = amount2 * discount3;
                String new_amount2 = df.format(new_amount);
                if (new_amount2.length() == 3) {
                    new_amount2 = "0" + new_amount2;
                }
                new_price1.setText(new_amount2);
                new_price2.setText(new_amount2);
            }
        } else if (wiper_switch == 1) {
            if (discount_text.getText().toString().equals("原价")) {
                String price1 = old_price1.getText().toString();
                String price2 = price1.substring(0, price1.length() - 3) + ".00";
                new_price1.setText(price2);
                new_price2.setText(price2);
            } else {
                String discount1 = discount_text.getText().toString()
                                .substring(0, discount_text.getText().toString().length() - 1);
                Double discount2 = Double.parseDouble(discount1);
                Double discount3 = discount2 / 10.0;
                String amount1 = old_price1.getText().toString();
                Double amount2 = Double.parseDouble(amount1);
                Double new_amount = amount2 * discount3;
                String new_amount2 = df.format(new_amount);
                if (new_amount2.length() == 3) {
                    new_amount2 = "0" + new_amount2;
                }
                String new_amount3 = new_amount2.substring(0, new_amount2.length() - 3) + ".00";
                new_price1.setText(new_amount3);
                new_price2.setText(new_amount3);
            }
        }
    }

    /**
     * Works out the change due from the price in new_price2 and the text of real_pay: more than
     * the price shows the difference, exactly the price shows "0", and less shows nothing, for
     * example 85.00 due and "100" received gives "15.00".
     */
    private void ChangeText() {
        String amount = df.format(Double.parseDouble(new_price2.getText().toString()));
        if (amount.length() == 3) {
            amount = "0" + amount;
        }
        Double amount2 = Double.parseDouble(amount);
        // An empty amount received leaves should_change as it is.
        if (real_pay.getText().toString().length() > 0) {
            // The input is sorted by how many points it has: none parses as a whole number, two or
            // more are invalid and blank the change, and one is handled by where the point sits.
            if (CountDecimalpointNumber(real_pay.getText().toString()) == 0) {
                Double real_pay2 = Double.parseDouble(real_pay.getText().toString());
                if (real_pay2 > amount2) {
                    Double change1 = real_pay2 - amount2;
                    String change2 = df.format(change1);
                    if (change2.length() == 3) {
                        change2 = "0" + change2;
                    }
                    should_change.setText(change2);
                } else if (real_pay2.equals(amount2)) {
                    should_change.setText("0");
                } else {
                    should_change.setText("");
                }
            } else if (CountDecimalpointNumber(real_pay.getText().toString()) > 1) {
                should_change.setText("");
            } else if (CountDecimalpointNumber(real_pay.getText().toString()) == 1) {
                // A leading point is read with a "0" in front, so ".5" is 0.5; a lone "." blanks
                // the change.
                if (real_pay.getText().toString().substring(0, 1).equals(".")) {
                    if (real_pay.getText().toString().length() == 1) {
                        should_change.setText("");
                    } else if (real_pay.getText().toString().length() <= 3) {
                        Double real_pay2 = Double.parseDouble("0" + real_pay.getText().toString());
                        if (real_pay2.equals(amount2)) {
                            should_change.setText("0");
                        } else if (real_pay2 > amount2) {
                            Double change1 = real_pay2 - amount2;
                            String change2 = df.format(change1);
                            if (change2.length() == 3) {
                                change2 = "0" + change2;
                            }
                            should_change.setText(change2);
                        } else {
                            should_change.setText("");
                        }
                    }
                } else {
                    // With a point after digits, a trailing point is dropped ("50." is 50), one
                    // decimal gets a "0" ("50.5" becomes "50.50"), two decimals are parsed as
                    // typed, and three or more blank the change.
                    String real_pay2 = real_pay.getText().toString();
                    if (real_pay2.substring(real_pay2.length() - 1, real_pay2.length())
                                    .equals(".")) {
                        String real_pay3 = real_pay2.substring(0, real_pay2.length() - 1);
                        Double real_pay4 = Double.parseDouble(real_pay3);
                        if (real_pay4.equals(amount2)) {
                            should_change.setText("0");
                        } else if (real_pay4 > amount2) {
                            Double change1 = real_pay4 - amount2;
                            String change2 = df.format(change1);
                            if (change2.length() == 3) {
                                change2 = "0" + change2;
                            }
                            should_change.setText(change2);
                        } else {
                            should_change.setText("");
                        }
                    } else if (real_pay2.substring(real_pay2.length() - 2, real_pay2.length() - 1)
                                    .equals(".")) {
                        String real_pay3 = real_pay2 + "0";
                        Double real_pay4 = Double.parseDouble(real_pay3);
                        if (real_pay4.equals(amount2)) {
                            should_change.setText("0");
                        } else if (real_pay4 > amount2) {
                            Double change1 = real_pay4 - amount2;
                            String change2 = df.format(change1);
                            if (change2.length() == 3) {
                                change2 = "0" + change2;
                            }
                            should_change.setText(change2);
                        } else {
                            should_change.setText("");
                        }
                    } else if (real_pay2.substring(real_pay2.length() - 3, real_pay2.length() - 2)
                                    .equals(".")) {
                        Double real_pay4 = Double.parseDouble(real_pay2);
                        if (real_pay4.equals(amount2)) {
                            should_change.setText("0");
                        } else if (real_pay4 > amount2) {
                            Double change1 = real_pay4 - amount2;
                            String change2 = df.format(change1);
                            if (change2.length() == 3) {
                                change2 = "0" + change2;
                            }
                            should_change.setText(change2);
                        } else {
                            should_change.setText("");
                        }
                    } else {
                        should_change.setText("");
                    }
                }
            }
        }

    }

    /**
     * Counts the "." characters in text, returning 0 for an empty string; ChangeText uses it to
     * sort the amount received.
     */
    private int CountDecimalpointNumber(String text) {
        int n = 0;
        for (int i = 0; i <= text.length() - 1; i++) {
            if (text.substring(i, i + 1).equals(".")) {
                n++;
            }
        }
        return n;
    }

    /**
     * Puts back the label for the current discount_number after rejected input: 10.0 shows 原价 and
     * any other value shows the number, for example 8.5 shows "8.5折".
     */
    private void CheckTen() {
        if (discount_number == 10.0) {
            discount_text.setText("原价");
            discount_number = 10.0;
        } else {
            discount_text.setText(discount_number + "折");
        }
    }

    /**
     * Drives the success dialog: showSuccessDialog starts it with 2000 ms, and only onFinish does
     * any work.
     */
    class MyCountDownTimer extends CountDownTimer {

        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            alertDialog2.dismiss();

            Intent intent = new Intent();
            if (style.equals("single")) {
                intent.putExtra("order_id", order_id);
                if (shop_order.equals("0")) {
                    intent.setAction("PaySuccess");
                } else {
                    intent.setAction("PayWaiterSuccess");
                }
            } else if (style.equals("merge")) {
                intent.setAction("MergeAndPaySuccess");
            }
            sendBroadcast(intent);
            finish();
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Clears any cut first, then raises the discount by 0.5 up to 9.5, for example "8.0折"
            // becomes "8.5折", and "9.5折" becomes 原价; when the label is already 原价 only the
            // repricing below runs.
            case R.id.add:
                et_pay_cut.setText("");
                if (!discount_text.getText().equals("原价")) {
                    String discount1 = discount_text.getText().toString()
                                    .substring(0, discount_text.getText().toString().length() - 1);
                    Double discount2 = Double.parseDouble(discount1);
                    if (discount2 < 9.5) {
                        discount_number = discount2 + 0.5;
                        discount_text.setText(discount_number + "折");
                    } else {
                        discount_text.setText("原价");
                        discount_number = 10.0;
                    }
                }
                ChangePrice();
                ChangeText();
                break;
            // Leaving a merged order sends DisableMerge before closing; a single order just
            // closes.
            case R.id.title_back:
                if (style.equals("merge")) {
                    Intent intent_disableMerge = new Intent();
                    intent_disableMerge.setAction("DisableMerge");
                    sendBroadcast(intent_disableMerge);
                }
                finish();
                break;
            // Hides the keyboard and clears focus from both edits, which runs their lose-focus
            // handlers so a half-typed discount or cut is committed.
            case R.id.l1:
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                discount_edit.clearFocus();
                et_pay_cut.clearFocus();
                discount_edit.setCursorVisible(false);
                et_pay_cut.setCursorVisible(false);
                break;
            // Toggles the l2 panel: opening slides l3 down while l2 grows in; closing shrinks l2,
            // hides it and slides l3 back up.
            case R.id.l4:
                if (tag == 0) {
                    tag = 1;
                    l3.startAnimation(downAction);
                    l2.startAnimation(showAction);
                } else {
                    tag = 0;
                    l2.startAnimation(hideAction);
                    l2.setVisibility(View.GONE);
                    l3.startAnimation(upAction);
                    tag2 = 0;
                }
                break;
            // Clears any cut, then lowers the discount by 0.5: from 原价 it goes to 9.5.
            case R.id.less:
                et_pay_cut.setText("");
                if (discount_text.getText().equals("原价")) {
                    discount_number = discount_number - 0.5;
                    discount_text.setText(discount_number + "折");
                } else {
                    String discount1 = discount_text.getText().toString()
                                    .substring(0, discount_text.getText().toString().length() - 1);
                    Double discount2 = Double.parseDouble(discount1);
                    // Labels below 0.6 stay as they are; otherwise ten times discount_number loses
                    // its trailing ".0" and 5 is subtracted, for example 8.5 gives "85.0", then 85
                    // and 80, so 8.0; a typed 8.3 gives 83 - 5 = 78, so 7.8.
                    if (!(discount2 < 0.6)) {
                        String tenfold = 10 * discount_number + "";
                        String tenfold_whole = "";
                        if (tenfold.contains(".")) {
                            tenfold_whole = tenfold.substring(0, tenfold.length() - 2);
                        } else {
                            tenfold_whole = tenfold;
                        }
                        discount_number = (Double.parseDouble(tenfold_whole) - 5) / 10;
                        discount_text.setText(discount_number + "折");
                    }
                }
                ChangePrice();
                ChangeText();
                break;
            // Clears any cut and swaps the label for an empty discount edit with the keyboard
            // open; the focus it gets shows the total again until the discount is committed.
            case R.id.discount_text:
                et_pay_cut.setText("");
                discount_edit.setCursorVisible(true);
                change_discount.setVisibility(View.GONE);
                discount_edit.setVisibility(View.VISIBLE);
                discount_edit.requestFocus();
                discount_edit.setText("");
                InputMethodManager imm2 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm2.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                break;
            // Offline payment shows the loading view and sends the request; the QR path passes
            // order_id, shop_order as "waiterorder", the discount as a fraction and the cut to
            // CodeAty.
            case R.id.pay_bill:
                if (cur_position == 0) {
                    loadingUtils.showLoadingViewNoText();
                    payOrderByCash();
                } else if (cur_position == 1) {
                    // 跳到二维码
                    double discount_number2 = discount_number / 10;
                    Intent intent = new Intent();
                    intent.setClass(this, CodeAty.class);
                    intent.putExtra("order_id", order_id);
                    intent.putExtra("waiterorder", getIntent().getExtras().getString("shop_order"));
                    intent.putExtra("rebate", discount_number2 + "");
                    intent.putExtra("minus", pay_cut_num + "");
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
    }

    // 返回按钮监听
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of Back is handled here, the same way as the title back button;
        // repeats from a held key go to the superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            if (style.equals("merge")) {
                Intent intent_disableMerge = new Intent();
                intent_disableMerge.setAction("DisableMerge");
                sendBroadcast(intent_disableMerge);
            }
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 现金支付
     */
    private void payOrderByCash() {
        // The request carries the discount as a fraction of the price (8.5 becomes "0.85"), the 抹零
        // flag as "0" or "1" and the cut as a decimal string such as "15.0", with 3007 as the code
        // handleMsg matches on the reply.
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", SharedTools.getToken(getApplicationContext()));
        params.put("order_id", getIntent().getExtras().getString("order_id"));
        params.put("iswaiter", "1");
        params.put("shop_order", getIntent().getExtras().getString("shop_order"));
        params.put("pay", "1");
        params.put("rebate", discount_number / 10 + "");
        params.put("floor", wiper_switch + "");
        params.put("minus", pay_cut_num + "");
        requestData(3007, GET, "https://v2.shop-api.example/shop/order/manual-pay", params);
    }

    @Override
    public void handleMsg(Message msg) {
        // The reply's body arrives as the "json" string in the message data and is logged before
        // parsing.
        String json = msg.getData().getString("json");

        Log.d("asker", "WX:" + json);
        switch (msg.what) {
            case 3007:
                parsePay(json);
                break;
            default:
                break;
        }
    }

    /**
     * 解析用现金支付的数据
     */
    private void parsePay(String json) {
        // JsonTools.stateJson decides success; on success the dialog and its timer close the
        // screen, on failure a dialog with only a confirm button is shown and the screen stays
        // open for another try.
        if (JsonTools.stateJson(json, this)) {
            loadingUtils.showSuccessView();
            showSuccessDialog();
        } else {
            loadingUtils.showSuccessView();
            Dialog loseDialog = new AlertDialog.Builder(this, R.style.Theme_DeviceDefault_Dialog)
                            .setTitle("失败").setMessage("支付失败!")
                            .setNeutralButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).create();
            loseDialog.show();
        }
    }

    /**
     * Shared by the cash reply and the PaySuccess3 broadcast; the dialog is kept in alertDialog2
     * so the timer can dismiss it.
     */
    private void showSuccessDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = View.inflate(this, R.layout.pay_success_dialog, null);
        LinearLayout ll = (LinearLayout) view.findViewById(R.id.bg);
        // Alpha 50 out of 255 makes the dialog's background mostly transparent.
        ll.getBackground().setAlpha(50);
        ll.setGravity(Gravity.CENTER);
        builder.setView(view);
        alertDialog2 = builder.create();
        alertDialog2.show();
        // The size is set after show(), giving a dialog of 190 by 200 dp converted to pixels.
        WindowManager.LayoutParams params = alertDialog2.getWindow().getAttributes();
        params.width = StringTools.Dp2Px(this, 190);
        params.height = StringTools.Dp2Px(this, 200);
        alertDialog2.getWindow().setAttributes(params);
        // Two seconds, then MyCountDownTimer.onFinish broadcasts the result and finishes the
        // activity.
        mc = new MyCountDownTimer(2000, 1000);
        mc.start();
    }

    /**
     * Shows each payment way with an icon, its title and text, and a check mark on the row at
     * cur_position.
     */
    class ChoosePayWayAdapter extends BaseAdapter {
        private Context             context;
        private List<PayWay>        listItems;
        private LayoutInflater      listContainer;

        /**
         * Holds the row's views so a recycled row skips the findViewById lookups; it is stored as
         * the row's tag.
         */
        public final class ListItemView {
            public ImageView img;
            public TextView  title;
            public TextView  content;
            public ImageView check;
        }

        public ChoosePayWayAdapter(Context context, List<PayWay> listItems) {
            this.context = context;
            this.listItems = listItems;
            listContainer = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return (listItems == null) ? 0 : listItems.size();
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
            ListItemView lv = null;
            // A new row is inflated and its holder tagged once; a recycled row gets its holder
            // back from the tag.
            if (convertView == null) {
                lv = new ListItemView();
                convertView = listContainer.inflate(R.layout.payway_item, null);
                lv.img = (ImageView) convertView.findViewById(R.id.img);
                lv.title = (TextView) convertView.findViewById(R.id.title);
                lv.content = (TextView) convertView.findViewById(R.id.content);
                lv.check = (ImageView) convertView.findViewById(R.id.check);
                convertView.setTag(lv);
            } else {
                lv = (ListItemView) convertView.getTag();
            }
            PayWay pw = listItems.get(position);
            if (pw.getTitle().equals("线下支付")) {
                lv.img.setImageResource(R.drawable.pay_off_line);
            } else if (pw.getTitle().equals("微信扫码支付")) {
                lv.img.setImageResource(R.drawable.pay_by_wx);
            }
            // Every row is redrawn against cur_position, so changing it and resetting the adapter
            // moves the check mark.
            if (position == cur_position) {
                lv.check.setImageResource(R.drawable.pay_on);
            } else {
                lv.check.setImageResource(R.drawable.pay_off);
            }
            lv.title.setText(pw.getTitle());
            lv.content.setText(pw.getContent());
            return convertView;
        }

        public void setData(List<PayWay> listItems) {
            this.listItems = listItems;
            notifyDataSetChanged();
        }

    }

    /**
     * 开关监听
     */
    @Override
    public void OnChanged(WiperSwitch wiperSwitch, boolean checkState) {
        switch (wiperSwitch.getId()) {
            case R.id.wiperSwitch:
                // With the cut field empty, switching on truncates the displayed price, for example
                // "85.50" becomes "85.00", and switching off has ChangePrice rebuild the price from
                // old_price1 and the current label. With a cut entered, the cut is worked out again
                // (setText runs the cut's watcher) with the switch's new value.
                if (et_pay_cut.getText().toString().equals("")) {
                    if (checkState == true) {
                        wiper_switch = 1;
                        String price1 = new_price1.getText().toString();
                        Log.d("asker", "wiper_switch:" + wiper_switch);
                        new_price1.setText(price1.substring(0, price1.length() - 3) + ".00");
                        new_price2.setText(price1.substring(0, price1.length() - 3) + ".00");
                        ChangeText();
                    } else {
                        wiper_switch = 0;
                        ChangePrice();
                        ChangeText();
                        Log.d("asker", "wiper_switch:" + wiper_switch);
                    }
                } else {
                    wiper_switch = checkState ? 1 : 0;
                    // Setting the same text moves the cursor to the start, so it is put back at
                    // the end.
                    et_pay_cut.setText(et_pay_cut.getText().toString());
                    et_pay_cut.setSelection(et_pay_cut.length());
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver registered in onCreate before the activity is destroyed.
        MemoryTools.unregisterReceiverSafe(this, mBroadcastReceiver);
        super.onDestroy();
    }

}

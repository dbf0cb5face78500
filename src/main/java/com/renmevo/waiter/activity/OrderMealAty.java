/*
 * Lets a waiter pick dishes for a table and send them on, either as a new order or as extra dishes
 * for an existing one. onCreate requests the shop's categories (reply 2001). parse then loads the
 * first category's foods into the list (2002) and, on a background thread, every category's foods
 * into a search pool (2003) that the search box filters. OrderMealAdapter keeps the chosen dishes
 * in selectFood, keyed by food id, and recomputes the count and total from it on every row draw.
 * The confirm button routes the selection by the intent extras, and a receiver lets other screens
 * close this one.
 */
package com.renmevo.waiter.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renmevo.waiter.R;
import com.renmevo.waiter.bean.FoodByMenu;
import com.renmevo.waiter.bean.MenuCategory;
import com.renmevo.waiter.tools.CustomToast;
import com.renmevo.waiter.tools.DatabaseManager;
import com.renmevo.waiter.tools.JsonTools;
import com.renmevo.waiter.tools.LoadingUtils;
import com.renmevo.waiter.tools.MemoryTools;
import com.renmevo.waiter.tools.SharedTools;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderMealAty extends BaseAty implements View.OnTouchListener,
        GestureDetector.OnGestureListener {

    /**
     * Set in initView and rewritten by OrderMealAdapter's button handlers and getTotalManey to
     * show the dish count, the confirm button label and the total price.
     */
    public static TextView dish_number1;
    public static TextView dish_number2;
    public static TextView total_money;
    public static TextView tv_cancel_search_food;
    DatabaseManager dManager;
    /**
     * Replaced in parse by the server's category list; tab positions index into it.
     */
    private List<MenuCategory> listCate = new ArrayList<MenuCategory>();
    private List<FoodByMenu> listFoods = new ArrayList<FoodByMenu>();
    /**
     * Pool of foods from every category, filled by parseFoodForSearch as each 2003 reply arrives;
     * the search box filters only this pool.
     */
    private List<FoodByMenu> listFoodsForSearch = new ArrayList<FoodByMenu>();
    /**
     * Latest search result, rebuilt on each text change and handed to the food adapter.
     */
    private List<FoodByMenu> listFoodsToSearch = new ArrayList<FoodByMenu>();
    private ListView tab_list;
    private ListView content_list;
    private OrderMealTabAdapter orderMealTabAdapter;
    private OrderMealAdapter orderMealAdapter;
    /**
     * Holds "canClick" or "unClick"; getTotalManey sets it from the selected dish count and
     * onClick reads it before allowing a confirm.
     */
    private String isClick;// 点击确认订单按钮
    private EditText et;
    /**
     * Minimum rightward finger travel, in pixels, that onFling treats as a swipe to close the
     * screen.
     */
    private int FLING_MIN_DISTANCE = 110;
    private GestureDetector detector = new GestureDetector(this);
    private ProgressDialog progressDialog;
    private List<FoodByMenu> listAddFoods;// 添加菜时，已选菜要保留
    private List<FoodByMenu> listSelectFoods;// 已经选好了的菜
    private ImageView titile_back;
    private RelativeLayout on_touch;// 屏幕中空白可点击的位置
    private String order_add_dish;// 是否是添加菜品
    private LoadingUtils loadingUtils;
    private String table_id;// 餐位id
    private EditText et_search_food;// 搜索栏
    /**
     * Only the two actions added in registerBoradcastReceiver reach this receiver, so getAction
     * matches one of them.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A close request is relayed as Finish2 within this package before this screen
            // finishes, so listeners for Finish2 close as well.
            if (intent.getAction().equals("Finish1")) {
                Intent in = new Intent();
                in.setAction("Finish2");
                in.setPackage(getPackageName());
                sendBroadcast(in);
                finish();
            } else if (intent.getAction().equals("add_dish1")) {
                // 把收到的已选菜品通过add_dish2广播转发出去，然后关闭本界面
                listAddFoods = (List<FoodByMenu>) intent
                        .getSerializableExtra("listAddFoods");
                Intent in = new Intent();
                in.putExtra("listAddFoods", (Serializable) listAddFoods);
                in.setAction("add_dish2");
                in.setPackage(getPackageName());
                sendBroadcast(in);
                finish();
            }
        }
    };

    /**
     * Called from onCreate; the matching unregister happens in onDestroy, so the receiver lives
     * exactly as long as the activity.
     */
    public void registerBoradcastReceiver() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("Finish1");
        myIntentFilter.addAction("add_dish1");
        // 注册广播
        // From API 33 on, RECEIVER_NOT_EXPORTED takes these actions from this app only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mBroadcastReceiver, myIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mBroadcastReceiver, myIntentFilter);
        }
    }

    /**
     * Order matters: the receiver is registered first, the extras are read, views are found, then
     * the adapters are attached and the category request starts the loading chain.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerBoradcastReceiver();
        this.setView(R.layout.aty_order_meal);
        loadingUtils = new LoadingUtils(this) {

            @Override
            public void right_click() {

            }
        };

        dManager = new DatabaseManager(getApplicationContext());
        // getExtras() returns null when the intent carries no extras, so the starter must pass at
        // least one; a missing key gives null, which onClick tolerates because it calls equals on
        // the literal.
        isAddFood = getIntent().getExtras().getString("isAddFood");
        isFirstAddFood = getIntent().getExtras().getString("isFirstAddFood");
        // initView must run before initData and search_food, which attach adapters, listeners and
        // the text watcher to the views it finds.
        initView();

        loadingUtils.showLoadingView();
        initData();

        // Starts the chain: reply 2001 goes to parse, which then requests the first category
        // (2002) and every category for search (2003).
        getMenuCategory();
        search_food();
    }

    /**
     * The reply returns to handleMsg with what 2001.
     */
    private void getMenuCategory() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("shop_id", SharedTools.getShopId(getApplicationContext()));
        requestData(2001, GET,
                "https://api.shopservice.example/appapi/foodCate/list", params);

    }

    /**
     * Both adapters start over the still-empty field lists; later replies swap in data through
     * their setData methods.
     */
    private void initData() {
        orderMealTabAdapter = new OrderMealTabAdapter(OrderMealAty.this,
                listCate);
        tab_list.setAdapter(orderMealTabAdapter);

        tab_list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        tab_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The highlight moves at once, while the food list changes only when the 2002
                // reply for this category arrives.
                orderMealTabAdapter.setSelectPosition(position);
                getMenuByCate(position);
                orderMealTabAdapter.notifyDataSetChanged();
            }
        });

        orderMealAdapter = new OrderMealAdapter(getApplicationContext(), listFoods);
        content_list.setAdapter(orderMealAdapter);

        setTitle("点餐");
    }

    /**
     * 得到菜品
     *
     * @param position
     */
    private void getMenuByCate(int position) {
        // position must be a valid index into listCate; page is fixed at "0", so only the first
        // page of foods is asked for.
        Map<String, String> params = new HashMap<String, String>();
        params.put("shop_id", SharedTools.getShopId(getApplicationContext()));
        params.put("cate_id", listCate.get(position).getId());
        params.put("sort", listCate.get(position).getSort());
        params.put("page", "0");
        requestData(2002, GET,
                "https://api.shopservice.example/appapi/foods/list", params);

    }

    /**
     * 为搜索得到的数据
     *
     * @param i
     */
    private void getMenuForSearch(int i) {
        // Same query as getMenuByCate, but tag 2003 sends the reply to parseFoodForSearch, which
        // adds to the search pool instead of replacing the shown list.
        Map<String, String> params = new HashMap<String, String>();
        params.put("shop_id", SharedTools.getShopId(getApplicationContext()));
        params.put("cate_id", listCate.get(i).getId());
        params.put("sort", listCate.get(i).getSort());
        params.put("page", "0");
        requestData(2003, GET,
                "https://api.shopservice.example/appapi/foods/list", params);

    }

    private void initView() {
        et_search_food = (EditText) findViewById(R.id.et_search_food);
        et_search_food.requestFocus();
        tv_cancel_search_food = (TextView) findViewById(R.id.tv_cancel_search_food);
        on_touch = (RelativeLayout) findViewById(R.id.on_touch);
        on_touch.setOnTouchListener(this);
        // Null when the extra is absent; the direct submit path then sends "0" as the table id.
        table_id = getIntent().getStringExtra("table_id");
        // 菜 列表
        tab_list = (ListView) findViewById(R.id.tab_list);

        // 选的菜
        content_list = (ListView) findViewById(R.id.content_list);

        // 选的道数

        dish_number1 = (TextView) findViewById(R.id.dish_number1);
        dish_number2 = (TextView) findViewById(R.id.dish_number2);
        // The button starts grey with isClick "unClick", matching an empty selection, until
        // getTotalManey counts a dish.
        dish_number2.setBackground(getResources().getDrawable(
                R.drawable.button_yuanjiao_grey));
        isClick = "unClick";

        total_money = (TextView) findViewById(R.id.total_money);

        titile_back = (ImageView) findViewById(R.id.title_back);

        setOnclick(et_search_food, dish_number2, tv_cancel_search_food);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                finish();
                break;
            case R.id.dish_number2:
                // True only after getTotalManey has counted at least one selected dish.
                if (isClick.equals("canClick")) {
                    // "isAddFood" wins over "isFirstAddFood"; only the second alone leads to
                    // ConfirmOrder, and every other combination goes to submitOrder.
                    if ("isAddFood".equals(isAddFood)) {
                        submitOrder();
                    } else if ("isFirstAddFood".equals(isFirstAddFood)) {
                        ConfirmOrder();
                    } else {
                        submitOrder();
                    }
                } else {
                    CustomToast.showToast(OrderMealAty.this, "您还没有选菜", 1000);
                }
                break;
            case R.id.et_search_food:
                tv_cancel_search_food.setVisibility(View.VISIBLE);
                break;
            // Setting the text to "" fires the watcher, and an empty query matches every pooled
            // dish, so the list then shows the whole search pool rather than one category.
            case R.id.tv_cancel_search_food:
                et_search_food.setText("");
                tv_cancel_search_food.setVisibility(View.GONE);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                break;

            default:
                break;
        }
    }

    /**
     * 搜索框
     */
    private void search_food() {
        // Each keystroke filters listFoodsForSearch and shows the result in place of the current
        // category's foods.
        et_search_food.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // A fresh list each time so earlier matches don't carry over.
                listFoodsToSearch = new ArrayList<FoodByMenu>();
                for (int i = 0; i < listFoodsForSearch.size(); i++) {
                    // For input "Ab" the pinyin is checked for "ab" and the name for "Ab" as
                    // typed; an empty input matches every item because any string contains "".
                    if ((listFoodsForSearch.get(i).getPinyin().contains(s
                            .toString().toLowerCase()))
                            || (listFoodsForSearch.get(i).getFood_name()
                            .contains(s.toString()))) {
                        listFoodsToSearch.add(listFoodsForSearch.get(i));

                    }
                }
                // Only the shown rows change; chosen dishes stay chosen because selectFood is
                // keyed by food id.
                orderMealAdapter.setData(listFoodsToSearch);
                orderMealAdapter.notifyDataSetChanged();

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

    }

    @Override
    public void handleMsg(Message msg) {
        // Each reply carries its body under "json", and msg.what is the tag passed to requestData.
        String json = msg.getData().getString("json");
        Log.d("asker", "订餐json" + json);
        switch (msg.what) {

            case 2001:
                parse(json);
                break;
            case 2002:
                parseFood(json);
                break;
            case 2003:
                parseFoodForSearch(json);
                break;
            case 4097:
                // The direct submit's reply: the screen closes once the order is taken.
                if (JsonTools.stateJson(json, OrderMealAty.this)) {
                    finish();
                } else {
                    CustomToast.showToast(OrderMealAty.this, "请求失败,请联系管理员", 1000);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Defaults that onCreate overwrites with the matching extras, which may be null.
     */
    private String isAddFood = "NO";// 在已下订单的基础上添加菜品
    private String isFirstAddFood = "NO";// 在此桌还没有下订单的基础上添加菜品

    /**
     * 提交订单
     */
    private void ConfirmOrder() {

        // Re-read on every call; null, "1" and "2" choose how much order data goes to the next
        // screen.
        order_add_dish = getIntent().getExtras().getString("order_add_dish");

        List<FoodByMenu> listSelectFoods = new ArrayList<FoodByMenu>();

        // 获得 data
        // 因selectFood中保存有已点的数据，所以，把它所有的数据都返回给下一个页面即可
        Map<String, FoodByMenu> foodByMenu = orderMealAdapter.getData();
        if (foodByMenu != null) {
            Set<String> key = foodByMenu.keySet();
            Iterator<String> iterator = key.iterator();
            while (iterator.hasNext()) {
                String strKey = iterator.next();
                listSelectFoods.add(foodByMenu.get(strKey));
            }
        }

        // The next screen receives the chosen dishes plus the table id and number.
        Intent intent = new Intent(this, ConfirmOrderMealAty.class);
        intent.putExtra("listSelectFoods", (Serializable) listSelectFoods);
        intent.putExtra("table_id", table_id);
        intent.putExtra("table_no", getIntent().getExtras().getString(
                "table_no"));
        // "1" copies the existing order's details under the same confirm_order_* keys; "2" passes
        // only the mode; null passes neither.
        if (null != order_add_dish) {
            // 添加菜品
            if (order_add_dish.equals("1")) {
                String confirm_order_date = getIntent().getExtras().getString(
                        "confirm_order_date");
                String confirm_order_name = getIntent().getExtras().getString(
                        "confirm_order_name");
                String confirm_order_phone = getIntent().getExtras().getString(
                        "confirm_order_phone");
                String confirm_order_amount = getIntent().getExtras()
                        .getString("confirm_order_amount");
                String confirm_order_payway = getIntent().getExtras()
                        .getString("confirm_order_payway");
                String confirm_order_remark = getIntent().getExtras()
                        .getString("confirm_order_remark");
                String confirm_order_table_number = getIntent().getExtras()
                        .getString("confirm_order_table_number");
                String confirm_totalprice = getIntent().getExtras().getString(
                        "confirm_totalprice");
                String confirm_order_id = getIntent().getExtras().getString(
                        "confirm_order_id");
                intent.putExtra("confirm_order_date", confirm_order_date);
                intent.putExtra("confirm_order_name", confirm_order_name);
                intent.putExtra("confirm_order_phone", confirm_order_phone);
                intent.putExtra("confirm_order_amount", confirm_order_amount);
                intent.putExtra("confirm_order_payway", confirm_order_payway);
                intent.putExtra("confirm_order_remark", confirm_order_remark);
                intent.putExtra("confirm_order_table_number",
                        confirm_order_table_number);
                intent.putExtra("confirm_totalprice", confirm_totalprice);
                intent.putExtra("order_add_dish", order_add_dish);
                intent.putExtra("confirm_order_id", confirm_order_id);
                intent.putExtra("confirm_order_confirmed", getIntent()
                        .getExtras().getString("confirm_order_confirmed"));
                intent.putExtra("confirm_order_confirmed_by", getIntent()
                        .getExtras().getString("confirm_order_confirmed_by"));
                intent.putExtra("confirm_order_created", getIntent().getExtras()
                        .getString("confirm_order_created"));
                intent.putExtra("confirm_order_nickname", getIntent()
                        .getExtras().getString("confirm_order_nickname"));
                intent.putExtra("confirm_order_pay_by", getIntent().getExtras()
                        .getString("confirm_order_pay_by"));
                intent.putExtra("confirm_order_pay_state", getIntent()
                        .getExtras().getString("confirm_order_pay_state"));
                intent.putExtra("confirm_order_pay_time", getIntent()
                        .getExtras().getString("confirm_order_pay_time"));
                intent.putExtra("confirm_order_shop_id", getIntent().getExtras()
                        .getString("confirm_order_shop_id"));
                intent.putExtra("confirm_order_state", getIntent().getExtras()
                        .getString("confirm_order_state"));
                intent.putExtra("confirm_order_truename",
                        getIntent()
                                .getExtras()
                                .getString(
                                        "confirm_order_truename"));
                intent.putExtra("confirm_order_uid", getIntent().getExtras()
                        .getString("confirm_order_uid"));
                intent.putExtra("confirm_order_username", getIntent()
                        .getExtras().getString("confirm_order_username"));

            } else if (order_add_dish.equals("2")) {
                intent.putExtra("order_add_dish", order_add_dish);
            }
        }
        // This screen is not finished here; it closes later through the Finish1 or add_dish1
        // broadcast.
        startActivity(intent);
    }

    public void submitOrder() {

        // The mode comes from order_add_dish: "1" hands the dishes to ConfirmOrderAty, "2"
        // broadcasts them, and a missing value posts the order straight to the server.
        order_add_dish = getIntent().getExtras().getString("order_add_dish");
        if (null != order_add_dish) {
            listSelectFoods = new ArrayList<FoodByMenu>();

            // 获得 data
            Map<String, FoodByMenu> foodByMenu = orderMealAdapter.getData();
            if (foodByMenu != null) {
                Set<String> key = foodByMenu.keySet();
                Iterator<String> iterator = key.iterator();
                while (iterator.hasNext()) {
                    String strKey = iterator.next();
                    listSelectFoods.add(foodByMenu.get(strKey));
                }
            }
            // Any other non-null value builds the list but starts nothing.
            if (order_add_dish.equals("1")) {
                Intent intent = new Intent(this, ConfirmOrderAty.class);
                String confirm_order_date = getIntent().getExtras().getString(
                        "confirm_order_date");
                String confirm_order_name = getIntent().getExtras().getString(
                        "confirm_order_name");
                String confirm_order_phone = getIntent().getExtras().getString(
                        "confirm_order_phone");
                String confirm_order_amount = getIntent().getExtras()
                        .getString("confirm_order_amount");
                String confirm_order_payway = getIntent().getExtras()
                        .getString("confirm_order_payway");
                String confirm_order_remark = getIntent().getExtras()
                        .getString("confirm_order_remark");
                String confirm_order_table_number = getIntent().getExtras()
                        .getString("confirm_order_table_number");
                String confirm_order_id = getIntent().getExtras().getString(
                        "confirm_order_id");
                // Keys are renamed from confirm_order_* to order_detail_*, so the receiving screen
                // must read these new names.
                intent.putExtra("order_detail_date", confirm_order_date);
                intent.putExtra("order_detail_name", confirm_order_name);
                intent.putExtra("order_detail_phone", confirm_order_phone);
                intent.putExtra("order_detail_amount", confirm_order_amount);
                intent.putExtra("order_detail_payway", confirm_order_payway);
                intent.putExtra("order_detail_remark", confirm_order_remark);
                intent.putExtra("order_detail_table_no",
                        confirm_order_table_number);
                intent.putExtra("order_detail_id", confirm_order_id);
                // The dishes travel as a Serializable list, so FoodByMenu must be serializable.
                intent.putExtra("listAddFoods", (Serializable) listSelectFoods);
                intent.putExtra("intent_tag", 1);
                intent.putExtra("order_detail_table_id", table_id);

                intent.putExtra("order_detail_confirmed", getIntent()
                        .getExtras().getString("confirm_order_confirmed"));
                intent.putExtra("order_detail_confirmed_by",
                        getIntent()
                                .getExtras()
                                .getString(
                                        "confirm_order_confirmed_by"));
                intent.putExtra("order_detail_created", getIntent().getExtras()
                        .getString("confirm_order_created"));
                intent.putExtra("order_detail_nickname", getIntent()
                        .getExtras().getString("confirm_order_nickname"));
                intent.putExtra("order_detail_pay_by", getIntent().getExtras()
                        .getString("confirm_order_pay_by"));
                intent.putExtra("order_detail_pay_state", getIntent()
                        .getExtras().getString("confirm_order_pay_state"));
                intent.putExtra("order_detail_pay_time", getIntent()
                        .getExtras().getString("confirm_order_pay_time"));
                intent.putExtra("order_detail_shop_id", getIntent().getExtras()
                        .getString("confirm_order_shop_id"));
                intent.putExtra("order_detail_state", getIntent().getExtras()
                        .getString("confirm_order_state"));
                intent.putExtra("order_detail_truename", getIntent()
                        .getExtras().getString("confirm_order_truename"));
                intent.putExtra("order_detail_uid", getIntent().getExtras()
                        .getString("confirm_order_uid"));
                intent.putExtra("order_detail_username", getIntent().getExtras()
                        .getString("confirm_order_username"));

                // If a ConfirmOrderAty is already in the task, the activities above it, this one
                // included, are closed and it comes to the front with these extras.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

            } else if (order_add_dish.equals("2")) {
                // Sent within this package under add_dish1, the action this activity's own
                // receiver also listens for; the screen then finishes.
                Intent in = new Intent();
                in.putExtra("listAddFoods", (Serializable) listSelectFoods);
                in.setAction("add_dish1");
                in.setPackage(getPackageName());
                sendBroadcast(in);
                finish();
            }
            // 不是添加菜品
        } else {
            // A copy of the map's values, so later map changes don't alter the list being sent.
            listSelectFoods = new ArrayList<FoodByMenu>(orderMealAdapter
                    .getData().values());
            try {
                // With two dishes the param becomes
                // order={"foods":[{"food_id":"12","qty":"2"},{"food_id":"30","qty":"1"}]}; qty is
                // written as the stored string.
                JSONArray foods = new JSONArray();
                for (int i = 0; i < listSelectFoods.size(); i++) {
                    JSONObject food = new JSONObject();
                    food.put("food_id", listSelectFoods.get(i).getId());
                    food.put("qty", listSelectFoods.get(i).getQty());
                    foods.put(food);
                }
                JSONObject order_info = new JSONObject();
                order_info.put("foods", foods);
                // An absent table id is sent as "0".
                if (table_id == null) {
                    table_id = "0";
                }
                // Token, table id and waiter id travel in the URL path; only the food list goes in
                // the params.
                String url = "https://api.shopservice.example/shopapi/waiterorder/addOrder/token/"
                        + SharedTools.getToken(getApplicationContext()) + "/table_id/" + table_id
                        + "/waiter/" + SharedTools.getWaiterId(getApplicationContext());

                Map<String, String> params = new HashMap<String, String>();
                params.put("order", order_info.toString());
                Log.d("asker", "请求数据-------" + params);
                // The reply comes back to handleMsg under case 4097.
                int TAG = 4097;
                requestData(TAG, POST, url, params);

            } catch (JSONException e) {

            }
        }

    }

    /**
     * 菜式列表
     */
    private void parseFood(String json) {
        // On success the content view shows and listFoods is replaced; a JSONException keeps the
        // previous list, which is still handed to the adapter.
        if ((JsonTools.stateJson(json, OrderMealAty.this))) {
            loadingUtils.showSuccessView(json);
            JSONArray foods;
            JSONObject jsondata;
            try {
                jsondata = new JSONObject(json);
                foods = jsondata.getJSONArray("foods");
                Gson gson = new Gson();
                // Gson fills each FoodByMenu from the array element by field name.
                listFoods = gson.fromJson(foods.toString(),
                        new TypeToken<List<FoodByMenu>>() {
                        }.getType());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            orderMealAdapter.setData(listFoods);
        } else {
            loadingUtils.showErrorView();
            CustomToast.showToast(OrderMealAty.this, "请求失败,请联系管理员", 1000);
        }
    }

    /**
     * 菜式列表
     */
    private void parseFoodForSearch(String json) {
        // Replies append to the pool as each category's request completes; a failed reply only
        // shows a toast and keeps what was pooled before.
        if ((JsonTools.stateJson(json, OrderMealAty.this))) {

            if (json != null && !json.isEmpty()) {
                JSONArray foods;
                JSONObject jsondata;
                try {
                    jsondata = new JSONObject(json);
                    foods = jsondata.getJSONArray("foods");
                    if (null != foods) {
                        for (int i = 0; i < foods.length(); i++) {
                            // Each element is passed as a string to FoodByMenu's own constructor,
                            // unlike the Gson mapping in parseFood.
                            FoodByMenu item = new FoodByMenu(foods.getString(i));
                            listFoodsForSearch.add(item);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        } else {
            CustomToast.showToast(OrderMealAty.this, "请求失败,请联系管理员", 1000);
        }
    }

    /**
     * 菜类
     */
    private void parse(String json) {
        // A reply that fails stateJson leaves the categories and food list unchanged.
        if ((JsonTools.stateJson(json, OrderMealAty.this))) {

            JSONArray categories;
            JSONObject jsondata;
            try {
                jsondata = new JSONObject(json);
                categories = jsondata.getJSONArray("categories");
                Gson gson = new Gson();
                // The field now points to a new list; the tab adapter still holds the empty list
                // from initData, which is why setData below is needed.
                listCate = gson.fromJson(categories.toString(),
                        new TypeToken<List<MenuCategory>>() {
                        }.getType());
                // With no categories no food request is sent and the food list stays empty.
                if (listCate.size() != 0) {
                    getMenuByCate(0);
                }

                orderMealTabAdapter.setData(listCate);

                // The loop runs off the UI thread and only issues one request per category; the
                // catch also ends it if listCate is set to null by onDestroy meanwhile.
                new Thread() {
                    public void run() {
                        try {
                            for (int i = 0; i < listCate.size(); i++) {
                                getMenuForSearch(i);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        // A press at x=50 lifted at x=200 travels 150 > 110 and closes the screen; leftward swipes
        // give negative values and do nothing.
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
        // Returning true consumes the down event, so the move and up events of the same gesture
        // keep arriving here and the detector can see a fling.
        detector.onTouchEvent(event);
        return true;
    }

    /**
     * Shows the category names and highlights the one at selectPosition.
     */
    public class OrderMealTabAdapter extends BaseAdapter {

        private LayoutInflater listContainer; // 视图容器

        private List<MenuCategory> listItems;

        private int selectPosition;

        private Context context;

        public OrderMealTabAdapter(Context context,
                List<MenuCategory> listItems) {
            this.context = context;
            listContainer = LayoutInflater.from(context); // 创建视图容器并设置上下文
            this.listItems = listItems;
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are reused: a new view gets its holder stored as its tag, and a recycled one
            // reads it back.
            ListItemView listItemView = null;
            if (convertView == null) {
                listItemView = new ListItemView();
                convertView = listContainer.inflate(
						R.layout.order_meal_tab_item, null);

				
				listItemView.tab_name = (TextView) convertView
						.findViewById(R.id.tab_name);
                listItemView.tab_l = (LinearLayout) convertView
                        .findViewById(R.id.tab_l);
				
				// tab_name_num
				
				listItemView.tab_name_num = (TextView) convertView
						.findViewById(R.id.tab_name_num);
                convertView.setTag(listItemView);
            } else {
                listItemView = (ListItemView) convertView.getTag();
            }

            listItemView.tab_name.setText(listItems.get(position)
                    .getCategory_name());

            // selectPosition starts at 0, matching the first category that parse loads.
            if (position == selectPosition) {
                listItemView.tab_l.setBackgroundColor(Color.WHITE);
                listItemView.tab_name.setTextColor(Color.RED);
				listItemView.tab_name_num.setTextColor(Color.RED);
            } else {
                listItemView.tab_l.setBackgroundColor(context.getResources()
                        .getColor(R.color.grey));
                listItemView.tab_name.setTextColor(Color.BLACK);
				listItemView.tab_name_num.setTextColor(Color.BLACK);
            }

            return convertView;
        }

        public void setSelectPosition(int position) {
            selectPosition = position;
        }

        /**
         * Needed because parse replaces listCate with a new list object.
         */
        public void setData(List<MenuCategory> listCate) {
            listItems = listCate;
            notifyDataSetChanged();

        }

        public final class ListItemView { // 自定义控件集合
            public TextView tab_name;
            public LinearLayout tab_l;
			
			public TextView tab_name_num;
        }
    }

    /**
     * Shows the foods and owns the selection: selectFood maps food id to the chosen FoodByMenu,
     * whose qty string is the ordered amount. The plus, minus and row taps change it, and each row
     * draw recomputes the totals from it.
     */
    public class OrderMealAdapter extends BaseAdapter {

        private LayoutInflater listContainer; // 视图容器
        private List<FoodByMenu> listItems;
        /**
         * Holds whichever instance was shown when the dish was chosen, a category row or a search
         * row; its qty is what is displayed and counted.
         */
        public Map<String, FoodByMenu> selectFood;// 保存已点的数据
        public Map<Integer, Boolean> selected;
        private Context context;
        private ListItemView listItemView;
        private int number; // 菜的数量
        private String number_s; // 菜的数量
        private String single_price_s;// 单个菜式的价格
        private String total_price_s; // 总价

        /**
         * Running tallies changed only by the plus and minus handlers.
         */
        private double total_price = 0.00;// 总钱数

        /**
         * Always two decimals but no leading zero below one: 0.5 formats as ".50" and 12.5 as
         * "12.50".
         */
        private DecimalFormat df = new DecimalFormat("#.00");

        private int n = 0;

        private int click_no = 0;

        public OrderMealAdapter(Context context, List<FoodByMenu> listFoodByMenu) {

            this.context = context;
            listContainer = LayoutInflater.from(context); // 创建视图容器并设置上下文
            this.listItems = listFoodByMenu;

            selectFood = new HashMap<String, FoodByMenu>();
            selected = new HashMap<Integer, Boolean>();

        }

        // 初始化全部为选中
        private void initMap() {
            if (listItems != null) {
                for (int i = 0; i < listItems.size(); i++) {
                    selected.put(i, true);
                }
            }

        }

        @Override
        public int getCount() {
            return listItems == null ? 0 : listItems.size();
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
        public View getView(final int position, View convertView,
                ViewGroup parent) {

            // A new view is inflated on every call, so each row's listeners capture their own
            // position and foodinfo.
            listItemView = null;
            listItemView = new ListItemView();
            convertView = listContainer.inflate(R.layout.order_meal_item, null);

            listItemView.t1 = (TextView) convertView.findViewById(R.id.t1);
            listItemView.meal_name = (TextView) convertView
                    .findViewById(R.id.meal_name);
            listItemView.meal_price = (TextView) convertView
                    .findViewById(R.id.meal_price);
            listItemView.meal_number = (TextView) convertView
                    .findViewById(R.id.meal_number);
            listItemView.meal_less = (Button) convertView
                    .findViewById(R.id.meal_less);
            listItemView.meal_add = (Button) convertView
                    .findViewById(R.id.meal_add);
            listItemView.calculate = (LinearLayout) convertView
                    .findViewById(R.id.calculate);
            // 整个item
            listItemView.ll_order_item = (LinearLayout) convertView
                    .findViewById(R.id.ll_order_item);
            // 已售罄
            listItemView.tv_order_shouqing = (TextView) convertView
                    .findViewById(R.id.tv_order_shouqing);
            // Tapping a row toggles its food in or out of the selection.
            listItemView.ll_order_item.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // 设置选中预选中切换
                    orderMealAdapter.setSelectedPosition(position);
                }
            });
            convertView.setTag(listItemView);
            FoodByMenu food = listItems.get(position);

            // 初始化数据
            listItemView.meal_name.setText(food.getFood_name());
            listItemView.meal_price.setText(food.getPrice());

            // Selections are looked up by food id, not by row object, so they survive switching
            // category or filtering by search. The quantity shown comes from the stored object,
            // which may not be the same instance as the row's food.
            final FoodByMenu foodinfo = selectFood.get(food.getId());

            // Rows of chosen dishes get a full-opacity minus button; unchosen ones a dimmed one.
            if (foodinfo != null) {
                listItemView.calculate.setVisibility(View.VISIBLE);
                listItemView.meal_less.setAlpha(1);

                // The number is shown only when non-zero; a non-numeric qty would make parseInt
                // throw.
                if (null != foodinfo.getQty()) {
                    if (Integer.parseInt(foodinfo.getQty()) != 0) {
                        listItemView.meal_number.setText(foodinfo.getQty());
                    }
                }

            } else {
                listItemView.calculate.setVisibility(View.VISIBLE);
                listItemView.meal_less.setAlpha(0.3f);
            }
            // The alpha set above serves as the chosen flag: unchosen rows get a disabled minus,
            // so the listener below, which uses foodinfo, is attached only when foodinfo is
            // non-null.
            if (listItemView.meal_less.getAlpha() == 0.3f) {
                // 不做反映
                listItemView.meal_less.setEnabled(false);
            } else {
                listItemView.meal_less.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With qty "2" and price "12.5" a tap gives qty "1", n one lower and
                        // total_price 12.5 lower; a result below zero is reset to "0".
                        if (foodinfo.getQty() != null) {

                            foodinfo.setQty(""
                                    + (Integer.parseInt(foodinfo.getQty()) - 1));

                            number_s = foodinfo.getQty();
                            number = Integer.parseInt(number_s);

                            if (number > 0) {
                                n = n - 1;
                                total_price = total_price
                                        - Double.parseDouble(foodinfo
                                        .getPrice());
                            } else if (number == 0) {
                                n = n - 1;
                                total_price = total_price
                                        - Double.parseDouble(foodinfo
                                        .getPrice());
                            } else {
                                foodinfo.setQty("0");
                            }
                            // n is clamped at zero; counts below ten get a leading space, so 7
                            // shows as " 7" and 12 as "12".
                            if (n < 0) {
                                n = 0;

                            } else if (n < 10) {
                                dish_number1.setText(" " + n);
                            } else {
                                dish_number1.setText("" + n);
                            }

                            if (total_price < 0) {
                                total_price = 0.00;
                                total_money.setText("0.00");
                            } else {
                                if (total_price == 0) {
                                    total_money.setText("0.00");
                                } else {
                                    total_money.setText(""
                                            + df.format(total_price));

                                    // A total below one formats as e.g. ".50", three characters,
                                    // so a "0" is prefixed to give "0.50".
                                    if (total_money.getText().length() == 3) {
                                        String ss = total_money.getText()
                                                .toString();
                                        total_money.setText("0" + ss);
                                    }
                                }
                            }
                            if (total_money.getText().toString().length() == 3) {
                                String totalMoney = total_money.getText()
                                        .toString();
                                total_money.setText("0" + totalMoney);
                            }
                            dish_number2.setText(dish_number1.getText()
                                    .toString());

                            // setFoodNum removes the dish once its qty reaches "0"; the rows
                            // redrawn by notifyDataSetChanged call getTotalManey, which rewrites
                            // the count, button and total from selectFood.
                            setFoodNum(position, foodinfo);
                            OrderMealAdapter.this.notifyDataSetChanged();

                        }

                    }
                });
            }
            listItemView.meal_add.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Plus on an unchosen dish selects it with qty "1" instead of incrementing.
                    if (foodinfo == null) {

                        orderMealAdapter.setSelectedPosition(position);

                    } else if (foodinfo.getQty() != null) {

                        // Qty "1" becomes "2", n rises by one and the price is added to
                        // total_price.
                        foodinfo.setQty(""
                                + (Integer.parseInt(foodinfo.getQty()) + 1));

                        ++n;
                        total_price = total_price
                                + Double.parseDouble(foodinfo.getPrice());
                        // 小于0的时候
                        if (n < 0) {
                            n = 0;

                            // 小于10的时候
                        } else if (n < 10) {
                            dish_number1.setText(" " + n);
                        } else {
                            dish_number1.setText("" + n);
                        }
                        dish_number2.setText(dish_number1.getText().toString());

                        total_money.setText("" + df.format(total_price));

                        if (total_money.getText().toString().length() == 3) {
                            String totalMoney = total_money.getText()
                                    .toString();
                            total_money.setText("0" + totalMoney);
                        }

                        setFoodNum(position, foodinfo);
                        OrderMealAdapter.this.notifyDataSetChanged();

                    }

                }

            });

            // Runs on every row draw so the totals always reflect selectFood, whatever the
            // handlers wrote before.
            getTotalManey();
            // A remaining stock that parses to zero, such as "0" or "0.00", marks the dish sold
            // out; a non-numeric value throws.
            if ((Double.parseDouble(food.getLast())) == 0) {
                // 已售罄
                listItemView.calculate.setVisibility(View.GONE);
                listItemView.tv_order_shouqing.setVisibility(View.VISIBLE);
                listItemView.tv_order_shouqing.setText("已售罄");
                // Must come after setOnClickListener, which makes the view clickable again; in the
                // reverse order sold-out rows would still react to taps.
                listItemView.ll_order_item.setClickable(false);
            } else {
                listItemView.calculate.setVisibility(View.VISIBLE);
                listItemView.tv_order_shouqing.setVisibility(View.GONE);
                listItemView.ll_order_item.setClickable(true);
            }
            return convertView;
        }

        /**
         * Swaps the shown foods and redraws, then marks every new index true in the selected map;
         * selectFood is left as it is.
         */
        public void setData(List<FoodByMenu> listFoodByMenu) {
            listItems = listFoodByMenu;
            notifyDataSetChanged();

            initMap();
        }

        /**
         * Returns the adapter's own map, so callers read the current selection.
         */
        public Map<String, FoodByMenu> getData() {
            return selectFood;
        }

        /**
         * 设置已点的数量
         *
         * @param position
         */
        public void setFoodNum(int position, FoodByMenu foodByMenu) {

            // getQty must be non-null; "0" removes the dish, and any other value, e.g. "3", stores
            // it under its id, replacing an earlier entry for that id.
            if (!foodByMenu.getQty().equals("0")) {
                selectFood.put(foodByMenu.getId(), foodByMenu);
            } else {
                selectFood.remove(foodByMenu.getId());
            }

        }

        /**
         * 判断字符串是否为纯数字
         *
         * @param str
         * @return
         */
        public boolean isNumeric(String str) {
            Pattern pattern = Pattern.compile("[0-9]*");
            Matcher isNum = pattern.matcher(str);
            return isNum.matches();
        }

        /**
         * Tapping an unchosen row sets its qty to "1" and stores it; tapping again removes it, and
         * choosing it later resets qty to "1".
         */
        public void setSelectedPosition(int position) {

            FoodByMenu fbm = selectFood.get(listItems.get(position).getId());
            // 判断之前选没选，选了删掉，没选就不用删
            if (fbm != null) {
                selectFood.remove(listItems.get(position).getId());
            } else {
                listItems.get(position).setQty("1");
                selectFood.put(listItems.get(position).getId(),
                        listItems.get(position));
            }
            notifyDataSetChanged();
        }

        /**
         * Sums qty × price over selectFood: qty 2 at "12.5" plus qty 1 at "8" gives 33.0 and 3
         * dishes.
         */
        public void getTotalManey() {
            double sumMoney = 0;
            int sumNum = 0;
            for (FoodByMenu foodByMenu : selectFood.values()) {
                int num = Integer.valueOf(foodByMenu.getQty());
                double price = Double.valueOf(foodByMenu.getPrice());
                sumMoney += num * price;
                sumNum += num;
            }
            dish_number2.setText("选好了  " + sumNum);
            // '0' + "" gives "0", so the string is "00" only when sumNum is 0; e.g. 3 gives "03"
            // and enables the button.
            if (('0' + "" + sumNum).equals("00")) {
                dish_number2.setBackground(getResources().getDrawable(
                        R.drawable.button_yuanjiao_grey));
                isClick = "unClick";
            } else {
                dish_number2.setBackground(getResources().getDrawable(
                        R.drawable.button_yuanjiao));
                isClick = "canClick";
            }

            // For 33.0 this is "￥33.00"; for 0.5 df gives "￥.50", four characters, which the next
            // check rewrites as "￥0.50", and zero becomes "￥0.00".
            total_money.setText("￥" + df.format(sumMoney));

            if (total_money.getText().length() == 4) {
                total_money.setText("￥0" + df.format(sumMoney));
            }
            // Overwrites the " n" form written by the plus and minus handlers.
            dish_number1.setText(sumNum + " 道菜");
        }

        public final class ListItemView { // 自定义控件集合
            public TextView t1;
            public TextView meal_name;
            public TextView meal_price;
            public TextView meal_number;
            public Button meal_less;
            public Button meal_add;
            public LinearLayout calculate;

            public LinearLayout ll_order_item;
            public TextView tv_order_shouqing;

        }
    }

    /**
     * The receiver is unregistered here, matching the registration in onCreate.
     */
    @Override
    protected void onDestroy() {
        listCate = null;
        listFoods = null;
        listFoodsForSearch = null;
        listFoodsToSearch = null;
        MemoryTools.unregisterReceiverSafe(this, mBroadcastReceiver);
        super.onDestroy();
    }
}

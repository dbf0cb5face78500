/*
 * Shows the waiter's pending table service calls as a list and lets the waiter mark each one as
 * handled. onCreate registers a "refresh" receiver, builds the list from the application's shared
 * service list, drops repeated ids and binds the adapter, showing the empty-state text when
 * nothing is left. Tapping a row's button sends request 4001; handleMsg routes the reply to
 * parseSetServered, which broadcasts "Receiver2" with the row position and service id. The fields
 * tableServices and service_position carry the tapped row from the click to the reply. A rightward
 * swipe on the on_touch layout closes the screen.
 */
package com.renmevo.waiter.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renmevo.waiter.R;
import com.renmevo.waiter.WaiterApplication;
import com.renmevo.waiter.bean.TableDelServices;
import com.renmevo.waiter.bean.TableServices;
import com.renmevo.waiter.tools.CustomToast;
import com.renmevo.waiter.tools.JsonTools;
import com.renmevo.waiter.tools.LoadingUtils;
import com.renmevo.waiter.tools.SharedTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 功能名称：呼叫台
 * 功能介绍：显示服务员最新呼叫信息
 */

public class CallingTableAty extends BaseAty implements View.OnTouchListener, GestureDetector.OnGestureListener {
    /**
     * 定义需要使用的控件
     */
    private LinearLayout on_touch;
    private ListView calling_list;
    private TextView tv_no_service;
    private TableServices tableServices;
    private List<TableServices> listDelServices = new ArrayList<TableServices>();
    private LoadingUtils loadingUtils;
    private int service_position;
    private CallingTableAdapter callingTableAdapter;
    private int tag = -1;
    String tag_s = null;
    private List<TableServices> listSendServices2 = new ArrayList<TableServices>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver is registered before the layout is set, and onDestroy unregisters it, so
        // the two calls must stay paired.
        registerBoradcastReceiver();
        setView(R.layout.aty_calling_table);
        loadingUtils = new LoadingUtils(this) {
            @Override
            public void right_click() {
            }
        };
        initView();
        listDelServices = (ArrayList<TableServices>) this.getIntent().getSerializableExtra("listServices");
        // The list comes from getServicesList, which can return null, so every later use checks
        // for null before reading the size.
        listDelServices = getServicesList();
        if (listDelServices != null && listDelServices.size() >= 2)
            removeDuplicate(listDelServices);
        callingTableAdapter = new CallingTableAdapter(this, listDelServices);
        calling_list.setAdapter(callingTableAdapter);
        if (listDelServices != null && listDelServices.size() > 0) {
            calling_list.setVisibility(View.VISIBLE);
            tv_no_service.setVisibility(View.GONE);
        } else {
            tv_no_service.setVisibility(View.VISIBLE);
            calling_list.setVisibility(View.GONE);
        }
        Log.d("asker", "传递数据" + listDelServices);
    }

    /**
     * Keeps the first entry for each id and removes later repeats in place. The inner loop walks
     * backwards so a removal only shifts entries it has already checked. For example, ids [a, b,
     * a, a] lose index 3 and then index 2 while i is 0, which leaves [a, b]. getId() must be
     * non-null for each entry compared at index i.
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

    /**
     * Returns null when the shared list is null or empty, or when the application's table id array
     * has length 0. Otherwise it returns a new ArrayList holding the same elements, so
     * removeDuplicate in onCreate changes this copy and not the application's list.
     */
    public List<TableServices> getServicesList() {
        if (((WaiterApplication) getApplication()).getListSendServices() != null) {
            List<TableServices> list;
            if (((WaiterApplication) getApplication()).getListSendServices().isEmpty()) {
                list = null;
            } else {
                if (((WaiterApplication) getApplication()).getTableId().length > 0) {

                    listSendServices2 = new ArrayList<TableServices>();
                    for (int i = 0; i < ((WaiterApplication) getApplication()).getListSendServices().size(); i++) {
                        listSendServices2.add(((WaiterApplication) getApplication()).getListSendServices().get(i));
                    }
                    list = listSendServices2;
                }
                else {
                    list = null;
                }
            }
            return list;
        } else {
            return null;
        }
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("refresh")) {
                // Unlike onCreate, this takes the list the application returns directly, without
                // the copy made by getServicesList.
                listDelServices = ((WaiterApplication) getApplication()).getListSendServices();
                if (listDelServices != null && listDelServices.size() >= 2)
                    removeDuplicate(listDelServices);
                // A new adapter is created on each refresh, so the ListView rebinds all rows from
                // the current list.
                callingTableAdapter = new CallingTableAdapter(CallingTableAty.this, listDelServices);
                calling_list.setAdapter(callingTableAdapter);
                if (listDelServices != null && listDelServices.size() > 0) {
                    calling_list.setVisibility(View.VISIBLE);
                    tv_no_service.setVisibility(View.GONE);
                } else {
                    tv_no_service.setVisibility(View.VISIBLE);
                    calling_list.setVisibility(View.GONE);
                }
            }
        }
    };

    public void registerBoradcastReceiver() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("refresh");
        registerReceiver(mBroadcastReceiver, myIntentFilter);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    private void initView() {
        // The base title bar is hidden here, even though its text is still set below.
        setTitleVisibility(View.GONE);
        on_touch = (LinearLayout) findViewById(R.id.on_touch);
        // Touches on this layout go to onTouch, which feeds them to the gesture detector used for
        // the swipe-to-close.
        on_touch.setOnTouchListener(this);
        tv_no_service = (TextView) findViewById(R.id.tv_no_service);
        calling_list = (ListView) findViewById(R.id.calling_list);
        super.setTitleText(R.string.calling_title);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                finish();
                break;
        }
    }

    @Override
    public void handleMsg(Message msg) {
        // The base class passes the response body under the "json" key. Only message 4001, the id
        // used in setServiceRequest, is acted on.
        String json = msg.getData().getString("json");
        Log.d("json", "设置桌位状态" + json);
        switch (msg.what) {
            case 4001:
                Log.d("asker", "set json" + json);
                parseSetServered(json);
                break;

        }
    }

    /**
     * 定义滑动的判定长度
     */
    private int FLING_MIN_DISTANCE = 110;
    private GestureDetector detector = new GestureDetector(this);

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        // For example, a fling from x=100 to x=250 moves 150 > 110 and closes the screen. A
        // leftward fling gives a negative difference and is ignored.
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
        detector.onTouchEvent(event);
        // Returning true consumes the whole touch sequence, so the detector also receives the move
        // and up events it needs to recognise a fling.
        return true;
    }

    /**
     * Binds each TableServices entry to a row showing the table number, the service name followed
     * by its message, and an action button.
     */
    public class CallingTableAdapter extends BaseAdapter {
        private LayoutInflater listContainer;
        private List<TableServices> listItems;
        private Context context;

        public CallingTableAdapter(Context context, List<TableServices> listItems) {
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
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListItemView listItemView;
            // Reuses recycled row views through the holder kept in the view tag, so the inflate
            // and findViewById calls only run for new rows.
            if (convertView == null) {
                listItemView = new ListItemView();
                convertView = listContainer.inflate(R.layout.calling_list_item, null);
                listItemView.tablenumber = (TextView) convertView.findViewById(R.id.table_number);
                listItemView.activities = (TextView) convertView.findViewById(R.id.activities);
                listItemView.option = (Button) convertView.findViewById(R.id.option);
                convertView.setTag(listItemView);
            } else
                listItemView = (ListItemView) convertView.getTag();
            // 设置响应监听事件
            listItemView.option.setTag(position);
            listItemView.option.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    service_position = (Integer) v.getTag();
                    // The adapter and setServiceRequest both read from listDelServices, so the
                    // same position selects the same entry in each.
                    setServiceRequest(service_position);
                    loadingUtils.showLoadingViewNoText();
                }
            });
            TableDelServices tds = listItems.get(position);
            listItemView.tablenumber.setText(tds.getTable_no());
            listItemView.activities.setText(tds.getService_name() + tds.getMessage());
            return convertView;
        }

        public final class ListItemView {
            public TextView tablenumber;
            public TextView activities;
            public TextView option;
        }

        public void setData(List<TableServices> listItems) {
            this.listItems = listItems;
            notifyDataSetChanged();
        }
    }

    private void setServiceRequest(int position) {
        Log.d("asker", "SetServicesStatus-----");
        // Saved in a field so parseSetServered can read the id of this service when the reply
        // arrives. A second tap before the reply replaces it.
        tableServices = listDelServices.get(position);
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", SharedTools.getToken(getApplicationContext()));
        params.put("service_id", tableServices.getId());
        params.put("state", "1"); //1为已处理
        // The reply comes back through handleMsg under id 4001.
        requestData(4001, GET, "https://api.waiter-service.example/shopapi/shopWaiter/setServiceState", params);
    }

    private void parseSetServered(String json) {
        // The loading view switches to its result state before the reply is checked, so it ends
        // the same way on success and on failure.
        loadingUtils.showSuccessView(json);
        String service_id = tableServices.getId();
        // On success, the position and service id are broadcast under the "Receiver2" action for
        // other receivers to act on. The service id extra is only added when it is non-null.
        if (JsonTools.stateJson(json, this)) {
            Log.d("type", "success111");
            Intent intent = new Intent();
            intent.setAction("Receiver2");
            intent.putExtra("tag", service_position);
            if (service_id != null) {
                intent.putExtra("tag_service_id", service_id);
            }
            sendBroadcast(intent);
            CustomToast.showToast(CallingTableAty.this, "服务完成", 1000);

            // listDelServices is not changed here, so this check only repeats the visibility rule
            // against the current list.
            if (listDelServices != null && listDelServices.size() > 0) {
                calling_list.setVisibility(View.VISIBLE);
                tv_no_service.setVisibility(View.GONE);
            } else {
                tv_no_service.setVisibility(View.VISIBLE);
                calling_list.setVisibility(View.GONE);
            }
        } else {
            // The dialog's only button has an empty handler, which leaves it to just close the
            // dialog.
            Dialog loseDialog = new AlertDialog.Builder(this).setTitle("失败")
                    .setMessage("设置失败!").setNeutralButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create();
            loseDialog.show();
        }
    }

}

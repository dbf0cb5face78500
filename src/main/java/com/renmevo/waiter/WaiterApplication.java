/*
 * Keeps process-wide state on the Application object so that activities and the socket service can
 * share it: the last line pushed over the socket, the pending service calls with their table ids,
 * the paging counters of the order lists and the lists used to merge orders. onCreate stores this
 * object in a static field, so getInstance returns null until the Application has been created.
 * The list getters return the live lists, so callers that add or remove items change the shared
 * state directly, while the setters replace a whole list or array.
 */
package com.renmevo.waiter;

import java.util.ArrayList;
import java.util.List;

import android.app.Application;

import com.renmevo.waiter.bean.OrderInfo;
import com.renmevo.waiter.bean.TableServices;
import com.renmevo.waiter.bean.WaiterOrderInfo;

/**
 * 全局状态：socket推送、待处理的呼叫、订单列表的页码和合并订单
 */
public class WaiterApplication extends Application {

	/**
	 * Set in onCreate; the static reference lets code without a Context reach the shared state.
	 */
	private static WaiterApplication instance;

	// socket最后推送的一行
	private volatile String mainJson;
	// socket服务是否在运行
	private int switcher;

	// 待处理的呼叫和它们的桌号id
	private List<TableServices> listSendServices = new ArrayList<TableServices>();
	/**
	 * Starts as an empty array rather than null, so a reader can loop over it before any call
	 * arrives; WaiterMainAty replaces it with one entry per pending call, in list order, so a
	 * table with two calls appears twice.
	 */
	private String[] tableId = new String[0];

	// 订单列表：当前标签(0用户订单 1服务员订单)，页数，已加载条数
	private int tag;
	/**
	 * These page counters and loaded counts are plain ints written by whichever list page is in
	 * front; this class never resets them, so each caller sets them before relying on them.
	 */
	private int userOrderPages;
	private int waiterOrderPages;
	private int userOrderNumber;
	private int waiterOrderNumber;

	// 合并订单
	private List<OrderInfo> listMergeOrder = new ArrayList<OrderInfo>();
	private List<WaiterOrderInfo> listMergeWaiterOrder = new ArrayList<WaiterOrderInfo>();
	private List<String> listUserOrderId = new ArrayList<String>();
	private List<String> listWaiterOrderId = new ArrayList<String>();
	private int mergeOrderNumber;
	private int mergeWaiterOrderNumber;

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned after super.onCreate, and Android creates the Application before any activity
		// or service of the process, so getInstance is non-null by the time they run.
		instance = this;
	}

	public static WaiterApplication getInstance() {
		return instance;
	}

	public String getMainJson() {
		return mainJson;
	}

	/**
	 * The field is volatile, so a write on one thread is seen by a read on another; only the
	 * latest line is kept, so a newer push overwrites an older one that has not been read yet.
	 */
	public void setMainJson(String mainJson) {
		this.mainJson = mainJson;
	}

	public void setSwitcher(int switcher) {
		this.switcher = switcher;
	}

	/**
	 * Returns the live list, not a copy: WaiterMainAty adds and removes calls through it.
	 */
	public List<TableServices> getListSendServices() {
		return listSendServices;
	}

	public String[] getTableId() {
		return tableId;
	}

	public void setTableId(String[] tableId) {
		this.tableId = tableId;
	}

	public int getTag() {
		return tag;
	}

	public void setTag(int tag) {
		this.tag = tag;
	}

	public int getUserOrderPages() {
		return userOrderPages;
	}

	public void setUserOrderPages(int userOrderPages) {
		this.userOrderPages = userOrderPages;
	}

	public int getWaiterOrderPages() {
		return waiterOrderPages;
	}

	public void setWaiterOrderPages(int waiterOrderPages) {
		this.waiterOrderPages = waiterOrderPages;
	}

	public int getUserOrderNumber() {
		return userOrderNumber;
	}

	public void setUserOrderNumber(int userOrderNumber) {
		this.userOrderNumber = userOrderNumber;
	}

	public int getWaiterOrderNumber() {
		return waiterOrderNumber;
	}

	public void setWaiterOrderNumber(int waiterOrderNumber) {
		this.waiterOrderNumber = waiterOrderNumber;
	}

	public List<OrderInfo> getListMergeOrder() {
		return listMergeOrder;
	}

	public List<WaiterOrderInfo> getListMergeWaiterOrder() {
		return listMergeWaiterOrder;
	}

	public List<String> getListUserOrderId() {
		return listUserOrderId;
	}

	public List<String> getListWaiterOrderId() {
		return listWaiterOrderId;
	}

	/**
	 * Replaces the list object, so references taken earlier from the getter keep pointing at the
	 * old list.
	 */
	public void setListMergeOrder(List<OrderInfo> listMergeOrder) {
		this.listMergeOrder = listMergeOrder;
	}

	public void setListMergeWaiterOrder(List<WaiterOrderInfo> listMergeWaiterOrder) {
		this.listMergeWaiterOrder = listMergeWaiterOrder;
	}

	public void setListUserOrderId(List<String> listUserOrderId) {
		this.listUserOrderId = listUserOrderId;
	}

	public void setListWaiterOrderId(List<String> listWaiterOrderId) {
		this.listWaiterOrderId = listWaiterOrderId;
	}

	public void setMergeOrderNumber(int mergeOrderNumber) {
		this.mergeOrderNumber = mergeOrderNumber;
	}

	public void setMergeWaiterOrderNumber(int mergeWaiterOrderNumber) {
		this.mergeWaiterOrderNumber = mergeWaiterOrderNumber;
	}
}

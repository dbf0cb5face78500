/*
 * Groups a table number with one WaiterOrder and one WaiterInfo, each stored as given.
 */
package com.renmevo.waiter.bean;

public class WaiterOrderInfo {
	
	

	String table_no;
	WaiterOrder order;
	WaiterInfo waiter;
	
	/**
	 * Public and without accessors; it starts false and neither constructor sets it, so callers
	 * change it directly.
	 */
	public boolean ischecked;
	
	

	public WaiterOrderInfo(String table_no, WaiterOrder order, WaiterInfo waiter) {
		this.table_no = table_no;
		this.order = order;
		this.waiter = waiter;
	}

	public WaiterOrderInfo() {
	}

	public String getTable_no() {
		return table_no;
	}
	public void setTable_no(String table_no) {
		this.table_no = table_no;
	}

	public WaiterOrder getOrder() {
		return order;
	}
	public void setOrder(WaiterOrder order) {
		this.order = order;
	}
	public WaiterInfo getWaiter() {
		return waiter;
	}
	public void setWaiter(WaiterInfo waiter) {
		this.waiter = waiter;
	}
	
	
	

}

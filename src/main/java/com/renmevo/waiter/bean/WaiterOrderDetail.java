/*
 * Pairs a table number with one Detail object; both are stored exactly as passed to the
 * constructor or setters, null included.
 */
package com.renmevo.waiter.bean;

public class WaiterOrderDetail {

	String table_no;
	Detail detail;
	
	

	public WaiterOrderDetail(String table_no, Detail detail) {
		this.table_no = table_no;
		this.detail = detail;
	}

	public WaiterOrderDetail() {
	}

	public String getTable_no() {
		return table_no;
	}
	public void setTable_no(String table_no) {
		this.table_no = table_no;
	}
	public Detail getDetail() {
		return detail;
	}
	public void setDetail(Detail detail) {
		this.detail = detail;
	}
	
	
}

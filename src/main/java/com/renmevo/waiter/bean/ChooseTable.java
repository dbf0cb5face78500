package com.renmevo.waiter.bean;

// A table of the shop's table list ("tables"); table_status is a local label.
public class ChooseTable {

	String table_id;
	String table_no;
	String table_status;

	public String getTable_id() {
		return table_id;
	}

	public void setTable_id(String table_id) {
		this.table_id = table_id;
	}

	public String getTable_no() {
		return table_no;
	}

	public void setTable_no(String table_no) {
		this.table_no = table_no;
	}

	public String getTable_status() {
		return table_status;
	}

	public void setTable_status(String table_status) {
		this.table_status = table_status;
	}
}

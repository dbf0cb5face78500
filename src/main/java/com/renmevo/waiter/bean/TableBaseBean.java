package com.renmevo.waiter.bean;

// A table cell of the main table grid: type is reserve, service, using or empty.
public class TableBaseBean {

	String table_id;
	String table_no;
	String type;

	public TableBaseBean(String table_id, String table_no, String type) {
		this.table_id = table_id;
		this.table_no = table_no;
		this.type = type;
	}

	public String getTable_id() {
		return table_id;
	}

	public String getTable_no() {
		return table_no;
	}

	public String getType() {
		return type;
	}
}

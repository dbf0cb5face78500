/*
 * Mutable string holder for a table record that adds timing and orderBy to the fields Table
 * carries, with created moved near the end of both the field and the constructor order. Each
 * setter stores its argument unchanged with no validation, null included. The fields are
 * package-private, so classes in this package can also read and write them without the accessors.
 */
package com.renmevo.waiter.bean;

public class TableEmpty {

	String id;
	String uid;
	String shop_id;
	String table_no;
	String table_position;
	String seating;
	String is_using;
	String using_uid;
	String waiter_id;
	/**
	 * Kept as plain text; no time format is parsed or checked here.
	 */
	String timing;
	String created;
	/**
	 * Only stored and returned as given; nothing in this class sorts by it.
	 */
	String orderBy;
	
	
	


	/**
	 * Twelve String parameters in field order, id first and orderBy last; a call copied from
	 * Table's constructor, where created comes first, still compiles but shifts every value by one
	 * field.
	 */
	public TableEmpty(String id, String uid, String shop_id, String table_no, String table_position, String seating,
			String is_using, String using_uid, String waiter_id, String timing, String created, String orderBy) {
		this.id = id;
		this.uid = uid;
		this.shop_id = shop_id;
		this.table_no = table_no;
		this.table_position = table_position;
		this.seating = seating;
		this.is_using = is_using;
		this.using_uid = using_uid;
		this.waiter_id = waiter_id;
		this.timing = timing;
		this.created = created;
		this.orderBy = orderBy;
	}


	/**
	 * Leaves all twelve fields null until they are set.
	 */
	public TableEmpty() {
	}


	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public String getShop_id() {
		return shop_id;
	}
	public void setShop_id(String shop_id) {
		this.shop_id = shop_id;
	}
	public String getTable_no() {
		return table_no;
	}
	public void setTable_no(String table_no) {
		this.table_no = table_no;
	}
	public String getTable_position() {
		return table_position;
	}
	public void setTable_position(String table_position) {
		this.table_position = table_position;
	}
	public String getSeating() {
		return seating;
	}
	public void setSeating(String seating) {
		this.seating = seating;
	}
	public String getIs_using() {
		return is_using;
	}
	public void setIs_using(String is_using) {
		this.is_using = is_using;
	}
	public String getUsing_uid() {
		return using_uid;
	}
	public void setUsing_uid(String using_uid) {
		this.using_uid = using_uid;
	}
	public String getWaiter_id() {
		return waiter_id;
	}
	public void setWaiter_id(String waiter_id) {
		this.waiter_id = waiter_id;
	}
	public String getTiming() {
		return timing;
	}
	public void setTiming(String timing) {
		this.timing = timing;
	}
	public String getCreated() {
		return created;
	}
	public void setCreated(String created) {
		this.created = created;
	}
	public String getOrderBy() {
		return orderBy;
	}
	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}
	

}

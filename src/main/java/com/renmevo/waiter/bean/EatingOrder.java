/*
 * Plain holder for one order of a table in use; it has twenty fields, all Strings, each with a
 * getter and a setter, and no method converts or validates them. Amounts, timestamps and flags
 * therefore stay as text, so callers compare them as strings, the way other code here checks "1"
 * for is_using and pay_state.
 */
package com.renmevo.waiter.bean;

// An order of a table in use (getCurrentOrders "orders"/"shop_orders"); also the row of DatabaseManager.
public class EatingOrder {

	String id;
	String created;
	String opname;
	String nickname;
	String truename;
	String username;
	/**
	 * amount, cost and rebate are text, so summing them needs parsing, and the caller must handle
	 * an empty or null value.
	 */
	String amount;
	String cost;
	String rebate;
	String pay_by;
	/**
	 * The fields keep the snake_case key names because Gson by default maps each JSON key to the
	 * field of the identical name; renaming a field would leave it null after parsing.
	 */
	String pay_state;
	String pay_time;
	String remark;
	String confirmed;
	String confirmed_by;
	String shop_id;
	String table_id;
	String table_no;
	String uid;
	String state;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCreated() {
		return created;
	}

	public void setCreated(String created) {
		this.created = created;
	}

	public String getOpname() {
		return opname;
	}

	public void setOpname(String opname) {
		this.opname = opname;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getTruename() {
		return truename;
	}

	public void setTruename(String truename) {
		this.truename = truename;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getCost() {
		return cost;
	}

	public void setCost(String cost) {
		this.cost = cost;
	}

	public String getRebate() {
		return rebate;
	}

	public void setRebate(String rebate) {
		this.rebate = rebate;
	}

	public String getPay_by() {
		return pay_by;
	}

	public void setPay_by(String pay_by) {
		this.pay_by = pay_by;
	}

	public String getPay_state() {
		return pay_state;
	}

	public void setPay_state(String pay_state) {
		this.pay_state = pay_state;
	}

	public String getPay_time() {
		return pay_time;
	}

	public void setPay_time(String pay_time) {
		this.pay_time = pay_time;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getConfirmed() {
		return confirmed;
	}

	public void setConfirmed(String confirmed) {
		this.confirmed = confirmed;
	}

	public String getConfirmed_by() {
		return confirmed_by;
	}

	public void setConfirmed_by(String confirmed_by) {
		this.confirmed_by = confirmed_by;
	}

	public String getShop_id() {
		return shop_id;
	}

	public void setShop_id(String shop_id) {
		this.shop_id = shop_id;
	}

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

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}
}

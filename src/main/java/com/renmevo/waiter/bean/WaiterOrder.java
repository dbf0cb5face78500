/*
 * Holds a waiter order's values as text, with plain getters and setters. Each of its fields also
 * appears in Order under the same name, but the class does not extend Order. The two types are
 * therefore not interchangeable, and a change to one is not reflected in the other.
 */
package com.renmevo.waiter.bean;

// One waiter order, nested under "order" in each WaiterOrderInfo.
public class WaiterOrder {

	/**
	 * Every field starts null; amount, cost and rebate are Strings that callers must parse before
	 * doing any arithmetic.
	 */
	String id;
	String created;
	String amount;
	String cost;
	String rebate;
	String remark;
	String pay_by;
	String pay_state;
	String pay_time;
	String confirmed;
	String confirmed_by;
	/**
	 * Only ticket_by is kept here; unlike Order, there is no ticket field.
	 */
	String ticket_by;
	String shop_id;
	/**
	 * Only table_id is kept here; unlike Order, there is no table_no field.
	 */
	String table_id;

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

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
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

	public String getTicket_by() {
		return ticket_by;
	}

	public void setTicket_by(String ticket_by) {
		this.ticket_by = ticket_by;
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
}

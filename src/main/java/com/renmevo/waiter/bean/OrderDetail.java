/*
 * Holds one line of an order: the Food it refers to, plus quantity, subtotal and flags as text,
 * with plain accessors and no checks.
 */
package com.renmevo.waiter.bean;

// One dish line of a user order (order details "items").
public class OrderDetail {

	/**
	 * This is a nested object rather than an id, and it stays null until set.
	 */
	Food food;
	/**
	 * qty and subtotal are Strings, and nothing here computes subtotal from qty.
	 */
	String qty;
	String subtotal;
	String weighed;
	String remark;
	String retreat;

	public Food getFood() {
		return food;
	}

	public void setFood(Food food) {
		this.food = food;
	}

	public String getQty() {
		return qty;
	}

	public void setQty(String qty) {
		this.qty = qty;
	}

	public String getSubtotal() {
		return subtotal;
	}

	public void setSubtotal(String subtotal) {
		this.subtotal = subtotal;
	}

	public String getWeighed() {
		return weighed;
	}

	public void setWeighed(String weighed) {
		this.weighed = weighed;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getRetreat() {
		return retreat;
	}

	public void setRetreat(String retreat) {
		this.retreat = retreat;
	}
}

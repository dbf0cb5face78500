/*
 * Plain holder for one dish line of a waiter order. Every field, including price, quantity and
 * subtotal, is a String, and no accessor converts or checks it, so code that adds up or compares
 * these values must parse them itself. The fields are package-private and keep the JSON key
 * spelling, which lets Gson fill them by name without the setters.
 */
package com.renmevo.waiter.bean;

// One dish line of a waiter order ("detail" of the waiter order details).
public class Detail {

	String food_id;
	String food_name;
	String price;
	String unit;
	String weigh;
	String weighed;
	String qty;
	String subtotal;
	String remark;
	String retreat;

	public String getFood_id() {
		return food_id;
	}

	public void setFood_id(String food_id) {
		this.food_id = food_id;
	}

	public String getFood_name() {
		return food_name;
	}

	public void setFood_name(String food_name) {
		this.food_name = food_name;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getWeigh() {
		return weigh;
	}

	public void setWeigh(String weigh) {
		this.weigh = weigh;
	}

	public String getWeighed() {
		return weighed;
	}

	public void setWeighed(String weighed) {
		this.weighed = weighed;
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

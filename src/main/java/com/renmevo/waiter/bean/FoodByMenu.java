package com.renmevo.waiter.bean;

import com.google.gson.Gson;

import java.io.Serializable;

// A dish of the menu ("foods"); qty and remark are the waiter's choice, kept locally.
public class FoodByMenu implements Serializable {

	private static final long serialVersionUID = 1L;

	String id;
	String food_name;
	String price;
	String last;
	String pinyin;
	String weigh;
	String unit;
	// not from the server: the quantity ordered and the remark for this dish
	String qty;
	String remark;

	public FoodByMenu() {
	}

	/**
	 * Fills the same keys as Gson does from the text of one JSON object of the menu.
	 */
	public FoodByMenu(String json) {
		FoodByMenu parsed = new Gson().fromJson(json, FoodByMenu.class);
		if (parsed != null) {
			this.id = parsed.id;
			this.food_name = parsed.food_name;
			this.price = parsed.price;
			this.last = parsed.last;
			this.pinyin = parsed.pinyin;
			this.weigh = parsed.weigh;
			this.unit = parsed.unit;
			this.qty = parsed.qty;
			this.remark = parsed.remark;
		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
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

	public String getLast() {
		return last;
	}

	public void setLast(String last) {
		this.last = last;
	}

	public String getPinyin() {
		return pinyin;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}

	public String getWeigh() {
		return weigh;
	}

	public void setWeigh(String weigh) {
		this.weigh = weigh;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getQty() {
		return qty;
	}

	public void setQty(String qty) {
		this.qty = qty;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}

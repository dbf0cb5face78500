/*
 * Plain holder for the dish nested under "food" in an order detail; all five fields are Strings,
 * so price and weigh stay unparsed text, and Gson fills them by matching JSON keys to the field
 * names.
 */
package com.renmevo.waiter.bean;

// The dish of an OrderDetail, nested under "food".
public class Food {

	String id;
	String food_name;
	String price;
	String weigh;
	String unit;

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
}

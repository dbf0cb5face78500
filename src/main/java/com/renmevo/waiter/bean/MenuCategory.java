/*
 * Plain holder for one menu category; sort is a String, so ordering categories by it numerically
 * needs parsing, since text order puts "10" before "2".
 */
package com.renmevo.waiter.bean;

// A menu category ("categories").
public class MenuCategory {

	String id;
	String sort;
	String category_name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSort() {
		return sort;
	}

	public void setSort(String sort) {
		this.sort = sort;
	}

	public String getCategory_name() {
		return category_name;
	}

	public void setCategory_name(String category_name) {
		this.category_name = category_name;
	}
}

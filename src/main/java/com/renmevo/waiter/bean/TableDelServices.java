/*
 * Holds one service call's values as text, with getters, setters and a public no-argument
 * constructor. It implements Serializable, so an instance can be written into an Intent extra or a
 * Bundle and read back. Any field added later must also be serializable, which Strings are.
 */
package com.renmevo.waiter.bean;

import java.io.Serializable;

// A guest's call for service (the pushed TableServices keys without uid).
public class TableDelServices implements Serializable {

	/**
	 * This is fixed at 1, so serialized copies still load after compatible changes to the class;
	 * change it only when old serialized forms must be rejected.
	 */
	private static final long serialVersionUID = 1L;

	String id;
	String shop_id;
	String table_id;
	String table_no;
	/**
	 * service_type and service_name are both kept as text, and nothing here checks that they
	 * agree.
	 */
	String service_type;
	String service_name;
	String message;
	/**
	 * state, waiter and waiter_id stay null until set, and no default value marks a call as
	 * unhandled.
	 */
	String state;
	String waiter;
	String waiter_id;
	/**
	 * proessed_time keeps this spelling, and getProessed_time and setProessed_time follow it, so a
	 * rename must change all three together.
	 */
	String proessed_time;
	String created;
	String username;
	String nickname;
	String truename;

	/**
	 * Every field starts null and is filled through the setters.
	 */
	public TableDelServices() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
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

	public String getService_type() {
		return service_type;
	}

	public void setService_type(String service_type) {
		this.service_type = service_type;
	}

	public String getService_name() {
		return service_name;
	}

	public void setService_name(String service_name) {
		this.service_name = service_name;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getWaiter() {
		return waiter;
	}

	public void setWaiter(String waiter) {
		this.waiter = waiter;
	}

	public String getWaiter_id() {
		return waiter_id;
	}

	public void setWaiter_id(String waiter_id) {
		this.waiter_id = waiter_id;
	}

	public String getProessed_time() {
		return proessed_time;
	}

	public void setProessed_time(String proessed_time) {
		this.proessed_time = proessed_time;
	}

	public String getCreated() {
		return created;
	}

	public void setCreated(String created) {
		this.created = created;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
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
}

package com.renmevo.waiter.bean;

// The waiter who placed a waiter order, nested under "waiter" in each WaiterOrderInfo.
public class WaiterInfo {

	String truename;
	String name;

	public String getTruename() {
		return truename;
	}

	public void setTruename(String truename) {
		this.truename = truename;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}

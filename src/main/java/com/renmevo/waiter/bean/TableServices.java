/*
 * Serializable service record that adds a uid to the fields it inherits from TableDelServices and
 * bases equality on the inherited id alone.
 */
package com.renmevo.waiter.bean;

import java.io.Serializable;

public class TableServices extends TableDelServices implements Serializable {
	
	String uid;
	
	

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	/**
	 * Equal when both getId() results match by equals, whatever the uid or other fields hold; any
	 * object that is not a TableServices, null included, gives false.
	 */
	@Override
	public boolean equals(Object o) {
		boolean flag=false;
		if (o instanceof TableServices) {
			TableServices emp=(TableServices) o;
			if(this.getId().equals(emp.getId())){
				flag=true;
			}
		}
		
		return flag;
	}
	
	/**
	 * Reads the inherited fields directly rather than through getters, with uid listed first.
	 */
	@Override
	public String toString() {
		return "字符串    uid=" + uid + ", id=" + id + ", shop_id=" + shop_id + ", table_id=" + table_id
				+ ", table_no=" + table_no + ", service_type=" + service_type + ", service_name=" + service_name
				+ ", message=" + message + ", state=" + state + ", waiter=" + waiter + ", waiter_id=" + waiter_id
				+ ", proessed_time=" + proessed_time + ", created=" + created + ", username=" + username + ", nickname="
				+ nickname + ", truename=" + truename + "]";
	}
	
	
	
	
	
	
}

/*
 * Holds one order's values as plain text, each with a getter and a setter and no checks or
 * conversion between them. Every field is a String that starts as null, money and times included,
 * so code that reads amount or pay_time must handle null and parse the text itself.
 */
package com.renmevo.waiter.bean;

// One order of the user order list, nested under "order" in each OrderInfo.
public class Order {

	/**
	 * The fields are package-private, so classes in this package can read and write them directly
	 * and bypass the accessors.
	 */
	String id;
	String created;
	String amount;
	/**
	 * amount, cost and rebate are separate strings, and nothing here ties one to the others, so no
	 * total or difference is derived from them.
	 */
	String cost;
	String rebate;
	/**
	 * Each *_by field is only text stored next to its action, and nothing here links it to the
	 * matching value.
	 */
	String rebate_by;
	String pay_by;
	/**
	 * pay_state, confirmed, printed, is_appraised and finished are flags held as text; no value
	 * set is enforced, so compare them against the exact strings the data carries.
	 */
	String pay_state;
	String pay_time;
	String remark;
	String confirmed;
	String confirmed_by;
	String ticket;
	String ticket_by;
	String printed;
	/**
	 * table_id and table_no are both kept, and nothing here keeps them consistent with each other.
	 */
	String table_id;
	String table_no;
	String shop_id;
	String state;
	String uid;
	String wechat_uid;
	String is_appraised;
	String finished;
	String vid;
	String order_sn;
	String updated;

	/**
	 * The accessor names keep the fields' underscores, as in getPay_by, so renaming a field also
	 * means renaming its pair of accessors.
	 */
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

	public String getRebate_by() {
		return rebate_by;
	}

	public void setRebate_by(String rebate_by) {
		this.rebate_by = rebate_by;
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

	public String getTicket() {
		return ticket;
	}

	public void setTicket(String ticket) {
		this.ticket = ticket;
	}

	public String getTicket_by() {
		return ticket_by;
	}

	public void setTicket_by(String ticket_by) {
		this.ticket_by = ticket_by;
	}

	public String getPrinted() {
		return printed;
	}

	public void setPrinted(String printed) {
		this.printed = printed;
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

	public String getShop_id() {
		return shop_id;
	}

	public void setShop_id(String shop_id) {
		this.shop_id = shop_id;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getWechat_uid() {
		return wechat_uid;
	}

	public void setWechat_uid(String wechat_uid) {
		this.wechat_uid = wechat_uid;
	}

	public String getIs_appraised() {
		return is_appraised;
	}

	public void setIs_appraised(String is_appraised) {
		this.is_appraised = is_appraised;
	}

	public String getFinished() {
		return finished;
	}

	public void setFinished(String finished) {
		this.finished = finished;
	}

	public String getVid() {
		return vid;
	}

	public void setVid(String vid) {
		this.vid = vid;
	}

	public String getOrder_sn() {
		return order_sn;
	}

	public void setOrder_sn(String order_sn) {
		this.order_sn = order_sn;
	}

	public String getUpdated() {
		return updated;
	}

	public void setUpdated(String updated) {
		this.updated = updated;
	}
}

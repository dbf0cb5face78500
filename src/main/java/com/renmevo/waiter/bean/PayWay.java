package com.renmevo.waiter.bean;

// A pay way row of the pay screen; not from JSON.
public class PayWay {

	String title;
	String content;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}

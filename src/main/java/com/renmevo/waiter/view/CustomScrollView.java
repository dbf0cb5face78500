package com.renmevo.waiter.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

// The scrolling page of the pay screen; a list inside it hands drags back to it through
// requestDisallowInterceptTouchEvent(false).
public class CustomScrollView extends ScrollView {

	public CustomScrollView(Context context) {
		super(context);
	}

	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

}

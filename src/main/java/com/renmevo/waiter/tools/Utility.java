package com.renmevo.waiter.tools;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

// Helpers for lists inside a scrolling parent.
public class Utility {

	/**
	 * Makes the list as tall as all its rows (headers and footers included) plus the dividers
	 * and its padding, so that it shows in full inside a ScrollView.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		// rows are measured as the list itself measures them: its width, their own height
		int width = listView.getWidth();
		int listWidthSpec;
		if (width > 0) {
			listWidthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
		} else {
			// not laid out yet: at most the screen's width
			int screen = listView.getResources().getDisplayMetrics().widthPixels;
			listWidthSpec = View.MeasureSpec.makeMeasureSpec(screen, View.MeasureSpec.AT_MOST);
		}
		int padding = listView.getPaddingLeft() + listView.getPaddingRight();
		int count = adapter.getCount();
		int totalHeight = 0;
		for (int i = 0; i < count; i++) {
			View item = adapter.getView(i, null, listView);
			if (item == null || item.getVisibility() == View.GONE) {
				continue;
			}
			ViewGroup.LayoutParams lp = item.getLayoutParams();
			int lpWidth = lp == null ? ViewGroup.LayoutParams.MATCH_PARENT : lp.width;
			int lpHeight = lp == null ? ViewGroup.LayoutParams.WRAP_CONTENT : lp.height;
			int widthSpec = ViewGroup.getChildMeasureSpec(listWidthSpec, padding, lpWidth);
			int heightSpec;
			if (lpHeight > 0) {
				heightSpec = View.MeasureSpec.makeMeasureSpec(lpHeight, View.MeasureSpec.EXACTLY);
			} else {
				heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			}
			item.measure(widthSpec, heightSpec);
			totalHeight += item.getMeasuredHeight();
		}
		if (count > 1) {
			totalHeight += listView.getDividerHeight() * (count - 1);
		}
		totalHeight += listView.getPaddingTop() + listView.getPaddingBottom();

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		if (params == null) {
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, totalHeight);
		} else {
			params.height = totalHeight;
		}
		listView.setLayoutParams(params);
	}

}

/*
 * Builds an overlay from loadingstateview and adds it as a sibling of the activity's base_layout,
 * so the activity must already have set a layout containing that id. The private show method
 * switches the loading area, its text and the error area together. showSuccessView hides the whole
 * overlay, and a tap on the error area calls the subclass's right_click.
 */
package com.renmevo.waiter.tools;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.renmevo.waiter.R;

/**
 * 盖在页面内容上的加载、失败状态（标题栏不盖）
 */
public abstract class LoadingUtils {

	private View stateView;
	private View rl_loading, tv_loading, rl_error_state;

	public LoadingUtils(Activity activity) {
		stateView = View.inflate(activity, R.layout.loadingstateview, null);
		rl_loading = stateView.findViewById(R.id.rl_loading);
		tv_loading = stateView.findViewById(R.id.tv_loading);
		rl_error_state = stateView.findViewById(R.id.rl_error_state);
		rl_error_state.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				right_click();
			}
		});
		// The overlay starts hidden, so the page stays visible until one of the show methods runs.
		stateView.setVisibility(View.GONE);
		((ViewGroup) activity.findViewById(R.id.base_layout).getParent()).addView(stateView);
	}

	// 点击失败页
	public abstract void right_click();

	public void showLoadingView() {
		show(true, View.VISIBLE);
	}

	public void showLoadingViewNoText() {
		// Works like showLoadingView but hides the text line.
		show(true, View.GONE);
	}

	public void showSuccessView() {
		stateView.setVisibility(View.GONE);
	}

	/**
	 * The json argument is ignored, so this behaves like the no-argument form.
	 */
	public void showSuccessView(String json) {
		showSuccessView();
	}

	public void showErrorView() {
		show(false, View.GONE);
	}

	private void show(boolean loading, int textVisibility) {
		rl_loading.setVisibility(loading ? View.VISIBLE : View.GONE);
		tv_loading.setVisibility(textVisibility);
		rl_error_state.setVisibility(loading ? View.GONE : View.VISIBLE);
		stateView.setVisibility(View.VISIBLE);
	}
}

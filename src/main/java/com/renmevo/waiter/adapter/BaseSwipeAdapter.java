package com.renmevo.waiter.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.renmevo.waiter.implement.SwipeItemMangerImpl;
import com.renmevo.waiter.interfaces.SwipeAdapterInterface;
import com.renmevo.waiter.interfaces.SwipeItemMangerInterface;
import com.renmevo.waiter.layout.SwipeLayout;

import java.util.List;

// An adapter whose rows hold a SwipeLayout (getSwipeLayoutResourceId). Subclasses make a row in
// generateView and bind it in fillValues.
public abstract class BaseSwipeAdapter extends BaseAdapter implements SwipeItemMangerInterface,
		SwipeAdapterInterface {

	private final SwipeItemMangerImpl itemManger = new SwipeItemMangerImpl(this);

	/**
	 * Makes a new row for this position (its views are bound later in fillValues).
	 */
	public abstract View generateView(int position, ViewGroup parent);

	/**
	 * Binds the row to the item at this position; called on every getView.
	 */
	public abstract void fillValues(int position, View convertView);

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = generateView(position, parent);
		}
		itemManger.bind(row, position);
		fillValues(position, row);
		return row;
	}

	@Override
	public void openItem(int position) {
		itemManger.openItem(position);
	}

	@Override
	public void closeItem(int position) {
		itemManger.closeItem(position);
	}

	@Override
	public void closeAllExcept(SwipeLayout layout) {
		itemManger.closeAllExcept(layout);
	}

	@Override
	public List<Integer> getOpenItems() {
		return itemManger.getOpenItems();
	}

	@Override
	public List<SwipeLayout> getOpenLayouts() {
		return itemManger.getOpenLayouts();
	}

	@Override
	public void removeShownLayouts(SwipeLayout layout) {
		itemManger.removeShownLayouts(layout);
	}

	@Override
	public boolean isOpen(int position) {
		return itemManger.isOpen(position);
	}

	@Override
	public SwipeItemMangerImpl.Mode getMode() {
		return itemManger.getMode();
	}

	@Override
	public void setMode(SwipeItemMangerImpl.Mode mode) {
		itemManger.setMode(mode);
	}

}

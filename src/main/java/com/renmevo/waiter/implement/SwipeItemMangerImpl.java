package com.renmevo.waiter.implement;

import android.view.View;

import com.renmevo.waiter.interfaces.SwipeAdapterInterface;
import com.renmevo.waiter.interfaces.SwipeItemMangerInterface;
import com.renmevo.waiter.layout.SimpleSwipeListener;
import com.renmevo.waiter.layout.SwipeLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

// Keeps track of the open rows of a swipe adapter. In Single mode opening a row closes the others.
public class SwipeItemMangerImpl implements SwipeItemMangerInterface {

	public enum Mode {
		Single, Multiple
	}

	private Mode mode = Mode.Single;
	private final SwipeAdapterInterface swipeAdapter;
	// the position each row's SwipeLayout shows now
	private final Map<SwipeLayout, Integer> positions = new WeakHashMap<SwipeLayout, Integer>();
	private final Set<Integer> openPositions = new HashSet<Integer>();
	// rows open or opening
	private final Set<SwipeLayout> shownLayouts = new HashSet<SwipeLayout>();

	public SwipeItemMangerImpl(SwipeAdapterInterface swipeAdapter) {
		this.swipeAdapter = swipeAdapter;
	}

	/**
	 * Called for each row as the adapter binds it to a position: a row that moves to another
	 * position closes, so an open panel does not travel to another item.
	 */
	public void bind(View row, int position) {
		View found = row.findViewById(swipeAdapter.getSwipeLayoutResourceId(position));
		if (!(found instanceof SwipeLayout)) {
			return;
		}
		SwipeLayout layout = (SwipeLayout) found;
		Integer old = positions.get(layout);
		if (old == null) {
			layout.addSwipeListener(new Tracker(layout));
		} else if (old.intValue() != position) {
			layout.close();
		}
		positions.put(layout, position);
	}

	/**
	 * The rows on screen that show this position.
	 */
	private List<SwipeLayout> layoutsAt(int position) {
		List<SwipeLayout> list = new ArrayList<SwipeLayout>();
		for (Map.Entry<SwipeLayout, Integer> e : positions.entrySet()) {
			if (e.getValue().intValue() == position && e.getKey().isAttachedToWindow()) {
				list.add(e.getKey());
			}
		}
		return list;
	}

	@Override
	public void openItem(int position) {
		for (SwipeLayout s : layoutsAt(position)) {
			s.open();
		}
	}

	@Override
	public void closeItem(int position) {
		for (SwipeLayout s : layoutsAt(position)) {
			s.close();
		}
		openPositions.remove(position);
	}

	@Override
	public void closeAllExcept(SwipeLayout layout) {
		for (SwipeLayout s : new ArrayList<SwipeLayout>(shownLayouts)) {
			if (s != layout) {
				s.close();
			}
		}
	}

	@Override
	public List<Integer> getOpenItems() {
		return new ArrayList<Integer>(openPositions);
	}

	@Override
	public List<SwipeLayout> getOpenLayouts() {
		List<SwipeLayout> list = new ArrayList<SwipeLayout>();
		for (SwipeLayout s : shownLayouts) {
			if (s.isOpened()) {
				list.add(s);
			}
		}
		return list;
	}

	@Override
	public void removeShownLayouts(SwipeLayout layout) {
		shownLayouts.remove(layout);
	}

	@Override
	public boolean isOpen(int position) {
		return openPositions.contains(position);
	}

	@Override
	public Mode getMode() {
		return mode;
	}

	@Override
	public void setMode(Mode mode) {
		this.mode = mode;
		openPositions.clear();
		for (SwipeLayout s : new ArrayList<SwipeLayout>(shownLayouts)) {
			s.close();
		}
		shownLayouts.clear();
	}

	/**
	 * Follows one row as it opens and closes.
	 */
	private class Tracker extends SimpleSwipeListener {
		private final SwipeLayout layout;

		Tracker(SwipeLayout layout) {
			this.layout = layout;
		}

		@Override
		public void onStartOpen(SwipeLayout l) {
			if (mode == Mode.Single) {
				closeAllExcept(layout);
			}
			shownLayouts.add(layout);
		}

		@Override
		public void onOpen(SwipeLayout l) {
			Integer position = positions.get(layout);
			if (mode == Mode.Single) {
				closeAllExcept(layout);
				openPositions.clear();
			}
			shownLayouts.add(layout);
			if (position != null) {
				openPositions.add(position);
			}
		}

		@Override
		public void onClose(SwipeLayout l) {
			Integer position = positions.get(layout);
			if (position != null) {
				openPositions.remove(position);
			}
			shownLayouts.remove(layout);
		}
	}

}

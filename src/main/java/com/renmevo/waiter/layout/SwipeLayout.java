package com.renmevo.waiter.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.renmevo.waiter.R;

import java.util.ArrayList;
import java.util.List;

// A list row that slides aside to show a hidden panel. The first child is the panel, the last
// child the surface. Dragging the surface away from the drag edge (right by default: the surface
// slides left) opens the row; a single tap is reported to the SwipeLayout.OnClickListener.
public class SwipeLayout extends FrameLayout {

	/**
	 * Told as the row opens and closes.
	 */
	public interface SwipeListener {
		void onStartOpen(SwipeLayout layout);

		void onOpen(SwipeLayout layout);

		void onStartClose(SwipeLayout layout);

		void onClose(SwipeLayout layout);

		/**
		 * The surface moved; the offsets are its distance from the closed place.
		 */
		void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

		/**
		 * The finger left the row after a drag, with its speed in pixels per second.
		 */
		void onHandRelease(SwipeLayout layout, float xvel, float yvel);
	}

	/**
	 * A single tap on the row; surface tells whether the tap hit the surface view.
	 */
	public interface OnClickListener {
		void onClickListener(SwipeLayout layout, boolean surface);
	}

	// values of the drag_edge and show_mode attributes (res/values/attrs.xml)
	private static final int EDGE_LEFT = 0;
	private static final int EDGE_RIGHT = 1;
	private static final int EDGE_TOP = 2;
	private static final int EDGE_BOTTOM = 3;
	private static final int MODE_LAY_DOWN = 0;
	private static final int MODE_PULL_OUT = 1;

	private int dragEdge = EDGE_RIGHT;
	private int showMode = MODE_LAY_DOWN;

	private final List<SwipeListener> swipeListeners = new ArrayList<SwipeListener>();
	private OnClickListener clickListener;

	// how far the surface has moved from its closed place, 0 .. getDragRange()
	private int offset;
	// the place the row rests in when no finger holds it
	private boolean opened;

	// where super.onLayout put the panel and the surface
	private final Rect surfaceBase = new Rect();
	private final Rect bottomBase = new Rect();

	private final int touchSlop;
	private final int minFlingVelocity;
	private float downX;
	private float downY;
	private boolean dragging;
	private boolean tapPossible;
	private int offsetAtDragStart;
	private float dragStartPos;
	private float lastPos;
	private long lastTime;
	private float velocity;
	// what performClick reports as surface; a tap sets it for its own click
	private boolean clickOnSurface = true;

	public SwipeLayout(Context context) {
		this(context, null);
	}

	public SwipeLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		ViewConfiguration vc = ViewConfiguration.get(context);
		touchSlop = vc.getScaledTouchSlop();
		minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 4;
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwipeLayout);
			dragEdge = a.getInt(R.styleable.SwipeLayout_drag_edge, EDGE_RIGHT);
			showMode = a.getInt(R.styleable.SwipeLayout_show_mode, MODE_LAY_DOWN);
			a.recycle();
		}
	}

	public void addSwipeListener(SwipeListener listener) {
		if (listener != null) {
			swipeListeners.add(listener);
		}
	}

	/**
	 * Sets the single-tap listener (not View.OnClickListener, which still works as usual).
	 */
	public void setOnClickListener(OnClickListener listener) {
		clickListener = listener;
	}

	/**
	 * Opens the row at once, showing the panel.
	 */
	public void open() {
		opened = true;
		moveTo(getDragRange());
	}

	/**
	 * Closes the row at once.
	 */
	public void close() {
		opened = false;
		moveTo(0);
	}

	/**
	 * Whether the row rests open.
	 */
	public boolean isOpened() {
		return opened && offset == getDragRange() && offset > 0;
	}

	/**
	 * A click on the row: View.OnClickListener as usual, then the single-tap listener.
	 */
	@Override
	public boolean performClick() {
		boolean handled = super.performClick();
		if (clickListener != null) {
			clickListener.onClickListener(this, clickOnSurface);
			handled = true;
		}
		return handled;
	}

	private View getSurfaceView() {
		int count = getChildCount();
		return count == 0 ? null : getChildAt(count - 1);
	}

	private View getBottomView() {
		return getChildCount() < 2 ? null : getChildAt(0);
	}

	private boolean isHorizontal() {
		return dragEdge == EDGE_LEFT || dragEdge == EDGE_RIGHT;
	}

	/**
	 * How far the surface moves to open the row: the panel's size along the drag.
	 */
	private int getDragRange() {
		View bottom = getBottomView();
		if (bottom == null || bottom.getVisibility() == View.GONE) {
			return 0;
		}
		return isHorizontal() ? bottom.getMeasuredWidth() : bottom.getMeasuredHeight();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		View surface = getSurfaceView();
		View bottomView = getBottomView();
		if (surface != null) {
			surfaceBase.set(surface.getLeft(), surface.getTop(), surface.getRight(), surface.getBottom());
		}
		if (bottomView != null) {
			bottomBase.set(bottomView.getLeft(), bottomView.getTop(), bottomView.getRight(),
					bottomView.getBottom());
		}
		int target = opened ? getDragRange() : 0;
		if (!dragging && offset != target) {
			moveTo(target);
		} else {
			applyOffset();
		}
	}

	/**
	 * Puts the surface and the panel where the offset says.
	 */
	private void applyOffset() {
		View surface = getSurfaceView();
		if (surface == null) {
			return;
		}
		int sl = surfaceBase.left;
		int st = surfaceBase.top;
		int sw = surfaceBase.width();
		int sh = surfaceBase.height();
		switch (dragEdge) {
		case EDGE_LEFT:
			sl += offset;
			break;
		case EDGE_TOP:
			st += offset;
			break;
		case EDGE_BOTTOM:
			st -= offset;
			break;
		default:
			sl -= offset;
			break;
		}
		surface.layout(sl, st, sl + sw, st + sh);

		View bottomView = getBottomView();
		if (bottomView == null) {
			return;
		}
		int bw = bottomBase.width();
		int bh = bottomBase.height();
		int bl = bottomBase.left;
		int bt = bottomBase.top;
		boolean pullOut = showMode == MODE_PULL_OUT;
		switch (dragEdge) {
		case EDGE_LEFT:
			bl = pullOut ? sl - bw : getPaddingLeft();
			break;
		case EDGE_TOP:
			bt = pullOut ? st - bh : getPaddingTop();
			break;
		case EDGE_BOTTOM:
			bt = pullOut ? st + sh : getHeight() - getPaddingBottom() - bh;
			break;
		default:
			bl = pullOut ? sl + sw : getWidth() - getPaddingRight() - bw;
			break;
		}
		bottomView.layout(bl, bt, bl + bw, bt + bh);
		// a closed row hides its panel, so it neither shows through nor takes touches
		if (bottomView.getVisibility() != View.GONE) {
			bottomView.setVisibility(offset > 0 ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * Moves the surface to the given offset and tells the listeners.
	 */
	private void moveTo(int target) {
		int range = getDragRange();
		if (target > range) {
			target = range;
		}
		if (target < 0) {
			target = 0;
		}
		int old = offset;
		if (target == old) {
			applyOffset();
			return;
		}
		List<SwipeListener> listeners = new ArrayList<SwipeListener>(swipeListeners);
		if (old == 0) {
			for (SwipeListener l : listeners) {
				l.onStartOpen(this);
			}
		} else if (old == range) {
			for (SwipeListener l : listeners) {
				l.onStartClose(this);
			}
		}
		offset = target;
		applyOffset();
		View surface = getSurfaceView();
		int dx = surface == null ? 0 : surface.getLeft() - surfaceBase.left;
		int dy = surface == null ? 0 : surface.getTop() - surfaceBase.top;
		for (SwipeListener l : listeners) {
			l.onUpdate(this, dx, dy);
		}
		if (target == range) {
			for (SwipeListener l : listeners) {
				l.onOpen(this);
			}
		} else if (target == 0) {
			for (SwipeListener l : listeners) {
				l.onClose(this);
			}
		}
	}

	// finger position along the drag, growing in the opening direction
	private float openingPos(MotionEvent ev) {
		switch (dragEdge) {
		case EDGE_LEFT:
			return ev.getX();
		case EDGE_TOP:
			return ev.getY();
		case EDGE_BOTTOM:
			return -ev.getY();
		default:
			return -ev.getX();
		}
	}

	private void startGesture(MotionEvent ev) {
		downX = ev.getX();
		downY = ev.getY();
		dragging = false;
		tapPossible = true;
		velocity = 0;
	}

	/**
	 * Starts a drag once the finger has moved past the slop along the drag, more than across
	 * it, and in a direction the row can move.
	 */
	private void checkStartDrag(MotionEvent ev) {
		float dx = ev.getX() - downX;
		float dy = ev.getY() - downY;
		if (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
			tapPossible = false;
		}
		if (!isEnabled() || getDragRange() == 0) {
			return;
		}
		float along = isHorizontal() ? dx : dy;
		float across = isHorizontal() ? dy : dx;
		if (Math.abs(along) <= touchSlop || Math.abs(along) <= Math.abs(across)) {
			return;
		}
		boolean towardsOpen = (dragEdge == EDGE_LEFT || dragEdge == EDGE_TOP) ? along > 0 : along < 0;
		if ((towardsOpen && offset < getDragRange()) || (!towardsOpen && offset > 0)) {
			dragging = true;
			offsetAtDragStart = offset;
			dragStartPos = openingPos(ev);
			lastPos = dragStartPos;
			lastTime = ev.getEventTime();
			ViewParent parent = getParent();
			if (parent != null) {
				parent.requestDisallowInterceptTouchEvent(true);
			}
		}
	}

	private void drag(MotionEvent ev) {
		float pos = openingPos(ev);
		long time = ev.getEventTime();
		if (time > lastTime) {
			velocity = (pos - lastPos) * 1000f / (time - lastTime);
		}
		lastPos = pos;
		lastTime = time;
		moveTo(offsetAtDragStart + (int) (pos - dragStartPos));
	}

	/**
	 * The finger left after a drag: a quick flick decides, else the nearer end.
	 */
	private void release() {
		dragging = false;
		float xvel = 0;
		float yvel = 0;
		switch (dragEdge) {
		case EDGE_LEFT:
			xvel = velocity;
			break;
		case EDGE_TOP:
			yvel = velocity;
			break;
		case EDGE_BOTTOM:
			yvel = -velocity;
			break;
		default:
			xvel = -velocity;
			break;
		}
		for (SwipeListener l : new ArrayList<SwipeListener>(swipeListeners)) {
			l.onHandRelease(this, xvel, yvel);
		}
		boolean open;
		if (velocity > minFlingVelocity) {
			open = true;
		} else if (velocity < -minFlingVelocity) {
			open = false;
		} else {
			open = offset * 2 > getDragRange();
		}
		if (open) {
			open();
		} else {
			close();
		}
	}

	private boolean hitsSurface(float x, float y) {
		View surface = getSurfaceView();
		return surface != null && x >= surface.getLeft() && x < surface.getRight() && y >= surface.getTop()
				&& y < surface.getBottom();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startGesture(ev);
			return false;
		case MotionEvent.ACTION_MOVE:
			if (!dragging) {
				checkStartDrag(ev);
			}
			return dragging;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startGesture(ev);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!dragging) {
				checkStartDrag(ev);
			}
			if (dragging) {
				drag(ev);
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				release();
			} else if (tapPossible) {
				tapPossible = false;
				clickOnSurface = hitsSurface(ev.getX(), ev.getY());
				performClick();
				clickOnSurface = true;
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				release();
			}
			tapPossible = false;
			return true;
		default:
			return true;
		}
	}

}

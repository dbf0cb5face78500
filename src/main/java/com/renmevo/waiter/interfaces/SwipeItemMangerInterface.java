package com.renmevo.waiter.interfaces;

import com.renmevo.waiter.implement.SwipeItemMangerImpl;
import com.renmevo.waiter.layout.SwipeLayout;

import java.util.List;

/**
 * SwipeItemMangerInterface provides some general method.
 * <BR>
 * for example, open items
 * 
 */
public interface SwipeItemMangerInterface {

	
	/**
	 * open a swipe item
	 * 
	 * @param position
	 */
	public void openItem(int position);
	
	
	/**
	 * close a swipe item
	 * 
	 * @param position
	 */
	public void closeItem(int position);
	
	/**
	 * close all items, except the given layout.
	 * 
	 * @param layout
	 */
	public void closeAllExcept(SwipeLayout layout);
	
	/**
	 * get all opened items.
	 */
	public List<Integer> getOpenItems();
	
	/**
	 * get all opened SwipeLayout.
	 */
	public List<SwipeLayout> getOpenLayouts();
	
	/**
	 * remove a swipe layout.
	 * providing a way, to let a opened swipelayout be closed.
	 * 
	 * @param layout
	 */
	public void removeShownLayouts(SwipeLayout layout);
		
	public boolean isOpen(int position);
	
	
	public SwipeItemMangerImpl.Mode getMode();

	public void setMode(SwipeItemMangerImpl.Mode mode);
}

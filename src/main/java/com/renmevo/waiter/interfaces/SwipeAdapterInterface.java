package com.renmevo.waiter.interfaces;

/**
 * SwipeAdapterInterface provides an abstract and general implement of adapters.
 * 
 */
public interface SwipeAdapterInterface {

	public int getSwipeLayoutResourceId(int position);
}

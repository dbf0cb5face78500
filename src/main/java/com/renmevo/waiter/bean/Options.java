/*
 * Serializable type with no fields or methods, so instances carry no state.
 */
package com.renmevo.waiter.bean;

import java.io.Serializable;

public class Options implements Serializable{

}

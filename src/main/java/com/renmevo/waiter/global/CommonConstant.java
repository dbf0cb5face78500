/*
 * Holds one mutable static flag, true at class load and shared process-wide.
 */
package com.renmevo.waiter.global;

public class CommonConstant {

	//app首次启动
	public static boolean isFirstLogin = true;
}

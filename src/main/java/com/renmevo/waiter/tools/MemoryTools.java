/*
 * Unregisters a broadcast receiver and ignores the IllegalArgumentException thrown when it was
 * never registered.
 */
package com.renmevo.waiter.tools;

import android.content.BroadcastReceiver;
import android.content.Context;

public class MemoryTools {

	// 回收广播
	public static void unregisterReceiverSafe(Context context,
			BroadcastReceiver receiver) {
		try {
			context.unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
			// 未注册的广播，忽略
		}

	}

}

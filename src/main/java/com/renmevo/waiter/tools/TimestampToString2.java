package com.renmevo.waiter.tools;

import java.text.SimpleDateFormat;
import java.util.Date;

// The date of the order details screens.
public class TimestampToString2 {

	/**
	 * cc_time is a Unix time in seconds, e.g. "1291778220"; the result reads "2010-12-08 11:17"
	 * in the device's time zone. A null or non-numeric string throws NumberFormatException.
	 */
	public static String getStrTime(String cc_time) {
		String re_StrTime = null;

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		long lcc_time = Long.valueOf(cc_time);
		re_StrTime = sdf.format(new Date(lcc_time * 1000L));

		return re_StrTime;
	}

}

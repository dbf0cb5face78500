/*
 * Formats a Unix time given in seconds as a date string in the device's default time zone, either
 * with seconds or down to the minute.
 */
package com.renmevo.waiter.tools;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimestampToString {

	
	public static String getStrTime(String cc_time) {
        String re_StrTime = null;

        // A new SimpleDateFormat is built on each call and uses the default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        // 例如：cc_time=1291778220
        long lcc_time = Long.valueOf(cc_time);
        // Multiplying seconds by 1000 gives the milliseconds Date expects. For example, "60"
        // formats as 1970/01/01 00:01:00 in UTC. A null or non-numeric argument makes Long.valueOf
        // throw NumberFormatException.
        re_StrTime = sdf.format(new Date(lcc_time * 1000L));

        return re_StrTime;
    }
	
	
	public static String getStrTime2(String cc_time) {
        String re_StrTime = null;

        // Same conversion as getStrTime, but the seconds are dropped from the output.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        // 例如：cc_time=1291778220
        long lcc_time = Long.valueOf(cc_time);
        re_StrTime = sdf.format(new Date(lcc_time * 1000L));

        return re_StrTime;
    }

}

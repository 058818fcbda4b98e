package com.sollevel.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time stamps for the connection accumulators and records.
 */
public class TimeUtils
{
    /**
     * Month first, so these strings do not sort in time order as text. Compare them only after
     * parsing.
     */
    private static final String TIME_FORMAT = "MM/dd/yyyy HH:mm:ss";

    /**
     * Now in GMT, e.g. "03/05/2021 14:07:09".
     */
    public static String getCurrentTime()
    {
        return getGMTTimeStamp(TIME_FORMAT);
    }

    /**
     * Now in the device's time zone, in the same form as getCurrentTime().
     */
    public static String getCurrentDeviceTime()
    {
        return new SimpleDateFormat(TIME_FORMAT, Locale.US).format(new Date());
    }

    /**
     * Now in GMT, formatted with the given pattern.
     */
    public static String getGMTTimeStamp(String pattern)
    {
        // Locale.US keeps the digits ASCII on any device. A new format on each call avoids sharing
        // a SimpleDateFormat across threads.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date());
    }
}

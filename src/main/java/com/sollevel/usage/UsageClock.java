package com.sollevel.usage;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Local dates and times as text that sorts in time order ("yyyy-MM-dd ..."), so the usage
 * databases can compare them in SQL.
 */
public class UsageClock {

    private static final String DATE = "yyyy-MM-dd";

    private static String format(String pattern, Calendar calendar) {
        // A new SimpleDateFormat on each call, since instances are not thread-safe. Locale.US
        // keeps the digits ASCII, so the strings sort.
        return new SimpleDateFormat(pattern, Locale.US).format(calendar.getTime());
    }

    public static String getCurrentDateString() {
        return format(DATE, Calendar.getInstance());
    }

    public static String getCurrentDateHourString() {
        return format(DATE + " HH", Calendar.getInstance());
    }

    public static String getCurrentTimeString() {
        return format(DATE + " HH:mm:ss", Calendar.getInstance());
    }

    /** The date daysBack days before today. */
    public static String getDateString(int daysBack) {
        Calendar calendar = Calendar.getInstance();
        // A negative daysBack gives a future date.
        calendar.add(Calendar.DAY_OF_YEAR, -daysBack);
        return format(DATE, calendar);
    }

    /**
     * The latest date, today or before, on which the billing period starts: day dayOfMonth of
     * this month or the last one (the month's last day where the month is shorter).
     */
    public static String getStartBillingDateString(int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        int today = calendar.get(Calendar.DAY_OF_MONTH);
        // Day 1 first, so getActualMaximum gives this month's length and the month step cannot be
        // clipped. Example: dayOfMonth 31 on March 15 steps back to February.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        if (Math.min(dayOfMonth, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)) > today) {
            calendar.add(Calendar.MONTH, -1);
        }
        // Clamped to 1 through the month's length. In the example above, 31 becomes February 28
        // (29 in leap years), and 0 or a negative value gives day 1.
        calendar.set(Calendar.DAY_OF_MONTH, Math.max(1, Math.min(dayOfMonth, calendar.getActualMaximum(Calendar.DAY_OF_MONTH))));
        return format(DATE, calendar);
    }
}

package com.sollevel.util;

/**
 * Encodes a counter as fixed-width base-64 digits for session ids, most significant
 * digit first. The digits are those that a dialer id may hold, 0-9 first, so 10 gives
 * "00A" at width 3. Only the lowest digits are kept, so the counter wraps at 64^width.
 */
public class CounterEncoder
{
    private static final String DIGITS =
            "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz_^";

    public static String getEncodedCounter(long counter, int width)
    {
        char[] encoded = new char[width];
        long value = counter;
        for (int i = width - 1; i >= 0; i--)
        {
            // The low six bits pick one digit. The unsigned shift gives a fixed-width result even
            // for a negative counter. Example: 65 at width 3 gives "011".
            encoded[i] = DIGITS.charAt((int) (value & 63));
            value >>>= 6;
        }
        return new String(encoded);
    }
}

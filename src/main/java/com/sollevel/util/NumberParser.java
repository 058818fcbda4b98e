package com.sollevel.util;

public class NumberParser {
    /**
     * Provided a string, on null value or number format exceptions, float 0 is returned
     * @param number in string format
     * @return float , 0 is returned on error
     */
    public static float getFloat (String number) {
        try {
            return Float.parseFloat (number != null ? number.trim () : "");
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Provided a string, on null value or number format exceptions, 0 is returned
     * @param number in string format
     * @return int , 0 is returned on error
     */
    public static int getInteger (String number) {
        try {
            return Integer.parseInt (number != null ? number.trim () : number);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Provided a string, on null value or number format exceptions, 0 is returned
     * @param number in string format
     * @return long , 0 is returned on error
     */
    public static long getLong (String number) {
        try {
            return Long.parseLong (number != null ? number.trim () : number);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}

package com.sollevel.util;

/**
 * Simple utility class to convert from byte values to HEX String and vice
 * versa.
 *
 */
public class HexUtil {

	private static final String HEX_VALUES = "0123456789ABCDEF";

	/**
	 * Odd length returns null. Characters outside uppercase 0-9A-F give indexOf -1, which corrupts
	 * the byte instead of failing.
	 */
	public static byte[] decode(String s) {
		int length = s.length();

		if ((length % 2) != 0) {
			return null; // must have an even number of chars
		}

		byte[] decoded =  new byte[(length / 2)];
		for(int x = 0; x < length; x += 2) {
                        decoded[(x / 2)] = (byte) (((HEX_VALUES.indexOf(s.charAt(x)) << 4)) | (HEX_VALUES.indexOf(s.charAt(x+1))));
		}

		return decoded;
	}

	/**
	 * Each byte becomes two uppercase hex digits, high nibble first, e.g. 0x3C gives "3C".
	 */
	public static String encode(byte[] igram) {
            StringBuffer hexgram = new StringBuffer(igram.length << 1);
        
            for (byte elem: igram) {
                hexgram.append(HEX_VALUES.charAt((elem & 0xF0) >> 4));
                hexgram.append(HEX_VALUES.charAt(elem & 0x0F));
            }
        
            return hexgram.toString();
	}
        
}

package com.sollevel.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Contains utility methods for String/Text processing
 * 
 */
public class StringUtils
{
	public static String XmlEscape (String iString)
	{
		String aResult;
		
		// The ampersand must be replaced first; doing it later would turn the entities added by
		// the other replacements into "&amp;quot;" and the like.
		aResult = iString.replace("&", "&amp;");
		aResult = aResult.replace("\"", "&quot;");
		aResult = aResult.replace("'", "&apos;");
		aResult = aResult.replace("<", "&lt;");
		aResult = aResult.replace(">", "&gt;");
		
		return aResult;
	}

	private static final SecureRandom random = new SecureRandom();

	private static String randomChars(String iSet, int iLength)
	{
		StringBuilder aBuilder = new StringBuilder(iLength);

		for (int i = 0; i < iLength; i++)
			aBuilder.append(iSet.charAt(random.nextInt(iSet.length())));

		return aBuilder.toString();
	}

	private static String[] toBigrams(String iWord)
	{
		String[] aBigrams;

		// A word of n characters has n-1 bigrams; an empty word, which split() yields for leading
		// or doubled whitespace, gives a zero-length array instead of a negative size.
		aBigrams = new String[Math.max(iWord.length() - 1, 0)];

		for (int i = 0; i < aBigrams.length; i++)
			aBigrams[i] = iWord.substring(i, i+2);

		return aBigrams;
	}

	public static String asciiToHex(String iStr)
	{
	    char[] aChars = iStr.toCharArray();
	    StringBuffer aHexBuffer = new StringBuffer();
	    for (int i = 0; i < aChars.length; i++)
		{
	      // Each char is written without padding, so 'A' gives "41" but a char below 0x10 gives
	      // one digit and a char above 0xFF gives three or four, so the output cannot always be
	      // split back into pairs.
	      aHexBuffer.append(Integer.toHexString(aChars[i]));
	    }
	    return aHexBuffer.toString();
	}
	
	/**
	 * Returns the words in a string, split into their two letter bigrams. E.g.
	 * "Cat Dog" should return "CA, AT, DO, OG".
	 * 
	 * @param iString
	 *            The string to split.
	 * @return A list with all the bigrams in the string.
	 */
	private static ArrayList wordBigrams(String iString)
	{
		ArrayList aBigrams = new ArrayList();
		String[] aWords = iString.split("\\s");

		for (String aWord : aWords)
		{
			Collections.addAll(aBigrams, StringUtils.toBigrams(aWord));
		}

		return aBigrams;
	}
	
	public static boolean containsIgnoreCase(String iStr, String iSearchStr)
	{
		if(iStr == null || iSearchStr == null)
			return false;

		final int aLength = iSearchStr.length();
		if (aLength == 0)
			return true;

		// Scans from the last position where the search string still fits down to 0; a search
		// string longer than iStr starts at a negative index and never enters the loop.
		for (int i = iStr.length() - aLength; i >= 0; i--)
		{
			if (iStr.regionMatches(true, i, iSearchStr, 0, aLength))
				return true;
		}
		return false;
	}
	
	public static String encloseWithinCData(String iString)
	{
        // The spaces inside the markers become part of the CDATA content, and a "]]>" inside
        // iString ends the section early.
        return "<![CDATA[ " + iString + " ]]>";
	}
	
	public static String getDateTimeString(Date iDate, Context iContext)
	{
	    String aPattern;
	    if( DateFormat.is24HourFormat(iContext))
	        aPattern = "EEE MMM dd HH:mm";    // 24-HOUR FORMAT
	    else
	        aPattern = "EEE MMM dd h:mm a";   // 12-HOUR FORMAT
	    
	    // Uses the default locale for day and month names, so output language follows the device.
	    return (new SimpleDateFormat(aPattern)).format( iDate );
	}
	
	/**
	 * Returns a similarity value between two strings, based on their shared bigrams.
	 * 
	 * @param iString1 The first string to be compared.
	 * @param iString2 The second string to be compared.
	 * @return The similarity, between 0 and 1. 
	 */
	public static double getSimilarityPercentage(String iString1, String iString2)
	{
		String aString1 = iString1.toUpperCase();
		String aString2 = iString2.toUpperCase();
		
		ArrayList aPairs1 = wordBigrams(aString1);
		ArrayList aPairs2 = wordBigrams(aString2);
		int aIntersection = 0;
		// Union is the total bigram count of both strings, so "Cat" against "Cat" gives 2*2/4 =
		// 1.0; if neither string has any bigram this is 0 and the result is NaN.
		int aUnion = aPairs1.size() + aPairs2.size();
		
	    for(int i = 0; i < aPairs1.size(); i++) 
	    {
	        Object pair1 = aPairs1.get(i);
	        for(int j = 0; j < aPairs2.size(); j++) 
	        {
	            Object pair2 = aPairs2.get(j);
	            if(pair1.equals(pair2)) 
	            {
	            	aIntersection++;
	                // Removing the matched bigram makes each one count once, so "AA AA" against
	                // "AA" gives 2*1/3, not 2*2/3.
	                aPairs2.remove(j);
	                break;
	            }
	        }
	    }
	    return (2.0 * (double)aIntersection) / (double)aUnion;
	}
	
    /**
     * Generates an UTC SQL string based on the UTC timestamp
     * @param iTimestamp an UTC timestamp
     * @return UTC SQL timestamp string
     */
    public static String getTimeSqlInUTC(long iTimestamp)
    {
        // Locale.US keeps the digits ASCII whatever the device locale, so the string stays
        // parseable as SQL.
        SimpleDateFormat aSqlFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        aSqlFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return aSqlFormat.format(new Date(iTimestamp));
    }
    
	public static String hexToAscii(String iHex)
	{
	    StringBuilder aHexBuilder = new StringBuilder("");
		// Odd-length or empty input returns "" rather than a partial result; a non-hex pair makes
		// parseInt throw NumberFormatException.
		if(!isNullOrEmpty(iHex) && iHex.length()%2 == 0)
		{
	        for( int i=0; i<iHex.length(); i+=2 )
	        {
	            String aOutput = iHex.substring(i, (i + 2));
	            int aDecimal = Integer.parseInt(aOutput, 16);
	            aHexBuilder.append((char)aDecimal);
	        }
		}
		
        return aHexBuilder.toString();
	}
	
    public static String ipAddressToString(int iAddress)
    {
        return new StringBuffer().append(iAddress & 0xFF).append('.').append((iAddress >>>= 8) & 0xFF).append('.')
                .append((iAddress >>>= 8) & 0xFF).append('.').append((iAddress >>> 8) & 0xFF).toString();
    }
    
    public static boolean isNullOrEmpty(String iStr)
    {
        return (iStr == null || iStr.length() == 0);
    }
    
    /**
     * Get network name given the Network Type.
     */
    public static String networkType2String(int iNetworkType)
    {
        String[] aNetworkTypes = {"UNKNOWN", "GPRS", "EDGE", "UMTS", "CDMA", "EVDO_0", "EVDO_A", "1xRTT", "HSDPA" ,"HSUPA", "HSPA", "IDEN", "EVDO_B", "LTE"};
        
        // The bound 14 matches the array length; any value outside 0..13 maps to "UNKNOWN".
        if(iNetworkType < 0 || iNetworkType >= 14)
            return aNetworkTypes[0];
        else
            return aNetworkTypes[iNetworkType];
    }
    
    public static String null2Empty(String iStr)
    {
        if(iStr != null)
            return iStr;
        else
            return "";
    }

	public static String randomPassword(int iLength)
	{
		// The upper case letter always comes first; only the rest is shuffled
		String aFirst = randomChars("ABCDEFGHIJKLMNOPQRSTUVWXYZ", 1);

		List aChars = new LinkedList();

		// For lengths above 4 this adds iLength-3 lowercase letters so the total, with the
		// capital, digit and symbol, equals iLength; for 4 or less it adds iLength letters and the
		// result is three characters longer.
		for (int i = 0; i < (iLength > 4 ? iLength - 3 : iLength); i++)
			aChars.add(randomChars("abcdefghijklmnopqrstuvwxyz", 1));

		// The digit set lists '0' twice, so '0' is drawn twice as often as other digits.
		aChars.add(randomChars("01234567890", 1));
		aChars.add(randomChars("!@#$%&*()_+-=[]|,./?><", 1));

		Collections.shuffle(aChars);

		StringBuilder aBuilder = new StringBuilder();
		aBuilder.append(aFirst);

		for (String str : (List<String>) aChars)
			aBuilder.append(str);

		return aBuilder.toString();
	}
    
    public static String randomString(int iLength)
    {
    	return randomChars("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz", iLength);
    }
    
    public static String removeInvalidCharsOfFile(String iStr)
    {
        // Every occurrence of : \ / * " ? | < > becomes an underscore.
        return iStr.replaceAll("[:\\\\/*\"?|<>]", "_");
    }

	/**
	 * URL-encodes a text string as UTF-8 and returns the result as hex
	 */
	public static String stringToUTF8Hex(String iStr)
	{
		try
		{
			// Each character of the URL-encoded text, such as '%' or a hex digit, is then
			// converted to its own hex code, so "a b" gives "612b62".
			String urlEncodedString = URLEncoder.encode(iStr, "utf-8");
			char[] chars = urlEncodedString.toCharArray();
			StringBuffer hex = new StringBuffer();
			for (char aChar : chars)
			{
				hex.append(Integer.toHexString((int) aChar));
			}
			return hex.toString();
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		// Reached only when the encoding is rejected; callers receive null.
		return null;
	}
    
    public static String stripBssid(String iBssid)
    {
        String oBssid = "";
        
        if(iBssid == null)
            return oBssid;
        
        for(int i=0; i<iBssid.length(); i++)
        {
            // Only colons are dropped; case and other separators are kept as given.
            if(iBssid.charAt(i)==':')
                continue;
            else
                oBssid += iBssid.charAt(i);
        }
        return oBssid;
    }
}

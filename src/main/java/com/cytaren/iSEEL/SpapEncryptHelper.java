package com.cytaren.iSEEL;

import com.sollevel.util.Logger;

import java.util.ArrayList;

/**
 * 
 * Helper methods for native SPAPencryption
 * 
 * 
 */
public class SpapEncryptHelper {

	/**
	 * SPAP encrypts the password, logging any exception
	 * 
	 * @return <code>true</code>/<code>false</code> - <code>true</code>, if the encryption was successful
	 */
	public static boolean SPAPEncrypt (ArrayList<String> paramValues, ArrayList<StringBuilder> encryptValues) {
		// Any exception from the retrying encrypt is logged and reported as false.
		boolean success=false;
		try {
			success=SPAPEncrypt(paramValues, encryptValues, true);
		} catch (Exception e) {
			Logger.error("OM.ISEELHelper", e);
		}
		return success;
	}

	/**
	 * 
	 * Encrypts the password using SPAP algorithm, retrying up to 50 times while the
	 * ECC user name contains '/' or the encrypted password has leading or trailing spaces.
	 * Stops at once if the core encryption fails.
	 * 
	 * @return <code>true</code>, if an acceptable ECC string was generated
     */
	public static boolean SPAPEncrypt(ArrayList<String>paramValues, ArrayList<StringBuilder> encryptValues, boolean IsSpecialchars) 
	{
        // The username lives at index 0 and the password at index 1 of encryptValues; both
        // builders must exist before the call.
        String spapError = new String();
        int spapCounter = 0;        
        boolean result = false;       
        
       
    	String userName;
    	int userNameStart = encryptValues.get(0).length();
    	int passwordStart = encryptValues.get(1).length();
    	
        // At most 50 tries; if none gives an acceptable result, false is returned with the
        // builders holding whatever the last attempt wrote.
        while (spapCounter < 50)
        {   
        	// Each attempt appends to the same builders, so they are first reset to their
        	// original length to drop the text from earlier attempts.
        	encryptValues.get(0).setLength(userNameStart);
        	encryptValues.get(1).setLength(passwordStart);
        	if (!spapEncryptOnce(paramValues, encryptValues, IsSpecialchars))
        	{
        		Logger.error("OM.ISEELHelper", "Core spap encryption failed");
        		break;
        	}
        	userName = encryptValues.get(0).toString();
        	// A username containing '/' is rejected and another ECC string is generated.
        	if (userName.contains("/"))
        	{        			
        		Logger.info("OM.ISEELHelper", String.format("Generating one more ECCString as ECCUserName contains /. ECCUserName=%s, SPAPCounter=%d", userName, spapCounter));
        	}
        	else
        	{
        		String enhancedPassword = encryptValues.get(1).toString();     
        		// Accepted only when the password has no leading or trailing whitespace.
        		if (enhancedPassword.equals(enhancedPassword.trim()))
        		{
        			result = true;
        			break;
        		}
        		String spaces;
        		if (enhancedPassword.startsWith(" "))
        		{
        			spaces = "start";
        		}
        		else if (enhancedPassword.endsWith(" "))
        		{
        			spaces = "End";
        		}
        		else
        		{
        			spaces = "";
        		}
        		Logger.info("OM.ISEELHelper", String.format("Generating one more ECCString as Encrypted password has space at %s, SPAPCounter=%d", spaces, spapCounter));
        	}
        	spapCounter +=1;
        }
        Logger.info("OM.ISEELHelper", String.format("SPAPEncrypt returncode=%s, SPAPCounter=%d", Boolean.toString(result),spapCounter));
        return result;
	}
	
	private static boolean spapEncryptOnce(ArrayList<String>paramValues, ArrayList<StringBuilder> encryptValues, boolean IsSpecialchars)
	{
		try {
            // paramValues must hold at least seven entries: 1 password, 2 ecc, 3 counter, 4 public
            // key, 5 key version hint, 6 algorithm.
            String smartcard = paramValues.get(4);
            String demohint = paramValues.get(5);
            String algorithm = paramValues.get(6);
            smartcard = smartcard.replace("&amp;", "&");
            
            int rawPasswordLength = paramValues.get(1).length();
            Logger.verbose("OM.ISEELHelper", String.format("Raw Password Length = %s", rawPasswordLength));
            // The password part is at least 15 characters and grows with the raw password: a 20
            // character password gives 20.
            int endIndex = Math.max(15, rawPasswordLength); // Mandatory and cutoff length of ECC password
            
            Logger.info("OM.ISEELHelper", String.format("iSEEL: Algorithm=%s,PublicKey=%s,KeyVersion=%s,DialerCounter=%s", algorithm,smartcard,demohint, paramValues.get(3)));
            SpapJniHelper helper = SpapJniHelper.getInstance();
            IpSpapReturnInfo eccInfo = new IpSpapReturnInfo();
            eccInfo = helper.spapEncrypt(algorithm, smartcard, paramValues.get(1), paramValues.get(2), paramValues.get(3), null, null);       
            String aString = eccInfo.getEccString(); 
            // A null ECC string means the native call failed or the library is missing; false
            // is returned.
            if (aString == null)
            {
            	 Logger.info("OM.ISEELHelper", String.format("Core spap encryption failed with code = %d", eccInfo.getRetCode()));
            	 return false;
            }
            StringBuilder userNameBuilder = encryptValues.get(0);
            userNameBuilder.append(demohint);
            userNameBuilder.append(algorithm);
            
            // Characters past endIndex go into the username; e.g. with endIndex 15 and a 40
            // character string, the last 25 are appended.
            if (aString.length() > endIndex)
            {
            	 userNameBuilder.append(aString.substring(endIndex));
            }
            
            // For algorithm "S" with a non-empty ecc value, ecc and counter are appended to the
            // username.
            if ((paramValues.get(2) != null && !isNullOrEmpty(paramValues.get(2))) && (true == algorithm.equals("S")))
            {
            	 userNameBuilder.append(paramValues.get(2)).append(paramValues.get(3));
            }
            
            StringBuilder encryptedPasswordBuilder = encryptValues.get(1);
            // If the ECC string is shorter than endIndex this substring throws; the catch below
            // logs it and false is returned.
            encryptedPasswordBuilder.append(aString.substring(0,endIndex));

        	}

        catch (Exception e) {
            Logger.error("OM.ISEELHelper", String.format("Exception in SPAPEncrpyt : %s", e.getMessage()));
            return false;
            
        }
        return true;
     }



	public static boolean isNullOrEmpty(String str)
	{
		if (str == null || str.length() == 0)
		{
			return true;
		}
		return false;
	}
}

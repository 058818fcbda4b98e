/*
 * Carries the result of one SPAP call as a status code and four strings, all written together by
 * setReturnInfo and read back through the getters. spapRetCodeToString turns a status code into
 * readable text, and displayInfo prints every field to standard output. A fresh instance has
 * retCode 0, the same value as SPAP_SUCCESS, and null strings until setReturnInfo is called.
 */
package com.cytaren.iSEEL;

import com.cytaren.proguard.NonObfuscateable;

/**
 * 
 * Holds the SPAP return status and the ecc password string <br/>
 * and the Encrypted version of the point <br/>
 * 
 */

public class IpSpapReturnInfo implements NonObfuscateable {

    public static final int SPAP_SUCCESS = 0;
    public static final int SPAP_INVALID_ALGORITHM = 1;
    public static final int SPAP_SYSTEM_ERROR = 2;
    public static final int SPAP_INVALID_INPUT = 3;
    public static final int SPAP_INVALID_CHECKSUM = 4;

    private int retCode;
    private String eccString;
    private String decodedPassword;
    private String point;
    private String encryptedPoint;

    /**
     * The message starts as the fallback text, so any code outside 0 to 4 (for example 7) gives
     * "Unknown return code 7". Each known constant replaces that text with its own message.
     */
    public static String spapRetCodeToString(int retCode) {
        String errString = "Unknown return code " + retCode;
        switch (retCode) {
        case SPAP_SUCCESS:
            errString = "Success";
            break;
        case SPAP_INVALID_ALGORITHM:
            errString = "Invalid Algorithm";
            break;
        case SPAP_SYSTEM_ERROR:
            errString = "General System Error";
            break;
        case SPAP_INVALID_INPUT:
            errString = "Invalid Input Parameter";
            break;
        case SPAP_INVALID_CHECKSUM:
            errString = "Checksums Do Not Match";
            break;

        }
        return new String(errString);
    }

    public void displayInfo() {
        System.out.println("IpSpapReturnInfo contents:");
        System.out.println("\t retCode = " + retCode);
        System.out.println("\t eccString = " + eccString);
        System.out.println("\t decodedPassword = " + decodedPassword);
        System.out.println("\t point = " + point);
        System.out.println("\t encryptedPoint = " + encryptedPoint);
    }

    public String getDecodedPassword() {
        return decodedPassword;
    }

    public String getEccString() {
        return eccString;
    }

    public String getEncryptedPoint() {
        return encryptedPoint;
    }

    public String getPoint() {
        return point;
    }

    public int getRetCode() {
        return retCode;
    }

    /**
     * Overwrites all five fields at once, and no single-field setter exists, so callers must pass
     * every value, using null where there is none.
     */
    public void setReturnInfo(int retCode, String eccString, String decodedPassword, String point,
            String encPoint) {
        this.retCode = retCode;
        this.eccString = eccString;
        this.decodedPassword = decodedPassword;
        this.point = point;
        this.encryptedPoint = encPoint;
    }

}

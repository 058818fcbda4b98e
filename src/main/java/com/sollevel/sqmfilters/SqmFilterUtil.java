package com.sollevel.sqmfilters;

import android.util.Base64;

import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Helpers for resolving filter xpaths against SQM record types and for hashing element values.
 */
public class SqmFilterUtil {

    public static String getElementNameFromXPath(String xpath, String recType, String subRecType)
    {
        String elementName = null;
        try {
            // split the xpath using '\' as delimiter.
            String[] Tokens = xpath.split("\\\\");
            String strRecordRootElement = getRecordTypeRootElement(recType);
            String strSubRecType = getRecordSubType(recType, subRecType);

            /**
             * For Connection,Device,Application Record check whether second token
             * is in accordance with the subRecType; if not return null;
             */
            boolean mBCheckSubRecType = false;

            // check for the start token of the xPath, which represents the record root element for the current record type.
            if (!StringUtils.isNullOrEmpty(Tokens[0])) {
                /**
                 * If the first token of the xPath does not match to the root
                 * element of the current record then return null.
                 */
                if (!strRecordRootElement.equalsIgnoreCase(Tokens[0])) {
                    // first token of the xpath does not match with current record root elenent.
                    return null;
                } else if ("connection".contains(recType) || "device".contains(recType) || "application".contains(recType)) {
                    /**
                     * Native data for records like connection, device and
                     * application start with sub-record type, so check
                     * whether the second token of the xpath matches with the
                     * current subrec types.
                     */
                    mBCheckSubRecType = true;
                }
            }

            // Check second token; the sub-record element of the xpath contains the subrec types. if matches then extract the element name.

            if (mBCheckSubRecType && !StringUtils.isNullOrEmpty(Tokens[1]) &&
            						!strSubRecType.equalsIgnoreCase(Tokens[1])&& !Tokens[1].equalsIgnoreCase("geoLocation")){
                // A second token of "geoLocation" is accepted for any subrecord type.
                return null;
            }

            // it should be a valid xpath and it should contain an element name.
            if (!StringUtils.isNullOrEmpty(xpath)) {

                //it should be a valid xpath; extract the element name after the last occurance of "\\" in xpath.
                int index = xpath.lastIndexOf('\\');
                // With no backslash, lastIndexOf gives -1 and the whole xpath is returned.
                // "connection\wifi\ssid" gives "ssid".
                elementName = xpath.substring(index + 1);
             }
        } catch (NullPointerException e) {
            Logger.error("SqmFilterUtil", e.getMessage());
        }
        return elementName;
    }

    /**
     * It will return sub record element name of given record type and sub record type.
     * @param recType
     * @param subRecType
     * @return
     */
    public  static String getRecordSubType(String recType, String subRecType){

        // Only connection records with subRecType wifi or mobile give a non-null result;
        // everything else returns null.
        if(!StringUtils.isNullOrEmpty(recType)&&
                !StringUtils.isNullOrEmpty(subRecType)){
            if(recType.equalsIgnoreCase("connection")){
                if (subRecType.equalsIgnoreCase("wifi"))
                    return "wifi";
                else if (subRecType.equalsIgnoreCase("mobile"))
                    return "mobile";
            }
            else if(recType.equalsIgnoreCase("application")){

            }
            else if(recType.equalsIgnoreCase("useracceptance")){

            }
        }
        return null;
    }

    /**
     * It will return root element of given record type.
     * @param recType
     * @return
     */
    public static String getRecordTypeRootElement(String recType){

        if(!StringUtils.isNullOrEmpty(recType)){

            if(recType.equalsIgnoreCase("client")){
                return "client";
            }
            else if(recType.equalsIgnoreCase("connection")){
                return "connection";
            }
            else if(recType.equalsIgnoreCase("application")){
                // Application records use "sqmlist" as their root, not their own name.
                return "sqmlist";
            }
            else if(recType.equalsIgnoreCase("useracceptance")){
                return "useracceptance";
            }
            else if(recType.equalsIgnoreCase("connectionQuality")){
                return "connectionQuality";
            }
            else if(recType.equalsIgnoreCase("diag")){
                return "diag";
            }
        }
        // Unknown, null or empty record types have no root. The xpath check then throws NPE, which
        // is caught.
        return null;
    }

    public enum RuleType {
        replace,
        discard
    }

    public static String hashData(String unhashedData){

            MessageDigest md5;
            String base64EncodedHashedData = null;
            try {
                md5 = MessageDigest.getInstance("MD5");
                // getBytes uses the platform default charset, so the hash depends on that encoding
                // for non-ASCII input.
                byte data[] = unhashedData.getBytes();
                md5.update(data, 0, data.length);
                byte hashedData[] = md5.digest();
                base64EncodedHashedData = (Base64.encodeToString(hashedData,Base64.NO_WRAP));
            } catch (NoSuchAlgorithmException e) {
                Logger.error("SqmFilterUtil", e.getMessage());
            }
            // Null only when MD5 is unavailable. The result is 24 Base64 characters for the
            // 16-byte digest.
            return base64EncodedHashedData;
    }
}

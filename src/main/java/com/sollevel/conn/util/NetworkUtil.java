package com.sollevel.conn.util;

import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.util.StringUtils;

/**
 * Helper methods for network types and authentication methods.
 * 
 */
public class NetworkUtil {
    private static String LOG_TAG = "OM.NetworkUtil";

    public NetworkUtil() {

    }

    /**
     * Convert from authentication method ID to its normalized authentication method string.
     * 
     * @param authMethod
     *            - authentication method ID
     * @return normalized authentication method string for authMethod
     */
    public static String convertToAuthMethodStr(String authMethod) {
        // Round trip through the enum, so "fh.1", "FHIS" and "FH" all come out as "FH.1" and
        // anything unrecognised comes out as "Other".
        EnumAuthenticationMethod eam = getAccessType(authMethod);
        return getAuthMethodStr(eam);
    }

    /**
     * Get the access procedure ID of the authentication method: "FH", "FH.2", "GI", "DS", "GC",
     * "PRP1", "CG", "8021x", "FLT1", "FLT.2", or an empty string for any other method.
     * 
     * @param auth
     *            - EnumAuthenticationMethod
     * @return the access procedure ID of the authentication method
     */
    public static String getAccessProcedure(EnumAuthenticationMethod auth) {

        // Stays empty for CUSTOM, Other and any value without a case below.
        String procedure = "";

        // A null auth throws NullPointerException here.
        switch (auth) {
            case FHIS:
                procedure = "FH";
                break;
            case FHIS2:
                procedure = "FH.2";
                break;
            case GIS:
                procedure = "GI";
                break;
            case DS:
                procedure = "DS";
                break;
            case GC:
                procedure = "GC";
                break;
            case PRP1:
                procedure = "PRP1";
                break;
            case CG:
                procedure = "CG";
                break;
            case X8021:
                procedure = "8021x";
                break;
            case FLT1:
                procedure = "FLT1";
                break;
            case FLT2:
                procedure = "FLT.2";
                break;
        }
        return procedure;
    }

    /**
     * Get the EnumAuthenticationMethod from the Authentication Method.
     * 
     * @param auth
     *            a String representing the access procedure eg. "GI", "GC", "FH", "DS", "PRP"
     * @return EnumAuthenticationMethod
     */
    public static EnumAuthenticationMethod getAccessType(String auth) {
        // Matching is a case-insensitive prefix test, so "GIS" and "gi.3" both give GIS; only
        // CUSTOM needs an exact, case-insensitive match.
        if (auth == null)
            return EnumAuthenticationMethod.Other;

        // FH.2 and FHIS2 must be tested before the plain FH prefix, or they would map to FHIS.
        if (auth.regionMatches(true, 0, "FH.2", 0, 4)
                || auth.regionMatches(true, 0, "FHIS2", 0, 5))
            return EnumAuthenticationMethod.FHIS2;
        else if (auth.regionMatches(true, 0, "FH", 0, 2))
            return EnumAuthenticationMethod.FHIS;
        else if (auth.regionMatches(true, 0, "GI", 0, 2))
            return EnumAuthenticationMethod.GIS;
        else if (auth.regionMatches(true, 0, "DS", 0, 2))
            return EnumAuthenticationMethod.DS;
        else if (auth.regionMatches(true, 0, "GC", 0, 2))
            return EnumAuthenticationMethod.GC;
        else if (auth.regionMatches(true, 0, "CG", 0, 2))
            return EnumAuthenticationMethod.CG;
        else if (auth.regionMatches(true, 0, "PRP1", 0, 4)
                || auth.regionMatches(true, 0, "PRP.1", 0, 5))
            return EnumAuthenticationMethod.PRP1;
        else if (auth.regionMatches(true, 0, "FLT.1", 0, 5)
                || auth.regionMatches(true, 0, "FLT1", 0, 4))
            return EnumAuthenticationMethod.FLT1;
        else if (auth.compareToIgnoreCase("CUSTOM") == 0)
            return EnumAuthenticationMethod.CUSTOM;
        else if (auth.regionMatches(true, 0, "8021x", 0, 5))
            return EnumAuthenticationMethod.X8021;
        else if (auth.regionMatches(true, 0, "FLT.2", 0, 5))
            return EnumAuthenticationMethod.FLT2;
        else
            return EnumAuthenticationMethod.Other;

    }

    /**
     * Convert from enum value to authentication method ID string.
     * 
     * @param authMethodEnum
     *            enum value that represents authentication method
     * @return string that is authentication method ID
     */
    public static String getAuthMethodStr(EnumAuthenticationMethod authMethodEnum) {

        // The IDs here differ from getAccessProcedure: FHIS gives "FH.1" here but "FH" there. A
        // null argument throws NullPointerException.
        switch (authMethodEnum) {
            case FHIS:
                return "FH.1";
            case FHIS2:
                return "FH.2";
            case GIS:
                return "GI";
            case DS:
                return "DS.1";
            case GC:
                return "GC.1";
            case PRP1:
                return "PRP.1";
            case CG:
                return "CG.1";
            case X8021:
                return "8021x";
            case FLT1:
                return "FLT.1";
            case FLT2:
                return "FLT.2";
            case CUSTOM:
                return "Custom";
            default:
                return "Other";
        }
    }

    /**
     * Is the connection type a mobile (or WiMAX) connection.
     * 
     * @return true if the connection type is a mobile connection.
     */

    public static boolean isMobileType(String connectionType) {
        // Null or empty input is logged and treated as not mobile rather than thrown.
        if (StringUtils.isNullOrEmpty(connectionType)) {
            ConnectionLog.error(LOG_TAG, "networkType is empty");
            return false;
        }
        // The comparison is case-sensitive, so "Mobile" returns false.
        boolean typeMobile = connectionType.equals("mobile");
        boolean typeWimax = connectionType.equals("wimax");
        return (typeMobile || typeWimax);
    }

    /**
     * Is the connection type WiFi.
     * 
     * @return true if the connection type is wifi.
     */

    public static boolean isWiFiType(String connectionType) {
        if (StringUtils.isNullOrEmpty(connectionType)) {
            ConnectionLog.error(LOG_TAG, "networkType is empty");
            return false;
        }
        // Case-sensitive, like isMobileType.
        return connectionType.equals("wifi");
    }
}

package com.sollevel.demeter;

import accumulator.CompositeAccumulator;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumActivityType;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.themis.ApNetworkResult;
import com.sollevel.util.NumberParser;
import com.sollevel.util.StringUtils;

import java.util.List;

/**
 * Helper class to hold methods related to accumulators and 
 * retrieving infomration from accumulators.
 */
class DemeterUtils
{
    private static String authMethodLabel(EnumAuthenticationMethod authMethod)
    {
        switch (authMethod)
        {
        case GIS:
            return "GI";
            
        case DS:
            return "DS.1";

        case GC:
            return "GC.1";
            
        case FHIS:
            return "FH.1";
            
        case FHIS2:
            return "FH.2";
            
        case CG:
            return "CG.1";
            
        case PRP1:
            return "PRP.1";

        case FLT1:
            return "FLT.1";

        case FLT2:
            return "FLT.2";

        case X8021:
            return "8021x";

        default:
            return "Other";
        }
    }

    private static String connectionModeLabel(EnumConnectionMode connectionMode)
    {
        switch (connectionMode)
        {
        case AUTO_CONN:
            return "auto";

        case USER_CONN:
            return "user";

        default:
            return "os";
        }
    }
    
    /**
     * A qualifying FHIS2 network takes precedence over user probing when choosing the label.
     */
    static String getConnectionLabel(EnumConnectionMode connType, WiFiNetwork activeNetwork)
    {
        if (hasActiveFhis2Network(activeNetwork))
        {
            return connectionModeLabel(connType);
        }
        else if (activeNetwork.isUserProbeEnabled())
        {
            return "probe";
        }
        else
        {
            return connectionModeLabel(connType);
        }
    }

    static String getAccessTypeLabel(String bssid)
    {
        EnumAuthenticationMethod auth = NetworkUtil.getAccessType(bssid);
        return authMethodLabel(auth);
    }

    /**
     * True only for an FHIS2 entry with positive signal quality and source service provider ID 1.
     * A null Themis response gives false.
     */
    private static boolean hasActiveFhis2Network(WiFiNetwork wifiNetwork)
    {
        List<ApNetworkResult> themisResponse = wifiNetwork.getThemisNetworksResponse();
        if (themisResponse != null)
        {
            for (ApNetworkResult result : themisResponse)
            {
                EnumAuthenticationMethod auth = NetworkUtil.getAccessType(result.time);

                if (auth.equals(EnumAuthenticationMethod.FHIS2) && (result.predictedSuccess > 0) && (result.predictedBlob == 1))
                {                    
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * 0 to 40 gives rank 0 and 41 to 70 gives rank 1. Anything else, including negative values,
     * gives rank 2.
     */
    public static int getActivityRank(int result)
    {
        int rank;

        if ((result >= 0) && (result <= 40))
        {
            rank = 0;
        }
        else if ((result >= 41) && (result <= 70))
        {
            rank = 1;
        }
        else
        {
            rank = 2;
        }
        return rank;
    }

    /**
     * helper to read the am I on time from the accumulator
     *
     * @param root
     *            - is the root accumulator
     * @param pull
     *            - if true, reads the start time, else the end time
     * @return amIOnTime value
     */
    public static long getAmIOnTime(CompositeAccumulator root, boolean pull)
    {
        // Returns 0 when root is null; otherwise whatever NumberParser.getLong gives for the
        // stored value.
        long amIOnTime = 0;
        String tag = null;
        String value;

        if (root != null)
        {
            tag = pull ? "AmIOnStartMillis" : "AmIOnEndMillis";

            value = root.getValue(tag);
            amIOnTime = NumberParser.getLong(value);
        }
        return amIOnTime;
    }

    /**
     * Helper to read the connectionEndTime from the root accumulator
     *
     * @param root
     *            - accumulator tree
     * @return - connection end time
     */
    public static long getConnectionEndTime(CompositeAccumulator root)
    {
        // Defaults to the current time when no end time is recorded.
        long connectionEndTime = System.currentTimeMillis();
        String value;

        if (root != null)
        {
            value = root.getValue("ConnectionEndTimeMillis");
            
            if (!StringUtils.isNullOrEmpty(value))
                connectionEndTime = NumberParser.getLong(value);
        }

        // A value on a later Authentication child overrides the root value and earlier children,
        // so the last non-empty child wins.
        CompositeAccumulator auth = root != null ? root.getAccumulator("Authentication") : null;
        if (auth != null)
        {
            List children = auth.getList();
            for (int i=0; i < children.size(); i++)
            {
                CompositeAccumulator child = (CompositeAccumulator)children.get(i);
                value = child.getValue("ConnectionEndTimeMillis");
                if (!StringUtils.isNullOrEmpty(value))
                {
                    connectionEndTime = NumberParser.getLong(value);
                }
            }
        }
        return connectionEndTime;
    }

    /**
     * Helper to read the connectionStartTime from the root accumulator
     *
     * @param root
     *            - accumulator tree
     * @return - connection start time
     */
    public static long getConnectionStartTime(CompositeAccumulator root)
    {
        return root != null ? NumberParser.getLong(root.getValue("ConnectionStartMillis")) : 0;
    }

    /**
     * helper to read the connection status code from the accumulator
     *
     * @param root
     *            - is the root accumulator
     * @return connectionStatusCode
     */
    public static int getConnectionStatusCode(CompositeAccumulator root)
    {
        // Each child overwrites the result, so the last child's code is returned; 0 when there is
        // no root, Authentication node or child.
        int connectionStatusCode = 0;

        if (root != null)
        {
            // Authentication composite accumulator
            CompositeAccumulator auth = root.getAccumulator("Authentication");

            if (auth != null)
            {
                // children for the composite accumulator
                List children = auth.getList();

                if (children != null)
                {
                    for (int i=0; i < children.size(); i++)
                    {
                        CompositeAccumulator child = (CompositeAccumulator)children.get(i);
                        String value = child.getValue("connectionStatusCode");
                        connectionStatusCode = NumberParser.getInteger(value);
                    }
                }
            }
        }

        return connectionStatusCode;
    }
    
    /**
     * Helper to derive SQM format of an activity type
     * 
     * @param type - detected activity type
     * @return activity format based on SQM requirement, -1 if unknown.
     */
    public static int getDetectedActivity(EnumActivityType type)
    {
        // Unmapped activity types and null both give -1.
        int detectedActivity = -1;
        
        if (type != null)
        {
            switch (type)
            {
                case STILL:        detectedActivity = 0; break;
                case TILTING:      detectedActivity = 1; break;
                case ON_FOOT:      detectedActivity = 2; break;
                case WALKING:      detectedActivity = 3; break;
                case RUNNING:      detectedActivity = 4; break;
                case ON_BICYCLE:   detectedActivity = 5; break;
                case IN_VEHICLE:   detectedActivity = 6; break;
                default: // by default, detectedActivity is -1
            }
        }

        return detectedActivity;
    }


    /**
     * Helper to read the DHCP acquire IP time from the root accumulator
     *
     * @param root
     *            - accumulator tree
     * @return - dhcp acquire time
     */
    public static long getDhcpAcquiredTime(CompositeAccumulator root)
    {
        return root != null ? NumberParser.getLong(root.getValue("dhcpAcquiredMillis")): 0;
    }

    /**
     * Helper to read the disconnectEndTime value from the root accumulator
     *
     * @param root
     *            - the root accumulator from which we read the values
     * @return - the end disconnect time (epoch time in milliseconds)
     */
    public static long getDisconnectEndTime(CompositeAccumulator root)
    {
        // Defaults to the current time when the root is null or the value is empty.
        long disconnectEndTime = System.currentTimeMillis();
        String value;

        if (root != null)
        {
            value = root.getValue("DisconnectEndTimeMillis");

            if (!StringUtils.isNullOrEmpty(value))
                disconnectEndTime = NumberParser.getLong(value);
        }
        return disconnectEndTime;
    }

    /*
    * Helper to convert a frequency to string.
    *
    * @param frequency - the frequency in MHz
    * @return string representation of the frequency
    */
    public static String getFrequency(Double frequency)
    {
        // e.g. 2412.0 gives "F:2412.0:MHz".
        return "F:" + Double.toString(frequency) + ":MHz";
    }

    /**
     * helper to read the login result from the accumulator
     *
     * @param root
     *            - is the root accumulator
     * @return login result
     */
    public static int getLoginResult(CompositeAccumulator root)
    {
        // Each child overwrites the result, so the last child's connectionStatus is returned; 0
        // when there are no children.
        int loginResult = 0;

        if (root != null)
        {
            // Authentication composite accumulator
            CompositeAccumulator auth = root.getAccumulator("Authentication");

            if (auth != null)
            {
                // children for the composite accumulator
                List children = auth.getList();
                if (children != null)
                {
                    for (int i=0; i< children.size(); i++)
                    {
                        CompositeAccumulator child = (CompositeAccumulator)children.get(i);

                        String value = child.getValue("connectionStatus");
                        loginResult = NumberParser.getInteger(value);
                    }
                }
            }
        }
        return loginResult;
    }
}

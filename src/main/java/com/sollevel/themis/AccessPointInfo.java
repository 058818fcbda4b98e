package com.sollevel.themis;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Class to hold Access point info
 */
public class AccessPointInfo {
    /**
     * Keeps insertion order, so log output lists bssids in the order they were added.
     */
    public Set<String> bssids = new LinkedHashSet<String>();
    public String ssid;
    public boolean open = false;

    /**
     * Generate a log friendly string for an ArrayList of AccessPointInfo objects
     * so that the log contains readable ssids and bssids
     *
     * @param apInfoList associated with pending or succeeded ap requests
     * @return log friendly string
     */

    public synchronized static String getLogString(ArrayList<AccessPointInfo> apInfoList) {
        // Output looks like "[ssid1(bssidA,bssidB),ssid2()]"; a null ssid prints as "null".
        if(apInfoList == null) return "null";
        StringBuilder stb = new StringBuilder();
        stb.append('[');
        for(Iterator<AccessPointInfo> apInfoIt = apInfoList.iterator(); apInfoIt.hasNext();) {
            AccessPointInfo ap = apInfoIt.next();
            stb.append(ap.toString());
            stb.append('(');
            for(Iterator<String> ssidIt = ap.bssids.iterator(); ssidIt.hasNext(); ) {
                stb.append(ssidIt.next());
                if(ssidIt.hasNext()) {
                    stb.append(',');
                }
            }
            stb.append(')');
            if(apInfoIt.hasNext()) {
                stb.append(',');
            }
        }
        stb.append(']');
        return stb.toString();
    }

    @Override
    public String toString() {
        return ssid;
    }

    /**
     * Shallow copy: the bssids set is shared, so adding to one object's set changes the other's.
     */
    public AccessPointInfo clone(){
        AccessPointInfo newAP = new AccessPointInfo();
        newAP.bssids = this.bssids;
        newAP.ssid = this.ssid;
        newAP.open = this.open;
        return newAP;
    }
}

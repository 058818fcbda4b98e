/*
 * Decides whether any scanned BSSID appears in a set of match networks. hasMatchingNetwork
 * normalises each BSSID with StringUtils.stripBssid into a new list, leaving the caller's
 * collection untouched. retainMatchingNetworks then prunes that list with the case-insensitive
 * containsIgnoreCase test, and a non-empty remainder means a match.
 */
package com.sollevel.themis.probe;

import com.sollevel.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

class ProbeNetworkFilter
{
    /**
     * A null o matches only a null element; otherwise equalsIgnoreCase decides, which is false for
     * null elements, so "AABB" matches an element "aabb".
     */
    private static boolean containsIgnoreCase(Collection<String> collection, String o) {
        Iterator it = collection.iterator();
        if (o == null)
        {
            while (it.hasNext())
            {
                if (it.next() == null)
                {
                    return true;
                }
            }
        }
        else
        {
            while (it.hasNext())
            {
                if (o.equalsIgnoreCase((String)it.next()))
                {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean hasMatchingNetwork(Collection<String> bssids,
                                      Collection<String> matchNetworks)
    {
        boolean matchingNetwork = false;
        // Either collection being null yields false rather than an exception; an empty collection
        // also ends with no match.
        if (bssids == null || matchNetworks == null)
        {
            return matchingNetwork;
        }
        List<String> strippedBssids = new ArrayList<String>();
        Iterator it = bssids.iterator();
        while (it.hasNext())
        {
            String strippedBssid = StringUtils.stripBssid((String)it.next());
            // Null or empty stripped values are dropped here, so they can never count as a match.
            if (!StringUtils.isNullOrEmpty(strippedBssid))
            {
                strippedBssids.add(strippedBssid);
            }
        }
        retainMatchingNetworks(strippedBssids, matchNetworks);
        if (strippedBssids.size() > 0)
        {
            matchingNetwork = true;
        }
        return matchingNetwork;
    }

    private static boolean retainMatchingNetworks(Collection<String> bssids,
                                                  Collection<String> matchNetworks)
    {
        boolean modified = false;
        Iterator<String> itBssid = bssids.iterator();
        while (itBssid.hasNext())
        {
            // Removal goes through the iterator so the list can shrink during the walk without a
            // ConcurrentModificationException.
            if (!containsIgnoreCase(matchNetworks, itBssid.next()))
            {
                itBssid.remove();
                modified = true;
            }
        }
        return modified;
    }

}

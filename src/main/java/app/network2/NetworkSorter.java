package app.network2;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/** 
 * Priority sorting for networks.
 * Sorting happens in three stages. First is comparison between identified networks. Second order
 * is comparison between identified and unidentified networks. If these are the same, then
 * order by rank. This is implemented using Comparator interface and Collections.sort().
 */
class NetworkSorter {
    /**
     * A single comparator instance is shared by all sort calls.
     */
    private Comparator<WiFiNetwork> comparator = new PriorityComparator();
    
    void sort(ArrayList<WiFiNetwork> nwlist) {
        try {
            // Collections.sort can throw IllegalArgumentException when the comparator breaks its
            // contract, for example if values change during the sort. The error is logged and the
            // list may be left partly ordered.
            Collections.sort(nwlist, comparator);
        } catch(IllegalArgumentException e) {
            Logger.e("SMC.NetworkSorter", e.getMessage());
        }
    }

    private class PriorityComparator implements Comparator<WiFiNetwork> {
        @Override
        public int compare(WiFiNetwork nw1, WiFiNetwork nw2) {
            // Higher predicted success goes first. A tie falls through to rank.
            if(nw1.isIpassIdentifiedNetwork() && nw2.isIpassIdentifiedNetwork()) {
                // both are identified networks; sort on best predicted success
                int predictedValue1 = nw1.getBestThemisPredictedSuccess(); 
                int predictedValue2 = nw2.getBestThemisPredictedSuccess(); 
                if (predictedValue1 < predictedValue2) {
                    return 1;
                } else if (predictedValue1 > predictedValue2) {
                    return -1;
                }
            } else if(nw1.isIpassIdentifiedNetwork() && !nw2.isIpassIdentifiedNetwork()) { //identified net always comes first
                return -1;
            } else if(!nw1.isIpassIdentifiedNetwork() && nw2.isIpassIdentifiedNetwork()) { //identified net always comes first
                return 1; // if nw1 comes after nw2
            }

            return compareRank(nw1, nw2);
        }
    }

    /**
     * Descending by signalLevel, e.g. 80 sorts before 40.
     */
    private int compareRank(WiFiNetwork nw1, WiFiNetwork nw2)
    {   
        int rank1 = nw1.signalLevel;
        int rank2 = nw2.signalLevel;

        if (rank1 < rank2) {
            //return 1 pretends that nw1 comes after nw2 
            return 1;
        } else if (rank1 > rank2) { //if rank1 is bigger, nw1 appears before nw2
            return -1; //return -1 means nw1 is placed before nw2 in the sorted set.
        } else {
            return 0;
        }
    }
}

/*
 * Maps a signal reading linearly from the range -100 to -55 onto levels 0 to numLevels-1.
 */
package com.sollevel.util;

public class WifiSignalUtil {
    static public int calculateSignalLevel(int asu, int numLevels) {
        if (asu <= -100){
            return 0;
        }
        else if (asu >= -55){
            return numLevels-1;
        }
        else {
            float inputRange = (-55 - -100);
            float outputRange = numLevels;
            // Example: -70 with 100 levels gives 30 / 45 × 100 = 66.7, truncated to 66.
            return (int)((float)(asu - -100) / inputRange * outputRange);
        }
    }
    static public int convertWifiDbmToPercentage(int dbm){
        return calculateSignalLevel(dbm,100);
    }

}

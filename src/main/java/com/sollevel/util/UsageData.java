/*
 * Serializable holder for daily, weekly and monthly usage, each made of two rows of seven values
 * that start at zero.
 */
package com.sollevel.util;

import com.sollevel.usage.ByNetworkType;

import java.io.Serializable;
import java.util.ArrayList;

public class UsageData implements Serializable {
    public double[][] weeklyUsage;
    public double[][] monthlyUsage;
    public double[][] dailyUsage;

    public UsageData() {
        // all rows share one zero-filled array
        double[] emptyDays = {0,0,0,0,0,0,0};
        // Because every row is the same array, writing one cell changes all six rows; give a row
        // its own array before writing to it.
        weeklyUsage = new double[2][];
        weeklyUsage[0] = emptyDays;
        weeklyUsage[1] = emptyDays;
        monthlyUsage = new double[2][];
        monthlyUsage[0] = emptyDays;
        monthlyUsage[1] = emptyDays;
        dailyUsage = new double[2][];
        dailyUsage[0] = emptyDays;
        dailyUsage[1] = emptyDays;
        new ByNetworkType("","",0,0);
        new ByNetworkType("","",0,0);
        new ArrayList<>();
        new ArrayList<>();
    }
}

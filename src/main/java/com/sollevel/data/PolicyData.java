/*
 * Holds three ProfilerTestConfig sets (manual, mini and full) and lists of connection settings,
 * score ranges and params. The constructor creates empty lists, so the list getters never return
 * null. The getters return the live lists, so a caller's changes alter this object.
 */
package com.sollevel.data;

import java.util.ArrayList;

public class PolicyData {

    /**
     * These are protected and start as null, so their getters return null until code with access
     * assigns them.
     */
    protected ProfilerTestConfig manualTestParams;
    protected ProfilerTestConfig miniTestParams;
    protected ProfilerTestConfig fullTestParams;

    private ArrayList<ConnectionSettings> applicationList;
    private ArrayList<ScoreRange> rangeList;
    private ArrayList<Param> paramList;

    public PolicyData() {
        applicationList = new ArrayList<ConnectionSettings>();
        rangeList = new ArrayList<ScoreRange>();
        paramList = new ArrayList<Param>();
    }

    public ArrayList<ConnectionSettings> getApplicationList() {
        return applicationList;
    }

    public ProfilerTestConfig getFullTestParams() {
        return fullTestParams;
    }

    public ProfilerTestConfig getManualTestParams() {
        return manualTestParams;
    }

    public ProfilerTestConfig getMiniTestParams() {
        return miniTestParams;
    }

    public ArrayList<Param> getParamList() {
        return paramList;
    }

    public ArrayList<ScoreRange> getRangeList() {
        return rangeList;
    }
}

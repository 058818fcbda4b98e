package com.sollevel.events;

import com.sollevel.themis.AccessPointInfo;
import com.sollevel.themis.ThemisAPResponse;

import java.util.ArrayList;

public class OMThemisFindAPResponseEvent extends OMEvent {
    ArrayList<ThemisAPResponse> scanListResponse = new ArrayList<ThemisAPResponse>();
    ArrayList<AccessPointInfo> networkRequestList = new ArrayList<AccessPointInfo>();
    /**
     * Stays -1 only if the constructor is never run; the constructor always overwrites it.
     */
    int responseCode = -1;
    public final long startTime;
    public final long endTime;
    /**
     * @param scanListResponse: Response list from themis server and its size should be looked at before using
     * @param responseCode: indicate what happen after sending request to themis server
     */
    public OMThemisFindAPResponseEvent(final ArrayList<AccessPointInfo> networkBSSIDRequestList,
                                       final ArrayList<ThemisAPResponse> scanListResponse, int responseCode, long startTime, long endTime, long creationTime, long receptionTime) {
        // Replaces the default empty lists with the arguments, so a null argument makes the getter
        // return null.
        this.networkRequestList = networkBSSIDRequestList;
        this.scanListResponse = scanListResponse;
        this.responseCode = responseCode;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public ArrayList<AccessPointInfo> getNetworkRequestList() {
        return networkRequestList;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public ArrayList<ThemisAPResponse> getScanListResponse() {
        return scanListResponse;
    }

}

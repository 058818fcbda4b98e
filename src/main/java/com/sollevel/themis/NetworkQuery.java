/*
 * Holds the state of one network query: access-point and cellular requests still pending, requests
 * that succeeded together with their responses, start and end times, DNS query time, a location
 * and a state value. Callers append to the pending and succeeded lists and read them through
 * getters that return the live lists, so changes made through a returned list show up here. clone
 * copies the succeeded entries one by one but shares the pending lists with the copy.
 */
package com.sollevel.themis;

import android.location.Location;

import com.sollevel.themis.cellular.CellularNetworkHolder;
import com.sollevel.themis.cellular.CellularNetworkResponse;
import com.sollevel.themis.consts.EnumKronosState;

import java.util.ArrayList;
import java.util.List;

/**
 * Classing maintaining network query details.
 */
public class NetworkQuery {
    private ArrayList<AccessPointInfo> pendingApRequests;
    private ArrayList<CellularNetworkHolder> pendingCnRequests;
    /**
     * Groups the succeeded requests with their responses. Only appendToSucceededList adds to these
     * lists, and clone copies them element by element.
     */
    private SucceededLists succeeded;
    private long queryStartTime;
    private long queryEndTime;
    private Location location;
    private long dnsQueryTime;
    private EnumKronosState kronosState;

    /**
     * Creates an instance of the class.
     */
    public NetworkQuery() {
        // Starts with empty lists, zero times, no location and state use.
        super();
        this.dnsQueryTime = 0L;
        this.queryStartTime = 0L;
        this.queryEndTime = 0L;
        this.pendingApRequests = new ArrayList<AccessPointInfo>();
        this.pendingCnRequests = new ArrayList<CellularNetworkHolder>();
        this.succeeded = new SucceededLists();
        this.kronosState = EnumKronosState.use;
    }

    private class SucceededLists {
        private ArrayList<AccessPointInfo> apRequests;
        private ArrayList<CellularNetworkHolder> cnRequests;
        private ArrayList<ThemisAPResponse> apResponses;
        private ArrayList<CellularNetworkResponse> cnResponses;

        private SucceededLists() {
            apRequests = new ArrayList<AccessPointInfo>();
            apResponses = new ArrayList<ThemisAPResponse>();
            cnRequests = new ArrayList<CellularNetworkHolder>();
            cnResponses = new ArrayList<CellularNetworkResponse>();
        }
    }

    public void appendToPendingList(ArrayList<AccessPointInfo> apRequests,
                                    ArrayList<CellularNetworkHolder> cnRequests) {
        // Null lists are skipped, so either argument may be omitted. Duplicates are not filtered.
        if (apRequests != null)
            pendingApRequests.addAll(apRequests);

        if (cnRequests != null)
            pendingCnRequests.addAll(cnRequests);
    }

    public void appendToSucceededList(List<AccessPointInfo> apInfoList,
                                      List<ThemisAPResponse> apResponseList,
                                      List<CellularNetworkHolder> cnNetworkholderList,
                                      List<CellularNetworkResponse> cnResponseList) {
        // All four arguments must be non-null: addAll on null throws NullPointerException, and
        // lists added before the failing one keep their new entries.
        succeeded.apRequests.addAll(apInfoList);
        succeeded.apResponses.addAll(apResponseList);

        succeeded.cnRequests.addAll(cnNetworkholderList);
        succeeded.cnResponses.addAll(cnResponseList);
    }

    public NetworkQuery clone() {
        NetworkQuery networkQuery = new NetworkQuery();
        networkQuery.dnsQueryTime = this.dnsQueryTime;
        networkQuery.kronosState = this.kronosState;
        networkQuery.location = this.location;

        // The pending lists are shared by reference, so adding to or clearing one in the clone
        // also changes this query.
        networkQuery.pendingApRequests = this.pendingApRequests;
        networkQuery.pendingCnRequests = this.pendingCnRequests;

        networkQuery.queryEndTime = this.queryEndTime;
        networkQuery.queryStartTime = this.queryStartTime;

        // AccessPointInfo.clone shares the bssids set, so these copies stay linked to the
        // originals through it. AP entries are not null-checked, unlike the cellular loops below.
        for (AccessPointInfo ap : this.succeeded.apRequests) {
            networkQuery.succeeded.apRequests.add(ap.clone());
        }

        for (ThemisAPResponse apAv : this.succeeded.apResponses) {
            networkQuery.succeeded.apResponses.add(apAv.clone(apAv.getSource()));
        }

        // Null cellular requests and responses are dropped, so the cloned lists can be shorter
        // than the originals.
        for (CellularNetworkHolder cn : this.succeeded.cnRequests) {
            if (cn != null)
                networkQuery.succeeded.cnRequests.add(new CellularNetworkHolder(cn.clone()));
        }

        for (CellularNetworkResponse cnp : this.succeeded.cnResponses) {
            if (cnp != null)
                networkQuery.succeeded.cnResponses.add(cnp.clone(cnp.cellularNetwork));
        }
        return networkQuery;
    }

    public long getDnsQueryTime() {
        return dnsQueryTime;
    }

    public EnumKronosState getKronosState() {
        return kronosState;
    }

    public Location getLocation() {
        return location;
    }

    public ArrayList<AccessPointInfo> getPendingAPRequestList() {
        return pendingApRequests;
    }

    /**
     * Formats the pending APs as [ssid(bssid,...),...] for logging.
     */
    public String getPendingAPRequestListString() {
        return AccessPointInfo.getLogString(pendingApRequests);
    }

    public ArrayList<CellularNetworkHolder> getPendingCNRequestList() {
        return pendingCnRequests;
    }

    public long getQueryEndTime() {
        return queryEndTime;
    }

    public long getQueryStartTime() {
        return queryStartTime;
    }

    public ArrayList<AccessPointInfo> getSucceededAPRequestList() {
        return succeeded.apRequests;
    }

    public ArrayList<ThemisAPResponse> getSucceededAPResponseList() {
        return succeeded.apResponses;
    }

    public ArrayList<CellularNetworkHolder> getSucceededCNRequestList() {
        return succeeded.cnRequests;
    }

    public ArrayList<CellularNetworkResponse> getSucceededCNResponseList() {
        return succeeded.cnResponses;
    }

    /**
     * Counts only cellular responses; hasSuccessfulResponses checks the AP responses.
     */
    public boolean hasSuccessfulCNResponses() {
        return succeeded.cnResponses.size() > 0;
    }

    public boolean hasSuccessfulResponses() {
        return succeeded.apResponses.size() > 0;
    }

    /**
     * Only the pending lists count; succeeded entries don't affect the result.
     */
    public boolean isAnyPending() {
        return pendingApRequests.size() > 0 || pendingCnRequests.size() > 0;
    }

    public void setDnsQueryTime(long dnsQueryTime) {
        this.dnsQueryTime = dnsQueryTime;
    }

    public void setKronosState(EnumKronosState kronosState) {
        this.kronosState = kronosState;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * Replaces the list rather than copying it, so the caller's list becomes this query's pending
     * list.
     */
    public void setPendingAPRequestList(ArrayList<AccessPointInfo> pendingApRequests) {
        this.pendingApRequests = pendingApRequests;
    }

    public void setPendingCNRequestList(ArrayList<CellularNetworkHolder> pendingCnRequests) {
        this.pendingCnRequests = pendingCnRequests;
    }

    public void setQueryEndTime(long queryEndTime) {
        this.queryEndTime = queryEndTime;
    }

    public void setQueryStartTime(long queryStartTime) {
        this.queryStartTime = queryStartTime;
    }

}

/*
 * Carries the list of CellularNetworkResponse items and an int response code from a cellular
 * network lookup.
 */
package com.sollevel.events;

import com.sollevel.themis.cellular.CellularNetworkHolder;
import com.sollevel.themis.cellular.CellularNetworkResponse;

import java.util.ArrayList;

/**
 * Event representing the response from the Themis server for the Find Cellular Network request
 */
public class OMThemisFindCNResponseEvent extends OMEvent {

    /**
     * The empty list and the -1 code are only defaults; the constructor always replaces both, so a
     * null list argument makes getCNResponseList return null.
     */
    ArrayList<CellularNetworkResponse> cnResponseList = new ArrayList<CellularNetworkResponse>();
    int responseCode = -1;

    public OMThemisFindCNResponseEvent(
            final ArrayList<CellularNetworkHolder> cellularNetworkHolders,
            final ArrayList<CellularNetworkResponse> responseList, int responseCode)  {
        
        this.cnResponseList = responseList;
        this.responseCode = responseCode;
    }

    public ArrayList<CellularNetworkResponse> getCNResponseList() {
        return cnResponseList;
    }

    public int getResponseCode() {
        return responseCode;
    }
}

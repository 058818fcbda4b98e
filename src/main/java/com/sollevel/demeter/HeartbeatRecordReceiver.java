/*
 * On each broadcast it receives, posts a forced location request and then a heartbeat record event
 * to the shared event center. The location request always goes out first.
 */
package com.sollevel.demeter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.event.EventCenter;

import com.sollevel.events.OMHeartBeatRecordEvent;
import com.sollevel.events.OMLocationRequestEvent;
import com.sollevel.util.Logger;

public class HeartbeatRecordReceiver extends BroadcastReceiver {
    /**
     * This tag is the same one HeartbeatRecordService uses, so both log under one name.
     */
    private static String LOG_TAG = "HeartbeatRecordService";

    /**
     * Constructor
     */
    public HeartbeatRecordReceiver() {
        super();
    }
    
    private void broadcastHeartbeatEvent() {
        OMHeartBeatRecordEvent event = new OMHeartBeatRecordEvent();
        EventCenter.getInstance().broadcast(event);
    }
    
    private void broadcastLocationRequest() {
        OMLocationRequestEvent locationRequestEvent = new OMLocationRequestEvent(0, 0, true);
        locationRequestEvent.setForceUpdate(true);
        EventCenter.getInstance().broadcast(locationRequestEvent);
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.i(LOG_TAG, "onReceive..");
        broadcastLocationRequest();
        broadcastHeartbeatEvent();
    }
}

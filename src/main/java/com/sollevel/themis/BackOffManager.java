/*
 * Decides when calls must wait after failures. backOffThemisCall sets a deadline from the last
 * call time, isBackOffActive compares that deadline with the clock, and resetBackOff clears all
 * state. A separate counter lets isThresholdReached report true only after a set number of calls.
 * An inner receiver, subscribed in the constructor and dropped by uninitialize, clears the
 * deadline and counter on a CONNECTED event once backoff has started, unless a server error is
 * flagged.
 */
package com.sollevel.themis;

import app.event.EventCenter;

import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.util.Logger;

import java.security.SecureRandom;

/**
 * Class for managing themis back off logic
 */
public class BackOffManager {

    /**
     * backoffFactor and backoffCount survive a CONNECTED event, so exponential growth resumes
     * where it stopped; only resetBackOff zeroes them.
     */
    private double backoffFactor = 0;
    private int backoffCount = 0;
    private long lastCallTime;
    private long backoffUntil = 0;
    private int thresholdCount = 0;
    private SecureRandom random = new SecureRandom();
    private boolean backoffStarted;
    private boolean serverError;
    private ConnectionProgressReceiver connectionReceiver = new ConnectionProgressReceiver();

    public BackOffManager(){
        EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, connectionReceiver);
    }

    /**
     * Back off themis call. "2^n" minutes if API is capable, otherwise 5 minutes
     *
     * @param useNewAPI: identify if already over old RAPI or not
     */
    public void backOffThemisCall(boolean useNewAPI) {
        backoffStarted = true;
        double backoffInterval;
        if(useNewAPI) {
            // Successive calls give factors of 1, 2, 4 and 8 minutes. Once the factor reaches 8 it
            // is no longer recomputed, so every later call also waits 8 minutes.
            if(backoffFactor < 8) {
                backoffFactor = Math.pow(2.0, backoffCount);
                backoffCount++;
            }
            backoffInterval = backoffFactor;
        } else {
            backoffInterval = 5.0;
        }
        // The deadline is measured from lastCallTime, not from now, plus 0 to 29 seconds of
        // jitter. For example, factor 4 with jitter 12 gives lastCallTime + 252000 ms.
        backoffUntil = (long)backoffInterval * 60 * 1000 + random.nextInt(30) * 1000 + lastCallTime;
        Logger.i("OM.ThemisBackoff", "Retrying after = ", (double)(backoffUntil - System.currentTimeMillis()) / 60000 + " minutes");
    }

    public boolean isBackOffActive(){
        return backoffUntil >= System.currentTimeMillis();
    }

    public boolean isBackoffStarted(){
        return backoffStarted;
    }

    /**
     * With thresholdNum 3, the first three calls increment the counter and return false. Every
     * later call returns true until the counter is reset.
     */
    public boolean isThresholdReached(int thresholdNum){
        if(thresholdCount < thresholdNum){
            thresholdCount++;
            return false;
        }
        return true;
    }

    public void resetBackOff(){
        backoffUntil = 0;
        thresholdCount = 0;
        backoffCount = 0;
        backoffFactor = 0;
        backoffStarted = false;
    }

    /**
     * Set 5XX error.
     */
    public void set5XXError(boolean b){

        serverError = b;
    }

    public void setLastCallTime(long lastCallTime){
        this.lastCallTime = lastCallTime;
    }

    public void uninitialize() {
        EventCenter.getInstance().unsubscribe(connectionReceiver);
    }

    /**
     * Intent receiver for connection/ network connectivity successful events
     */
    private class ConnectionProgressReceiver extends OMEventReceiver<OMConnectionProgressEvent> {
        /**
         * handle the events.
         *
         * @param event
         *         the received event.
         */
        @Override
        public void onEvent(OMConnectionProgressEvent event) {
            if(event != null) {
                EnumConnectionStatus connEvent = event.getStatus();
                if (connEvent == EnumConnectionStatus.CONNECTED && !serverError && backoffStarted) {
                    Logger.i("OM.ThemisBackoff", "Network is switched. Resetting general back off");
                    backoffUntil = 0;
                    thresholdCount = 0;
                }
            }
        }
    }
}

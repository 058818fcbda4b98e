/*
 * Holds an in-flight authentication until the network's Themis status is known, then routes it. If
 * the payload network already has a known status, it is routed on entry; otherwise the state waits
 * for an OMFindThemisStatusResultEvent. A timeout routes the clone taken on entry as if no status
 * were found. A network that does not support authentication is reported as a false positive and
 * sent to the walled garden; every other outcome posts a captcha or login event.
 */
package com.sollevel.conn.states;

import app.event.EventCenter;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.events.CaptchaLaunchEvent;
import com.sollevel.conn.events.LoginEvent;
import com.sollevel.conn.events.WalledGardenEvent;
import com.sollevel.conn.payload.ConnectionEvent;
import com.sollevel.conn.payload.InflightAuthState;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.events.OMFalsePositiveEvent;
import com.sollevel.events.OMFindThemisStatusResultEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * Postpones authentication until the Themis status of the network is known.
 */
public class WaitForThemisStatusState extends BaseConnectionState
{
    private WiFiNetwork networkCopy;

    public WaitForThemisStatusState(ConnectionManagerSM connectionManager)
    {
        super("WaitForThemisStatusState", connectionManager);
    }

    private class ThemisStatusReceiver extends OMEventReceiver<OMFindThemisStatusResultEvent>
    {
        public void onEvent(OMFindThemisStatusResultEvent themisEvent)
        {
            onThemisStatusDetermined(themisEvent.getNetwork(), themisEvent.isThemisStatusFound());
        }
    }

    private ThemisStatusReceiver themisStatusReceiver = new WaitForThemisStatusState.ThemisStatusReceiver();

    private void routeByThemisResult(WiFiNetwork libNetwork)
    {
        // The payload must be an InflightAuthState; here only its connection mode is read.
        ConnectionEvent connEvent = (InflightAuthState)super.getPayload();
        // Reached only when a status is found or already known. A network without authentication
        // support gets an OMFalsePositiveEvent broadcast and a WalledGardenEvent marked as behind
        // a captive portal.
        if (!libNetwork.supportsAuthentication())
        {
            ConnectionLog.i(ownerName, "Moving to walled garden state as Themis says network is false positive.");

            EventCenter.getInstance().broadcast(new OMFalsePositiveEvent(libNetwork.ssid, libNetwork.bssid));

            WalledGardenEvent wgEvent = new WalledGardenEvent(connEvent.getConnectionMode(), libNetwork);
            wgEvent.setBehindCaptivePortal(true);
            wgEvent.setAccumulator(accumulator);
            super.postEvent(wgEvent);
        }
        else
        {
            launchAuthentication(libNetwork);
        }
    }

    private void onThemisStatusDetermined(WiFiNetwork networkInfo, boolean isStatusFound)
    {
        // When no status was found, the false-positive check is skipped and authentication starts
        // directly.
        if (isStatusFound)
        {
            ConnectionLog.i(ownerName, "Successfully determined Themis status... ");
            routeByThemisResult(networkInfo);
        }
        else
        {
            ConnectionLog.i(ownerName, "Failed to determine Themis status... continuing, logging in...");
            launchAuthentication(networkInfo);
        }
    }

    private void launchAuthentication(WiFiNetwork networkInfo)
    {
        InflightAuthState authState = (InflightAuthState)super.getPayload();
        StateMachineEvent event;
        // A network with the FLT1 method gets a captcha launch event and any other network a login
        // event. Both carry the payload's connection mode and AmIOn result.
        if (hasAuthMethod(networkInfo, EnumAuthenticationMethod.FLT1))
        {
            ConnectionLog.i(ownerName, "Launching captcha..");
            event = new CaptchaLaunchEvent(
                    networkInfo, authState.getConnectionMode(), authState.getAmIOnResult());
        }
        else
        {
            event = new LoginEvent(
                    authState.getConnectionMode(), networkInfo, authState.getAmIOnResult());
        }
        event.setAccumulator(accumulator);

        super.postEvent(event);
    }

    @Override
    public void onEnter()
    {
        super.onEnter();

        InflightAuthState authState = (InflightAuthState)super.getPayload();
        WiFiNetwork inwifiNetwork = (WiFiNetwork)authState.getNetwork();

        //copy network in case we get a timeout
        networkCopy = inwifiNetwork.clone();

        if (inwifiNetwork.isThemisStatusKnown())
        {
            routeByThemisResult(inwifiNetwork);
        }
        else
        {
            // Subscribed only when the status is unknown; onExit unsubscribes on every path.
            EventCenter.getInstance().subscribe(OMFindThemisStatusResultEvent.class, themisStatusReceiver);
        }
    }

    @Override
    public void onExit()
    {
        super.onExit();

        EventCenter.getInstance().unsubscribe(themisStatusReceiver);
    }

    @Override
    public void onTimeout()
    {
        super.onTimeout();
        ConnectionLog.i(ownerName, "Timeout occurred while waiting for Themis status... Checking status with NetworkService");

        // Now, we just assume the status is unknown networkCopy is the WiFiNetwork from the event payload
        onThemisStatusDetermined(networkCopy, false);
    }
}

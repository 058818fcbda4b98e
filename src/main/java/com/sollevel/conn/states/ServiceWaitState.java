/*
 * Waits for a Themis status result while reporting PERIODIC_SERVICE_CHECK. On entry it copies the
 * last used service's airline portal URL to the network when that URL parses. It then subscribes a
 * receiver to Themis status results. A found result for a network that does not support
 * authentication posts PreAmIonEvent. A timeout posts PreAmIonEvent with its extra flag set. The
 * subscription is removed on exit, and the payload must be an AuthRetryEvent.
 */
package com.sollevel.conn.states;

import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.events.PreAmIonEvent;
import com.sollevel.conn.payload.AuthRetryEvent;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.data.inflightv2.AuthService;
import com.sollevel.data.inflightv2.EnumServiceCategory;
import com.sollevel.events.OMFindThemisStatusResultEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.statemachine.StateMachineEvent;

import app.event.EventCenter;
import okhttp3.HttpUrl;

/**
 * Connection manager state that represents the wait state.
 *
 */
public class ServiceWaitState extends BaseConnectionState {

    /**
     * Non-null only between entry and exit, so onExit knows whether there is a subscription to
     * remove.
     */
    private ThemisStatusReceiver themisReceiver = null;

    /**
     * Initialize with owner name and connection manager.
     *
     * @param cm - connection manager.
     */
    public ServiceWaitState(ConnectionManagerSM cm) {
        super("ServiceWaitState", cm);
    }

    /**
     * Uses the network from the Themis result, not from the payload. A network that supports
     * authentication leaves the state waiting until the timeout.
     */
    private void handleUnsupportedNetwork(WiFiNetwork network) {
        if (!network.supportsAuthentication()) {
            ConnectionLog.i("ServiceWaitState", "Moving to AmIon state as Themis says network non examplecorp");
            if (super.getPayload() instanceof AuthRetryEvent) {
                logNetworkProperties();
            }
        }
    }

    private void logNetworkProperties() {
        AuthRetryEvent authRetryEvent = (AuthRetryEvent) super.getPayload();
        // Unlike the timeout path, this constructor call passes no third argument.
        StateMachineEvent retEvent = new PreAmIonEvent(authRetryEvent.getConnectionMode(),
                (WiFiNetwork) authRetryEvent.getNetwork());
        retEvent.setAccumulator(super.getAccumulator());
        super.postEvent(retEvent);
    }

    @Override
    public void onEnter() {
        AuthRetryEvent event = (AuthRetryEvent) super.getPayload();
        AuthService lastUsedService = event.getLastUsedAuthService();

        WiFiNetwork network = (WiFiNetwork) event.getNetwork();
        if (lastUsedService != null) {
            AuthService.ApiInfo apiInfo = lastUsedService.getApi(EnumServiceCategory.AirlinePortal);
            if (apiInfo != null) {
                // The URL is stored only when HttpUrl.parse accepts it, meaning it is a
                // well-formed http or https URL. The original string is stored, not the parsed
                // form.
                HttpUrl apiUrl = HttpUrl.parse(apiInfo.url);
                if (apiUrl != null) {
                    network.setRedirectionUrl(apiInfo.url);
                }
            }
        }

        broadcastConnectionEvent(EnumConnectionStatus.PERIODIC_SERVICE_CHECK,
                        network, 0, event.getExtras());
        // A fresh receiver is made on each entry, and onExit unsubscribes it.
        themisReceiver = new ThemisStatusReceiver();

        // event subscription
        EventCenter.getInstance().subscribe(OMFindThemisStatusResultEvent.class, themisReceiver);
    }

    @Override
    public void onExit() {
        super.onExit();
        if (themisReceiver != null) {
            EventCenter.getInstance().unsubscribe(themisReceiver);
            themisReceiver = null;
        }
    }

    @Override
    public void onTimeout() {
        AuthRetryEvent event = (AuthRetryEvent) super.getPayload();
        StateMachineEvent retEvent = new PreAmIonEvent(event.getConnectionMode(),
                (WiFiNetwork) event.getNetwork(), true);
        retEvent.setAccumulator(super.getAccumulator());
        super.postEvent(retEvent);
    }

    private class ThemisStatusReceiver extends OMEventReceiver<OMFindThemisStatusResultEvent> {
        @Override
        public void onEvent(OMFindThemisStatusResultEvent event) {
            // Results where the status was not found are ignored, and the state keeps waiting.
            if (event.isThemisStatusFound()) {
                ServiceWaitState.this.handleUnsupportedNetwork(event.getNetwork());
            }
        }
    }

}

/*
 * Drives the captcha step of a Wi-Fi login and turns its outcome into a login retry or a login
 * failure. onEnter subscribes a receiver for HumanVerifyEvent and launches the captcha activity
 * for the payload's network. Success posts a LoginEvent. A failed or timed-out captcha, a captcha
 * activity that cannot be resolved, and the state's own timeout all go through postLoginFailed,
 * which uses the access type captured on entry. Each path casts the payload to InflightAuthState
 * and its network to WiFiNetwork, and onExit unsubscribes the receiver.
 */
package com.sollevel.conn.states;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.Credentials;
import com.sollevel.conn.events.HumanVerifyEvent;
import com.sollevel.conn.events.LoginEvent;
import com.sollevel.conn.events.LoginFailedEvent;
import com.sollevel.conn.payload.InflightAuthState;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.receiver.OMEventReceiver;
import com.renberen.captcha.CaptchaActivity;
import com.renberen.captcha.OnCaptchaResultCallback;

import app.event.EventCenter;

/**
 * this class is responsible for showing Captcha and sending results back.
 *
 * It will perform following Item:
 *              1. broadcast Connection Event ,
 *              2. launch Captcha Activity through the implicit intent
 *                  "com.renberen.captcha.action.LAUNCH"
 *              3. Capture Result
 *              4. send LoginEvent or LoginFailedEvent.
 */

public class HumanVerifyState extends BaseConnectionState {

    private static String logTag = "SMC.HumanVerifyState";
    /**
     * Replaced on every entry; onExit unsubscribes whichever instance the latest onEnter stored.
     */
    private CaptchaResultReceiver captchaReceiver;
    /**
     * Read from the payload's network in onEnter so that postLoginFailed can report it from any
     * later path; null before the first entry.
     */
    private EnumAuthenticationMethod accessType;

    /**
     * Instantiates a new Captcha State
     */
    public HumanVerifyState(ConnectionManagerSM sm){
        super("HumanVerifyState",sm);
    }

    /**
     * HumanVerifyEvent Action performed here
     */
    private class CaptchaResultReceiver extends OMEventReceiver<HumanVerifyEvent> {

        @Override
        public void onEvent(HumanVerifyEvent event) {
            // Reads the payload when the result arrives rather than at entry. Any result other
            // than SUCCESS, FAILED or TIMEOUT posts nothing.
            InflightAuthState authState = (InflightAuthState) getPayload();
            WiFiNetwork loginNetwork = (WiFiNetwork) authState.getNetwork();
            EnumConnectionMode connMode = authState.getConnectionMode();
            OnCaptchaResultCallback.Result status = event.getResult();

            if (status == OnCaptchaResultCallback.Result.SUCCESS){
                Log.i(logTag,"received captcha success");
                // retry the login
                LoginEvent lEvent = new LoginEvent(connMode, loginNetwork,
                        authState.getAmIOnResult());

                // Attaching this state's accumulator lets the retried login keep adding to the
                // same log record.
                lEvent.setAccumulator(accumulator);
                postEvent(lEvent);
            }else if(status == OnCaptchaResultCallback.Result.FAILED){

                Log.i(logTag, "received, captcha failed");
                broadcastConnectionEvent(EnumConnectionStatus.CAPTCHA_FAILED, loginNetwork);
                // 26006 is used both here and when the captcha activity cannot be resolved; 26007
                // is used for a timeout from either the event or the state timer.
                postLoginFailed(26006,
                        connMode, loginNetwork, isCredentialsFromApi(authState));

            }else if(status == OnCaptchaResultCallback.Result.TIMEOUT){

                Log.i(logTag, "received, captcha timeout");
                broadcastConnectionEvent(EnumConnectionStatus.CAPTCHA_TIMEOUT, loginNetwork);
                postLoginFailed(26007,
                        connMode, loginNetwork, isCredentialsFromApi(authState));

            }
        }
    }

    private void postLoginFailed(int errorCode,EnumConnectionMode connMode, WiFiNetwork network, boolean isCredentialsFromApi) {
        // Writes connectionStatus 0 and this code through the base helper, at the root and under
        // connectionFlow, before the failure event is posted.
        setConnectionStatus(0,errorCode);

        // Note: pass authentication method
        LoginFailedEvent fe;
        fe = new LoginFailedEvent(errorCode, accessType, connMode, network, null,
                isCredentialsFromApi);

        fe.setAccumulator(accumulator);
        postEvent(fe);
    }

    /**
     * Returns false when the payload has no credentials.
     */
    private boolean isCredentialsFromApi(InflightAuthState authState) {
        boolean isCredentialsFromApi = false;
        Credentials credentials = authState.getCredentials();
        if (credentials != null) {
            isCredentialsFromApi = credentials.isCredentialsFromAPI();
        }
        return isCredentialsFromApi;
    }

    @Override
    public void onEnter(){
        super.onEnter();
        // The receiver is subscribed before the activity is started, so it is in place before the
        // activity can report anything.
        this.captchaReceiver = new CaptchaResultReceiver();
        EventCenter.getInstance().subscribe(HumanVerifyEvent.class, captchaReceiver);
        InflightAuthState authState = (InflightAuthState)getPayload();
        WiFiNetwork network=(WiFiNetwork)authState.getNetwork();
        this.accessType = network.getAccessType();
        boolean isActivityAvailable;
        // launch the captcha activity if it can be resolved

        Intent captchaIntent = new Intent("com.renberen.captcha.action.LAUNCH");

        // resolveActivity returns null when no installed activity handles the action, which sends
        // entry straight to the failure path.
        ResolveInfo ri = appContext.getPackageManager().resolveActivity(captchaIntent, 0);

        isActivityAvailable = (ri != null);

        if (isActivityAvailable) {
            // After the resolution check, the intent is made explicit by binding it to
            // CaptchaActivity.
            captchaIntent.setClass(appContext, CaptchaActivity.class);
            captchaIntent.putExtra(CaptchaActivity.EXTRA_NETWORK_NAME, network.getSSID());

            CaptchaCallbackListener captchaResultListener = new CaptchaCallbackListener();
            captchaIntent.putExtra(CaptchaActivity.EXTRA_CAPTCHA_RESULT, captchaResultListener);
            captchaIntent.putExtra(CaptchaActivity.EXTRA_LOGGER, new RENBERENLogger());

            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
            // application context rather than from an activity.
            captchaIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            appContext.startActivity(captchaIntent);

        } else {
            Log.i(logTag, "captcha activity not present, aborting login");
            // abort the login
            EnumConnectionMode connMode = authState.getConnectionMode();
            broadcastConnectionEvent(EnumConnectionStatus.CAPTCHA_FAILED, network);
            // The receiver stays subscribed until onExit, even though no result will come.
            postLoginFailed(26006,connMode,network, isCredentialsFromApi(authState));
        }
    }

    @Override
    public void onExit(){
        super.onExit();
        EventCenter.getInstance().unsubscribe(this.captchaReceiver);
    }

    @Override
    public void onTimeout(){
        // Handled the same way as a TIMEOUT result: the same status broadcast and error code
        // 26007.
        super.onTimeout();
        Log.i(logTag,"Captcha Timeout occurred");
        //login failed

        InflightAuthState authState  = (InflightAuthState)getPayload();
        WiFiNetwork loginNetwork = (WiFiNetwork) authState.getNetwork();
        EnumConnectionMode connMode = authState.getConnectionMode();

        broadcastConnectionEvent(EnumConnectionStatus.CAPTCHA_TIMEOUT, loginNetwork);
        postLoginFailed(26007,
                connMode, loginNetwork, isCredentialsFromApi(authState));
    }

}

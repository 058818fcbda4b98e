/*
 * Carries a captcha callback result; it extends OMEvent rather than the state machine's
 * ConnectivityEvent.
 */
package com.sollevel.conn.events;

import com.sollevel.events.OMEvent;
import com.renberen.captcha.OnCaptchaResultCallback;

public class HumanVerifyEvent extends OMEvent {
    private OnCaptchaResultCallback.Result result;

    public HumanVerifyEvent(OnCaptchaResultCallback.Result result) {
        this.result = result;
    }

    public OnCaptchaResultCallback.Result getResult() {
        return result;
    }
}

/*
 * Event named "CloseCaptchaEvent" that carries the CaptchaState describing how the captcha ended.
 */
package com.sollevel.auth.gis.events;

import com.sollevel.auth.CaptchaNotification.CaptchaState;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * Event to close captcha 
 */
public class CloseCaptchaEvent extends StateMachineEvent {

    /**
     * Set once in the constructor and only read after that.
     */
    private final CaptchaState captchaState;

    public CloseCaptchaEvent(CaptchaState captchaState) {
        super("CloseCaptchaEvent");
        this.captchaState = captchaState;
    }

    /**
     * @return the captchaState
     */
    public CaptchaState getCaptchaState() {
        return captchaState;
    }

}

/*
 * Holds the captcha URL handed to a state machine state; it is set once at construction and then
 * only read.
 */
package com.sollevel.auth.gis.payload;

import com.sollevel.statemachine.Payload;

public class CaptchaPayload extends Payload
{
    private final String captchaURL;

    public CaptchaPayload(String captchaURL)
    {
        this.captchaURL = captchaURL;
    }

    public String getCaptchaURL()
    {
        return this.captchaURL;
    }
}

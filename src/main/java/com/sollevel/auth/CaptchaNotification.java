/*
 * Notification carrying a captcha step, one of the CaptchaState values, plus an optional captcha
 * URL set after construction; its constructor fixes the inherited response code at zero.
 */
package com.sollevel.auth;

public class CaptchaNotification extends AuthNotification {

    private CaptchaState captchaState;
    private String captchaUrl;

    public enum CaptchaState {
        DisplayCaptcha, CloseCaptcha, CloseCaptchaLoginFail, CaptchaSuccess, GatewayReject, Timeout
    }

    public CaptchaNotification(CaptchaState state) {
        super(0);
        this.captchaState = state;
    }

    public CaptchaState getCaptchaState() {
        return this.captchaState;
    }

    public String getCaptchaUrl() {
        return this.captchaUrl;
    }

    public void setCaptchaUrl(String url) {
        this.captchaUrl = url;
    }
}

package com.sollevel.auth.cg.events;

import com.sollevel.auth.cg.data.CGLoginRequest;
import com.sollevel.auth.gis.events.CaptchaLaunchEvt;
import com.sollevel.auth.gis.message.PreLoginMessage;

/**
 * class extends the CaptchaLaunchEvt class:
 *  it mainly sets the login request to CGLoginRequest
 */
public class CGCaptchaLaunchEvt extends CaptchaLaunchEvt {

   /**
    * Builds a captcha launch event that points at the pre-login URL and carries a CG login request
    * made from the same pre-login message.
    */
   public CGCaptchaLaunchEvt(PreLoginMessage preLogin) {
      super(preLogin.getPreLoginUrl());         // call the super CaptchaLaunchEvt constructor here
      // The inherited request field is replaced after the super call, so the CG request is the one
      // this event carries.
      payload = new CGLoginRequest(preLogin);     // set the login request to CGLoginRequest here
   }
}

package com.sollevel.auth.cg.events;

import com.sollevel.auth.cg.data.CGResultsRequest;
import com.sollevel.auth.gis.events.CaptchaPollEvt;
import com.sollevel.auth.gis.message.PreLoginMessage;

/**
 * class extends the CaptchaPollEvt class:
 *  it mainly sets the results request to CGResultsRequest
 */
public class CGCaptchaPollEvt extends CaptchaPollEvt {

   /**
    * Builds a captcha poll event tagged with its own class name that carries a CG results request
    * made from the pre-login message.
    */
   public CGCaptchaPollEvt(PreLoginMessage preLogin) {
      super("CGCaptchaPollEvt");                                   // call the super CaptchaPollEvt constructor here
      // Set after the super call so the CG results request replaces whatever the parent
      // constructor left in this field.
      payload = new CGResultsRequest(preLogin);                          // set the results request to CGResultsRequest here
   }
}

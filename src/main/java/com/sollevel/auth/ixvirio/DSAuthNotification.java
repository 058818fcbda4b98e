/*
 * Carries an auth response code, handed to AuthNotification, plus an optional message string that
 * stays null unless the two-argument constructor supplies one.
 */
package com.sollevel.auth.ixvirio;

import com.sollevel.auth.AuthNotification;

public class DSAuthNotification extends AuthNotification
{
   private String   tcMessage=null;

   public DSAuthNotification(int responseCode)
   {
      super(responseCode);
   }

   public DSAuthNotification(int responseCode, String tcMessage)
   {
      super(responseCode);
      this.tcMessage=tcMessage;
   }

   public String getTCMsg()
   {
      return tcMessage;
   }

}

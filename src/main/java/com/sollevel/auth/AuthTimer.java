/*
 * Runs a one-shot authentication timeout: start schedules a java.util.Timer task that logs and
 * notifies the listener after the configured seconds, and stop cancels it. Call stop before
 * starting again, because start replaces the timer reference without cancelling the previous one.
 */
package com.sollevel.auth;

import com.sollevel.jsonlog.connection.ConnectionLog;

import java.util.Timer;
import java.util.TimerTask;

public class AuthTimer
{
    private AuthTimeoutListener listener;
    private int timeoutSeconds = 0;
    private Timer timer;
    
    public AuthTimer(AuthTimeoutListener listener, int timeoutSecs)
    {
        this.listener = listener;
        this.timeoutSeconds = timeoutSecs;
    }
    
    public void start()
    {
        timer = new Timer();
        timer.schedule(
            new TimerTask()
            {
               @Override
               public void run()
               {
                   ConnectionLog.e("OM.AuthTimeout", "<Auth timeout signalled!!!>");
                   // Runs on the Timer's own background thread, not the caller's.
                   listener.onAuthTimeout();
               }
            }, 
            timeoutSeconds * 1000);
        ConnectionLog.i("OM.AuthTimeout", "<Authentication timeout started>");
    }
    
    public void stop()
    {
        if (timer == null)
        {
            ConnectionLog.i("OM.AuthTimeout", "<Authentication timeout stop ignored -timer not set>");
            return;
        }
        timer.cancel();
        // Clearing the reference makes a repeated stop log and return early.
        timer = null;
        ConnectionLog.i("OM.AuthTimeout", "<Authentication timeout stopped>");
    }
}

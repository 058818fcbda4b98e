/*
 * Tests session ids built from the client id and a counter, credentials read from saved
 * preferences, and reading JSESSIONID from a kept cookie string. The first test starts the
 * connection engine, marks the app activated, and broadcasts that the client id has arrived. It
 * waits until the current session id contains the client id before incrementing it.
 */
package com.sollevel.conn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.sollevel.auth.AuthRecord;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.IpassNwRecord;
import com.sollevel.data.UserPreferences;
import com.sollevel.util.JsessionIdUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionIdTest {

    @Test
    public void sessionIdsCarryClientIdAndCounterAndCredentialsComeFromPreferences() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final ConnectionManagerSM cm = ConnTestSupport.startEngine(context);
        ApplicationPrefs.getInstance(context).setActivatedState(2);

        // the dialer id arrives: the session id is rebuilt with it
        ApplicationPrefs.setClientID(context, "K7Q2");
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.iPass.OpenMobile.ClientIDReceived"));
        // A session id is a two-character prefix followed by the client id and then the counter:
        // 0U with K7Q2 gives 0UK7Q2.
        assertTrue(ConnTestSupport.await(() -> cm.getCurrentSessionId().startsWith("0UK7Q2")));
        String counter = cm.getDialerCounter();

        // each new session advances the three-digit counter; the record's mode picks the prefix
        String plain = cm.incrementSessionId(null);
        assertEquals("0UK7Q2", plain.substring(0, 6));
        // The counters are compared as strings, which orders them by number only while both have
        // the same count of digits.
        assertTrue(plain.substring(6).compareTo(counter) > 0);
        // A record with a static password gives the prefix 0Q. A dynamic-password record passed to
        // incrementBaseSessionId gives 0D.
        assertEquals("0QK7Q2", cm.incrementSessionId(
                new AuthRecord(false, false, "", IpassNwRecord.EnumNwPasswordMode.Static)).substring(0, 6));
        assertEquals("0DK7Q2", cm.incrementBaseSessionId(
                new AuthRecord(false, true, "", IpassNwRecord.EnumNwPasswordMode.DynPwd)).substring(0, 6));
        // Incrementing the base id also makes it the current id.
        assertEquals(cm.getBaseSessionId(), cm.getCurrentSessionId());
        assertEquals("K7Q2", cm.getDialerId());

        // credentials for a login come from the user's saved preferences
        UserPreferences prefs = UserPreferences.getInstance(context);
        prefs.setCredentials("pre", "alice", "example.org", true);
        // The network's details play no part here; the user name and domain come from the
        // preferences set just above.
        Credentials creds = cm.getCredentials(new WiFiNetwork("Cafe", "", "[ESS]", -50, 2412, "Open"));
        assertEquals("alice", creds.getUsername());
        assertEquals("example.org", creds.getDomain());
    }

    @Test
    public void jsessionIdIsReadFromTheKeptCookieEachTime() {
        JsessionIdUtil.setCookieString("JSESSIONID=ab12; Path=/");
        assertEquals("ab12", JsessionIdUtil.getJsessionId());
        // A second read returns the same value, so reading does not use up the kept cookie.
        assertEquals("ab12", JsessionIdUtil.getJsessionId());
    }
}

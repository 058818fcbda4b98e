/*
 * Checks how CMPolicyManager reads GlobalCMPolicy.xml from the profile path: per-network login
 * timeouts, TLS protocol lists, the SSL error policy and login error retries. initializeWith
 * writes the given policy elements inside a CMPolicy root and then initializes the singleton from
 * that file. Because getInstance returns one shared manager, each test re-initializes it from its
 * own file. The update test rewrites the file and calls reinit on the same instance.
 */
package com.sollevel.cmpolicy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sollevel.data.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import app.event.EventCenter;

@RunWith(RobolectricTestRunner.class)
public class CMPolicyManagerTest {

    @Test
    public void profilePolicyGivesPerNetworkLoginTimeoutsAndTlsProtocolsOverTheDefaults() throws Exception {
        // Cafe overrides the auth-post-cred default of 60 with 90. Its Protocols list also holds
        // an empty value, and Station is listed with no Protocols at all.
        CMPolicyManager policies = initializeWith("<TimeoutPolicy><Timeout type=\"auth-post-cred\" default=\"60\">"
                + "<Network ssid=\"Cafe\" timeout=\"90\"/></Timeout></TimeoutPolicy>"
                + "<HTTPSSecurityPolicy><Network ssid=\"Cafe\"><Protocols><Protocol value=\"TLSv1.2\"/>"
                + "<Protocol value=\"\"/></Protocols></Network><Network ssid=\"Station\"></Network>"
                + "</HTTPSSecurityPolicy>");

        // what LoggingInState hands the authenticator for a login
        assertEquals(90, policies.getTimeout("Cafe", TimeoutPolicy.Type.AUTH_POST_CRED).getDefaultTimeout());
        // A network with no Network entry falls back to the Timeout's default.
        assertEquals(60, policies.getTimeout("Airport", TimeoutPolicy.Type.AUTH_POST_CRED).getDefaultTimeout());
        // The policy has no am-i-on Timeout, so there is nothing to return.
        assertNull(policies.getTimeout("Cafe", TimeoutPolicy.Type.AM_I_ON));
        // The empty Protocol value is dropped, leaving only TLSv1.2.
        assertArrayEquals(new String[] { "TLSv1.2" }, policies.getTLSProtocols("Cafe"));
        assertNull(policies.getTLSProtocols("Airport"));
        // a network listed without Protocols gets none, not the list of the network before it
        assertNull(policies.getTLSProtocols("Station"));
    }

    @Test
    public void aProfileUpdateReloadsTheSslErrorPolicy() throws Exception {
        // With ignore set to Yes, Cafe's untrusted error is to be processed.
        CMPolicyManager policies = initializeWith(sslPolicy("Yes"));
        assertTrue(policies.shouldProcessError("Cafe", SslErrorPolicy.Type.UNTRUSTED));

        // the updated profile no longer ignores the error
        writePolicy(sslPolicy("No"));
        // reinit re-reads the rewritten file into the same singleton, and the answer for the same
        // error changes.
        policies.reinit();
        assertFalse(policies.shouldProcessError("Cafe", SslErrorPolicy.Type.UNTRUSTED));
    }

    private static String sslPolicy(String ignore) {
        return "<SslErrorPolicy><SslError ssid=\"Cafe\" error=\"untrusted\" ignore=\"" + ignore + "\"/></SslErrorPolicy>";
    }

    @Test
    public void everyRetryOfANetworkLoginErrorPolicyAsksForAmIOn() throws Exception {
        // Cafe has two Retry elements, each naming one error code, so both must be kept rather
        // than only the first.
        CMPolicyManager policies = initializeWith("<LoginErrorPolicy><Networks>"
                + "<Network ssid=\"Cafe\"><Retry type=\"am-i-on\"><Error>17001</Error></Retry>"
                + "<Retry type=\"am-i-on\"><Error>17002</Error></Retry></Network>"
                + "</Networks></LoginErrorPolicy>");

        // what LoggingInState asks after a failed login
        assertTrue(policies.isAmIonRequired("Cafe", 17001));
        assertTrue(policies.isAmIonRequired("Cafe", 17002));
        // A network missing from the policy never requires the check.
        assertFalse(policies.isAmIonRequired("Airport", 17001));
    }

    /** Writes the profile's GlobalCMPolicy.xml with these policies and initializes the manager from it. */
    private static CMPolicyManager initializeWith(String policies) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Config is created with the context before writePolicy asks it for the profile path.
        EventCenter.getInstance().initialize(context);
        Config.getInstance(context);
        writePolicy(policies);
        CMPolicyManager manager = CMPolicyManager.getInstance();
        // The manager reads the file written just before, so the policy must be on disk before
        // this call.
        manager.initialize(context, null);
        return manager;
    }

    private static void writePolicy(String policies) throws Exception {
        File policy = new File(Config.getProfilePath(), "GlobalCMPolicy.xml");
        // The profile directory may not exist yet in a fresh test environment.
        policy.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(policy)) {
            // Each test passes only the policy elements. This adds the XML declaration and the
            // CMPolicy root, encoded as UTF-8 to match the declaration.
            out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<CMPolicy>" + policies + "</CMPolicy>\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
    }
}

package com.sollevel.conn.amion;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.sollevel.conn.ConnTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.WisprPortalServer;

@RunWith(RobolectricTestRunner.class)
public class TestAmIOnTest {

    /**
     * Runs one check and waits up to 20 seconds for its callback. A timeout returns null, which
     * then fails the caller's assertEquals.
     */
    private static TestAmIOn.INTERNET_STATUS check(Context context) throws Exception {
        // The queue holds one result, so a second callback from the same check would make add
        // throw.
        final BlockingQueue<TestAmIOn.INTERNET_STATUS> result = new ArrayBlockingQueue<TestAmIOn.INTERNET_STATUS>(1);
        TestAmIOn test = new TestAmIOn();
        test.registerCallback(new TestAmIOn.TestAmIOnCallback() {
            @Override
            public void onTestAmIOnCallback(TestAmIOn.INTERNET_STATUS status, int id) {
                result.add(status);
            }
        });
        test.testConnection(context, 7, 5);
        return result.poll(20, TimeUnit.SECONDS);
    }

    @Test
    public void walledGardenUntilPortalLoginThenConnectedAndDisconnectedWhenUnreachable() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WisprPortalServer server = new WisprPortalServer("guest", "secret", "hotspot-online",
                WisprPortalServer.Captcha.NONE, null);
        server.start();
        try {
            ConnTestSupport.useAmIOnUrl(context, server.checkUrl(), "hotspot-online");
            // the hotspot gateway in front of the check page redirects
            assertEquals(TestAmIOn.INTERNET_STATUS.WALLED_GARDEN, check(context));

            // Posts the credentials the server was built with, as a browser would, so the gateway
            // stops redirecting later checks.
            HttpURLConnection login = (HttpURLConnection) new URL(server.baseUrl() + "/login").openConnection();
            login.setDoOutput(true);
            try (OutputStream out = login.getOutputStream()) {
                out.write("UserName=guest&Password=secret".getBytes(StandardCharsets.UTF_8));
            }
            assertEquals(200, login.getResponseCode());
            assertEquals(TestAmIOn.INTERNET_STATUS.CONNECTED, check(context));
        } finally {
            server.stop();
        }
        // This check runs after the server is stopped, so the check URL is unreachable and the
        // result must be DISCONNECTED.
        assertEquals(TestAmIOn.INTERNET_STATUS.DISCONNECTED, check(context));
    }
}

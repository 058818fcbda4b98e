/*
 * Exercises the three HTTP clients built by HttpClientFactory against a local WISPr portal server
 * that each test starts before it runs and stops afterwards. The Apache client answers only
 * through callbacks, so a helper drives the Robolectric main looper until one response arrives.
 * The URLConnection and service clients are called synchronously or with a listener. Portal state
 * carries across steps within a test: the successful login in the second test is what makes its
 * later check request come back online.
 */
package com.sollevel.net.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import app.net.OMHttpClient;
import standin.WisprPortalServer;

/** The three HTTP clients the authenticators use, against the WISPr portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HttpClientsTest {

    /**
     * Built fresh for each test with one account (gina@standin / secret) and no captcha, so state
     * from one test never reaches the next.
     */
    private WisprPortalServer portal;

    @Before
    public void setUp() {
        portal = new WisprPortalServer("gina@standin", "secret", "online", WisprPortalServer.Captcha.NONE, null);
        portal.start();
    }

    @After
    public void tearDown() {
        portal.stop();
    }

    /** Sends one request with the Apache client and waits for its handler's answer (code; body or error). */
    private static HttpResponse apache(OMHttpClient client, String url, int method, String post) throws Exception {
        // Capacity one, because the handler fires once; success and error both land in the same
        // queue, so the caller reads the code, body or throwable alike.
        final BlockingQueue<HttpResponse> result = new ArrayBlockingQueue<HttpResponse>(1);
        client.sendHttpRequest(url, method, post, new AsyncResponseHandler() {
            @Override
            public void onSuccess(HttpResponse response) {
                result.add(response);
            }

            @Override
            public void onError(HttpResponse response) {
                result.add(response);
            }
        });
        // Advances the Robolectric main looper in 20 ms steps and also sleeps, giving the client's
        // work time to finish, for up to 30 seconds; if no handler ran by then, poll returns null.
        long end = System.currentTimeMillis() + 30000L;
        while (result.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        return result.poll();
    }

    @Test
    public void apacheClientLeavesRedirectsToTheCallerPostsFormsAndTimesOut() throws Exception {
        // Method 0 with no body against the check URL: the Apache client hands back the 302
        // itself, with a Location header pointing at /portal.
        HttpResponse redirect = apache(new HttpClientFactory().getApacheInstance("test"), portal.checkUrl(), 0, null);
        assertEquals(302, redirect.getResponseCode());
        assertEquals(portal.baseUrl() + "/portal", redirect.getHeaderFields().get("Location").get(0));

        // A wrong password still gets HTTP 200; the refusal shows only as ResponseCode 100 inside
        // the XML body.
        HttpResponse refused = apache(new HttpClientFactory().getApacheInstance("test"), portal.baseUrl() + "/login", 1,
                "UserName=gina%40standin&Password=wrong");
        assertEquals(200, refused.getResponseCode());
        assertTrue(refused.getResponseBody().contains("<ResponseCode>100</ResponseCode>"));

        // The portal now holds the login answer for 2000 ms while the client waits only 300 ms for
        // a read, so the request times out and the helper yields code -3 with the exception
        // attached.
        portal.setLoginDelayMs(2000);
        OMHttpClient slow = new HttpClientFactory().getApacheInstance("test");
        slow.setReadTimeout(300);
        HttpResponse timedOut = apache(slow, portal.baseUrl() + "/login", 1, "UserName=gina%40standin&Password=secret");
        assertEquals(-3, timedOut.getResponseCode());
        assertNotNull(timedOut.getThrowable());
    }

    @Test
    public void okHttpAndUrlConnectionClientsFollowRedirectsAndReportUnreachableHosts() throws Exception {
        // With redirects followed, the check's 302 leads on to /portal, whose page carries
        // MessageType 100.
        AsyncHttpClient following = new HttpClientFactory().getURLConnectionInstance();
        following.setFollowHttpRedirects(true);
        HttpResponse portalPage = following.get(portal.checkUrl(), null);
        // the status of the last hop (/portal), not the check's 302
        assertEquals(200, portalPage.getResponseCode());
        assertTrue(portalPage.getResponseBody().contains("<MessageType>100</MessageType>"));

        ServiceHttpClient.Builder builder = HttpClientFactory.getIpassHttpClientBuilder();
        builder.setFollowRedirects(true);
        // The right password with redirects followed yields the final page, whose body carries
        // ResponseCode 50.
        HttpResponse page = builder.createIpassHttpClient().postSync(7, portal.baseUrl() + "/login",
                "UserName=gina%40standin&Password=secret", "application/x-www-form-urlencoded", "test", null);
        assertEquals(200, page.getResponseCode());
        assertTrue(page.getResponseBody().contains("<ResponseCode>50</ResponseCode>"));

        final BlockingQueue<HttpResponse> result = new ArrayBlockingQueue<HttpResponse>(1);
        // getAsync reports through a single listener call, so a one-slot queue polled for up to 30
        // seconds waits for it.
        builder.createIpassHttpClient().getAsync(portal.checkUrl(), "test", new HttpResponseListener() {
            @Override
            public void onResponse(HttpResponse response) {
                result.add(response);
            }
        });
        HttpResponse check = result.poll(30, java.util.concurrent.TimeUnit.SECONDS);
        // the portal opened with the login above
        assertEquals(200, check.getResponseCode());
        assertTrue(check.getResponseBody().contains("online"));

        // The portal is stopped before the request, so the host is unreachable; the client returns
        // a response with a negative code and the exception rather than throwing.
        AsyncHttpClient plain = new HttpClientFactory().getURLConnectionInstance();
        portal.stop();
        HttpResponse down = plain.get(portal.checkUrl(), null);
        assertNotNull(down.getThrowable());
        assertTrue(down.getResponseCode() < 0);
    }
}

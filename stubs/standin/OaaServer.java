/*
 * Stand-in for the open access authentication (OAA) server (the profile's OAAServer, @OAA_SERVER),
 * on 127.0.0.1. It is given one account's ACA credentials (user@domain, auth token, secret) and
 * answers the client's JSON posts with {"status", "message"}:
 * <ul>
 * <li>POST /oaa/start (sessionid, ssid, bssid, authtype, localtime, username: the NAI, password):
 * "accept", and the session is started, when the NAI is the account's user@domain and the
 * password is the dynamic one that the device derives from the token and secret with the dialer id
 * and counter that the session id carries (2-character prefix, dialer id, 3-character counter; as
 * stubs/native/dyncred-jni.c does), else "reject";</li>
 * <li>POST /oaa/stop (sessionid, sessionlength, bytesRx, bytesTx, ...): "accept" for a session it
 * started, keeping the length and byte counts the stop reports, else "reject".</li>
 * </ul>
 * While setFailing(true), every request gets a 500 (server error).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class OaaServer extends LocalHttpServer {

    private final String user;
    private final String authToken;
    private final String secret;
    private final Set<String> started = Collections.synchronizedSet(new HashSet<String>());
    private final Map<String, long[]> stops = Collections.synchronizedMap(new HashMap<String, long[]>());
    private volatile boolean failing;

    public OaaServer(String user, String authToken, String secret) {
        this.user = user;
        this.authToken = authToken;
        this.secret = secret;
        route("/oaa/start", new Handler() {
            public void handle(HttpExchange exchange) throws Exception {
                JSONObject request = request(exchange);
                if (request != null) {
                    String session = request.getString("sessionid");
                    int end = session.length() - 3;
                    boolean accepted = end >= 2 && OaaServer.this.user.equals(request.optString("username"))
                            && ActivationServicesServer.dynamicPassword(OaaServer.this.authToken, OaaServer.this.secret, session.substring(end),
                                    session.substring(2, end)).equals(request.optString("password"));
                    if (accepted) {
                        started.add(session);
                    }
                    answer(exchange, accepted, accepted ? "session started" : "credentials refused");
                }
            }
        });
        route("/oaa/stop", new Handler() {
            public void handle(HttpExchange exchange) throws Exception {
                JSONObject request = request(exchange);
                if (request != null) {
                    String session = request.getString("sessionid");
                    boolean known = started.contains(session);
                    if (known) {
                        stops.put(session, new long[] {request.getLong("sessionlength"), request.getLong("bytesRx"), request.getLong("bytesTx")});
                    }
                    answer(exchange, known, known ? "session stopped" : "unknown session");
                }
            }
        });
        start();
    }

    /** While failing, every request gets a 500. */
    public void setFailing(boolean failing) {
        this.failing = failing;
    }

    /** Whether the start of sessionId was accepted. */
    public boolean isStarted(String sessionId) {
        return started.contains(sessionId);
    }

    /** The accepted stop of sessionId as {length (s), bytes received, bytes sent}, or null. */
    public long[] getStop(String sessionId) {
        return stops.get(sessionId);
    }

    /** The posted JSON, or null once a 500 went out while failing. */
    private JSONObject request(HttpExchange exchange) throws Exception {
        if (failing) {
            send(exchange, 500, "application/json", "{\"status\":\"error\",\"message\":\"server error\"}");
            return null;
        }
        return new JSONObject(new String(readBody(exchange), "UTF-8"));
    }

    private static void answer(HttpExchange exchange, boolean accept, String message) throws Exception {
        send(exchange, 200, "application/json", new JSONObject().put("status", accept ? "accept" : "reject")
                .put("message", message).toString());
    }
}

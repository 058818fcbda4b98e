/*
 * Stand-in for an in-flight portal's device activation API (JSON over HTTP), on 127.0.0.1:
 * <ul>
 * <li>POST /activate, body {"Uid":..,"Pwd":..}: for the account it was given, starts an activation
 * and answers {"TransactionID":..}; an account already activated gets ErrorCode 5500, any other
 * ErrorCode 5001 (invalid credentials);</li>
 * <li>GET /state/{id}: {"ProductDetail":..,"ActivationState":..}, "pending" for the first polls
 * (as many as it was told), then "active"; an unknown id gets ErrorCode 5004.</li>
 * </ul>
 * Requests without the X-IPASS-APPLICATION-ID header are refused with 401.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class DeviceActivationServer extends LocalHttpServer {

    private final String user;
    private final String password;
    private final int pendingPolls;
    private final Map<String, AtomicInteger> transactions = new ConcurrentHashMap<String, AtomicInteger>();
    private final AtomicInteger nextId = new AtomicInteger(42);
    private volatile boolean activated;

    public DeviceActivationServer(String user, String password, int pendingPolls) {
        this.user = user;
        this.password = password;
        this.pendingPolls = pendingPolls;
        route("/activate", new Handler() {
            @Override
            public void handle(HttpExchange exchange) throws Exception {
                if (!authorized(exchange)) {
                    return;
                }
                JSONObject body = new JSONObject(new String(readBody(exchange), "UTF-8"));
                JSONObject reply = new JSONObject();
                if (!DeviceActivationServer.this.user.equals(body.optString("Uid"))
                        || !DeviceActivationServer.this.password.equals(body.optString("Pwd"))) {
                    reply.put("ErrorCode", "5001").put("ErrorMessage", "Invalid credentials");
                } else if (activated) {
                    reply.put("ErrorCode", "5500").put("ErrorMessage", "Device already activated");
                } else {
                    String id = String.valueOf(nextId.getAndIncrement());
                    transactions.put(id, new AtomicInteger(DeviceActivationServer.this.pendingPolls));
                    reply.put("TransactionID", id);
                }
                send(exchange, 200, "application/json", reply.toString());
            }
        });
        route("/state/", new Handler() {
            @Override
            public void handle(HttpExchange exchange) throws Exception {
                if (!authorized(exchange)) {
                    return;
                }
                String id = exchange.getRequestURI().getPath().substring("/state/".length());
                AtomicInteger left = transactions.get(id);
                JSONObject reply = new JSONObject();
                if (left == null) {
                    reply.put("ErrorCode", "5004").put("ErrorMessage", "Unknown transaction");
                } else {
                    boolean pending = left.getAndDecrement() > 0;
                    if (!pending) {
                        activated = true;
                    }
                    reply.put("ProductDetail", "Inflight pass").put("ActivationState", pending ? "pending" : "active");
                }
                send(exchange, 200, "application/json", reply.toString());
            }
        });
    }

    public boolean isActivated() {
        return activated;
    }

    private static boolean authorized(HttpExchange exchange) throws java.io.IOException {
        if (exchange.getRequestHeaders().getFirst("X-IPASS-APPLICATION-ID") == null) {
            send(exchange, 401, "text/plain", "no application id");
            return false;
        }
        return true;
    }
}

/*
 * Stand-in for the account API the login screens call (de.pelrenor.hotspotflat.network.ApiService),
 * on 127.0.0.1. It keeps accounts (email, password, iPass key) and answers:
 * <ul>
 * <li>POST /login (form email, password): the profile in {statusId, message, code, result} when the
 * password matches, else 401 with an error body {code, message};</li>
 * <li>POST /autologin (form userReferenceKey): the profile of the account the emailed login link
 * was issued for; a link works once, an unknown or used one gets 401.</li>
 * </ul>
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AccountApiServer extends LocalHttpServer {

    private static final Gson GSON = new Gson();

    private final Map<String, String[]> accounts = new HashMap<String, String[]>();
    private final Map<String, String> loginLinks = new HashMap<String, String>();

    public AccountApiServer() {
        route("/login", new Handler() {
            @Override
            public void handle(HttpExchange exchange) throws Exception {
                Map<String, String> form = params(new String(readBody(exchange), StandardCharsets.UTF_8));
                String email = form.get("email");
                String[] account;
                synchronized (AccountApiServer.this) {
                    account = email == null ? null : accounts.get(email);
                }
                if (account == null || !account[0].equals(form.get("password"))) {
                    sendError(exchange, 401, "Wrong email or password");
                    return;
                }
                sendProfile(exchange, email, account[1]);
            }
        });
        route("/autologin", new Handler() {
            @Override
            public void handle(HttpExchange exchange) throws Exception {
                Map<String, String> form = params(new String(readBody(exchange), StandardCharsets.UTF_8));
                String email;
                synchronized (AccountApiServer.this) {
                    email = loginLinks.remove(String.valueOf(form.get("userReferenceKey")));
                }
                if (email == null) {
                    sendError(exchange, 401, "This login link is not valid any more");
                    return;
                }
                sendProfile(exchange, email, accounts.get(email)[1]);
            }
        });
    }

    public synchronized void addAccount(String email, String password, String ipassKey) {
        accounts.put(email, new String[]{password, ipassKey});
    }

    /** Issues the key of an emailed login link for an account. */
    public synchronized String issueLoginLink(String email) {
        String key = UUID.randomUUID().toString();
        loginLinks.put(key, email);
        return key;
    }

    private void sendProfile(HttpExchange exchange, String email, String ipassKey) throws java.io.IOException {
        JsonObject profile = new JsonObject();
        profile.addProperty("email", email);
        profile.addProperty("ipassKeyEmail", ipassKey);
        JsonObject reply = new JsonObject();
        reply.addProperty("statusId", 1);
        reply.addProperty("message", "OK");
        reply.addProperty("code", 200);
        reply.add("result", profile);
        send(exchange, 200, "application/json", GSON.toJson(reply));
    }

    private static void sendError(HttpExchange exchange, int status, String message) throws java.io.IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", status);
        error.addProperty("message", message);
        send(exchange, status, "application/json", GSON.toJson(error));
    }
}

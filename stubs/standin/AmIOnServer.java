package standin;

import com.sun.net.httpserver.HttpExchange;

/**
 * Stand-in for the internet-check ("AmIOn") page and a captive portal in front of it, on
 * 127.0.0.1. GET /amion serves a page that holds the marker text the client looks for; while the
 * portal is closed it answers with a 302 to /portal instead, as a hotspot gateway does, and
 * /portal serves the login page. POST /portal/login (form user, password) opens the portal when the
 * credentials match the account it was given.
 */
public class AmIOnServer extends LocalHttpServer {

    private final String marker;
    private final String user;
    private final String password;
    private volatile boolean open;
    private volatile int checks;

    /** A server whose portal is open or closed, for the given account. */
    public AmIOnServer(String marker, boolean open, String user, String password) {
        this.marker = marker;
        this.open = open;
        this.user = user;
        this.password = password;
        route("/amion", new Handler() {
            @Override
            public void handle(HttpExchange exchange) throws Exception {
                checks++;
                if (AmIOnServer.this.open) {
                    send(exchange, 200, "text/html", "<html><body>" + AmIOnServer.this.marker + "</body></html>");
                } else {
                    exchange.getResponseHeaders().set("Location", baseUrl() + "/portal");
                    send(exchange, 302, "text/html", "");
                }
            }
        });
        route("/portal", new Handler() {
            @Override
            public void handle(HttpExchange exchange) throws Exception {
                if ("POST".equals(exchange.getRequestMethod()) && exchange.getRequestURI().getPath().endsWith("/login")) {
                    java.util.Map<String, String> form = params(new String(readBody(exchange), "UTF-8"));
                    boolean ok = AmIOnServer.this.user.equals(form.get("user"))
                            && AmIOnServer.this.password.equals(form.get("password"));
                    if (ok) {
                        AmIOnServer.this.open = true;
                    }
                    send(exchange, ok ? 200 : 401, "text/plain", ok ? "logged in" : "denied");
                } else {
                    send(exchange, 200, "text/html", "<html><body><form method=\"post\" action=\"/portal/login\">"
                            + "<input name=\"user\"/><input name=\"password\"/></form></body></html>");
                }
            }
        });
    }

    /** The URL of the check page. */
    public String checkUrl() {
        return baseUrl() + "/amion";
    }

    public boolean isOpen() {
        return open;
    }

    /** How many check requests reached the server. */
    public int checks() {
        return checks;
    }
}

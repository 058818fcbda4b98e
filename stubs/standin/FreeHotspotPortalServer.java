/*
 * Stand-in for a free hotspot's captive portal without WISPr (a click-through page), on
 * 127.0.0.1. Until a device accepts the terms, GET /amion (the internet check) answers a 302 to
 * /landing, the portal's page with its title and an accept link; GET /accept?terms=yes opens the
 * portal and answers "You are now connected"; any other query is refused (400). Once open, /amion
 * serves the page with the marker the client looks for, until endAccess closes the portal again.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

public class FreeHotspotPortalServer extends LocalHttpServer {

    private final String title;
    private final String marker;
    private volatile boolean open;

    public FreeHotspotPortalServer(String title, String marker) {
        this.title = title;
        this.marker = marker;
        route("/amion", new Handler() {
            @Override
            public void handle(HttpExchange exchange) throws Exception {
                if (open) {
                    send(exchange, 200, "text/html", "<html><body>" + FreeHotspotPortalServer.this.marker + "</body></html>");
                } else {
                    exchange.getResponseHeaders().set("Location", baseUrl() + "/landing");
                    send(exchange, 302, "text/html", "");
                }
            }
        });
        route("/landing", new Handler() {
            @Override
            public void handle(HttpExchange exchange) throws Exception {
                send(exchange, 200, "text/html", "<html><head><title>" + FreeHotspotPortalServer.this.title
                        + "</title></head><body><h1>" + FreeHotspotPortalServer.this.title + "</h1>"
                        + "<form action=\"/accept\"><input type=\"checkbox\" name=\"terms\" value=\"yes\"/>"
                        + "<input type=\"submit\" value=\"Connect\"/></form></body></html>");
            }
        });
        route("/accept", new Handler() {
            @Override
            public void handle(HttpExchange exchange) throws Exception {
                if ("yes".equals(query(exchange).get("terms"))) {
                    open = true;
                    send(exchange, 200, "text/html", "<html><body>You are now connected</body></html>");
                } else {
                    send(exchange, 400, "text/html", "<html><body>Please accept the terms</body></html>");
                }
            }
        });
    }

    public String checkUrl() {
        return baseUrl() + "/amion";
    }

    public boolean isOpen() {
        return open;
    }

    /** Ends the access that the accepted terms gave (as a portal's time limit does). */
    public void endAccess() {
        open = false;
    }
}

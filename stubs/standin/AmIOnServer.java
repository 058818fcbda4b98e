/*
 * Stand-in for the internet-check ("AmIOn") page on the open internet, on 127.0.0.1: GET /amion
 * serves a page that holds the marker text the client looks for, and counts the checks. A captive
 * portal in front of such a page is WisprPortalServer.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

public class AmIOnServer extends LocalHttpServer {

    private volatile int checks;

    public AmIOnServer(final String marker) {
        route("/amion", new Handler() {
            @Override
            public void handle(HttpExchange exchange) throws Exception {
                checks++;
                send(exchange, 200, "text/html", "<html><body>" + marker + "</body></html>");
            }
        });
    }

    /** The URL of the check page. */
    public String checkUrl() {
        return baseUrl() + "/amion";
    }

    /** How many check requests reached the server. */
    public int checks() {
        return checks;
    }
}

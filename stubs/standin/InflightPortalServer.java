/*
 * Stand-in for an aircraft's onboard Wi-Fi portal, on 127.0.0.1. It holds one flight (airline,
 * flight number, tail number, origin and destination) and whether the internet service is up,
 * and answers the client's JSON status APIs from that state, in the two forms the client reads:
 * <ul>
 * <li>/a/status (service status), /a/arch (architecture check) and /a/flight
 * (GogoInflightService);</li>
 * <li>/b/portal (portal health), /b/internet (connection state) and /b/flight
 * (UnitedInflightChecker).</li>
 * </ul>
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

public class InflightPortalServer extends LocalHttpServer {

    private final String airlineCode;
    private final String flightNumber;
    private final String tailNumber;
    private final String origin;
    private final String destination;
    private volatile boolean serviceUp = true;
    private final int retryAfterSeconds;

    public InflightPortalServer(String airlineCode, String flightNumber, String tailNumber,
            String origin, String destination, int retryAfterSeconds) {
        this.airlineCode = airlineCode;
        this.flightNumber = flightNumber;
        this.tailNumber = tailNumber;
        this.origin = origin;
        this.destination = destination;
        this.retryAfterSeconds = retryAfterSeconds;
        route("/a/status", new Handler() {
            @Override
            public void handle(HttpExchange exchange) throws Exception {
                send(exchange, 200, "application/json", "{\"Response\":{\"serviceStatus\":{\"serviceStatus\":"
                        + serviceUp + "},\"statusCode\":200}}");
            }
        });
        route("/a/arch", new Handler() {
            @Override
            public void handle(HttpExchange exchange) throws Exception {
                send(exchange, 200, "application/json", "{\"statusMsg\":\"success\",\"statusCode\":200}");
            }
        });
        route("/a/flight", new Handler() {
            @Override
            public void handle(HttpExchange exchange) throws Exception {
                send(exchange, 200, "application/json", "{\"Response\":{\"serviceInfo\":{\"service\":\""
                        + (serviceUp ? "Internet" : "None") + "\"},\"flightInfo\":{\"airlineCode\":\""
                        + InflightPortalServer.this.airlineCode + "\",\"airlineCodeIata\":\""
                        + InflightPortalServer.this.airlineCode + "\",\"tailNumber\":\""
                        + InflightPortalServer.this.tailNumber + "\",\"flightNumberInfo\":\""
                        + InflightPortalServer.this.flightNumber + "\"}}}");
            }
        });
        route("/b/portal", new Handler() {
            @Override
            public void handle(HttpExchange exchange) throws Exception {
                send(exchange, 200, "application/json", "{\"PortalStatus\":\"available\"}");
            }
        });
        route("/b/internet", new Handler() {
            @Override
            public void handle(HttpExchange exchange) throws Exception {
                send(exchange, 200, "application/json", "{\"ConnectionState\":\""
                        + (serviceUp ? "available" : "unavailable") + "\",\"RetryAfterSeconds\":\""
                        + InflightPortalServer.this.retryAfterSeconds + "\"}");
            }
        });
        route("/b/flight", new Handler() {
            @Override
            public void handle(HttpExchange exchange) throws Exception {
                send(exchange, 200, "application/json", "{\"FlightGUID\":\""
                        + InflightPortalServer.this.airlineCode + InflightPortalServer.this.flightNumber
                        + "-" + InflightPortalServer.this.origin + "\",\"FlightNumber\":\""
                        + InflightPortalServer.this.flightNumber + "\",\"NoseNumber\":\""
                        + InflightPortalServer.this.tailNumber + "\",\"OriginIATA\":\""
                        + InflightPortalServer.this.origin + "\",\"ArrivalIATA\":\""
                        + InflightPortalServer.this.destination + "\",\"IsSynthetic\":false}");
            }
        });
    }

    public void setServiceUp(boolean up) {
        serviceUp = up;
    }
}

/*
 * Stand-in for the log service, on 127.0.0.1. POST /ticket (with an x-api-key header and the
 * JSON description of a log) opens a ticket and answers 201 with where to put the file; PUT
 * /upload/TICKET stores the file under its ticket. Requests without a key get 401, files for an
 * unknown ticket 404, files above the size limit 413 (all with the service's JSON error body).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class LogUploadServer extends LocalHttpServer {

    public static final long MAX_FILE_SIZE = 10 * 1024 * 1024;

    private final Map<String, String> tickets = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    private final Map<String, byte[]> uploads = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>());

    public LogUploadServer() {
        route("/ticket", new Handler() {
            public void handle(HttpExchange exchange) throws Exception {
                ticket(exchange);
            }
        });
        route("/upload/", new Handler() {
            public void handle(HttpExchange exchange) throws Exception {
                upload(exchange);
            }
        });
        start();
    }

    /** The description sent with each ticket, by ticket id. */
    public Map<String, String> getTickets() {
        return tickets;
    }

    /** The files stored, by ticket id. */
    public Map<String, byte[]> getUploads() {
        return uploads;
    }

    private void ticket(HttpExchange exchange) throws Exception {
        String body = new String(readBody(exchange), "UTF-8");
        String key = exchange.getRequestHeaders().getFirst("x-api-key");
        if (!"POST".equals(exchange.getRequestMethod())) {
            error(exchange, 404, "NOT_FOUND", "no such resource");
        } else if (key == null || key.isEmpty()) {
            error(exchange, 401, "UNAUTHORIZED", "missing api key");
        } else if (!body.trim().startsWith("{")) {
            error(exchange, 400, "BAD_REQUEST", "a JSON description is required");
        } else {
            String ticketId = UUID.randomUUID().toString();
            tickets.put(ticketId, body);
            long now = System.currentTimeMillis();
            send(exchange, 201, "application/json", "{\"ticketId\":\"" + ticketId + "\",\"createdAt\":\"" + now
                    + "\",\"fileUpload\":{\"scheme\":\"http\",\"url\":\"" + baseUrl() + "/upload/" + ticketId
                    + "\",\"maxFileSize\":" + MAX_FILE_SIZE + ",\"expires\":" + (now + 3600000L)
                    + ",\"config\":{\"method\":\"PUT\",\"headers\":{\"content-type\":\"application/zip\"}}}}");
        }
    }

    private void upload(HttpExchange exchange) throws Exception {
        String ticketId = exchange.getRequestURI().getPath().substring("/upload/".length());
        byte[] body = readBody(exchange);
        if (!"PUT".equals(exchange.getRequestMethod()) && !"POST".equals(exchange.getRequestMethod())
                || !tickets.containsKey(ticketId)) {
            error(exchange, 404, "NOT_FOUND", "unknown ticket");
        } else if (body.length > MAX_FILE_SIZE) {
            error(exchange, 413, "TOO_LARGE", "file above " + MAX_FILE_SIZE + " bytes");
        } else {
            uploads.put(ticketId, body);
            send(exchange, 200, "text/plain", "");
        }
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws Exception {
        send(exchange, status, "application/json", "{\"errorCode\":\"" + code + "\",\"message\":\"" + message
                + "\",\"timestamp\":\"" + System.currentTimeMillis() + "\",\"status\":\"" + status + "\"}");
    }
}

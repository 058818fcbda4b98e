/*
 * Stand-in for the data collector (SQM and Demeter uploads), on 127.0.0.1. Each POST under /sqm/
 * (client, connection, connectionquality, fhis, falsepositive) with an XML body is stored under
 * its path and answered 200; other methods get 405 and a body that is not XML 400.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataCollectorServer extends LocalHttpServer {

    private final Map<String, List<String>> uploads = new ConcurrentHashMap<String, List<String>>();

    public DataCollectorServer() {
        route("/sqm/", new Handler() {
            public void handle(HttpExchange exchange) throws Exception {
                store(exchange);
            }
        });
        start();
    }

    /** The bodies stored under a path such as "/sqm/connectionquality", oldest first. */
    public List<String> getUploads(String path) {
        List<String> list = uploads.get(path);
        if (list == null) {
            return Collections.<String>emptyList();
        }
        synchronized (list) {
            return new ArrayList<String>(list);
        }
    }

    private void store(HttpExchange exchange) throws Exception {
        String body = new String(readBody(exchange), "UTF-8").trim();
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain", "POST only");
        } else if (!body.startsWith("<")) {
            send(exchange, 400, "text/plain", "an XML body is required");
        } else {
            String path = exchange.getRequestURI().getPath();
            uploads.putIfAbsent(path, Collections.synchronizedList(new ArrayList<String>()));
            uploads.get(path).add(body);
            send(exchange, 200, "text/xml", "<ack/>");
        }
    }
}

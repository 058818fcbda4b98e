/*
 * Stand-in for the Themis (Kronos) REST service, on 127.0.0.1. It keeps a directory of known
 * hotspots, each with its access types, and answers POST /kronos/apquery (the client's JSON list
 * of access points: hex SSID "s", BSSIDs "b", secured "se") with an entry for each requested SSID
 * that it knows, carrying the requested BSSIDs and that hotspot's access types. Unknown SSIDs are
 * left out of the answer; a request without "aps" gets 400. Each request body is kept.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ThemisServer extends LocalHttpServer {

    private static class AccessType {
        final String type;
        final int rank;
        final int probe;

        AccessType(String type, int rank, int probe) {
            this.type = type;
            this.rank = rank;
            this.probe = probe;
        }
    }

    private final Map<String, List<AccessType>> hotspots = Collections.synchronizedMap(new LinkedHashMap<String, List<AccessType>>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public ThemisServer() {
        route("/kronos/apquery", new Handler() {
            public void handle(HttpExchange exchange) throws Exception {
                apQuery(exchange);
            }
        });
        start();
    }

    /** Adds an access type (authentication method, predicted success 0-100, probe flag) to a hotspot. */
    public void addHotspot(String ssid, String type, int rank, int probe) {
        List<AccessType> types = hotspots.get(ssid);
        if (types == null) {
            types = new ArrayList<AccessType>();
            hotspots.put(ssid, types);
        }
        types.add(new AccessType(type, rank, probe));
    }

    /** The request bodies received, oldest first. */
    public List<String> getRequests() {
        return requests;
    }

    private void apQuery(HttpExchange exchange) throws Exception {
        String body = new String(readBody(exchange), "UTF-8");
        requests.add(body);
        JSONObject request = new JSONObject(body);
        if (!"POST".equals(exchange.getRequestMethod()) || !request.has("aps")) {
            send(exchange, 400, "text/plain", "a POST with aps is required");
            return;
        }
        JSONArray aps = request.getJSONArray("aps");
        JSONArray answers = new JSONArray();
        for (int i = 0; i < aps.length(); i++) {
            JSONObject ap = aps.getJSONObject(i);
            String hexSsid = ap.getString("s");
            List<AccessType> types = hotspots.get(fromHex(hexSsid));
            if (types == null) {
                continue;
            }
            JSONArray accessTypes = new JSONArray();
            for (AccessType t : types) {
                accessTypes.put(new JSONObject().put("t", t.type).put("ps", t.rank).put("pb", t.probe).put("rc", 0).put("net", ""));
            }
            answers.put(new JSONObject().put("s", hexSsid).put("b", ap.getJSONArray("b")).put("pr", 0).put("mob", false)
                    .put("as", accessTypes));
        }
        JSONObject response = new JSONObject().put("act", "accept").put("ttml", 0).put("aps", answers);
        if (request.has("lat") && request.has("lng")) {
            response.put("lat", request.getDouble("lat")).put("lng", request.getDouble("lng"));
        }
        send(exchange, 200, "application/json", response.toString());
    }

    private static String fromHex(String hex) throws Exception {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return new String(bytes, "UTF-8");
    }
}

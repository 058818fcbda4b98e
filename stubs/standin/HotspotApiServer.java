/*
 * Stand-in for the hotspot directory (app.hotspot.api.HotspotApi), on 127.0.0.1. It keeps the
 * hotspots it is given and checks the api_key on every request.
 * <ul>
 * <li>GET /v4/getnearbyhotspots (lat, lng, miles, sitetype, limit): the hotspots within that many
 * miles, of the site types listed (comma separated; none means all), nearest first, with their
 * distance in miles, at most limit of them;</li>
 * <li>GET /getwithingeohashcluster (nelat, nelng, swlat, swlng, sitetype): the hotspots inside the
 * box, grouped on a 4 x 4 grid: a cell with one hotspot gives that hotspot, a cell with more
 * gives a cluster at their mean position.</li>
 * </ul>
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HotspotApiServer extends LocalHttpServer {

    private static final Gson GSON = new Gson();
    private static final int GRID = 4;

    private final String apiKey;
    private final List<JsonObject> hotspots = new ArrayList<JsonObject>();

    public HotspotApiServer(String apiKey) {
        this.apiKey = apiKey;
        route("/v4/getnearbyhotspots", new Handler() {
            @Override
            public void handle(HttpExchange exchange) throws Exception {
                Map<String, String> q = query(exchange);
                if (!checkKey(exchange, q)) return;
                final double lat = Double.parseDouble(q.get("lat"));
                final double lng = Double.parseDouble(q.get("lng"));
                double miles = Double.parseDouble(q.get("miles"));
                int limit = Integer.parseInt(q.get("limit"));
                List<JsonObject> found = new ArrayList<JsonObject>();
                for (JsonObject h : matching(q.get("sitetype"))) {
                    double d = distanceMiles(lat, lng, h.get("Latitude").getAsDouble(), h.get("Longitude").getAsDouble());
                    if (d <= miles) {
                        JsonObject copy = h.deepCopy();
                        copy.addProperty("Distance", d);
                        found.add(copy);
                    }
                }
                Collections.sort(found, new Comparator<JsonObject>() {
                    @Override
                    public int compare(JsonObject a, JsonObject b) {
                        return Double.compare(a.get("Distance").getAsDouble(), b.get("Distance").getAsDouble());
                    }
                });
                JsonArray page = new JsonArray();
                for (int i = 0; i < found.size() && i < limit; i++) page.add(found.get(i));
                send(exchange, 200, "application/json", GSON.toJson(page));
            }
        });
        route("/getwithingeohashcluster", new Handler() {
            @Override
            public void handle(HttpExchange exchange) throws Exception {
                Map<String, String> q = query(exchange);
                if (!checkKey(exchange, q)) return;
                double neLat = Double.parseDouble(q.get("nelat"));
                double neLng = Double.parseDouble(q.get("nelng"));
                double swLat = Double.parseDouble(q.get("swlat"));
                double swLng = Double.parseDouble(q.get("swlng"));
                Map<Integer, List<JsonObject>> cells = new LinkedHashMap<Integer, List<JsonObject>>();
                for (JsonObject h : matching(q.get("sitetype"))) {
                    double lat = h.get("Latitude").getAsDouble();
                    double lng = h.get("Longitude").getAsDouble();
                    if (lat < swLat || lat > neLat || lng < swLng || lng > neLng) continue;
                    int row = Math.min(GRID - 1, (int) ((lat - swLat) / (neLat - swLat) * GRID));
                    int col = Math.min(GRID - 1, (int) ((lng - swLng) / (neLng - swLng) * GRID));
                    int cell = row * GRID + col;
                    if (!cells.containsKey(cell)) cells.put(cell, new ArrayList<JsonObject>());
                    cells.get(cell).add(h);
                }
                JsonArray clusters = new JsonArray();
                JsonArray single = new JsonArray();
                for (List<JsonObject> cell : cells.values()) {
                    if (cell.size() == 1) {
                        single.add(cell.get(0));
                        continue;
                    }
                    double lat = 0, lng = 0;
                    JsonArray members = new JsonArray();
                    for (JsonObject h : cell) {
                        lat += h.get("Latitude").getAsDouble();
                        lng += h.get("Longitude").getAsDouble();
                        members.add(h);
                    }
                    JsonObject centroid = new JsonObject();
                    centroid.addProperty("Latitude", lat / cell.size());
                    centroid.addProperty("Longitude", lng / cell.size());
                    JsonObject cluster = new JsonObject();
                    cluster.add("Centroid", centroid);
                    cluster.add("Hotspots", members);
                    cluster.addProperty("Size", cell.size());
                    clusters.add(cluster);
                }
                JsonObject reply = new JsonObject();
                reply.add("Clusters", clusters);
                reply.add("Hotspots", single);
                send(exchange, 200, "application/json", GSON.toJson(reply));
            }
        });
    }

    public synchronized void addHotspot(String ssid, String siteName, String address, String siteType, double lat, double lng) {
        JsonObject h = new JsonObject();
        h.addProperty("SSID", ssid);
        h.addProperty("SiteName", siteName);
        h.addProperty("SiteAddress", address);
        h.addProperty("SiteType", siteType);
        h.addProperty("Latitude", lat);
        h.addProperty("Longitude", lng);
        hotspots.add(h);
    }

    private boolean checkKey(HttpExchange exchange, Map<String, String> q) throws java.io.IOException {
        if (apiKey.equals(q.get("api_key"))) return true;
        send(exchange, 403, "application/json", "{\"message\":\"Invalid api_key\"}");
        return false;
    }

    private synchronized List<JsonObject> matching(String siteTypes) {
        Set<String> types = new HashSet<String>();
        if (siteTypes != null) {
            for (String t : Arrays.asList(siteTypes.split(","))) {
                if (!t.trim().isEmpty()) types.add(t.trim());
            }
        }
        List<JsonObject> result = new ArrayList<JsonObject>();
        for (JsonObject h : hotspots) {
            if (types.isEmpty() || types.contains(h.get("SiteType").getAsString())) result.add(h);
        }
        return result;
    }

    static double distanceMiles(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}

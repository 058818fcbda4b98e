/*
 * Gson-mapped body of a hotspot list reply, exposing the "Hotspots" and "Clusters" JSON arrays as
 * lists; Gson leaves either one null when its key is absent.
 */
package app.network;

import com.google.gson.annotations.SerializedName;
import com.weldezo.model.Cluster;
import com.weldezo.model.Hotspot;

import java.util.List;

public class HotspotListResponse {
    public List<Hotspot> getHotspots() {
        return hotspots;
    }
    public List<Cluster> getClusters() {
        return clusters;
    }

    @SerializedName("Hotspots")
    private List<Hotspot> hotspots;
    @SerializedName("Clusters")
    private List<Cluster> clusters;
}

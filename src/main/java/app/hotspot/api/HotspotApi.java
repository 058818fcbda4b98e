/*
 * Retrofit service interface for the hotspot web API; each call returns an RxJava Observable that
 * performs the request when subscribed, with every argument sent as the query parameter named in
 * its annotation.
 */
package app.hotspot.api;

import com.weldezo.model.Hotspot;

import java.util.List;

import app.network.HotspotListResponse;
import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

public interface HotspotApi {

    /**
     * Clustered results inside a box given by its north-east and south-west corners, e.g. ne
     * (40.9, -73.7) and sw (40.5, -74.3) give a box 0.4 degrees of latitude high.
     */
    @GET("getwithingeohashcluster")
    Observable<HotspotListResponse> getClusters(@Query("api_key") String apiKey, @Query("sitetype") String siteType, @Query("nelat") double neLat, @Query("nelng") double neLng,
                                                @Query("swlat") double swLat, @Query("swlng") double swLng, @Query("pretty") int pretty);

    /**
     * Hotspots within the given number of miles of one point, capped at limit entries and decoded
     * straight into a list of Hotspot.
     */
    @GET("v4/getnearbyhotspots")
    Observable<List<Hotspot>> getNearbyHotspots(@Query("api_key") String apiKey, @Query("lat") double lat, @Query("lng") double lng,
                                                @Query("miles") int miles, @Query("sitetype") String siteType, @Query("pretty") int pretty, @Query("limit") int limit);
}

/*
 * Shows hotspots on a map, fetching clusters and single hotspots for whatever area is visible.
 * Each resume with a network connection asks for the map. onMapReady then sets up a ClusterManager
 * that draws green or red pins and routes marker taps here, replays any location that arrived
 * earlier, and loads data. Every camera move calls refreshData. It stores the visible bounds in
 * northEast and southWest, replaces the previous subscription, renders the response on the main
 * thread, and retries after three seconds on error. Tapping a hotspot opens its details; tapping a
 * group zooms in.
 */
package com.weldezo.flow.finder.map;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.wifi.util.ConnectionCodes;
import app.network.HotspotListResponse;
import app.resources.DrawableIds;
import com.mazuma.wifi.R;
import app.resources.ViewIds;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.weldezo.flow.finder.details.HotspotDetailsActivity;
import com.weldezo.flow.finder.ui.BaseHotspotFragment;
import com.weldezo.model.Cluster;
import com.weldezo.model.ClusterMapItem;
import com.weldezo.model.Hotspot;

import java.util.List;
import java.util.Locale;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class MapFragment extends BaseHotspotFragment implements OnMapReadyCallback,
        GoogleMap.OnCameraChangeListener,
        ClusterManager.OnClusterItemClickListener<ClusterItem>,
        ClusterManager.OnClusterClickListener<ClusterItem> {

    /**
     * Set only by newInstance and passed on to the details screen for its distance display.
     */
    private double multiplier;
	private Address address;
	private Handler mHandler = new Handler();
	/**
	 * Set when the device location arrives before the map is ready, so that onMapReady can replay
	 * onLocationDetected.
	 */
	private boolean locationPending;

    private SupportMapFragment mapFragment;
    private Subscription subscription;
    private GoogleMap map;
    /**
     * Corners of the last visible region. Both stay null until getPosition runs with a ready map,
     * and refreshData treats that as nothing to load yet.
     */
    private LatLng southWest;
    private LatLng northEast;
    private String locationApiKeyMap;

    private ClusterManager<ClusterItem> clusterManager;

    private Action1<HotspotListResponse> clusterAction = new Action1<HotspotListResponse>() {
        @Override
        public void call(HotspotListResponse hotspotListResponse) {
            showClustersAndHotspots(hotspotListResponse.getClusters(), hotspotListResponse.getHotspots());
        }
    };
	
	private void moveCamera(double latitude, double longitude, int zoom) {
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom));
    }

	/**
	 * Stores the address as the activity's LOCATION_KEY result under RESULT_CANCELED, then centres
	 * the camera on it at zoom level 15.
	 */
	private void applyAddress(Address address) {
        Intent intent = new Intent();
        intent.putExtra("LOCATION_KEY", address);
        getActivity().setResult(Activity.RESULT_CANCELED, intent);
        moveCamera(address.getLatitude(), address.getLongitude(), 15);
    }

    /**
     * Replaces everything on the map with the new response. Each server cluster is added once per
     * member, so a cluster of size 5 yields 5 items at one position and the ClusterManager draws a
     * group counting 5.
     */
    private void showClustersAndHotspots(List<Cluster> clusters, List<Hotspot> hotspotsLocal) {
        map.clear();
        clusterManager.clearItems();
        if (clusters != null) {
            for (Cluster cluster : clusters) {
                for (int j = 0; j < cluster.getSize(); j++) {
                    clusterManager.addItem(new ClusterMapItem(cluster));
                }
            }
        }

        if (hotspotsLocal != null) {
            for (Hotspot hotspot : hotspotsLocal) {
                clusterManager.addItem(new ClusterMapItem(hotspot));
            }
        }
        // Items only appear on the map after this re-clustering pass.
        clusterManager.cluster();
    }

    private void createLocationRequest() {
        mapFragment.getMapAsync(this);
    }

    /**
     * The API key and address travel in the arguments bundle and are read back in onViewCreated
     * and onCreate.
     */
    public static MapFragment newInstance(double multiplier, Address address, String locationApiKeyMap) {
        MapFragment wiFiSearchFragment = new MapFragment();
        wiFiSearchFragment.multiplier = multiplier;
        Bundle bundle = new Bundle();
        bundle.putString("LOCATION_API_KEY_MAP", locationApiKeyMap);
		bundle.putParcelable("LOCATION_KEY", address);
        wiFiSearchFragment.setArguments(bundle);
        return wiFiSearchFragment;
    }

    /**
     * Does nothing until onMapReady has set map.
     */
    public void getPosition() {
        if (map == null) {
            return;
        }
        VisibleRegion visibleRegion =
                map.getProjection().getVisibleRegion();

        LatLngBounds visibleBounds = visibleRegion.latLngBounds;
        northEast = visibleBounds.northeast;
        southWest = visibleBounds.southwest;
    }

    @Override
    protected void onAddressReceived(Address address) {
        super.onAddressReceived(address);
		applyAddress(address);
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        refreshData(false);
    }

    @Override
    public boolean onClusterClick(com.google.maps.android.clustering.Cluster<ClusterItem> cluster) {
        // Zooms in by 10 percent on the tapped group, for example from zoom 10 to 11. Returning
        // true marks the tap as handled.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(cluster.getPosition(), map.getCameraPosition().zoom * 1.1f));
        return true;
    }

    @Override
    public boolean onClusterItemClick(ClusterItem clusterItem) {
        // Only items that wrap a hotspot open the details screen, with the distance hidden. An
        // item without a hotspot zooms in the same way a group does.
        Hotspot hotspot = ((ClusterMapItem) clusterItem).getHotspot();
        if (hotspot == null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(clusterItem.getPosition(), map.getCameraPosition().zoom * 1.1f));
        } else {
            startActivity(HotspotDetailsActivity.newIntent(getContext(), hotspot, location, multiplier, true));
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		Address address = getArguments().getParcelable("LOCATION_KEY");
		this.address = address;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_map_hotspots, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
            subscription = null;
        }
    }

    @Override
    @SuppressLint("MissingPermission")
    protected void onLocationDetected() {
        super.onLocationDetected();
        // If the map is not ready yet, the location is remembered and onMapReady calls back into
        // this method.
        if (map == null) {
            locationPending = true;
            return;
        }
		// With no address from the launcher, this centres on the device and builds an address from
		// its coordinates plus the current search text. It then applies that address as if it had
		// been picked.
		if(address == null)
		{
			moveCamera(location.getLatitude(), location.getLongitude(), 15);
			address = new Address(Locale.getDefault());
			address.setLatitude(location.getLatitude());
			address.setLongitude(location.getLongitude());
			String addressText = searchView.getText();
			
			address.setAddressLine(0, addressText);
			
			applyAddress(address);
		}
		else
		{
			
			String addressText = "";

			// Adds ", " after every line but the last, so lines "A" and "B" give "A, B". A single
			// line gets no separator, and an address with no lines gives an empty string.
			for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
				addressText = addressText.concat(address.getAddressLine(i).concat((i != address.getMaxAddressLineIndex() && address.getMaxAddressLineIndex() != 0) ? "," + ' ' : ""));
			}

			searchView.setCurrentAddress(addressText);
			searchView.dismissAutoComplete();
			
			moveCamera(address.getLatitude(), address.getLongitude(), 15);
			// Cleared so that later location updates take the first branch and follow the device.
			address = null;
		}
        // Turns on the device-location layer; the missing-permission lint check is suppressed on
        // this method.
        map.setMyLocationEnabled(true);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        clusterManager = new ClusterManager<>(getContext(), map);
        map.setOnCameraChangeListener(this);
        // Marker taps go to the ClusterManager, which calls back onClusterClick or
        // onClusterItemClick.
        map.setOnMarkerClickListener(clusterManager);
        clusterManager.setRenderer(new DefaultClusterRenderer<ClusterItem>(getContext(), map, clusterManager) {
            @Override
            protected void onBeforeClusterItemRendered(ClusterItem item, MarkerOptions markerOptions) {
                // A pin is green when ConnectionCodes accepts the item's SSID and red otherwise.
                super.onBeforeClusterItemRendered(item, markerOptions.icon(BitmapDescriptorFactory.fromResource(
                        ConnectionCodes.isIPass(((ClusterMapItem) item).getSSID()) ? DrawableIds.ic_pin_green :
                                DrawableIds.ic_pin_red)));
            }

            @Override
            protected boolean shouldRenderAsCluster(com.google.maps.android.clustering.Cluster<ClusterItem> cluster) {
                // Groups of three or more render as a cluster; one or two items show as separate
                // pins.
                return cluster.getSize() > 2;
            }
        });
        clusterManager.setOnClusterItemClickListener(this);
        clusterManager.setOnClusterClickListener(this);

        if (locationPending) {
            locationPending = false;
            onLocationDetected();
        }

        // Loads the first batch for the initial visible region.
        refreshData(false);
    }

    @Override
    public void onResume() {
      super.onResume();
      // Each connected resume requests the map again, so onMapReady runs again and builds a new
      // ClusterManager. Without a connection the map is not requested.
      if (ConnectionCodes.isNetworkConnected(getContext())) {
        createLocationRequest();
      }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        searchView.hideSwitch();
		locationApiKeyMap = getArguments().getString("LOCATION_API_KEY_MAP");
        // Must be set before onResume calls createLocationRequest, which uses it; onViewCreated
        // runs earlier in the lifecycle.
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(ViewIds.map);
    }
	
	@Override
	protected void refreshData(boolean isAnimated) {
        // Skips all work once the fragment is detached, which also ends the chain of delayed
        // retries.
        if (getActivity() == null) {
            return;
        }
        getPosition();
        if (northEast == null) {
            return;
        }
        // Cancelling the previous request means only the latest viewport's response reaches
        // showClustersAndHotspots.
        if (subscription != null) {
            subscription.unsubscribe();
        }
		
		String logMessage = " location api key used is: " + this.locationApiKeyMap;
		
        subscription = locationService.getClusters(
				this.locationApiKeyMap,
				filter,
                northEast.latitude,
                northEast.longitude,
                southWest.latitude,
                southWest.longitude,
                1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(clusterAction, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        if (getActivity() == null) {
                            return;
                        }
                        errorHandler.call(throwable);
                        // Reports the error, then retries for the visible region as it is three
                        // seconds later.
                        mHandler.postDelayed( new Runnable(){
                            @Override
                            public void run () {
                                refreshData(false);
                            }
                        }, 3000);
                    }
                });
    }

}

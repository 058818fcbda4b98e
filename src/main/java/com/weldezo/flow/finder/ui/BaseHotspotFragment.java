/*
 * Base for screens that find a location, turn it into a HotspotLocation and ask the subclass to
 * reload through refreshData. A location comes either from the fused location provider or from the
 * search view. For the provider, a GoogleApiClient is connected, permission and location settings
 * are checked, and one high-accuracy fix is taken before updates stop. For the search view, typed
 * text yields Places autocomplete suggestions and a chosen suggestion is geocoded to an Address. A
 * device fix is also reverse geocoded so the search view can show its address line. onViewCreated
 * wires the search view, services and geocoder, so it must run before the search and location
 * callbacks.
 */
package com.weldezo.flow.finder.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import app.resources.AppServices;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.hotspot.api.HotspotApi;
import app.hotspot.api.filter.DistanceUnitFilter;

import app.wifi.util.ConnectionCodes;
import app.wifi.util.LocationUtil;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.weldezo.flow.base.BaseFragment;
import com.weldezo.flow.finder.nearby.LocationDialog;
import com.weldezo.model.HotspotLocation;
import com.weldezo.view.SearchView;
import com.fendatro.smartconnect.SMCException;
import com.fendatro.smartconnect.SolleVel;

import pl.charmas.android.reactivelocation.ReactiveLocationProvider;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public abstract class BaseHotspotFragment extends BaseFragment implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener, SearchView.SearchViewListener {

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult continues the location
     * flow only when the result carries this code.
     */
    private static final int REQUEST_PERMISSION_LOCATION = 123;

    /**
     * Created eagerly and updated in place through set(Address) or set(Location), so subclasses
     * reading it in refreshData see the latest source of either kind.
     */
    protected HotspotLocation hotspotLocation = new HotspotLocation();

    protected HotspotApi locationService;
    protected DistanceUnitFilter generalResProvider;

    /**
     * Last device fix, written here only in onLocationChanged just before reverseGeocodeLocation
     * reads it.
     */
    protected Location location;
    protected ProgressBar progressBar;
    protected SearchView searchView;
    /**
     * Filter text from the last onFiltersExecuted call, kept for subclasses and assigned before
     * the refresh that follows it.
     */
    protected String filter;
    /**
     * Replaced on each connectLocationClient call and disconnected after the first fix; null
     * before the first connect, which onLocationNeeded treats like a disconnected client.
     */
    private GoogleApiClient googleApiClient;
    private ReactiveLocationProvider geocodeService;

    /**
     * Shared error sink for both geocode subscriptions; only an UnknownHostException produces a
     * toast, and other errors end without feedback.
     */
    protected Action1<Throwable> errorHandler = new Action1<Throwable>() {
        @Override
        public void call(Throwable throwable) {
            handleError(throwable);
        }
    };

    /**
     * Handles the forward geocode of a chosen suggestion: the first Address, if any, becomes the
     * new search location, while a null or empty result leaves everything unchanged.
     */
    private Action1<List<Address>> addressHandler = new Action1<List<Address>>() {
        @Override
        public void call(List<Address> addresses) {
            if (addresses != null && !addresses.isEmpty()) {
                onAddressReceived(addresses.get(0));
            }
        }
    };

    /**
     * Asks Places for geocode-type predictions matching input, with a new session token per call,
     * and hands their full texts to the search view. When at least one prediction comes back, a
     * literal "footer" entry is appended, so three predictions give a list of four and none give
     * an empty list. The callbacks run asynchronously after this method returns.
     */
    private void searchPlaces(String input) throws SMCException {
        AutocompleteSessionToken token = AutocompleteSessionToken.newInstance();
        FindAutocompletePredictionsRequest request = FindAutocompletePredictionsRequest.builder()
                .setTypeFilter(TypeFilter.GEOCODE)
                .setSessionToken(token)
                .setQuery(input)
                .build();

        // A new PlacesClient per search; Places must already be initialized, which onCreate
        // attempts.
        PlacesClient placesClient = Places.createClient(SolleVel.getApplicationContext());
        placesClient.findAutocompletePredictions(request).addOnSuccessListener(new OnSuccessListener<FindAutocompletePredictionsResponse>() {
            @Override
            public void onSuccess(FindAutocompletePredictionsResponse response) {
                List<String> addresses = new ArrayList<>();
                for (AutocompletePrediction prediction : response.getAutocompletePredictions()) {
                    // Passing null to getFullText returns the text without style spans, and
                    // String.valueOf flattens it to a plain string.
                    addresses.add(String.valueOf(prediction.getFullText(null)));
                }

                if (addresses.size() > 0)
                    addresses.add("footer");

                searchView.setAddresses(addresses);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                String mes = "Place not found: " + exception.getMessage();

            }
        });

    }

    /**
     * Handles the reverse geocode of a device fix. It shows the first address line, or an empty
     * string when no address came back, clears the typed input, then notifies subclasses via
     * onLocationDetected. It does not refresh, since onLocationChanged already did.
     */
    private Action1<List<Address>> locationHandler = new Action1<List<Address>>() {
        @Override
        public void call(List<Address> addresses) {
            if(getContext() != null) {
                hideKeyboard(getView(),getContext());
            }
            searchView.setCurrentAddress(addresses != null && !addresses.isEmpty()
                    ? addresses.get(0).getAddressLine(0) : "");

            searchView.clearInput();
            onLocationDetected();
        }
    };

    /**
     * The toast needs a Context, so it is skipped when the fragment is detached or has none.
     */
    private void handleError(Throwable throwable) {
        if (throwable instanceof UnknownHostException) {
            if (!isDetached() && getContext() != null)
                Toast.makeText(getContext(), StringRes.connection_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * An interval of 0 asks for updates as fast as they are available; only the first is used,
     * because onLocationChanged stops updates at once.
     */
    private LocationRequest createLocationRequest() {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(0);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        return locationRequest;
    }

    /**
     * Chooses the next step in a fixed order: ask for permission if it is needed and LocationUtil
     * does not report it disabled; else start updates if permission is held and location is on;
     * else show the dialog. Example: permission granted but location off matches neither of the
     * first two, so the dialog appears.
     */
    private void checkLocationAccess() {
        if(getContext() == null) return;
        boolean permissionNeeded = LocationUtil.permissionNeeded(getContext()) &&
                !LocationUtil.permissionsDisabled(getActivity());

        boolean hasLocation = !LocationUtil.permissionNeeded(getContext()) &&
                LocationUtil.isLocationEnabled(getContext());

        if (permissionNeeded) requestLocationPermissions();
        else if (hasLocation) startLocationUpdates();
        else showLocationDialog();
    }

    /**
     * Shared cleanup for onPause, onStop and onDestroy; searchView is null-checked because it is
     * only set in onViewCreated.
     */
    protected void hide() {
        if (searchView != null)
            searchView.clearInput();
        if(getContext() != null) {
            hideKeyboard(getView(), getContext());
        }
    }

    protected void hideProgressDialog() {
        if (!isDetached() && progressBar != null)
            progressBar.setVisibility(View.GONE);
    }

    /**
     * Makes a geocoded address the current search location and reloads with progress shown.
     */
    protected void onAddressReceived(Address address) {
        if(getContext() != null) {
            hideKeyboard(getView(), getContext());
        }
        searchView.clearInput();
        hotspotLocation.set(address);
        refreshData(true);
    }

    @Override
    public void onAddressSelected(String address) {
        hideKeyboard(getView(),getContext());
        searchView.clearInput();
        geocodeService.getGeocodeObservable(address, 1)
                .toSingle()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(addressHandler, errorHandler);
    }

    @Override
    public void onConnected(Bundle bundle) {
        // A finished connection is what triggers the permission and settings check;
        // onLocationNeeded calls the check directly when the client is already connected.
        checkLocationAccess();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (!isDetached() && getContext() != null)
            Toast.makeText(getContext(), StringRes.connection_error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Places is initialized once per process, so only the first fragment instance sets it up
        // with the Maps key.
        if (!Places.isInitialized()){
            try {
                Places.initialize(SolleVel.getApplicationContext(), getString(StringRes.google_maps_api_key));
            } catch (SMCException e) {
                String mess = "exception on create: " + e.getMessage();
            }
        }
    }

    @Override
    public void onDestroy() {
        hide();
        super.onDestroy();

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // stopLocationUpdates also disconnects the client, so no fix is requested after the
        // fragment is detached.
        stopLocationUpdates();
    }

    @Override
    public void onFiltersExecuted(String filter) {
        // Stores the filter and reloads for the current location with progress shown.
        this.filter = filter;
        if (hotspotLocation != null)
            refreshData(true);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Takes a single fix: records it, stops updates and disconnects, reloads, then starts the
        // reverse geocode. The location field must be assigned first because
        // reverseGeocodeLocation reads it.
        hotspotLocation.set(location);
        this.location = location;
        stopLocationUpdates();
        refreshData(true);
        reverseGeocodeLocation();
    }

    /**
     * Hook for subclasses, called after a device fix has been reverse geocoded and shown in the
     * search view; empty by default.
     */
    protected void onLocationDetected() {

    }

    @Override
    public void onLocationNeeded() {
        // After every fix the client is disconnected, so a later request builds and connects a new
        // one, and the check then runs from onConnected.
        if (googleApiClient == null || !googleApiClient.isConnected())
            connectLocationClient();
        else
            checkLocationAccess();
    }

    @Override
    public void onPause() {
        hide();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a grant of the first requested permission, coarse location, reruns the check; a
        // denial or an empty result ends the flow without feedback.
        if (requestCode == REQUEST_PERMISSION_LOCATION &&
                grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            checkLocationAccess();
        }
    }

    @Override
    public void onSearchBarResized() {

    }

    @Override
    public void onSearchByLocationExecuted(String address) {
        try {
            // Typed text triggers a suggestion lookup; a suggestion the user selects later arrives
            // at onAddressSelected.
            searchPlaces(address);
        } catch (SMCException e) {
            String mess = "onSearchByLocationExecuted: "+e.getMessage();
        }
    }

    @Override
    public void onStop() {
        hide();
        super.onStop();
    }

    @Override
    public void onSwitchStateChanged(boolean state) {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Assumes the hosting application implements AppServices; the cast fails otherwise.
        AppServices application = (AppServices) getActivity().getApplication();
        locationService = application.getLocationService();
        generalResProvider = application.getGeneralResProvider();
        progressBar = view.findViewById(ViewIds.progress_bar);
        searchView = view.findViewById(ViewIds.search_view);
        searchView.setListener(this);
        hideProgressDialog();
        geocodeService = new ReactiveLocationProvider(getActivity());
        searchView.collapse();
        // Device location is requested straight away only when searchView reports isEmpty.
        if (searchView.isEmpty())
            connectLocationClient();
    }

    /**
     * Returns without a context or network connection, leaving any previous client in place.
     * Otherwise it replaces googleApiClient and connects, with this fragment receiving both
     * connection callbacks.
     */
    private void connectLocationClient() {
        if(getContext() == null) return;
        if(!ConnectionCodes.isNetworkConnected(getContext())) return;
        googleApiClient = new GoogleApiClient.Builder(getContext(), this, this)
                .addApi(LocationServices.API)
                .build();

        googleApiClient.connect();
    }

    private void showLocationDialog() {
        Intent intent = new Intent();
        // blocked is true when LocationUtil reports permissions disabled while permission is still
        // needed. In that case the button opens general settings with request code 678; otherwise
        // it opens location source settings with code 345.
        boolean blocked = LocationUtil.permissionsDisabled(getActivity()) &&
                LocationUtil.permissionNeeded(getContext());

        int message = blocked
                ? StringRes.enable_permission
                : StringRes.turn_on_location;

        if(getContext() == null) return;
        LocationDialog.newInstance(message, StringRes.go_to_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                int requestCode = blocked ? 678 : 345;
                String action = blocked
                        ? Settings.ACTION_SETTINGS
                        : Settings.ACTION_LOCATION_SOURCE_SETTINGS;

                intent.setAction(action);
                startActivityForResult(intent, requestCode);
            }
        }).show(getChildFragmentManager(), "location");
    }

    /**
     * Subclass reload hook; every location or filter change in this class calls it with true.
     */
    protected abstract void refreshData(boolean showProgress);

    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {
        // Requests updates only on a connected client of an attached fragment. The permission lint
        // is suppressed because checkLocationAccess calls this only when no permission is needed.
        if (googleApiClient != null && googleApiClient.isConnected() && !isDetached()) {
            if(getContext() == null) return;
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    googleApiClient,
                    createLocationRequest(),
                    this);
        }
    }

    @SuppressLint("NewApi")
    private void requestLocationPermissions() {
        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                REQUEST_PERMISSION_LOCATION);
    }

    private void reverseGeocodeLocation() {
        // Asks for at most one address and delivers it to locationHandler on the main thread.
        geocodeService.getReverseGeocodeObservable(location.getLatitude(), location.getLongitude(), 1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(locationHandler, errorHandler);
    }

    private void stopLocationUpdates() {
        // Removes this listener before disconnecting; does nothing when no client is connected.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            googleApiClient.disconnect();
        }
    }

}

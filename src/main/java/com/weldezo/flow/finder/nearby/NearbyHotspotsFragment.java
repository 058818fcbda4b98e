/*
 * Shows hotspots near a chosen location in a RecyclerView, fetching them through locationService
 * on an IO thread and handling the single result on the main thread in displayHotspots. Paging
 * asks for 20 more items than are shown and appends only the part past loadedCount, while a
 * refresh or an empty adapter makes the result replace the list. Location, address and filter
 * changes clear the list so the next result replaces it. onViewCreated must build the adapter
 * before any result or callback uses it.
 */
package com.weldezo.flow.finder.nearby;

import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mazuma.wifi.R;
import app.resources.MenuIds;
import app.resources.ViewIds;

import com.weldezo.flow.base.DrawerOpenedListener;
import com.weldezo.flow.finder.details.HotspotDetailsActivity;
import com.weldezo.flow.finder.map.MapActivity;
import com.weldezo.flow.finder.ui.BaseHotspotFragment;
import com.weldezo.model.Hotspot;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class NearbyHotspotsFragment extends BaseHotspotFragment implements HotspotAdapter.HotspotClickListener, DrawerOpenedListener {
	private static final String LOCATION_API_KEY = "LOCATION_API_KEY";
	private RecyclerView recyclerView;
	private HotspotAdapter hotspotAdapter;

    /**
     * Blocks a second details screen from starting until onResume clears it.
     */
    private boolean detailsOpening = false;
	private String apiKey;
	private double distanceScale = 1d;
	private Address currentAddress;
	private TextView emptyView;
	/**
	 * Item count shown when the last page was requested; displayHotspots appends the result from
	 * this index.
	 */
	private int loadedCount = 0;
	private boolean loadingMore;
	private boolean refreshing;
	private Subscription subscription;
	private Action1<List<Hotspot>> hotspotsAction = new Action1<List<Hotspot>>() {
		@Override
		public void call(List<Hotspot> hotspots) {
			displayHotspots(hotspots);
		}
	};


	private void displayHotspots(List<Hotspot> hotspots) {
		if (recyclerView == null) return;
		// Example: with 20 rows shown, a scroll sets loadedCount to 20 and asks for 40; a 40-item
		// result appends items 20 to 39, while a 15-item result replaces the list and sets
		// loadedCount to 15.
		if (hotspotAdapter.getItemCount() == 0 || refreshing) {
			hotspotAdapter.setHotspots(hotspots);
		} else {
				String temp = "From " + loadedCount + " TO " + hotspots.size();
				if (hotspots.size() < loadedCount) {
					hotspotAdapter.setHotspots(hotspots);
					loadedCount = hotspotAdapter.getItemCount();
				} else {
					hotspotAdapter.addHotspots(hotspots.subList(loadedCount, hotspots.size()));
				}
		}

        // An empty result shows the empty view; any other result hides it.
        if (hotspots.isEmpty()) {
            reverseGeocodeLocation();
        } else {
            checkLocationAccess();
        }
		hideProgressDialog();
	}

	// Requests the next page when the list is scrolled close to its end
	private void createLocationRequest() {
		// hotspotAdapter is read only when the listener fires, so adding the listener before the
		// adapter exists in onViewCreated works.
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
				int childCount = recyclerView.getChildCount();
				int itemCount = layoutManager.getItemCount();
				// Paging starts only once 20 rows are shown and no page is loading; e.g. 20 items,
				// 8 attached children and first visible 7 give 12 <= 12, so the next page is
				// requested.
				boolean smallList = hotspotAdapter.getItemCount() < 20;
				final int currentFirstVisibleItem = layoutManager.findFirstVisibleItemPosition();
				if (!loadingMore && itemCount - childCount <= 5 + currentFirstVisibleItem && !smallList) {
					loadingMore = true;
					loadedCount = hotspotAdapter.getItemCount();
					refreshData(false);
				}
			}
		});
	}

	/**
	 * Only hides the empty view; reverseGeocodeLocation below only shows it.
	 */
	private void checkLocationAccess() {
		if (emptyView != null) emptyView.setVisibility(View.INVISIBLE);
	}

	private void reverseGeocodeLocation() {
		if (emptyView != null) emptyView.setVisibility(View.VISIBLE);
	}

	public static Fragment newInstance(String locationApiKey) {
		NearbyHotspotsFragment nearbyHotspotsFragment = new NearbyHotspotsFragment();
		Bundle extras = new Bundle();
		extras.putString(LOCATION_API_KEY, locationApiKey);
		nearbyHotspotsFragment.setArguments(extras);
		return nearbyHotspotsFragment;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request and result codes are not checked; any non-null intent must carry an Address
		// under LOCATION_KEY.
		if (data != null) {
			Address address = data.getParcelableExtra("LOCATION_KEY");
			String currentAddressLines = "";

			// Joins address lines with ", " between them: lines A, B, C give "A, B, C", and a
			// single line gets no separator.
			for (int index = 0; index <= address.getMaxAddressLineIndex(); index++) {
				currentAddressLines = currentAddressLines.concat(
						address.getAddressLine(index).concat(
								index != address.getMaxAddressLineIndex() && address.getMaxAddressLineIndex() != 0 ? ", " : ""));
			}

			// The address is stored only when the search view exists, but the refresh below runs
			// either way.
			if (searchView != null) {
				searchView.setCurrentAddress(currentAddressLines);
				currentAddress = address;
				hotspotLocation.set(address);
			}


			refreshData(true);
		}
	}

	@Override
	protected void onAddressReceived(Address address) {
		super.onAddressReceived(address);
		currentAddress = address;
		hotspotAdapter.clear();
	}

	@Override
	public void onClick(Hotspot hotspot) {
		if(!detailsOpening) {
			detailsOpening = true;
			startActivity(HotspotDetailsActivity.newIntent(getContext(), hotspot, location, distanceScale, false));
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(MenuIds.menu_map, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		return inflater.inflate(R.layout.fragment_nearby_hotspots, container, false);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Only the latest request is held, since refreshData overwrites the field; ending it stops
		// its callbacks after detach.
		if (subscription != null && !subscription.isUnsubscribed()) {
			subscription.unsubscribe();
		}
	}

	@Override
	public void onDrawerOpened() {
		hide();
	}

	@Override
	public void onFiltersExecuted(String filter) {
		super.onFiltersExecuted(filter);
		// Resetting loadedCount and emptying the adapter makes the next result replace the list.
		loadedCount = 0;
		hotspotAdapter.clear();
	}


	@Override
	public void onLocationChanged(Location location) {
		super.onLocationChanged(location);
		hotspotAdapter.clear();
	}

	@Override
	protected void onLocationDetected() {
		super.onLocationDetected();
		// Builds an address from the current fix with the search text as its first line, for the
		// map screen opened from the menu.
		currentAddress = new Address(Locale.getDefault());
		currentAddress.setLatitude(location.getLatitude());
		currentAddress.setLongitude(location.getLongitude());
		currentAddress.setAddressLine(0, searchView.getText());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == ViewIds.hotspot_map) {
			startActivityForResult(MapActivity.newIntent(getContext(), distanceScale, currentAddress, apiKey), 0);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		detailsOpening = false;
	}

	@Override
	public void onSearchBarResized() {
		recyclerView.setPadding(0, searchView.getMeasuredHeight(), 0, 0);
	}

	@Override
	public void onSwitchStateChanged(boolean checked) {
		// With km as default, checked gives 1 and unchecked 1.60934; otherwise the reverse. The
		// adapter labels scales above 1 as km, so km-default unchecked shows km, matching the
		// start value set in onViewCreated.
		distanceScale = generalResProvider.isKmDefaultUnit() ? checked ? 1d : 1.60934d : checked ? 1.60934d : 1d;
		if (hotspotAdapter != null) hotspotAdapter.setUnitScale(distanceScale);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		apiKey = getArguments().getString(LOCATION_API_KEY);
		distanceScale = generalResProvider.isKmDefaultUnit() ? 1.60934d : 1d;
		recyclerView = (RecyclerView) view.findViewById(ViewIds.hotspots_list);
        emptyView = (TextView) view.findViewById(ViewIds.empty);
		reverseGeocodeLocation();

		createLocationRequest();
		// A mutable ArrayList, since addHotspots and clear change the adapter's list in place.
		hotspotAdapter = new HotspotAdapter(new ArrayList<Hotspot>(), this);
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		recyclerView.setAdapter(hotspotAdapter);
		hotspotAdapter.setUnitScale(distanceScale);
		showProgressDialog();
	}

	@Override
	protected void refreshData(final boolean refresh) {
		// When latitude and longitude are both exactly 0, no request is made and an empty result
		// is shown, which brings up the empty view.
		if ((hotspotLocation.getLatitude() == 0 && hotspotLocation.getLongitude() == 0)) {
			displayHotspots(new ArrayList<Hotspot>());
		} else {
			showProgressDialog();
			refreshing = refresh;
			// A refresh asks for 20 items; paging asks for the shown count plus 20, e.g. 40 with
			// 20 shown. take(1).toSingle() delivers one list, and the subscription kept here is
			// the one onDetach ends.
			subscription = locationService.getNearbyHotspots(apiKey,
					hotspotLocation.getLatitude(), hotspotLocation.getLongitude(),
					10, filter, 1, hotspotAdapter != null && !refresh ? hotspotAdapter.getItemCount() + 20 : 20)
							.subscribeOn(Schedulers.io())
							.take(1)
							.toSingle()
							.observeOn(AndroidSchedulers.mainThread())
							.doAfterTerminate(new Action0() {
								@Override
								public void call() {
									loadingMore = false;
									// The refreshing flag is set before the request and
									// cleared once its result was handled.
									refreshing = false;
									hideProgressDialog();
								}
							})
							.subscribe(hotspotsAction, errorHandler);

			String apiKeyUsed = " location api key used is: " + this.apiKey;
		}

	}

	protected void showProgressDialog() {
		// Also hides the empty view while loading.
		checkLocationAccess();
		if (progressBar != null)
		progressBar.setVisibility(View.VISIBLE);
	}
}

/*
 * A compound filter bar that inflates a layout supplied by the application, then locates four
 * category toggles, a switch and two unit labels. Each toggle's checked changes become a select or
 * deselect call that carries a fixed category string, and switch changes pass straight through to
 * the listener. The listener is a public field that can be null. While it is null, every event is
 * dropped rather than queued, so a listener attached later does not see earlier changes.
 */
package com.weldezo.view;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.resources.AppServices;
import app.resources.ViewIds;

import app.rxbinding.RxCompoundButton;

import rx.functions.Action1;

public class FilterView extends LinearLayout {
	/**
	 * Assigned directly by the owner. SearchView sets itself here right after it finds this view.
	 */
	public FilterViewListener listener;
	ToggleButton airportButton;
	ToggleButton hotelButton;
	ToggleButton restaurantButton;
	ToggleButton conventionButton;
	SwitchCompat switchView;
	TextView milesText;
	TextView kmText;

	public FilterView(Context context) {
		this(context, null);
	}

	public FilterView(Context context, AttributeSet attributeSet) {
		this(context, attributeSet, 0);
	}

	public FilterView(Context context, AttributeSet attributeSet, int style){
		super(context, attributeSet, style);
		// The application context must implement AppServices, or this cast throws
		// ClassCastException.
		AppServices servicesContext = (AppServices)context.getApplicationContext();
		FilterLayoutProvider filterLayout = servicesContext.getGeneralResProvider();
		LayoutInflater inflater = LayoutInflater.from(context);
		// Attaches the inflated views to this layout, which is what lets findViews resolve them by
		// ID on the next line.
		inflater.inflate(filterLayout.getFilterViewLayoutRes(), this, true);
		// Must run before the subscriptions below. Otherwise the buttons are still null and
		// subscribing throws.
		this.findViews();

		RxCompoundButton.checkedChanges(airportButton)
			.subscribe(new Action1<Boolean>() {
				@Override
				public void call(Boolean isActive) {
					notifyFilterChanged("AIRPORT", isActive);
				}
			});

		RxCompoundButton.checkedChanges(restaurantButton)
			.subscribe(new Action1<Boolean>() {
				@Override
				public void call(Boolean isActive) {
					notifyFilterChanged("RESTAURANT", isActive);
				}
			});

		RxCompoundButton.checkedChanges(conventionButton)
			.subscribe(new Action1<Boolean>() {
				@Override
				public void call(Boolean isActive) {
					notifyFilterChanged("CONVENTION", isActive);
				}
			});

		RxCompoundButton.checkedChanges(hotelButton)
			.subscribe(new Action1<Boolean>() {
				@Override
				public void call(Boolean isActive) {
					notifyFilterChanged("HOTEL", isActive);
				}
			});

		RxCompoundButton.checkedChanges(switchView)
			.subscribe(new Action1<Boolean>() {
				@Override
				public void call(Boolean on) {
					// The null check runs on every emission, so a listener assigned after
					// construction still receives later switch changes.
					if (listener == null) {
						return;
					}
					listener.onSwitchStateChanged(on);
				}
			});
	}

	/**
	 * The layout from FilterLayoutProvider must contain every one of these IDs with matching
	 * widget types, or the casts or later calls fail.
	 */
	private void findViews(){
		airportButton = (ToggleButton) this.findViewById(ViewIds.button_airport);
		hotelButton = (ToggleButton) this.findViewById(ViewIds.button_hotel);
		restaurantButton = (ToggleButton) this.findViewById(ViewIds.button_restaurant);
		conventionButton = (ToggleButton) this.findViewById(ViewIds.button_convention);
		switchView = (SwitchCompat) this.findViewById(ViewIds.switch_view);
		milesText = (TextView) this.findViewById(ViewIds.text_view_miles);
		kmText = (TextView) this.findViewById(ViewIds.text_view_km);
	}

	/**
	 * Maps checked to onFilterSelected and unchecked to onFilterDeselected, passing the same
	 * category string. For example, unchecking the hotel toggle calls onFilterDeselected("HOTEL").
	 */
	private void notifyFilterChanged(String filterType, boolean isActive){
		if (this.listener == null) {
			return;
		}
		if (isActive) {
			this.listener.onFilterSelected(filterType);
		} else {
			this.listener.onFilterDeselected(filterType);
		}

	}

	/**
	 * Uses GONE rather than INVISIBLE, so the switch and both unit labels also stop taking layout
	 * space.
	 */
	public void hideSwitch()
	{
		this.switchView.setVisibility(View.GONE);
		this.milesText.setVisibility(View.GONE);
		this.kmText.setVisibility(View.GONE);
	}

	/**
	 * Obtained from the application's AppServices and gives the layout resource that the
	 * constructor inflates.
	 */
	public interface FilterLayoutProvider{
		int getFilterViewLayoutRes();
	}

	public interface FilterViewListener{
		void onFilterSelected(String filterType);
		void onFilterDeselected(String filterType);
		void onSwitchStateChanged(boolean switchStatus);
	}
}

/*
 * A search bar that combines an autocomplete location field, a location button, a filter button
 * and a FilterView panel, and relays user actions to an optional SearchViewListener. Typed text is
 * debounced and reported as a location search, unless it matches the address last picked from the
 * suggestions. Filter toggles are kept in a list and reported as a single comma-joined string, and
 * the filter button toggles the panel. Most events are dropped while no listener is set.
 */
package com.weldezo.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import app.resources.DrawableIds;
import com.mazuma.wifi.R;
import app.resources.ViewIds;

import app.rxbinding.RxTextView;
import app.rxbinding.TextChangeEvent;

import com.weldezo.flow.finder.nearby.AddressAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class SearchView extends RelativeLayout
implements FilterView.FilterViewListener, AddressAdapter.OnAddressSelectedListener {

	FilterView filterView;
	AppCompatAutoCompleteTextView locationEdit;
	Button locationButton;
	Button filterButton;
	private SearchViewListener listener;
	/**
	 * Built with this view as its selection listener, so picking a suggestion comes back through
	 * onAddressSelected.
	 */
	private AddressAdapter addressAdapter = new AddressAdapter(this);
	/**
	 * Keeps filters in selection order. Because it is a list, a repeated select adds a duplicate,
	 * and remove drops only the first match.
	 */
	private List<String> selectedFilters = new ArrayList<>();
	private boolean filterExpanded;
	/**
	 * The last address picked from the suggestions. It starts as null, and since no string equals
	 * null, the first debounced change is always reported.
	 */
	private String currentAddress;


	public SearchView(Context context) {
		this(context, null);
	}

	public SearchView(Context context, AttributeSet attributeSet) {
		this(context, attributeSet, 0);
	}

	@SuppressLint("ClickableViewAccessibility")
	public SearchView(Context context, AttributeSet attributeSet, int style){
		super(context, attributeSet, style);
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.view_search_bar, this, true);
		this.findViews();
		// Routes the panel's toggle and switch events through this view's FilterViewListener
		// methods, which update the filter list and icon.
		this.filterView.listener = this;

		// react to changes in the input text, let's notify the searchViewListener if there's
		// a change
		this.observeLocationInput();

		// set adapter for the address suggestions
		this.locationEdit.setAdapter(this.addressAdapter);

		locationEdit.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					// A tap released over the right-hand compound drawable clears the field.
					// getCompoundDrawables()[2] is the right drawable; if the layout sets none,
					// this line throws NullPointerException. getX and getWidth are both relative
					// to the field itself.
					if (event.getX() >= (locationEdit.getWidth() - locationEdit.getCompoundDrawables()[2].getBounds().width()))
					{
						locationEdit.setText("");
						locationEdit.setHint("");
						// Returning true consumes the tap, so the field does not also handle it.
						return true;
					}
				}
				return false;
			}
		});

		locationEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String input = locationEdit.getText().toString();
				if (input.equals("footer"))
				{
					// Clears the field when its text is exactly "footer". The clear re-enters this
					// watcher with an empty string, which does not match, so the watcher does not
					// loop.
					locationEdit.setText("");
				}
			}
		});
	}

	/**
	 * Leaves a trailing comma after each entry. For example, HOTEL then AIRPORT gives
	 * "HOTEL,AIRPORT,", and an empty list gives "".
	 */
	private String joinFilters(){
		StringBuilder builder = new StringBuilder();
		for (String filter : this.selectedFilters) {
			builder.append(filter);
			builder.append(",");
		}
		return builder.toString();
	}

	/**
	 * Also wires the two buttons, so it must run after inflation and before the buttons are used.
	 */
	private void findViews(){
		this.filterView = (FilterView) this.findViewById(ViewIds.filter_view);
		this.locationEdit = (AppCompatAutoCompleteTextView) this.findViewById(ViewIds.edit_text_location);
		this.locationButton = (Button) this.findViewById(ViewIds.button_location);
		this.filterButton = (Button) this.findViewById(ViewIds.button_filter);

		this.locationButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				requestLocation();
			}
		});

		this.filterButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleFilter();
			}
		});
	}

	private void updateFilterVisibility(){
		int visibility = this.filterExpanded ? View.VISIBLE : View.GONE;
		this.filterView.setVisibility(visibility);
	}

	private void observeLocationInput(){
		// Emits only after 250 ms with no further change. Debounce delivers on another scheduler,
		// which is why the result moves back to the main thread before the view and listener are
		// touched.
		RxTextView.textChangeEvents(this.locationEdit)
			.debounce(250, TimeUnit.MILLISECONDS)
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(new Action1<TextChangeEvent>() {
				@Override
				public void call(TextChangeEvent textChangeEvent) {
					// Reads the field's current text rather than the event's text, so the value is
					// the latest one after the quiet period.
					String input = locationEdit.getText().toString();
					// For example, after onAddressSelected("Main St") fills the field, the
					// resulting change equals currentAddress and no search is sent.
					if (listener != null && !input.equals(currentAddress)) {
						listener.onSearchByLocationExecuted(input);
					}
				}
			});
	}

	private void updateFilterIcon(){

		// Shows the selected icon whenever at least one filter is active.
		int resource = this.selectedFilters.isEmpty() ? DrawableIds.ic_filter_tinted
			 : DrawableIds.ic_filter_selected_tinted;

		this.filterButton.setBackgroundResource(resource);
	}

	void toggleFilter(){
		this.filterExpanded = !this.filterExpanded;
		this.updateFilterVisibility();
	}

	/**
	 * With no listener, the field is left unchanged as well.
	 */
	void requestLocation() {
		if (this.listener == null) {
			return;
		}
		this.listener.onLocationNeeded();
		// Clearing fires a text change. After the debounce, that change is reported as a search
		// for "" unless currentAddress is "".
		locationEdit.setText("");
	}

	public void clearInput() {
		this.locationEdit.clearFocus();
		// Moves focus onto the filter button so that the field loses it. The text is kept.
		this.filterButton.requestFocus();
	}

	public void collapse() {
		this.filterExpanded = false;
		// Leaves the panel in the same state as updateFilterVisibility with filterExpanded false.
		this.filterView.setVisibility(GONE);
	}

	public void dismissAutoComplete() {
		this.locationEdit.dismissDropDown();
	}

	public String getText() {
		return this.locationEdit.getText().toString();
	}

	public void hideSwitch()
	{	this.filterView.hideSwitch();
	}

	public boolean isEmpty() {
		return this.locationEdit.getText().length() == 0;
	}

	@Override
	public void onAddressSelected(String address) {
		// Recorded before setText so that the debounced observer sees the match and skips a
		// duplicate search. It is stored even when no listener is set.
		this.currentAddress = address;
		this.locationEdit.setText(address);
		if (this.listener == null) {
			return;
		}
		this.listener.onAddressSelected(address);
	}

	@Override
	public void onFilterDeselected(String filterType) {
		// With no listener, the change is not recorded in selectedFilters and the icon is not
		// updated.
		if (this.listener == null) {
			return;
		}
		this.selectedFilters.remove(filterType);
		this.listener.onFiltersExecuted(this.joinFilters());
		this.updateFilterIcon();
	}

	@Override
	public void onFilterSelected(String filterType) {
		if (this.listener == null) {
			return;
		}
		this.selectedFilters.add(filterType);
		this.listener.onFiltersExecuted(this.joinFilters());
		this.updateFilterIcon();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (this.listener == null) {
			return;
		}
		// Called after every measure pass, which can run many times per layout.
		this.listener.onSearchBarResized();
	}

	@Override
	public void onSwitchStateChanged(boolean switchStatus) {
		if (this.listener == null) {
			return;
		}
		this.listener.onSwitchStateChanged(switchStatus);
	}

	public void setAddresses(List<String> addresses) {
		this.addressAdapter.setAddresses(addresses);
	}

	public void setCurrentAddress(String address) {
		// Does not update currentAddress. The resulting change is therefore reported as a search
		// unless it equals the last picked address.
		this.locationEdit.setText(address);
	}

	public void setListener(SearchViewListener listener){
		this.listener = listener;
	}

	public interface SearchViewListener {
		void onAddressSelected(String address);
		void onLocationNeeded();
		void onSearchBarResized();
		void onSearchByLocationExecuted(String address);
		void onFiltersExecuted(String filters);
		void onSwitchStateChanged(boolean switchStatus);
	}
}

/*
 * Binds NetworkItem rows to a ListView, with the row layout and view ids supplied by an injected
 * NetworkItemResources. init must run before the list asks for a count or a row, because context
 * and items start out null. Each row shows the SSID and a signal icon, and iPass networks also get
 * a confidence indicator drawn through WifiIconPresenter.
 */
package com.weldezo.flow.connect.defaultUI;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.wifi.WifiIconPresenter;
import app.wifi.smartconnect.NetworkItem;

import com.fendatro.smartconnect.network.WifiNetwork;

import java.util.List;

import javax.inject.Inject;

public class NetworkListAdapter<T extends NetworkItem> extends BaseAdapter {

	/**
	 * The list from init is held by reference, so later changes to the caller's list show up here.
	 */
	private List<T> items;

	private WifiIconPresenter uiHelper;

	private Context context;

	private NetworkItemResources itemResources;

	@Inject
	public NetworkListAdapter(
			WifiIconPresenter uiHelper,
			NetworkItemResources itemResources
			) {
		this.uiHelper = uiHelper;
		this.itemResources = itemResources;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public NetworkItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids are not stable when the list changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// A recycled row is reused as it is, and every view below is reset on each call, so
		// nothing carries over from the row's previous item.
		if (convertView == null) {

			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(
					itemResources.getNetworkItemLayout(),
					parent, false);
		}
		NetworkItem item = items.get(position);

		WifiNetwork network = item.getNetwork();

		TextView name = (TextView) convertView.findViewById(itemResources
				.getNetworkListItemNameTv());
		TextView confidence = (TextView) convertView.findViewById(itemResources
				.getNetworkListItemConfidenceTv());
		ImageView signal = (ImageView) convertView.findViewById(itemResources
				.getCurrentWifiSignalImageView());
		ImageView iPass = (ImageView) convertView.findViewById(itemResources
				.getNetworkListItemIPassImageView());

		//iPass - show it if needed
		iPass.setVisibility(network.isIpassNetwork() ? View.VISIBLE
				: View.INVISIBLE);
		name.setText(network.getSsid());

		int level = network.getUiSignalLevel();
		int levelConfidence = network.getConfidence();

		// ONLY IF IPASS - read confidence value
		if (network.isIpassNetwork()) {
			//check if the iPass network is connected and pass that as the third param
			boolean isIpassConnected = network.getConnectionStatus() == 111;

			confidence.setVisibility(View.VISIBLE);
			// The confidence value is drawn onto the iPass image, while the confidence TextView is
			// only shown or hidden.
			uiHelper.fillConfidence(iPass, levelConfidence, isIpassConnected , true);
		} else {
			confidence.setVisibility(View.GONE);
		}

		uiHelper.setSignalStrength(signal, level, true);

		return convertView;
	}

	/**
	 * Only swaps the references and does not call notifyDataSetChanged, which is why
	 * ConnectFragment sets the adapter again after calling this.
	 */
	public void init(Context context, List<T> items) {
		this.context = context;
		this.items = items;
	}

	/**
	 * The first getter returns a layout resource to inflate, and the others return ids that are
	 * looked up with findViewById in that row.
	 */
	public interface NetworkItemResources {
		int getNetworkItemLayout();

		int getNetworkListItemNameTv();

		int getNetworkListItemConfidenceTv();

		int getCurrentWifiSignalImageView();

		int getNetworkListItemIPassImageView();

	}

}

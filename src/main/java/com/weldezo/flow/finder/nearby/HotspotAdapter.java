/*
 * Binds Hotspot objects into item_hotspot rows of a RecyclerView, showing SSID, site, address, a
 * type icon and a distance scaled by unitScale. Each row's view carries its Hotspot as its tag, so
 * a row click forwards that Hotspot to the HotspotClickListener and the row's connect button hands
 * it to ConnectionCodes.connect. The list can be replaced, appended to or cleared, and each of
 * these triggers a full redraw.
 */
package com.weldezo.flow.finder.nearby;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.resources.DrawableIds;
import com.mazuma.wifi.R;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.wifi.util.ConnectionCodes;

import com.weldezo.model.Hotspot;

import java.util.List;

class HotspotAdapter extends RecyclerView.Adapter<HotspotAdapter.HotspotViewHolder> {

	/**
	 * Taken from the parent in onCreateViewHolder, which runs before any bind, and used by binding
	 * and by connect.
	 */
	private Context context;
	private HotspotClickListener clickListener;
	private List<Hotspot> hotspots;
	/**
	 * Starts at 0, so until setUnitScale runs each distance shows as 0 with the mile string.
	 */
	private double unitScale;

	HotspotAdapter(List<Hotspot> hotspots, HotspotClickListener clickListener) {
		this.hotspots = hotspots;
        this.clickListener = clickListener;
    }

    private int iconForType(String type) {
        // Types other than the four listed keep this default icon; a null type would throw
        // NullPointerException in the String switch.
        int icon = DrawableIds.ic_other_tinted;
        switch (type) {
            case "AIRPORT":
                icon = DrawableIds.ic_fly_tinted;
                break;
            case "HOTEL":
                icon = DrawableIds.ic_sleep_tinted;
                break;
            case "CONVENTION":
                icon = DrawableIds.ic_wi_fi_tinted;
                break;
            case "RESTAURANT":
                icon = DrawableIds.ic_eat_tinted;
                break;
        }
        return icon;
    }

    void setUnitScale(double unitScale) {
        this.unitScale = unitScale;
        notifyDataSetChanged();
    }

    public void addHotspots(List<Hotspot> hotspots) {
        // Appends in place, so the held list must be mutable; clear below empties it in place the
        // same way.
        this.hotspots.addAll(hotspots);
        notifyDataSetChanged();
    }

    public void clear() {
        hotspots.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return hotspots != null ? hotspots.size() : 0;
    }

	@Override
	public void onBindViewHolder(HotspotViewHolder holder, int position) {
        Hotspot hotspot = hotspots.get(position);
        holder.rowView.setTag(hotspot);
        holder.ssidView.setText(hotspot.getSSID());
        holder.placeView.setText(hotspot.getSiteName());
        holder.iconView.setImageResource(iconForType(hotspot.getType()));
        holder.addressView.setText(hotspot.getAddress());
        // A scale above 1 picks the km string, anything else the mile string; e.g. distance 2 with
        // scale 1.60934 gives 3.21868 under distance_km, while scale 1 gives 2 under distance_mi.
        holder.distanceView.setText(context.getString(unitScale > 1d ? StringRes.distance_km : StringRes.distance_mi, hotspot.getDistance() * unitScale));
        // Rows whose SSID ConnectionCodes.isIPass accepts get the highlight and an enabled connect
        // button; others keep the highlight's space but hide it and show a disabled not_in_range
        // button.
        boolean hasAccess = ConnectionCodes.isIPass(hotspot.getSSID());
        holder.highlightView.setVisibility(hasAccess ? View.VISIBLE : View.INVISIBLE);
        holder.connectButton.setEnabled(hasAccess);
        holder.connectButton.setText(hasAccess ? StringRes.connect : StringRes.not_in_range);
	}

	@Override
	public HotspotViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		context = parent.getContext();
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hotspot, parent, false);
		return new HotspotViewHolder(view);
	}

    public void setHotspots(List<Hotspot> hotspots) {
        // The given list becomes the held list, so later addHotspots and clear change the caller's
        // list in place.
        this.hotspots = hotspots;
        notifyDataSetChanged();
    }

    class HotspotViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView ssidView;
        TextView addressView;
        TextView placeView;
        TextView distanceView;
        ImageView iconView;
        ImageView highlightView;
        Button connectButton;
        View rowView;

        HotspotViewHolder(View view) {
            super(view);
            rowView = view;
            ssidView = (TextView) view.findViewById(ViewIds.text_view_ssid);
            addressView = (TextView) view.findViewById(ViewIds.text_view_address);
            placeView = (TextView) view.findViewById(ViewIds.text_view_place);
            distanceView = (TextView) view.findViewById(ViewIds.text_view_distance);
            iconView = (ImageView) view.findViewById(ViewIds.icon);
            highlightView = (ImageView) view.findViewById(ViewIds.image_highlight);
            connectButton = (Button) view.findViewById(ViewIds.button_connect);
            connectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    connect();
                }
            });
            // Row clicks go to onClick below and button clicks go to connect, so the two actions
            // stay separate.
            view.setOnClickListener(this);
        }


        public void connect() {
            // Reads the Hotspot last bound to this row from the row's tag.
            ConnectionCodes.connect(context, (Hotspot) rowView.getTag());
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) clickListener.onClick((Hotspot) view.getTag());
        }
    }

    public interface HotspotClickListener {
        void onClick(Hotspot hotspot);
    }
}

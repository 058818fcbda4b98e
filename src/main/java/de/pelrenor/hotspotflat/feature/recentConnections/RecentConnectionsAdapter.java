/*
 * Displays Connection objects in a RecyclerView, one row each, showing the name, a timestamp taken
 * from the id, and a hotspot icon when isIPass is true. It keeps the list it was given rather than
 * a copy, so changes the owner makes appear after a notify call.
 */
package de.pelrenor.hotspotflat.feature.recentConnections;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mazuma.wifi.R;

import de.pelrenor.hotspotflat.model.Connection;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RecentConnectionsAdapter extends RecyclerView.Adapter<RecentConnectionsAdapter.Holder> {
    /**
     * Shared with the owning fragment, which appends to it or clears it and then calls
     * notifyDataSetChanged.
     */
    private List<Connection> connections;
    private SimpleDateFormat dateFormat;

    public RecentConnectionsAdapter(List<Connection> connections) {
        this.connections = connections;
        // The pattern gives the weekday name, month name, and hours and minutes, with no day
        // number or year. The names follow the default locale.
        dateFormat = new SimpleDateFormat("EEE MMM HH:mm", Locale.getDefault());
    }

    @Override
    public int getItemCount() {
        return connections.size();
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        Connection connection = connections.get(position);

        // INVISIBLE rather than GONE keeps the icon's space, so names line up whether or not the
        // icon shows.
        holder.mHotspot.setVisibility(connection.isIPass() ? View.VISIBLE : View.INVISIBLE);
        holder.mConnName.setText(connection.getConnName());

        // The connection id is read as epoch milliseconds.
        Date d = new Date(connection.getId());
        holder.mConnDate.setText(dateFormat.format(d));
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_recent_connection, parent, false);

        return new Holder(view);
    }

    class Holder extends RecyclerView.ViewHolder {
        @BindView(R.id.ic_hotspot)
        ImageView mHotspot;
        @BindView(R.id.conn_name)
        TextView mConnName;
        @BindView(R.id.conn_date)
        TextView mConnDate;

        Holder(View view) {
            super(view);
            // Fills the three annotated fields through the row binding class.
            ButterKnife.bind(this, view);
        }
    }
}

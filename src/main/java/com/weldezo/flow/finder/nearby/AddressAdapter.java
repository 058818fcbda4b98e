/*
 * Feeds a list view with address strings set through setAddresses, inflating one item_address row
 * per entry and reusing rows through a view holder kept in the row's tag. Clicking a row's text
 * reports that row's current address to the OnAddressSelectedListener given at construction, and
 * an entry equal to "footer" is drawn as the poweredByGoogleView image instead of text.
 */
package com.weldezo.flow.finder.nearby;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.mazuma.wifi.R;
import app.resources.ViewIds;

import java.util.List;

public class AddressAdapter extends BaseAdapter implements Filterable {

    private OnAddressSelectedListener listener;
    private List<String> addresses;

    public AddressAdapter(OnAddressSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // getItem and getView read the list with no null check, so they need setAddresses to have
        // run first; until then the count is 0.
        return addresses != null ? addresses.size() : 0;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence classificationName) {
                FilterResults results = new FilterResults();
                if (classificationName != null && addresses != null) {
                    results.values = addresses;
                    results.count = addresses.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The results are not read; the rows are redrawn from whatever list setAddresses
                // last set.
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public Object getItem(int i) {
        return addresses.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position itself serves as the id.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        String address = addresses.get(position);
        AddressViewHolder holder;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            view = inflater.inflate(R.layout.item_address, parent, false);
            holder = new AddressViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (AddressViewHolder) view.getTag();
        }
        // A recycled row takes the current address too, for its text and its click.
        holder.address = address;
        holder.addressView.setText(holder.address);
        // Only the exact, case-sensitive entry "footer" swaps the text for the image; every other
        // entry shows its text and hides the image, which a recycled footer row needs reset.
        if(address.equals("footer")){
            holder.poweredByGoogleView.setVisibility(View.VISIBLE);
            holder.addressView.setVisibility(View.GONE);
        }else{
            holder.poweredByGoogleView.setVisibility(View.GONE);
            holder.addressView.setVisibility(View.VISIBLE);
        }
        holder.poweredByGoogleView.setEnabled(false);

        return view;
    }

    public interface OnAddressSelectedListener {
        void onAddressSelected(String address);
    }

    class AddressViewHolder {
        TextView addressView;
        ImageView poweredByGoogleView;
        String address;

        AddressViewHolder(View view) {
            addressView = (TextView) view.findViewById(ViewIds.text_view_address);
            poweredByGoogleView = (ImageView) view.findViewById(ViewIds.poweredByGoogleIv);
            addressView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    notifySelected();
                }
            });
        }

        /**
         * Nothing is reported when no listener was given.
         */
        void notifySelected() {
            if (listener != null) listener.onAddressSelected(address);
        }
    }

    public void setAddresses(List<String> addresses) {
        // The list is kept as given, not copied, so later changes the caller makes to it show on
        // the next redraw; views are first invalidated, then told the data changed.
        this.addresses = addresses;
        notifyDataSetInvalidated();
        notifyDataSetChanged();
    }
}

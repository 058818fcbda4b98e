/*
 * Connects a recent-connection row holder to its name text, date text and hotspot icon, looked up
 * by id in the row view, and nulls them again on unbind.
 */
package de.pelrenor.hotspotflat.feature.recentConnections;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mazuma.wifi.R;

public class RecentConnectionsAdapter$Holder_ViewBinding implements Unbinder {
  private RecentConnectionsAdapter.Holder target;

  public RecentConnectionsAdapter$Holder_ViewBinding(RecentConnectionsAdapter.Holder target, View source) {
    this.target = target;

    // Each lookup fails with an exception naming the field if the id is missing or the view has
    // the wrong type.
    target.mConnName = Utils.findRequiredViewAsType(source, R.id.conn_name, "field 'mConnName'", TextView.class);
    target.mConnDate = Utils.findRequiredViewAsType(source, R.id.conn_date, "field 'mConnDate'", TextView.class);
    target.mHotspot = Utils.findRequiredViewAsType(source, R.id.ic_hotspot, "field 'mHotspot'", ImageView.class);
  }

  @Override
  public void unbind() {
    RecentConnectionsAdapter.Holder target = this.target;
    // Clearing target first makes any later unbind call throw instead of nulling the fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mConnName = null;
    target.mConnDate = null;
    target.mHotspot = null;
  }
}

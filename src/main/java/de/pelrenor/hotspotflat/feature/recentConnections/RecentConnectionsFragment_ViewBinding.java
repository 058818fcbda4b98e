/*
 * Fills the recent-connections fragment's RecyclerView field from the view with its id, and clears
 * it on unbind.
 */
package de.pelrenor.hotspotflat.feature.recentConnections;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mazuma.wifi.R;

public class RecentConnectionsFragment_ViewBinding implements Unbinder {
  private RecentConnectionsFragment target;

  public RecentConnectionsFragment_ViewBinding(RecentConnectionsFragment target, View source) {
    this.target = target;

    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recent_rv, "field 'mRecyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    RecentConnectionsFragment target = this.target;
    // A second unbind throws because the target was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
  }
}

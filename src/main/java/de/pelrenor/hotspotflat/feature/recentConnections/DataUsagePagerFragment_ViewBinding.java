/*
 * Fills the pager fragment's two view fields by looking up their ids in the inflated layout, and
 * clears them again on unbind.
 */
package de.pelrenor.hotspotflat.feature.recentConnections;

import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mazuma.wifi.R;
import com.rd.PageIndicatorView;

public class DataUsagePagerFragment_ViewBinding implements Unbinder {
  private DataUsagePagerFragment target;

  public DataUsagePagerFragment_ViewBinding(DataUsagePagerFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is absent or the view has another type. The quoted
    // field name goes into that error message.
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.usage_view_pager, "field 'mViewPager'", ViewPager.class);
    target.mIndicatorView = Utils.findRequiredViewAsType(source, R.id.page_indicator_view, "field 'mIndicatorView'", PageIndicatorView.class);
  }

  @Override
  public void unbind() {
    DataUsagePagerFragment target = this.target;
    // Unbind is allowed only once; a second call finds target null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mViewPager = null;
    target.mIndicatorView = null;
  }
}

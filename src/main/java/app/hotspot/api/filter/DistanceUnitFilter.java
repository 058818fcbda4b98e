/*
 * Filter layout provider that also says whether kilometres are the default distance unit.
 */
package app.hotspot.api.filter;

import com.weldezo.view.FilterView;

public interface DistanceUnitFilter extends FilterView.FilterLayoutProvider {

    boolean isKmDefaultUnit();
}

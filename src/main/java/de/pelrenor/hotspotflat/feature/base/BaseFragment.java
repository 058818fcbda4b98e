package de.pelrenor.hotspotflat.feature.base;

import android.os.Bundle;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * Binds the fields and click handlers of a screen to its view, and clears them with the view.
 */
public class BaseFragment extends com.weldezo.flow.base.BaseFragment {
    private Unbinder unbinder;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The unbinder is kept so that onDestroyView can release the bound views.
        unbinder = ButterKnife.bind(this, view);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A binding's unbind throws once it has already run. The null check keeps a second
        // onDestroyView, or one with no bind, from calling it again.
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
    }
}

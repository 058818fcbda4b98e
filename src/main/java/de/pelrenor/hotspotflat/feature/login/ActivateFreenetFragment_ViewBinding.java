/*
 * Generated ButterKnife binder for the email login fragment that uses the shared base. The
 * constructor assigns the email, password, button and progress views and routes the button and
 * forgot-password clicks through debounced listeners. unbind clears all of these and throws if the
 * binding has already been released.
 */
package de.pelrenor.hotspotflat.feature.login;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mazuma.wifi.R;

public class ActivateFreenetFragment_ViewBinding implements Unbinder {
    private ActivateFreenetFragment target;

    /**
     * Kept so unbind can detach the activate button's listener.
     */
    private View activationView;

    /**
     * Held only to detach its listener; the fragment keeps no field for this view.
     */
    private View forgotPasswordView;

    public ActivateFreenetFragment_ViewBinding(final ActivateFreenetFragment target, View source) {
        this.target = target;

        View view;
        // A missing id or a view of the wrong type makes the lookup throw, and the quoted
        // description appears in the message.
        target.mEmail = Utils.findRequiredViewAsType(source, R.id.activateFragment_tv_email, "field 'mEmail'", TextView.class);
        target.mPassword = Utils.findRequiredViewAsType(source, R.id.activateFragment_tv_password, "field 'mPassword'", TextView.class);
        view = Utils.findRequiredView(source, R.id.activateFragment_b_activate, "field 'mActivation' and method 'onActivateBtnClick'");
        target.mActivation = Utils.castView(view, R.id.activateFragment_b_activate, "field 'mActivation'", Button.class);
        activationView = view;
        // Debouncing ignores rapid repeat taps, so onActivateBtnClick fires only once for a quick
        // double tap.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onActivateBtnClick();
            }
        });
        target.mActivationProgressBar = Utils.findRequiredViewAsType(source, R.id.activateFragment_pb, "field 'mActivationProgressBar'", ProgressBar.class);
        // Bound only for its click handler.
        view = Utils.findRequiredView(source, R.id.forgot_password, "method 'onForgotPasswordClick'");
        forgotPasswordView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onForgotPasswordClick();
            }
        });
    }

    @Override
    public void unbind() {
        ActivateFreenetFragment activateFreenetFragment;
        activateFreenetFragment = target;
        // A second unbind finds a null target and throws instead of clearing twice.
        if (activateFreenetFragment == null)
            throw new IllegalStateException("Bindings already cleared.");

        // The target is cleared before the views, so the guard above catches any repeat call.
        target = null;
        activateFreenetFragment.mEmail = null;
        activateFreenetFragment.mPassword = null;
        activateFreenetFragment.mActivation = null;
        activateFreenetFragment.mActivationProgressBar = null;
        activationView.setOnClickListener(null);
        activationView = null;
        forgotPasswordView.setOnClickListener(null);
        forgotPasswordView = null;
    }
}

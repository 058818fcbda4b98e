/*
 * Generated ButterKnife binder for the email login fragment. The constructor looks up each
 * required view by id, writes it into the fragment's fields and attaches debounced click listeners
 * that call the fragment's handlers. unbind reverses this by clearing the fields and listeners,
 * and it refuses to run twice.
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

public class ActivateFragment_ViewBinding implements Unbinder {
    private ActivateFragment target;

    /**
     * Kept so unbind can remove the activate button's listener.
     */
    private View activationView;

    /**
     * The forgot-password view has no field in the fragment and is held only for its listener.
     */
    private View forgotPasswordView;

    public ActivateFragment_ViewBinding(final ActivateFragment target, View source) {
        this.target = target;

        View view;
        // findRequiredViewAsType throws when the id is missing or the view has another type, and
        // the quoted text names the field in that error.
        target.mEmail = Utils.findRequiredViewAsType(source, R.id.activateFragment_tv_email, "field 'mEmail'", TextView.class);
        target.mPassword = Utils.findRequiredViewAsType(source, R.id.activateFragment_tv_password, "field 'mPassword'", TextView.class);
        view = Utils.findRequiredView(source, R.id.activateFragment_b_activate, "field 'mActivation' and method 'onActivateButtonClicked'");
        target.mActivation = Utils.castView(view, R.id.activateFragment_b_activate, "field 'mActivation'", Button.class);
        activationView = view;
        // The debouncing listener drops repeated clicks that arrive in quick succession, so a
        // rapid double tap starts only one login.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onActivateButtonClicked();
            }
        });
        target.mActivationProgressBar = Utils.findRequiredViewAsType(source, R.id.activateFragment_pb, "field 'mActivationProgressBar'", ProgressBar.class);
        // Bound only for its click, so nothing is written to the fragment here.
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
        ActivateFragment activateFragment;
        activateFragment = target;
        // A null target means unbind has already run, so a second call fails at once.
        if (activateFragment == null)
            throw new IllegalStateException("Bindings already cleared.");

        // Clearing the target first makes any later call hit the check above.
        target = null;
        activateFragment.mEmail = null;
        activateFragment.mPassword = null;
        activateFragment.mActivation = null;
        activateFragment.mActivationProgressBar = null;
        activationView.setOnClickListener(null);
        activationView = null;
        forgotPasswordView.setOnClickListener(null);
        forgotPasswordView = null;
    }
}

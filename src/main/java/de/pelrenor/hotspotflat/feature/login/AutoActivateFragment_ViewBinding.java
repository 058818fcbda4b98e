/*
 * Generated ButterKnife binder for the auto-login fragment. The constructor assigns the
 * suggestion, hint, verifying text and progress views, and attaches a debounced click listener to
 * the suggestion text that calls onActivateByEmailSuggestion. unbind clears those fields and the
 * listener and throws if it has already run.
 */
package de.pelrenor.hotspotflat.feature.login;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mazuma.wifi.R;

public class AutoActivateFragment_ViewBinding implements Unbinder {
    private AutoActivateFragment target;

    /**
     * Kept so unbind can remove the click listener from the suggestion text.
     */
    private View emailSuggestionView;

    public AutoActivateFragment_ViewBinding(final AutoActivateFragment target, View source) {
        this.target = target;

        View view;
        // This one lookup serves both the field and the click handler, which is why the
        // description names both of them.
        view = Utils.findRequiredView(source, R.id.activateFragment_tv_activateByEmailSuggest, "field 'mActivationByEmailSuggestion' and method 'onActivateByEmailSuggestion'");
        target.mActivationByEmailSuggestion = Utils.castView(view, R.id.activateFragment_tv_activateByEmailSuggest, "field 'mActivationByEmailSuggestion'", TextView.class);
        emailSuggestionView = view;
        // The debounced listener ignores quick repeat taps, so only one switch to email login is
        // requested.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onActivateByEmailSuggestion();
            }
        });
        // A missing view or one of another type makes the lookup throw, and the message names the
        // field.
        target.mLinkOnEmailHint = Utils.findRequiredViewAsType(source, R.id.activateFragment_tv_link_on_email_hint, "field 'mLinkOnEmailHint'", TextView.class);
        target.verifyingAccountView = Utils.findRequiredViewAsType(source, R.id.activateFragment_tv_verifying_your_account, "field 'verifyingAccountView'", TextView.class);
        target.mActivationProgressBar = Utils.findRequiredViewAsType(source, R.id.activateFragment_pb, "field 'mActivationProgressBar'", ProgressBar.class);
    }

    @Override
    public void unbind() {
        AutoActivateFragment autoActivateFragment;
        autoActivateFragment = target;
        // A null target shows the binding was already released, so a second unbind throws.
        if (autoActivateFragment == null)
            throw new IllegalStateException("Bindings already cleared.");

        // The target is cleared first so that any later unbind fails the check.
        target = null;
        autoActivateFragment.mActivationByEmailSuggestion = null;
        autoActivateFragment.mLinkOnEmailHint = null;
        autoActivateFragment.verifyingAccountView = null;
        autoActivateFragment.mActivationProgressBar = null;
        emailSuggestionView.setOnClickListener(null);
        emailSuggestionView = null;
    }
}

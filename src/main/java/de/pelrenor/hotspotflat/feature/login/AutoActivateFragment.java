/*
 * Logs in with a stored user reference key and shows no form. onCreate reads the key from the
 * settings the base class set up. Each resume calls showForm, which starts the auto-login when a
 * key exists and otherwise shows the suggestion to activate by email. A failed login also ends on
 * that suggestion, and tapping it removes the stored key and asks the host, which must implement
 * LoginSwitcher, to switch to email login.
 */
package de.pelrenor.hotspotflat.feature.login;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.mazuma.wifi.R;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import de.pelrenor.hotspotflat.IPassApplication;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AutoActivateFragment extends BaseActivateFragment  {

    private static String TAG = AutoActivateFragment.class.getSimpleName();

    /**
     * Read once in onCreate, so a key that changes later in the settings is not seen by this
     * instance.
     */
    private String userReferenceKey;
    /**
     * The host activity, cast in onAttach, which handles the switch to email login.
     */
    private LoginSwitcher loginDistributor;

    @BindView(R.id.activateFragment_tv_activateByEmailSuggest)
    TextView mActivationByEmailSuggestion;
    @BindView(R.id.activateFragment_tv_link_on_email_hint)
    TextView mLinkOnEmailHint;
    @BindView(R.id.activateFragment_tv_verifying_your_account)
    TextView verifyingAccountView;
    @BindView(R.id.activateFragment_pb)
    ProgressBar mActivationProgressBar;

    @OnClick
    void onActivateByEmailSuggestion() {
        // The key is removed from the settings before switching, so a later launch does not find
        // it and try the auto-login again.
        IPassApplication.getSharedPref().removeUserReferenceKey();
        loginDistributor.switchToLoginByEmail();
    }

    @Override
    void showProgress() {
        // intentionally empty
    }

    /**
     * Hides the progress bar and the verifying text and shows the email option and its hint.
     * INVISIBLE keeps the space those views used.
     */
    private void showEmailSuggestion() {
        mActivationProgressBar.setVisibility(View.INVISIBLE);
        verifyingAccountView.setVisibility(View.INVISIBLE);

        mActivationByEmailSuggestion.setVisibility(View.VISIBLE);
        mLinkOnEmailHint.setVisibility(View.VISIBLE);
    }

    @Override
    Subscription createLoginSubscription() {
        // The request carries only the stored key and subscribes the subscriber that login() has
        // just created.
        return loginService.autoLogin(userReferenceKey)
                .compose(((RxAppCompatActivity) getActivity()).bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    @Override
    String getLogTag() {
        return TAG;
    }

    @Override
    int getLayoutResId() {
        return R.layout.fragment_auto_activate;
    }

    @Override
    void hideProgress() {
        // Any failure, whether an error body or an empty result, ends on the email suggestion.
        showEmailSuggestion();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host must implement LoginSwitcher; if it does not, attaching fails with a
            // clearer message.
            loginDistributor = (LoginSwitcher) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Context should implement LoginDistributor interface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run after super.onCreate, which assigns sharedPref.
        userReferenceKey = sharedPref.getUserReferenceKey();
    }

    @Override
    void showForm() {
        // An empty key is treated like a missing one, since TextUtils.isEmpty covers both null and
        // "". When a key is present, every resume starts another login.
        if (!TextUtils.isEmpty(userReferenceKey)) {
            login();
        } else {
            showEmailSuggestion();
        }
    }
}

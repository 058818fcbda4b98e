/*
 * Email-and-password login screen built on BaseActivateFragment. It supplies the layout, the log
 * tag and the progress and form view states. A tap checks the two fields, shows progress and calls
 * the base login(), which makes a fresh subscriber and then asks createLoginSubscription here to
 * start the request. Resuming calls showForm through the base class, which depends on the input
 * manager that onResume sets up first.
 */
package de.pelrenor.hotspotflat.feature.login;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.mazuma.wifi.R;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import de.pelrenor.hotspotflat.feature.forgot_password.ForgotPasswordActivity;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ActivateFreenetFragment extends BaseActivateFragment {

    private static String TAG = ActivateFreenetFragment.class.getSimpleName();

    @BindView(R.id.activateFragment_tv_email)
    TextView mEmail;
    @BindView(R.id.activateFragment_tv_password)
    TextView mPassword;
    @BindView(R.id.activateFragment_b_activate)
    Button mActivation;
    @BindView(R.id.activateFragment_pb)
    ProgressBar mActivationProgressBar;

    /**
     * Assigned in onResume before the base class calls showForm, which uses it.
     */
    private InputMethodManager inputMethodManager;

    @Override
    Subscription createLoginSubscription() {
        // Reads the fields at call time and subscribes the base class's subscriber, which login()
        // has replaced just before. The host activity must be an RxAppCompatActivity for the cast
        // to work.
        return loginService.login(mEmail.getText().toString(), mPassword.getText().toString())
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
        return R.layout.fragment_activate;
    }

    @Override
    void hideProgress() {
        // GONE removes the progress bar from the layout after a failure, while showForm uses
        // INVISIBLE and keeps its space.
        mActivationProgressBar.setVisibility(View.GONE);
        mActivation.setVisibility(View.VISIBLE);
    }

    @Override
    void showProgress() {
        mActivationProgressBar.setVisibility(View.VISIBLE);
        mActivation.setVisibility(View.GONE);
    }

    @Override
    void showForm() {
        mActivationProgressBar.setVisibility(View.INVISIBLE);
        mActivation.setVisibility(View.VISIBLE);
        // The keyboard is toggled and then the email field takes focus, so typing starts there.
        inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
        
        mEmail.requestFocus();
    }

    @OnClick
    void onActivateBtnClick() {
        // Whitespace-only input is not empty under TextUtils.isEmpty and is sent as typed.
        if (TextUtils.isEmpty(mEmail.getText()) || TextUtils.isEmpty(mPassword.getText())) {
            Toast.makeText(getContext(), getString(R.string.required_field, getString(R.string.app_name)), Toast.LENGTH_SHORT).show();
            return;
        }

        // Progress is shown before the request begins, so the button is already gone while it
        // runs.
        showProgress();
        login();
    }

    @OnClick
    void onForgotPasswordClick() {
        startActivity(ForgotPasswordActivity.newIntent(getContext()));
    }

    @Override
    public void onPause() {
        super.onPause();

        View view = getActivity().getCurrentFocus();
        if (view != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onResume() {
        // This has to come before super.onResume, because the base onResume calls showForm, which
        // calls toggleSoftInput on this manager.
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        super.onResume();
    }
}

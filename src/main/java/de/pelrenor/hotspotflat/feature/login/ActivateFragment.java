/*
 * Drives an email-and-password login screen. A tap checks that both fields are filled, swaps the
 * button for a progress bar, stores the email and sends the login request through an RxJava chain
 * tied to the host activity's lifecycle. On success it saves the user, stores the user's key,
 * marks the session logged in, turns on auto-connect and opens either the main screen or
 * onboarding, then finishes the activity. An empty or failed result shows a toast and brings the
 * button back. The injected services are filled in onViewCreated, so a click can use them only
 * after the view exists, and onDestroy cancels any request still running.
 */
package de.pelrenor.hotspotflat.feature.login;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.mazuma.wifi.R;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import app.core.domain.activation.ActivationService;
import de.pelrenor.hotspotflat.IPassApplication;
import de.pelrenor.hotspotflat.feature.base.BaseFragment;
import de.pelrenor.hotspotflat.feature.forgot_password.ForgotPasswordActivity;
import de.pelrenor.hotspotflat.feature.main.MainActivity;
import de.pelrenor.hotspotflat.feature.onboarding.OnBoardingActivity;
import de.pelrenor.hotspotflat.model.UserProfile;
import de.pelrenor.hotspotflat.network.ApiService;
import de.pelrenor.hotspotflat.network.response.ResponseCallback;
import de.pelrenor.hotspotflat.network.response.ResponseSubscriber;
import de.pelrenor.hotspotflat.f.SharedSettings;
import de.pelrenor.hotspotflat.retrofit.body.ApiResponse;
import de.pelrenor.hotspotflat.retrofit.body.ErrorBody;

import javax.inject.Inject;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ActivateFragment extends BaseFragment {
    @BindView(R.id.activateFragment_tv_email)
    TextView mEmail;
    @BindView(R.id.activateFragment_tv_password)
    TextView mPassword;
    @BindView(R.id.activateFragment_b_activate)
    Button mActivation;
    @BindView(R.id.activateFragment_pb)
    ProgressBar mActivationProgressBar;

    /**
     * Log tag; it is only used by the permission callback.
     */
    private static String TAG = ActivateFragment.class.getSimpleName();
    @Inject
    ApiService apiService;

    @Inject
    ActivationService activationManager;
    /**
     * Fetched in onResume and used in onPause to hide the keyboard.
     */
    private InputMethodManager inputMethodManager;
    /**
     * Holds the running login request so onDestroy can cancel it.
     */
    private Subscription loginSubscription;
    private SharedSettings sharedPref;

    @OnClick
    void onActivateButtonClicked() {
        // TextUtils.isEmpty is true for null and for zero-length text, so a field holding only
        // spaces still passes.
        if (TextUtils.isEmpty(mEmail.getText()) || TextUtils.isEmpty(mPassword.getText())) {
            Toast.makeText(getContext(), getString(R.string.required_field, getString(R.string.app_name)), Toast.LENGTH_SHORT).show();
            return;
        }

        // The button is removed while the request runs, so it cannot be tapped again until the
        // error path shows it once more.
        mActivationProgressBar.setVisibility(View.VISIBLE);
        mActivation.setVisibility(View.GONE);

        // The email is stored before the request starts, so it stays saved even if the login
        // fails.
        sharedPref.setLoggedUserEmail(mEmail.getText().toString());

        // The cast needs the host activity to be an RxAppCompatActivity. bindToLifecycle ends the
        // stream at the matching lifecycle event. Work runs on the io scheduler and results come
        // back on the main thread, where the views can be touched.
        loginSubscription = apiService.login(mEmail.getText().toString(), mPassword.getText().toString())
                .compose(((RxAppCompatActivity) getActivity()).bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResponseSubscriber<>(new ResponseCallback<UserProfile>() {
                    @Override
                    public void handleError(ErrorBody error) {
                        Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
                        // The views can already be null here, because unbind in the generated
                        // binding clears them if the response arrives after the view is gone.
                        if (mActivationProgressBar != null && mActivation != null) {
                            mActivationProgressBar.setVisibility(View.GONE);
                            mActivation.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void handleSuccess(ApiResponse<UserProfile> response) {
                        // A response with no result counts as a failure, just like an error body
                        // does.
                        if (response == null || response.getResult() == null) {
                            Toast.makeText(getActivity(), R.string.unable_to_log_in, Toast.LENGTH_SHORT).show();
                            if (mActivationProgressBar != null && mActivation != null) {
                                mActivationProgressBar.setVisibility(View.GONE);
                                mActivation.setVisibility(View.VISIBLE);
                            }
                        } else {
                            UserProfile user = response.getResult();
                            // The user is stored before the key and the logged-in flag, so the
                            // next screen finds a complete session.
                            IPassApplication.getDataManager().saveCurrentUser(user);
                            sharedPref.setLoggedUserIpassKey(user.getIpassKeyEmail());
                            sharedPref.setLoggedIn(true);
                            activationManager.enableAutoConnect();

                            Boolean onboardingCompleted = IPassApplication.getSharedPref().isOnboardingCompleted();
                            // Onboarding is shown until the shared settings report that it has
                            // been completed.
                            startActivity(onboardingCompleted ? MainActivity.newIntent(getContext()) : OnBoardingActivity.newIntent(getActivity()));
                            // Finishing removes the login screen from the back stack.
                            getActivity().finish();
                        }
                    }
                }));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here, before any view exists, because the click handler writes to it.
        sharedPref = IPassApplication.getSharedPref();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_activate, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Only a request that is still active is cancelled; a finished one is left alone.
        if (loginSubscription != null && !loginSubscription.isUnsubscribed()) {
            loginSubscription.unsubscribe();
        }
    }

    @OnClick
    void onForgotPasswordClick() {
        startActivity(ForgotPasswordActivity.newIntent(getContext()));
    }

    @Override
    public void onPause() {
        super.onPause();
        // getCurrentFocus is null when no view has focus, and in that case there is no keyboard
        // token to hide.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            inputMethodManager.hideSoftInputFromWindow(
                    view.getWindowToken(), 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Each grant result is matched with the permission at the same index.
        for (int i = 0; i < grantResults.length; i++) {
            String permission = permissions[i];

            // Only READ_PHONE_STATE results that come back with request code 150 are handled.
            if (permission.equals(Manifest.permission.READ_PHONE_STATE) && requestCode == 150) {

                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {

                    Log.i(TAG, "activate called with token or credentials");
                    mActivationProgressBar.setVisibility(View.VISIBLE);
                    mActivation.setVisibility(View.GONE);
                } else {
                    ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The manager is fetched again on every resume, which also sets the field before the
        // onPause that follows.
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);

        // INVISIBLE keeps the progress bar's space in the layout, so returning to the screen
        // resets it to the idle form without shifting the layout.
        mActivationProgressBar.setVisibility(View.INVISIBLE);
        mActivation.setVisibility(View.VISIBLE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        IPassApplication application = (IPassApplication) getActivity().getApplication();
        // The application component fills the @Inject fields, so apiService and activationManager
        // stay null until this has run.
        application.getApplicationComponent().inject(this);
    }
}

/*
 * Shared base for the login fragments. Subclasses supply the layout, the log tag, the progress and
 * form view states and the request itself, while the base class owns the subscriber that handles
 * the result, the subscription's lifetime and dependency injection. The order of calls matters:
 * onCreate sets the settings, onViewCreated injects loginService, and onResume calls showForm,
 * where a subclass may start login(). login() always builds a new subscriber before calling
 * createLoginSubscription, and on success the user is saved, the session is marked logged in,
 * auto-connect is turned on and the activity hands off to the main screen or onboarding.
 */
package de.pelrenor.hotspotflat.feature.login;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.fendatro.smartconnect.SMCException;
import com.fendatro.smartconnect.SolleVel;
import com.mazuma.wifi.R;

import de.pelrenor.hotspotflat.IPassApplication;
import de.pelrenor.hotspotflat.feature.base.BaseFragment;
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

import rx.Subscriber;
import rx.Subscription;

public abstract class BaseActivateFragment extends BaseFragment  {

    /**
     * Assigned in onCreate; subclasses read it from their own onCreate, after calling super.
     */
    protected SharedSettings sharedPref;

    /**
     * Null until onViewCreated runs the injection, so any login must come after the view is
     * created.
     */
    @Inject
    ApiService loginService;

    /**
     * The active request, cancelled in onDestroy if it is still running.
     */
    protected Subscription loginSubscription;
    /**
     * Replaced on every login(), and createLoginSubscription implementations subscribe whatever is
     * stored here.
     */
    protected Subscriber<ApiResponse<UserProfile>> subscriber;

    /**
     * Must start the request and subscribe the subscriber field, then return the subscription.
     */
    abstract Subscription createLoginSubscription();
    abstract String getLogTag();
    abstract int getLayoutResId();
    abstract void hideProgress();
    abstract void showProgress();
    abstract void showForm();

    private void createSubscriber() {
        // The error path and the empty-result path both end in hideProgress, so each subclass
        // decides how the screen recovers.
        subscriber = new ResponseSubscriber<>(new ResponseCallback<UserProfile>() {
            @Override
            public void handleError(ErrorBody error) {
                Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
                hideProgress();
            }

            @Override
            public void handleSuccess(ApiResponse<UserProfile> response) {
                // A null response and a response with a null result are both treated as a failed
                // login.
                if (response == null || response.getResult() == null) {
                    Toast.makeText(getActivity(), R.string.unable_to_log_in, Toast.LENGTH_SHORT).show();
                    hideProgress();
                } else {
                    UserProfile user = response.getResult();
                    IPassApplication.getDataManager().saveCurrentUser(user);
                    sharedPref.setLoggedIn(true);
                    // A failure to enable auto-connect is only printed, and the login still goes
                    // on to the next screen.
                    try {
                        SolleVel.getConnectionManager().enableAutoConnect(true);
                    } catch (SMCException e) {
                        e.printStackTrace();
                    }

                    Boolean onboardingCompleted = IPassApplication.getSharedPref().isOnboardingCompleted();
                    // The next screen depends on whether onboarding was completed, and finishing
                    // the activity removes login from the back stack.
                    startActivity(onboardingCompleted ? MainActivity.newIntent(getContext()) : OnBoardingActivity.newIntent(getActivity()));
                    getActivity().finish();
                }
            }
        });
    }

    public void login() {
        // A new subscriber is needed for each attempt, because an RxJava 1 Subscriber that has
        // completed or been unsubscribed cannot take a second stream.
        createSubscriber();
        loginSubscription = createLoginSubscription();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sharedPref = IPassApplication.getSharedPref();
        // Creates a first subscriber here as well, although login() replaces it before any request
        // is sent.
        createSubscriber();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout comes from the subclass, and attachToRoot is false because the fragment
        // manager attaches the view.
        return inflater.inflate(getLayoutResId(), container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Only a request that is still running is cancelled.
        if (loginSubscription != null && !loginSubscription.isUnsubscribed()) {
            loginSubscription.unsubscribe();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        for (int i = 0; i < grantResults.length; i++) {
            String permission = permissions[i];

            // Only READ_PHONE_STATE results under request code 150 are handled, and each result is
            // paired with the permission at the same index.
            if (permission.equals(Manifest.permission.READ_PHONE_STATE) && requestCode == 150) {

                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    Log.i(getLogTag(), "activate called with token or credentials");
                    // On a grant, only the progress state is shown; no request is started here.
                    showProgress();
                }
                // denied and no rationale is to be shown
                else if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission)) {
                    getLogTag();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // showForm runs on every resume and is the point where subclasses reset the form or start
        // the auto-login.
        showForm();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        IPassApplication application = (IPassApplication) getActivity().getApplication();
        // The component fills loginService here, after the view exists and before onResume calls
        // showForm.
        application.getApplicationComponent().inject(this);
    }
}

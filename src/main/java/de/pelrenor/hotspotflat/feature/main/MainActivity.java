package de.pelrenor.hotspotflat.feature.main;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;

import com.mazuma.wifi.R;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;
import com.weldezo.flow.base.DrawerOpenedListener;
import com.weldezo.flow.connect.defaultUI.ConnectFragment;
import com.weldezo.flow.finder.nearby.NearbyHotspotsFragment;
import com.weldezo.flow.speedtest.SpeedFragment;

import de.pelrenor.hotspotflat.IPassApplication;
import de.pelrenor.hotspotflat.f.SharedSettings;
import de.pelrenor.hotspotflat.feature.login.LoginActivity;
import de.pelrenor.hotspotflat.feature.onboarding.OnBoardingActivity;
import de.pelrenor.hotspotflat.feature.recentConnections.DataUsagePagerFragment;
import de.pelrenor.hotspotflat.feature.usage.UsageService;
import de.pelrenor.hotspotflat.utils.analytics.AnalyticsJobService;

import java.util.concurrent.TimeUnit;

import app.permission.PermissionManager;
import app.permission.PermissionObserver;
import app.permission.PermissionRequest;
import app.permission.PermissionRequestListener;

/**
 * The launcher. A user who is not logged in is sent to the login screen, one who has not finished
 * onboarding to the onboarding screen; everyone else gets the Wi-Fi, hotspot finder, speed test
 * and data usage screens behind a navigation drawer. It asks the user for the permissions the SDK
 * requests and hands the answers back to it.
 */
public class MainActivity extends RxAppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, PermissionRequestListener {
    /**
     * Identifies the analytics job when checking for it and when scheduling it. No other job of
     * this app may use 1.
     */
    static final int ANALYTICS_JOB_ID = 1;

    private DrawerLayout drawerLayout;

    public static Intent newIntent(Context context) {
        return new Intent(context, MainActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedSettings settings = IPassApplication.getSharedPref();
        // The login check comes first, so onboarding is only reached by a logged-in user.
        // Returning before setContentView skips the drawer, the usage service and the analytics
        // job.
        if (!settings.isLoggedIn()) {
            startActivity(LoginActivity.newIntent(this));
            finish();
            return;
        }
        if (!settings.isOnboardingCompleted()) {
            startActivity(OnBoardingActivity.newIntent(this));
            finish();
            return;
        }

        setContentView(R.layout.activity_main);
        // The drawer is only set up past both checks, so the listeners below never run for a user
        // who is redirected.
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                // Only a screen that implements DrawerOpenedListener hears about the drawer
                // opening.
                Fragment current = getSupportFragmentManager().findFragmentById(R.id.main_container);
                if (current instanceof DrawerOpenedListener) {
                    ((DrawerOpenedListener) current).onDrawerOpened();
                }
            }
        });
        ((NavigationView) findViewById(R.id.nav_view)).setNavigationItemSelectedListener(this);

        // Runs on every creation. UsageService drops any queued sample before posting a new one,
        // so the samplers do not pile up.
        startService(new Intent(this, UsageService.class));
        scheduleAnalytics();
        // Lets the SDK's permission requests reach onPermissionRequest below.
        PermissionManager.getInstance(this).setPermissionRequestCallback(this);

        // On recreation the fragment manager restores the shown screen; only a fresh start opens
        // the Wi-Fi screen.
        if (savedInstanceState == null) {
            showScreen(R.id.nav_connect);
        }
    }

    private void scheduleAnalytics() {
        JobScheduler scheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Scheduling again with the same id would replace the pending job and restart its daily
        // period, so a job that is already pending is left alone.
        if (scheduler == null || scheduler.getPendingJob(ANALYTICS_JOB_ID) != null) return;
        // Runs once a day, whenever any network is available.
        scheduler.schedule(new JobInfo.Builder(ANALYTICS_JOB_ID, new ComponentName(this, AnalyticsJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(TimeUnit.DAYS.toMillis(1))
                .build());
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        showScreen(item.getItemId());
        drawerLayout.closeDrawers();
        return true;
    }

    /**
     * Any id not matched here, including nav_connect, shows the Wi-Fi screen. Each pick builds a
     * new fragment, even for the screen already shown.
     */
    void showScreen(int itemId) {
        Fragment screen;
        if (itemId == R.id.nav_finder) {
            screen = NearbyHotspotsFragment.newInstance(getString(R.string.hotspot_api_key));
        } else if (itemId == R.id.nav_speed) {
            screen = SpeedFragment.newInstance(ContextCompat.getColor(this, R.color.colorPrimary), false);
        } else if (itemId == R.id.nav_usage) {
            screen = new DataUsagePagerFragment();
        } else {
            screen = new ConnectFragment();
        }
        // Nothing is added to the back stack, so Back leaves the activity rather than returning to
        // the previous screen.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_container, screen).commit();
    }

    /**
     * The screens' permission helpers ask through this activity; the answer goes to the screen shown
     * (answers to a fragment's own request, with its index in the high bits, reach it through super)
     * and to the SDK as answers to its request (code 100): it takes the permissions it asked for.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.main_container);
        // A request made through the activity has 0 above bit 15. A code such as 0x10005 came from
        // a fragment, and super has already delivered it.
        if (current != null && (requestCode >> 16) == 0) current.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every result is passed on with code 100, whatever code was requested.
        PermissionManager.getInstance(this).onRequestPermissionsResult(100, permissions, grantResults);
    }

    @Override
    public void onPermissionRequest(PermissionRequest request, PermissionObserver observer) {
        // The answer comes back through onRequestPermissionsResult above.
        ActivityCompat.requestPermissions(this, request.getPermissions(), request.getRequestCode());
    }

    /**
     * Injects the screens that need it before their onCreate, also when they are restored.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Requires the manifest's application class to be IPassApplication; anything else fails
        // this cast.
        IPassApplication application = (IPassApplication) getApplication();
        if (fragment instanceof ConnectFragment) {
            // The finder and usage screens are not injected.
            application.getApplicationComponent().inject((ConnectFragment) fragment);
        } else if (fragment instanceof SpeedFragment) {
            application.getApplicationComponent().inject((SpeedFragment) fragment);
        }
    }
}

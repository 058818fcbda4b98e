package de.pelrenor.hotspotflat.feature.login;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.support.v4.app.Fragment;

import com.mazuma.wifi.R;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import de.pelrenor.hotspotflat.IPassApplication;

/**
 * Hosts the login fragments. It implements LoginSwitcher so a fragment can request the switch to
 * email login.
 */
public class LoginActivity extends RxAppCompatActivity implements LoginSwitcher {

    private void showFragment(Fragment fragment) {
        // replace leaves one login fragment in the container. Without a back stack entry, Back
        // does not return to the previous fragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commit();
    }

    public static Intent newIntent(Context packageContext) {
        Intent intent = new Intent(packageContext, LoginActivity.class);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // An emailed login link carries the user reference key; with a key stored, the login
        // runs with it instead of the email form.
        Uri link = getIntent().getData();
        if (link != null && link.getQueryParameter("userReferenceKey") != null) {
            IPassApplication.getSharedPref().setUserReferenceKey(link.getQueryParameter("userReferenceKey"));
        }

        // Runs only on the first onCreate; on recreation the restored login fragment is kept.
        if (savedInstanceState == null) {
            boolean hasKey = !TextUtils.isEmpty(IPassApplication.getSharedPref().getUserReferenceKey());
            showFragment(hasKey ? new AutoActivateFragment() : new ActivateFragment());
        }
    }

    @Override
    public void switchToLoginByEmail() {
        showFragment(new ActivateFreenetFragment());
    }
}

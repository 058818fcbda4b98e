package de.pelrenor.hotspotflat.feature.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.mazuma.wifi.R;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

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

        // Runs on every onCreate, including recreation, so a new ActivateFragment replaces any
        // restored one.
        showFragment(new ActivateFragment());
    }

    @Override
    public void switchToLoginByEmail() {
        showFragment(new ActivateFreenetFragment());
    }
}

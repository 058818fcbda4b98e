package de.pelrenor.hotspotflat.feature.forgot_password;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.mazuma.wifi.R;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

/**
 * Tells the user how to get a new password; Back returns to the login screen.
 */
public class ForgotPasswordActivity extends RxAppCompatActivity {

    /**
     * Takes no extras; the screen needs no input.
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, ForgotPasswordActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Static content only, so there is no state to save or restore.
        setContentView(R.layout.activity_forgot_password);
    }
}

package de.pelrenor.hotspotflat.feature.onboarding;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.mazuma.wifi.R;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import de.pelrenor.hotspotflat.IPassApplication;
import de.pelrenor.hotspotflat.feature.main.MainActivity;

/**
 * Shown once after the first login; finishing it marks onboarding as completed and opens the main
 * screen.
 */
public class OnBoardingActivity extends RxAppCompatActivity {

    public static Intent newIntent(Context context) {
        return new Intent(context, OnBoardingActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);
        findViewById(R.id.onboarding_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before MainActivity starts, because its onCreate checks this flag and would
                // otherwise send the user back here.
                IPassApplication.getSharedPref().setOnboardingCompleted(true);
                startActivity(MainActivity.newIntent(OnBoardingActivity.this));
                // Finished so that Back from the main screen does not return to onboarding.
                finish();
            }
        });
    }
}

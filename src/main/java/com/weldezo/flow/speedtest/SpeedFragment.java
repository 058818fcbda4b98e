/*
 * Runs the speed-test screen. It starts or stops BaseSpeedTestService and renders the progress
 * broadcasts that the service sends back. A receiver registered in onResume stores each broadcast
 * result in static fields, updates four value rows and the speedometer, and crossfades to a
 * quality gauge when the state is FINISHED. Because the cached result is static, a later instance
 * can replay it on resume. It is cleared in onPause only once the test has completed. A launch
 * argument can instead stop the service on resume and reset the display.
 */
package com.weldezo.flow.speedtest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.mazuma.wifi.R;
import app.resources.StringRes;
import app.resources.ViewIds;

import com.weldezo.flow.base.BaseFragment;
import com.weldezo.flow.speedtest.format.DurationFormatter;
import com.weldezo.flow.speedtest.format.SpeedRateFormatter;
import com.weldezo.flow.speedtest.format.SpeedValue;
import com.weldezo.flow.speedtest.service.BaseSpeedTestService;
import com.weldezo.model.SpeedTestData;

import java.util.Locale;

import javax.inject.Inject;

public class SpeedFragment extends BaseFragment {
    private static final String logTag = SpeedFragment.class.getSimpleName();
    private SpeedTestView latencyView;
    private SpeedTestView packetLossView;
    private SpeedTestView downloadView;
    private SpeedTestView uploadView;
    private ProgressBar progressBar;
    private Button startButton;
    /**
     * Static, so the latest result and its completion flag outlive this fragment instance and are
     * replayed by any later instance's onResume.
     */
    private static SpeedTestData lastResult;
    private static boolean testCompleted;
    private DashboardSpeedView speedometer;
    private DashboardQualityView qualityView;
    /**
     * While true, the receiver drops incoming broadcasts. onResume sets it from the
     * SHOULD_STOP_TEST_KEY argument, and the start button sets it to false.
     */
    private boolean shouldStopTest;

    /**
     * Package-private so SpeedFragmentInjector can assign them. Both must be set before onResume,
     * whose resetSpeeds or showResult calls use them.
     */
    @Inject DurationFormatter latencyFormatter;
    @Inject SpeedRateFormatter bandwidthFormatter;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_speed, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        latencyView = (SpeedTestView) view.findViewById(ViewIds.txtLatency);
        packetLossView = (SpeedTestView) view.findViewById(ViewIds.txtPacketLoss);
        downloadView = (SpeedTestView) view.findViewById(ViewIds.txtDownload);
        uploadView = (SpeedTestView) view.findViewById(ViewIds.txtUpload);
        progressBar = (ProgressBar) view.findViewById(ViewIds.progress_bar);
        startButton = (Button) view.findViewById(ViewIds.btnStartTest);
        speedometer = (DashboardSpeedView) view.findViewById(ViewIds.velocimeter);
        qualityView = (DashboardQualityView) view.findViewById(ViewIds.quality);
        // Needs the arguments from newInstance, since getArguments() is dereferenced directly. If
        // the key is missing, the color is 0.
        applyTextColor(getArguments().getInt("TEXT_COLOR_KEY"));
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the stop flag so broadcasts from the new run are displayed.
                shouldStopTest = false;
                restartTest();
            }
        });

    }

    /**
     * Joins the two parts with one space; for example, value 12 and description ms give "12 ms".
     */
    private CharSequence formatLabel(SpeedValue value) {
        return String.format(Locale.US, "%s %s", value.value(), value.description());
    }

    private void applyTextColor(int color){
        latencyView.setTextColor(color);
        packetLossView.setTextColor(color);
        downloadView.setTextColor(color);
        uploadView.setTextColor(color);

    }

    public static SpeedFragment newInstance(int textColor, boolean shouldStopTest){
        Bundle arguments = new Bundle();
        arguments.putInt("TEXT_COLOR_KEY", textColor);
        arguments.putBoolean("SHOULD_STOP_TEST_KEY", shouldStopTest);
        SpeedFragment fragment = new SpeedFragment();
        fragment.setArguments(arguments);
        return fragment;
    }
    /**
     * Labels are refreshed on every call. Only DOWNLOAD and UPLOAD move the needle, each using its
     * own rate. FINISHED hides the progress bar and fades in the quality gauge. Any other state
     * updates only the labels.
     */
    private void showResult(SpeedTestData result) {
        if (result == null) return;

        latencyView.setSpeed(formatLabel(latencyFormatter.format(result.latency())));
        packetLossView.setSpeed(formatLabel(SpeedValue.create(String.format(Locale.US, "%d", result.packetLossPercentage()), "%")));
        downloadView.setSpeed(formatLabel(bandwidthFormatter.format(result.downloadRate())));
        uploadView.setSpeed(formatLabel(bandwidthFormatter.format(result.uploadRate())));
        switch (result.state()){
            case DOWNLOAD:
                speedometer.setSpeed(result.downloadRate(), true);
                break;
            case UPLOAD:
                speedometer.setSpeed(result.uploadRate(), true);
                break;
            case FINISHED:
                progressBar.setVisibility(View.GONE);
                showQualityView();
                qualityView.setSpeedQuality(result.speedQuality());
        }
    }

    private void showQualityView() {
        speedometer.animate().alpha(-1).setDuration(1000).start();
        qualityView.animate().alpha(1).setDuration(1000).start();

    }

    private void returnToSpeedometer(){
        // Fades back only if the quality gauge has become at least partly visible. Otherwise the
        // speedometer's alpha is left alone.
        if (qualityView.getAlpha() > 0) {
            qualityView.animate().alpha(-1).setDuration(1000).start();
            speedometer.animate().alpha(1).setDuration(1000).start();
        }
    }

    private void resetSpeeds() {
        latencyView.setSpeed(formatLabel(latencyFormatter.format(0.0F)));
        packetLossView.setSpeed(formatLabel(SpeedValue.create(String.format(Locale.US, "%d", 0), "%")));
        downloadView.setSpeed(formatLabel(bandwidthFormatter.format(0.0)));
        uploadView.setSpeed(formatLabel(bandwidthFormatter.format(0.0)));
    }

    /**
     * The display is reset even when the fragment is detached, but the service is started only
     * while an activity is attached. setSpeed(0, false) snaps the needle to -120, the bottom of
     * the scale.
     */
    private void restartTest() {
        resetSpeeds();
        returnToSpeedometer();
        speedometer.setSpeed(0, false);
        startButton.setText(StringRes.restart_test);
        progressBar.setVisibility(View.VISIBLE);
        if(getActivity() == null) return;
        Intent intent = new Intent(getActivity(), BaseSpeedTestService.class);

        getActivity().startService(intent);
    }

    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (shouldStopTest){
                return;
            }

            // A broadcast without extras is ignored. A missing status key reads as false, so the
            // test is treated as still running.
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // Cached statically, so the last state survives a pause and can be replayed in
                // onResume.
                lastResult = bundle.getParcelable("SPEED_TEST_RESULT");
                testCompleted = bundle.getBoolean("SPEED_TEST_STATUS");
                showResult(lastResult);
                if (testCompleted) {
                    showStartState();
                }
            }
        }
    };

    private void registerResultReceiver(){
        if (getContext() == null || resultReceiver == null) return;
        getContext().registerReceiver(resultReceiver, new IntentFilter(BaseSpeedTestService.PACKAGE_NAME));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only a completed result is dropped, so a test still in progress is redrawn on resume
        // while a finished one is not.
        if (testCompleted) {
            lastResult = null;
            testCompleted = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is read from the arguments on every resume.
        shouldStopTest = getArguments().getBoolean("SHOULD_STOP_TEST_KEY");
        registerResultReceiver();
        // Hidden by default and shown again only when an in-progress result is replayed below.
        progressBar.setVisibility(View.INVISIBLE);
        if (shouldStopTest) {
            lastResult = null;
            stopSpeedTest();
            resetSpeeds();
            // Clearing the arguments makes the stop request run only once. Later reads of either
            // key return their defaults, false and 0.
            getArguments().clear();
        } else if (lastResult != null) {
            progressBar.setVisibility(View.VISIBLE);
            startButton.setText(getString(StringRes.restart_test));
            showResult(lastResult);
        } else {
            resetSpeeds();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // unregisterReceiver throws IllegalArgumentException if the receiver is not
            // registered. That exception is caught here, so destroying the fragment without a
            // prior registration does not crash.
            if (getContext() == null || resultReceiver == null) return;
            getContext().unregisterReceiver(resultReceiver);
        } catch (IllegalArgumentException e) {
            // the receiver was not registered
        }

    }

    /**
     * Does nothing while detached, including leaving the button and progress bar unchanged.
     * Otherwise it stops the service and returns the controls to their idle look.
     */
    public void stopSpeedTest() {
        if (getActivity() == null) return;
        Intent intent = new Intent(getActivity(), BaseSpeedTestService.class);
        getActivity().stopService(intent);
        showStartState();
    }
    private void showStartState(){
        progressBar.setVisibility(View.INVISIBLE);
        startButton.setText(StringRes.start_test);
    }

}

/*
 * Shows one hotspot's details and lets the user open a route to it, connect to it, or file a
 * report about it. onCreate binds the views, reads the hotspot, the optional device location and
 * the distance multiplier from the launching intent, and then fills the views from them. The route
 * button builds a maps URL and offers it through an app chooser, and the connect button hands the
 * hotspot to ConnectionCodes. For reports, once BaseReportActivity delivers a log file, the screen
 * either asks for a reason through ReportReasonDialog, whose callback sends the email, or sends
 * the log at once.
 */
package com.weldezo.flow.finder.details;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.wifi.util.ConnectionCodes;
import app.resources.DrawableIds;
import com.mazuma.wifi.R;
import app.resources.StringRes;
import app.resources.ViewIds;

import com.weldezo.flow.report.BaseReportActivity;
import com.weldezo.model.Hotspot;

import java.io.File;

public class HotspotDetailsActivity extends BaseReportActivity implements ReportReasonDialog.ReasonListener {

    ImageView highlightImage;
    Toolbar toolbar;
    TextView ssidView;
    TextView placeView;
    TextView addressView;
    TextView distanceView;
    ImageView iconView;
    ImageButton routeButton;
    ImageButton reportButton;
    ProgressBar progressBar;
    Button connectButton;

    private double multiplier = 1;
    private Hotspot hotspot;
    private File logFile;
    private Location location;
    private ReportReasonDialog reportDialog;

    /**
     * The extra keys must match the reads in onCreate and populateViews. The hotspot is read back
     * with getSerializableExtra and the location with getParcelableExtra, and the location may be
     * null.
     */
    public static Intent newIntent(Context context, Hotspot hotspot, Location location, double multiplier, boolean isHideDistance) {
        return new Intent(context, HotspotDetailsActivity.class)
                .putExtra("multiplier", multiplier)
                .putExtra("hotspot", hotspot)
		 .putExtra("hide_distance", isHideDistance).putExtra("location", location);
    }

    private void bindViews() {
        routeButton = (ImageButton) findViewById(ViewIds.button_route);
        reportButton = (ImageButton) findViewById(ViewIds.btn_report);
        connectButton = (Button) findViewById(ViewIds.btn_connect);
        highlightImage = (ImageView) findViewById(ViewIds.image_highlight);
        ssidView = (TextView) findViewById(ViewIds.text_view_ssid);
        addressView = (TextView) findViewById(ViewIds.text_view_address);
        placeView = (TextView) findViewById(ViewIds.text_view_place);
        distanceView = (TextView) findViewById(ViewIds.text_view_distance);
        iconView = (ImageView) findViewById(ViewIds.icon);
        toolbar = (Toolbar) findViewById(ViewIds.toolbar);
        progressBar = (ProgressBar) findViewById(ViewIds.progress_bar);
        routeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestStoragePermission();
            }
        });
        
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                connect();
            }
        });
        
        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onReportClicked();
            }
        });
    }
    
    /**
     * Any type not listed falls back to the generic icon. A null type throws NullPointerException,
     * because a string switch hashes its argument.
     */
    private int iconForType(String type) {
        switch (type) {
            case "RESTAURANT":
                return DrawableIds.ic_eat_tinted;
            case "AIRPORT":
                return DrawableIds.ic_fly_tinted;
            case "CONVENTION":
                return DrawableIds.ic_wi_fi_tinted;
            case "HOTEL":
                return DrawableIds.ic_sleep_tinted;
            default:
                return DrawableIds.ic_other_tinted;
        }
    }

    private void populateViews() {
        ssidView.setText(hotspot.getSSID());
        placeView.setText(hotspot.getSiteName());
        iconView.setImageResource(iconForType(hotspot.getType()));
        addressView.setText(hotspot.getAddress());
        // A multiplier of 1 or less picks the miles label and anything above 1 picks kilometres.
        // The stored distance is scaled by the multiplier before it is formatted.
        distanceView.setText(getString(multiplier > 1 ? StringRes.distance_km : StringRes.distance_mi, hotspot.getDistance() * multiplier));
	// The button is enabled and the highlight shown only when ConnectionCodes accepts the SSID;
	// otherwise the button shows the not_in_range text.
	boolean isConnectable = ConnectionCodes.isIPass(hotspot.getSSID());
	connectButton.setEnabled(isConnectable);
	highlightImage.setVisibility(isConnectable ? View.VISIBLE : View.INVISIBLE);
	connectButton.setText(isConnectable ? StringRes.connect : StringRes.not_in_range);
        // MapFragment passes true here; without the extra the distance stays visible.
        distanceView.setVisibility(getIntent().getBooleanExtra("hide_distance", false) ? View.GONE : View.VISIBLE);
    }

    /**
     * Keeps at most one report dialog. It returns if the current dialog is still attached;
     * otherwise it dismisses any stale instance before showing a fresh one under the "report" tag.
     */
    private void showReportDialog() {
        if (reportDialog != null && reportDialog.isAdded()) {
            return;
        }

        if (reportDialog != null) {
            reportDialog.dismiss();
        }

        reportDialog = ReportReasonDialog.newInstance(this);
        reportDialog.show(getSupportFragmentManager(), "report");
    }

   	/**
   	 * With no device location, this builds a single-point map query at the hotspot's coordinates.
   	 * With a location, it builds a directions URL from the device (saddr) to the hotspot (daddr).
   	 * Either URL goes through a chooser so the user picks the app.
   	 */
   	void requestStoragePermission() {
String uri = "";

if(location == null)
{
  uri = "http://maps.google.com/maps?q=loc:" +
    hotspot.getLatitude() +
    "," +
    hotspot.getLongitude();
}
else
{
uri = "http://maps.google.com/maps?f=d&hl=en" +
"&saddr=" +
location.getLatitude() +
"," +
location.getLongitude() +
"&daddr=" +
    hotspot.getLatitude() +
    "," +
    hotspot.getLongitude();
}

startActivity(
    Intent.createChooser(
        new Intent(
            Intent.ACTION_VIEW,
            Uri.parse(uri)
        ),
        getString(StringRes.select_application)
    )
);
        }
    
    public void connect() {
		ConnectionCodes.connect(this, hotspot);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotspot_details);
        // bindViews has to run before setSupportActionBar, because bindViews is what assigns
        // toolbar.
        bindViews();
        setSupportActionBar(toolbar);
        showBackButton();
        setTitle(StringRes.search);
        hotspot = ((Hotspot) getIntent().getSerializableExtra("hotspot"));
        location = (Location) getIntent().getParcelableExtra("location");
        multiplier = getIntent().getDoubleExtra("multiplier", multiplier);
        // Runs last because it dereferences hotspot and uses multiplier, both read from the intent
        // just above.
        populateViews();
    }

    @Override
    protected void onLogExtracted(File file) {
        // Kept so that onReasonSelected can attach the same log once the user picks a reason.
        logFile = file;
        if (shouldShowReportDialog()) {
            showReportDialog();
        } else {
            sendEmailWithFile(logFile);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home arrow navigates back, but every item is reported as handled.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    @Override
    public void onReasonSelected(String reason) {
        sendEmailWithFile(logFile, reason, hotspot);
    }

    @Override
    protected void setLoading(boolean isLoading) {
        progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        // While loading, route and report taps are ignored; the connect button is left as it is.
        routeButton.setClickable(!isLoading);
        reportButton.setClickable(!isLoading);
    }

}

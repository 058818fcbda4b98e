package com.weldezo.flow.finder.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.mazuma.wifi.R;
import com.weldezo.model.Hotspot;

import com.sollevel.conn.ConnTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The hotspot details screen: the route chooser, the connect state of a hotspot not in range,
 * and reporting a problem: the logs are zipped, a reason is asked, and a mail is composed.
 */
@RunWith(RobolectricTestRunner.class)
public class HotspotDetailsTest {

    @Test
    public void routeConnectStateAndReport() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // External storage is granted so that the log archive can be written to the external files
        // directory.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The JSON keys are the field names that Gson maps onto Hotspot.
        Hotspot hotspot = new Gson().fromJson("{\"SSID\":\"Pier-Wifi\",\"SiteName\":\"Pier 39\",\"SiteAddress\":\"Beach St\","
                + "\"SiteType\":\"OTHER\",\"Latitude\":37.8087,\"Longitude\":-122.4098,\"Distance\":1.5}", Hotspot.class);
        final HotspotDetailsActivity activity = Robolectric.buildActivity(HotspotDetailsActivity.class,
                HotspotDetailsActivity.newIntent(app, hotspot, null, 1, false)).setup().get();

        assertEquals("Pier-Wifi", ((TextView) activity.findViewById(R.id.text_view_ssid)).getText().toString());
        Button connect = (Button) activity.findViewById(R.id.btn_connect);
        // For this hotspot the connect button is disabled and reads "not in range".
        assertFalse(connect.isEnabled());
        assertEquals(app.getString(R.string.not_in_range), connect.getText().toString());

        activity.findViewById(R.id.button_route).performClick();
        // The route opens through a chooser, which wraps the real intent in EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent route = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        // The coordinates go into the maps URI exactly as given, with no rounding.
        assertEquals(Uri.parse("http://maps.google.com/maps?q=loc:37.8087,-122.4098"), route.getData());

        activity.findViewById(R.id.btn_report).performClick();
        assertTrue(ConnTestSupport.await(() -> activity.getSupportFragmentManager().findFragmentByTag("report") != null));
        // Logs.zip must already exist and be non-empty once the report dialog is up.
        assertTrue(new File(app.getExternalFilesDir(null), "Logs.zip").length() > 0);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("report");
        // Choosing the "no hotspot" reason composes the mail.
        dialog.getDialog().findViewById(R.id.button_no_hotspot).performClick();

        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(app.getString(R.string.support_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The subject is the localized subject, a colon, then the reason text.
        assertEquals(app.getString(R.string.report_problem_email_subject) + ":No hotspot here", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("SSID: Pier-Wifi"));
        // The attachment is the same Logs.zip written above.
        assertTrue(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("Logs.zip"));
    }
}

package de.pelrenor.hotspotflat.utils.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.mixpanel.android.mpmetrics.MPConfig;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Mixpanel in tests: it records the tracked events and sends nothing (the real library would
 * reach its servers).
 */
@Implements(MixpanelAPI.class)
public class RecordingMixpanel {
    /**
     * Static and shared by every instance and every test, so callers clear it.
     */
    static final List<Object[]> TRACKED = new ArrayList<>();

    @Implementation
    protected static MixpanelAPI getInstance(Context context, String token) {
        // Every call returns a new instance. All of them record into the same list.
        return Shadow.newInstance(MixpanelAPI.class,
                new Class<?>[]{Context.class, Future.class, String.class, boolean.class},
                new Object[]{context, null, token, false});
    }

    /**
     * Empty, so none of the real constructor's setup runs.
     */
    @Implementation
    protected void __constructor__(Context context, Future<SharedPreferences> referrer, String token, MPConfig config, boolean optOut) {
    }

    @Implementation
    protected void track(String event, JSONObject properties) {
        // The properties object is kept by reference, so later changes to it show in the record.
        TRACKED.add(new Object[]{event, properties});
    }

    /**
     * This sends nothing.
     */
    @Implementation
    protected void flush() {
    }
}

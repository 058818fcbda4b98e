package com.sollevel.demeter;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import com.sollevel.data.Config;
import com.sollevel.data.DataTestSupport;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import standin.ProvisioningServer;

/** Test helper: provisions a profile whose data collector and Kronos servers are the given stand-ins. */
public final class EngineTestSupport
{
    /**
     * Static helpers only.
     */
    private EngineTestSupport()
    {
    }

    /**
     * A null server URL leaves that server as the profile gives it. Extra files are written with
     * the profile's files, replacing any of the same name.
     */
    public static void provision(Context context, String dataCollectorUrl, String kronosUrl, Map<String, String> extraFiles)
            throws Exception
    {
        ProvisioningServer provisioning = new ProvisioningServer();
        try
        {
            provisioning.putProfile("P300", "C3", null, 1);
            if (dataCollectorUrl != null)
                provisioning.setServer("DataCollectorServer", dataCollectorUrl + "/");
            if (kronosUrl != null)
                provisioning.setServer("KronosServer", kronosUrl + "/");
            Map<String, String> files = provisioning.profileFiles("P300");
            if (extraFiles != null)
                files.putAll(extraFiles);
            DataTestSupport.writeProfileFiles(context, files);
            Config.getInstance(context).loadConfig(true, false);
        }
        finally
        {
            // Stopped even if writing or loading the profile fails.
            provisioning.stop();
        }
    }

    /** The payload of a Demeter record (file or upload): Base64 of the gzipped JSON. */
    public static JSONObject decodePayload(String xml) throws Exception
    {
        // Takes the first payload element, with any attributes. Base64 text has no '<', so [^<]+
        // covers the whole body.
        Matcher m = Pattern.compile("<payload[^>]*>([^<]+)</payload>").matcher(xml);
        // The record itself is the failure message, so a missing payload shows what arrived.
        assertTrue(xml, m.find());
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.decode(m.group(1), Base64.NO_WRAP)));
        return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
}

package com.sollevel.data;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import standin.ProvisioningServer;

/** Shared steps of the data part's tests. */
public final class DataTestSupport {

    private DataTestSupport() {
    }

    /** Writes profile files (path inside the profile folder to content) into the app's profile. */
    public static void writeProfileFiles(Context context, Map<String, String> files) throws IOException {
        // getDir creates the folder if needed. It is the same Profile folder the SDK reads.
        File dir = context.getDir("Profile", Context.MODE_PRIVATE);
        for (Map.Entry<String, String> file : files.entrySet()) {
            File target = new File(dir, file.getKey());
            // Keys may contain subfolders such as Custom/ServerConfig.xml, so parents are created
            // first. Existing files are overwritten.
            target.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(target)) {
                out.write(file.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * Points the SDK at the servers that profileId's server config names before any profile is
     * there, as the app's settings do: writes only Custom/ServerConfig.xml and reloads the config.
     */
    public static void useServerConfig(Context context, ProvisioningServer provisioning, String profileId) throws IOException {
        writeProfileFiles(context, Collections.singletonMap("Custom/ServerConfig.xml",
                provisioning.profileFiles(profileId).get("Custom/ServerConfig.xml")));
        // Reloaded so the new server URLs apply at once.
        Config.getInstance(context).loadConfig(true, false);
    }
}

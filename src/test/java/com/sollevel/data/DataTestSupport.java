package com.sollevel.data;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Shared steps of the data part's tests. */
public final class DataTestSupport {

    private DataTestSupport() {
    }

    /** Writes profile files (path inside the profile folder to content) into the app's profile. */
    public static void writeProfileFiles(Context context, Map<String, String> files) throws IOException {
        File dir = context.getDir("Profile", Context.MODE_PRIVATE);
        for (Map.Entry<String, String> file : files.entrySet()) {
            File target = new File(dir, file.getKey());
            target.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(target)) {
                out.write(file.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
    }
}

package com.sollevel.util;

import android.content.Context;

import java.io.File;

/**
 * Paths of the app's storage folders.
 */
public class StorageUtil {

    /** Path of the app's folder on external storage, or null when that storage is not there. */
    public static String getDefaultExternalFilesDir(Context context) {
        // Passing null asks for the root of the app's external files folder, not a subfolder.
        File dir = context.getExternalFilesDir(null);
        return dir == null ? null : dir.getAbsolutePath();
    }
}

package com.sollevel.update;

import android.content.Context;
import android.content.res.Resources;

import app.resources.StringIds;

import com.sollevel.util.Logger;

import java.io.InputStream;

/**
 * Util methods for provisioning.
 */
public class ProvisionUtil {
    private static String logTag = "OM.ProvisionUtil";

    /**
     * Checks if there is a non empty profile present in the raw resources.
     * 
     * @param _context application context.
     * @return true if there is a non empty profile false otherwise.
     */
    public static boolean isNonEmptyProfilePresent(Context _context) {
        if (_context == null) {
            Logger.error(logTag, "Application context is null");
            return false;
        }

        boolean isProfilePresent = false;
        Resources resources = _context.getResources();
        try {
            // Resources.openRawResource throws if the resource is missing, and that case ends in
            // the catch block with false.
            InputStream inputStream = resources.openRawResource(StringIds.open_mobile_profile);
            if (inputStream == null) {
                return isProfilePresent;
            }

            // One read of up to 4096 bytes is enough, because only the presence of any byte
            // matters.
            byte[] buffer = new byte[4096];
            int bytesRead = -1;
            // The stream is never closed after this read.
            bytesRead = inputStream.read(buffer);
            isProfilePresent = bytesRead > 0 ? true : false;
            if(isProfilePresent) {
                Logger.info(logTag,  "profile found");
            } else {
                Logger.info(logTag,  "profile NOT found");                
            }
        } catch (Exception exception) {
            Logger.error(logTag, "isNonEmptyProfilePresent " + exception.getMessage());
        }
        return isProfilePresent;
    }

}

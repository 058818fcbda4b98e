/*
 * Lists the omconfig folder, asks the handler which of those names are the company's partner
 * files, creates the partnerconfig folder and renames each of those files into it.
 */
package com.sollevel.util;

import com.sollevel.data.Config;
import com.sollevel.data.Config.EnumSubStore;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import app.handler.ServiceEventHandler;

/**
 * Moves the partner's files out of an unzipped omconfig folder into the partnerconfig folder
 * beside it; the service event handler names which files belong to the partner.
 */
public class ConfigMigrator {

    private static final String TAG = "OM.ConfigMigrator";

    public static void migratePartnerFiles(Config config, Config.EnumLocation location, ServiceEventHandler handler) {
        if (config == null || handler == null) {
            return;
        }
        File omConfigDir = new File(config.makeConfigPath(location, EnumSubStore.OmConfig, ""));
        String[] names = omConfigDir.list();
        // list returns null when the folder is missing or is not a directory, in which case there
        // is nothing to move.
        if (names == null) {
            return;
        }
        List<String> partnerFiles = handler.getDependentPartnerFiles(config.getCompanyID(), Arrays.asList(names));
        // When there are no partner files, the partner folder is not even created.
        if (partnerFiles == null || partnerFiles.isEmpty()) {
            return;
        }
        File partnerConfigDir = new File(config.makeConfigPath(location, EnumSubStore.PartnerConfig, ""));
        partnerConfigDir.mkdirs();
        for (String name : partnerFiles) {
            File source = new File(omConfigDir, name);
            // A name that no longer exists is skipped silently; a failed move is logged and the
            // loop goes on to the next file.
            if (source.exists() && !source.renameTo(new File(partnerConfigDir, name))) {
                Logger.e(TAG, "could not move " + source);
            }
        }
    }
}

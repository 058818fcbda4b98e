/*
 * Finds GlobalCMPolicy.XML in the app profile location and reads its vicinity distance through a
 * VicinityDistanceXmlParser. initialize must run before getVicinityDistance because it creates the
 * parser and then loads the file. When no file exists, the parser keeps its default distance.
 */
package com.sollevel.data;

import android.content.Context;

import com.sollevel.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class GlobalCMPolicyLoader {
    private static final PolicyFileName policyFileName = new PolicyFileName("GlobalCMPolicy", "XML");

    private Context context;
    private VicinityDistanceXmlParser vicinityParser;

    public GlobalCMPolicyLoader(Context context) {
        this.context = context;
    }

    private void loadPolicyFile(Context context) {
        Config config = null;
        File newFile = null;

        // Only the app profile location is searched, so a file placed elsewhere is ignored.
        Config.EnumFileLocation[] locations = {
                // If we do not have the files into profile we exit
                Config.EnumFileLocation.AppProfile
        };

        config = Config.getInstance(context);
        newFile = config.findConfigFile(locations, policyFileName);

        if (newFile != null && newFile.exists()) {
            FileInputStream fStream = null;

            // Any failure while opening or parsing is logged and swallowed, and the parser keeps
            // whatever value it reached. The finally block closes the stream in every case.
            try {
                fStream = new FileInputStream(newFile);
                vicinityParser.readXML(fStream);
            } catch (Exception e) {
                Logger.error("SMC.NonPortalCurationPolicy", "Exception:", e.getMessage());
            } finally {
                if (fStream != null) {
                    try {
                        fStream.close();
                    } catch (IOException e) {
                        Logger.error("SMC.NonPortalCurationPolicy", "IOException:", e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Returns -1 when no file was found or it had no VicinityDistance element.
     */
    public double getVicinityDistance() {
        return vicinityParser.getVicinityDistance();
    }

    /**
     * A new parser is created on each call, so calling this again drops the old value before the
     * file is reloaded.
     */
    public void initialize() {
        vicinityParser = new VicinityDistanceXmlParser();

        loadPolicyFile(context);
    }
}

package com.sollevel.data;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Policy file related info
 */
public class PolicyFileName {

    /**
     * The extension is stored without a dot; combine adds it.
     */
    final String baseName;
    final String extension;

    /**
     * Creates an object that encapsulates the file location info.
     *
     * @param base base filename, without extension
     * @param ext file extension, without dot
     */
    public PolicyFileName(String base, String ext) {
        baseName = base;
        extension = ext;
    }

    /**
     * Combines the basename and extension
     *
     * @param base The base filename
     * @param extn The extension of the file (can be in different case)
     *
     */
    public static String combine(String base, String extn) {
        // Example: ("CMPolicy", "XML") gives "CMPolicy.XML".
        return base + '.' + extn;
    }

    /**
     * Returns a list with the various combinations of extensions possible with the base name
     *
     * @return a list of filenames i.e. base name with the various extensions
     */
    public List<String> getFileNamesWithVariedExtn() {
        List<String> filenames = new LinkedList<String>();
        // The lowercase form is tried first, so it wins when both files exist.
        filenames.add(combine(baseName, extension.toLowerCase(Locale.US)));
        filenames.add(combine(baseName, extension.toUpperCase(Locale.US)));
        return filenames;
    }

    /**
     * Returns the full filename
     *
     * @return base name with extension
     */
    public String getFullFilename() {
        return combine(baseName, extension);
    }

    /**
     * Search for the existence of a file ignoring the extension of it
     */
    public File searchIgnoringExtnCase(String scannedPath) {
        // The base name is always matched exactly; only the extension case varies. Returns null
        // when neither form exists.
        for (String filename : getFileNamesWithVariedExtn()) {
            File candidate = new File(scannedPath, filename);
            if (candidate.exists()) {
                return candidate;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return getFullFilename();
    }
}

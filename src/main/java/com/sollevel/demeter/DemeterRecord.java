/*
 * Wraps a payload string as an SQM record that is written out as an XML diag document. Attributes
 * held in the inherited hashtable fill the optional extAttr1 to extAttr5 elements. The payload
 * goes inside a demeter payload element stamped with the current time and the test-mode flag.
 * getFileName picks a unique per-record queue file, while getSQMLogFileName gives one log file per
 * record type. Set recType before asking for either name, because both embed it and an unset value
 * appears as "null".
 */
package com.sollevel.demeter;

import android.content.Context;

import com.sollevel.sqm.SQMHashtable;
import com.sollevel.sqm.SQMRecord;
import com.sollevel.util.CoreUtil;
import com.sollevel.util.Logger;

import java.io.File;

class DemeterRecord extends SQMHashtable implements SQMRecord {
    
    private String recType;
    private static String payload;
    private static boolean testMode;
    
    public DemeterRecord(String payload) {
        this.payload = payload;
    }

    /**
     * The flag is static, so it applies to every record and is written as the dbsave attribute.
     */
    public static void setTestMode(boolean mode) {
        testMode = mode;
    }

    /**
     * overridden.
     */
    @Override
    public String getRecType() {
        return recType;
    }

    public void setRecType(String type) {
        recType = type;
    }

    /**
     * overridden.
     */
    @Override
    public String getSubRecType() {
        return null;
    }

    /**
     * overridden.
     */
    @Override
    public boolean appendFile() {
        return true;
    }

    /**
     * overridden.
     */
    @Override
    public boolean containsAttribute(String attrType) {
        return containsKey(attrType);
    }

    /**
     * overridden.
     */
    @Override
    public String getAtrributeValue(String attrType) {
        return getAttribute(attrType);
    }

    protected void addAttribute(StringBuffer sb, String key) {
        String value = getAttribute(key);
        // Null or empty values add nothing. For example, extAttr2 = "x" yields
        // <extAttr2>x</extAttr2> followed by a newline.
        if (value != null && value.length() > 0) {
            sb.append(String.format("<%s>%s</%s>\n", key, value, key));
        }
    }

    /**
     * Format the demeter record fields into XML format
     */
    public String formatDemeterRecordFields() {
        StringBuffer optSB = new StringBuffer(1024);
        // Stays null if building the XML throws, and that null is what the method returns.
        String diagStr = null;
        try {
            addAttribute(optSB, "extAttr1");
            addAttribute(optSB, "extAttr2");
            addAttribute(optSB, "extAttr3");
            addAttribute(optSB, "extAttr4");
            addAttribute(optSB, "extAttr5");

            String payload_xml = "<payload payloadType=\"demeter\" version=\"15\" timestamp=\"" +
                    System.currentTimeMillis() +
                    "\" dbsave=\"" + Boolean.toString(testMode) + "\">" +
                    payload + "</payload>";

            diagStr = "<diag version=\"1\">" + optSB + payload_xml + "</diag>";
            Logger.i("DemeterRecord", diagStr);
        } catch (Exception ex) {
            Logger.e("DemeterRecord", ex.getMessage());
        }
        return diagStr;
    }

    /**
     * overridden
     * @return formatted demeter record in xml
     */
    @Override
    public String getFormattedRecord(Context context) {
        return formatDemeterRecordFields();
    }

    /**
     * overridden.
     */
    @Override
    public String getFileName(Context context) {
        // The name carries the record type plus the current time in milliseconds. When that file
        // already exists, a new name is built from a later time until one is free, and that path
        // is returned.
        File demeterDir = CoreUtil.getSubDirectory(context, "Demeter", "Queued/Records");
        String filename = "demeter_" + recType + "_" + System.currentTimeMillis() + ".xml";
        File diagFile = new File(demeterDir, filename);
        while (diagFile.exists()) {
            filename = "demeter_" + recType + "_" + System.currentTimeMillis() + ".xml";
            diagFile = new File(demeterDir, filename);
        }
        return (diagFile.toString());
    }

    /**
     * overridden.
     */
    @Override
    public String getSQMLogFileName(Context context) {
        // Unlike getFileName, this name has no timestamp, so all records of the same type map to
        // one file in the app's private Demeter directory.
        File modemDir = context.getDir("Demeter", Context.MODE_PRIVATE);
        String filename = "demeter_" + recType + ".xml";
        File logFile = new File(modemDir, filename);
        return (logFile.toString());
    }
}

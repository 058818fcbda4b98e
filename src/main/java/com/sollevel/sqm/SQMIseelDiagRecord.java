/*
 * Record for an ISEEL diagnostic request. It keeps extended attributes in the inherited table and
 * formats them, together with a JSON payload carrying the NAI, as one diag XML element. Pending
 * records are stored in iseel_diag.xml and, during upload, in sending_iseel_diag.xml, both under
 * the app's private SQM directory.
 */
package com.sollevel.sqm;

import android.content.Context;

import com.sollevel.util.Logger;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds SQM ISEEL Diagnostic request record
 */
class SQMIseelDiagRecord extends SQMHashtable implements SQMRecord {

    private static final String TAG = "OM.SQMIseelDiagRecord";
    private static final int PAYLOAD_VERSION = 1;
    private static final String FILE_NAME = "iseel_diag";
    private static final String DIR = "SQM";
    private String recType; 
    private String subRecType; 
    private String nai;
    
    SQMIseelDiagRecord() {
    }
    
    void setNai(String nai) {
        this.nai = nai;
    }
    
    /**
     * Null or empty attributes are left out. A value "abc" for extAttr1 becomes
     * <extAttr1>abc</extAttr1> followed by a newline.
     */
    protected void addAttribute(StringBuffer buf , String name) {
        String value = getAttribute(name);

        if (value != null && value.length() > 0) {
            buf.append(String.format("<%s>%s</%s>\n", name, value, name));
        }
    }
    
    public boolean appendFile() {
        return true;
    }
    
    /**
     * With nai "abc" the payload text is {"iseelRequestDetails":{"nai":"abc"}}. JSONObject drops a
     * null nai, and a JSON error leaves the payload element empty. The timestamp is the current
     * time in milliseconds.
     */
    String buildPayload() {
        String payloadHeader = "";
        try {
            JSONObject diagDetails = new JSONObject();
            diagDetails.put("nai", nai);
            JSONObject payloadDetails = new JSONObject();
            payloadDetails.put("iseelRequestDetails", diagDetails);
            payloadHeader = payloadDetails.toString();
        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage());
        }
        return String.format("<payload payloadType=\"%s\" version=\"%d\" timestamp=\"%d\">%s</payload>",
                "iseelcheck", PAYLOAD_VERSION, System.currentTimeMillis(), payloadHeader);
    }
    
    public boolean containsAttribute(String name) {
        return containsKey(name);
    }
    
    /*
     * Formats the extended attributes and the payload as a diag element.
     */
    public String formatRecordFields() {
        StringBuffer buf = new StringBuffer(1024);
        addAttribute(buf, "extAttr1");
        addAttribute(buf, "extAttr2");
        addAttribute(buf, "extAttr3");
        addAttribute(buf, "extAttr4");
        
        // The four attributes come first and the payload follows, all inside a diag element that
        // carries the schema location attributes.
        return String.format("<diag %s>\n%s\n</diag>",
                "xsi:noNamespaceSchemaLocation=\"diag.xsd\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"",
                buf.toString() + buildPayload());
    }

    public String getAtrributeValue(String name) {
        return get(name);
    }

    public String getFileName(Context c) {
        File dir = c.getDir(DIR , Context.MODE_PRIVATE);
        return new File(dir, FILE_NAME + ".xml").toString();
    }

    public String getFormattedRecord(Context c) {
        return formatRecordFields();
    }

    public String getRecType() {
        return recType;
    }

    public String getSQMLogFileName(Context c) {
        return getFileName(c);
    }
    
    
    public String getSendFileName(Context c) {
        File dir = c.getDir(DIR, Context.MODE_PRIVATE);
        return new File(dir, String.format("sending_" + FILE_NAME + ".xml")).toString();
    }

    public String getSubRecType() {
        return subRecType;
    }
    
    /**
     * The header and footer wrap all uploaded records in one sqmList element.
     */
    public String getXMLFooter() {
        return "</sqmList>";
    }
    

    public String getXMLHeader() {
        return "<sqmList>";
    }

    public void setRecType(String type) {
        recType = type;
    }
}

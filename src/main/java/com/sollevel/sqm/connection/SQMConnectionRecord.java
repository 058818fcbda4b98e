/*
 * Base class for SQM connection records: a string-keyed attribute table that subclasses turn into
 * XML elements. Subclasses build their body from buildCommonFields and wrap it in the
 * connectionList header and footer. The class also names the file each record is queued into and
 * the shared log file, and appendFile reports true.
 */
package com.sollevel.sqm.connection;

import android.content.Context;

import com.sollevel.sqm.SQMHashtable;
import com.sollevel.sqm.SQMRecord;
import com.sollevel.util.CoreUtil;

import java.io.File;

abstract class SQMConnectionRecord extends SQMHashtable implements SQMRecord
{

    private String recType;
    private String subRecType;

    /**
     * Differs from addAttribute only in reading getRawAttribute. It emits a line only for a
     * non-null, non-empty value, inserted as given; for example, ssid "Cafe" gives
     * "<ssid>Cafe</ssid>" and a newline.
     */
    void addRawAttribute(StringBuffer xml, String attribute){
        String val = getRawAttribute(attribute);
        if(val != null && val.length() > 0){
            xml.append(String.format("<%s>%s</%s>\n", attribute, val, attribute));
        }
    }

    protected void addAttribute(StringBuffer xml, String attribute)
    {
        String val = getAttribute(attribute);
        if (val != null && val.length() > 0)
        {
            xml.append(String.format("<%s>%s</%s>\n", attribute, val, attribute));
        }
    }

    @Override
    public boolean appendFile(){
        return true;
    }

    /**
     * Fields appear in this call order, and absent ones are left out; connection diagnostics
     * always come last.
     */
    String buildCommonFields()
    {
        StringBuffer sb = new StringBuffer(1000);

        addAttribute(sb, "startTime");

        addAttribute(sb, "endTime");

        addAttribute(sb, "sessionId");
        addAttribute(sb, "userId");
        addAttribute(sb, "profileId");
        addAttribute(sb, "connectionStatus");
        addAttribute(sb, "connectionStatusCode");
        addAttribute(sb, "disconnectReasonCode");
        addAttribute(sb, "connectReason");
        addAttribute(sb, "clientIPAddress");
        addAttribute(sb, "uploadedBytes");
        addAttribute(sb, "downloadedBytes");
        addAttribute(sb, "baseSessionId");

        addRawAttribute(sb, "connectionDiagnostics");
        
        return sb.toString();
    }

    @Override
    public boolean containsAttribute(String key)
    {
        return this.containsKey(key);
    }

    @Override
    public String getAtrributeValue(String key){
        return this.get(key);
    }

    @Override
    public String getFileName(Context context)
    {
        // Builds a name from the current time in milliseconds. If that file exists, it tries once
        // with the time plus one; for example, if sqm_connection_1000.xml exists, it uses
        // sqm_connection_1001.xml.
        File dir = CoreUtil.getSubDirectory(context, "SQM", "Queued/SQMConnection");
        String fileName = "sqm_connection_" + System.currentTimeMillis() + ".xml";
        File xml_file = new File(dir, fileName);
        if ( xml_file.exists() ){
            fileName = "sqm_connection_" + (System.currentTimeMillis()+1) + ".xml";
            xml_file = new File(dir, fileName);
        }
        return xml_file.toString();

    }

    @Override
    public String getRecType()
    {
        return this.recType;
    }

    @Override
    public String getSQMLogFileName(Context context)
    {
        // Every record shares this one log file in the app-private SQM directory.
        File dir = context.getDir("SQM", context.MODE_PRIVATE);
        return new File(dir, "sqm_connection.xml").toString();
    }

    @Override
    public String getSubRecType()
    {
        return this.subRecType;
    }

    public String getXMLFooter()
    {
        return "</connectionList>";
    }

    public String getXMLHeader()
    {
        return "<connectionList>";
    }

    public void setRecType(String type)
    {
        this.recType = type;
    }

    public void setSubRecType(String type)
    {
        this.subRecType = type;
    }
}

/*
 * Formats a Wi-Fi connection record as one complete connectionList XML document. Within a
 * connection element, identity elements (client id with its timestamp, company, SDK version, stage
 * and index) are followed by a wifi element. That element holds the common fields, the Wi-Fi
 * fields, the location class and link speed, with an optional geoLocation element last. Each build
 * helper returns only the tags whose values are present, so missing attributes leave no empty
 * elements.
 */
package com.sollevel.sqm.connection;

import android.content.Context;

import com.sollevel.data.UserPreferences;
import com.sollevel.osplugin.location.LocationUtil;
import com.sollevel.util.StringUtils;

class SQMWifiConnectionRecord extends SQMConnectionRecord
{
    /**
     * Returns an empty string unless some location provider is enabled, accessProcedure is
     * non-empty, and latlong or source yields at least one tag.
     */
    private String buildGeoLocation(Context context,String accessProcedure)
    {

        String xml = buildLocationFields();

        if (LocationUtil.isAnyProviderEnabled(context) &&
                !StringUtils.isNullOrEmpty(accessProcedure) &&
                !StringUtils.isNullOrEmpty(xml))
        {
            return String.format("<geoLocation>\n%s</geoLocation>\n", xml);
        }

        return "";

    }

    private String buildWifiFields()
    {
        StringBuffer sb = new StringBuffer(1000);

        addAttribute(sb, "loginString");
        addAttribute(sb, "clientMacAddress");
        addAttribute(sb, "accessPointMacAddress");
        addAttribute(sb, "ssid");
        addAttribute(sb, "locationDescription");
        addAttribute(sb, "locationGroupId");
        addAttribute(sb, "locationId");
        addAttribute(sb, "loginUrl");
        addAttribute(sb, "securityMode");
        addAttribute(sb, "accessProcedure");
        addAttribute(sb, "authMethod");
        addAttribute(sb, "directoryId");
        addAttribute(sb, "signalStrength");
        
        addRawAttribute(sb, "gisReplyMessage");

        return sb.toString();
    }

    private String buildLocationFields()
    {
        StringBuffer sb = new StringBuffer(1000);

        addAttribute(sb, "latlong");
        addAttribute(sb, "source");

        return sb.toString();
    }

    private String buildLocClassFields()
    {
        StringBuffer sb = new StringBuffer(1000);

        addAttribute(sb, "locClass");

        return sb.toString();
    }

    private String buildLinkFields()
    {
        StringBuffer sb = new StringBuffer(1000);

        addAttribute(sb, "linkSpeed");
        // The frequency tag is written only when the attribute is non-empty.
        if(!StringUtils.isNullOrEmpty(getAttribute("frequency")))
            addAttribute(sb, "frequency");
        return sb.toString();
    }

    /**
     * Unlike the optional Wi-Fi fields, the clientId, companyId, sdkVersion, stage and index
     * elements are always written, whatever getAttribute returns. The client-id timestamp comes
     * from user preferences, not from the record's attributes.
     */
    @Override
    public String getFormattedRecord(Context context)
    {
        String commonFields = buildCommonFields();
        String wifiFields = buildWifiFields();
        String accessProcedure = getAttribute("accessProcedure");

        String connection = String.format(" <wifi>\n%s%s%s%s</wifi>\n",
                                          commonFields, wifiFields, buildLocClassFields(), buildLinkFields());

        return getXMLHeader() + String.format(
                "<connection>%s%s%s%s%s%s</connection>\n\n",
                String.format(" <clientId timestamp=\"%s\">%s</clientId>\n",
                              UserPreferences.getInstance(context).getClientIDTimestamp(),
                              this.getAttribute("clientId")),
                String.format(" <companyId>%s</companyId>\n",
                              this.getAttribute("companyid")),
                String.format(" <sdkVersion>%s</sdkVersion>\n",
                              this.getAttribute("sdkVersion")),
                String.format(" <stage>%s</stage><index>%s</index>\n",
                              this.getAttribute("stage"),
                              this.getAttribute("index")),
                connection,
                buildGeoLocation(context,accessProcedure)
        ) + getXMLFooter();
    }


    
}

/*
 * Turns a HotspotProtection/VPN XML section into listener callbacks. Start tags read attributes
 * and end tags read element text. One GatewayEntry is built for each Gateway element, filled from
 * its DisplayText child, and handed to the listener at the Gateway end tag. DefaultConnectLevel
 * carries its allowModify attribute from its start tag to its end tag through a field.
 */
package com.sollevel.data;

import com.sollevel.util.NumberParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HotspotProtectionXml extends XmlConfigParser {
    private static final String[] hotspotPath = { "HotspotProtection", "VPN" };
    private static final String[] gatewayListPath = { "HotspotProtection", "VPN", "GatewayList" };
    private static final String[] gatewayPath = { "HotspotProtection", "VPN", "GatewayList", "Gateway" };

    private static final String[] displayTextPath =
    { "HotspotProtection", "VPN", "GatewayList", "Gateway", "DisplayText" };
    private static final String[] defaultConnectLevelPath = { "HotspotProtection", "VPN", "DefaultConnectLevel" };
    /**
     * Gateway currently being built. It is set at each Gateway start tag and read by the nested
     * DisplayText handlers; because DisplayText is nested under Gateway, a well-formed document
     * sets it first.
     */
    private GatewayEntry gateway;
    /**
     * Kept between the DefaultConnectLevel start and end tags. It is left unchanged when the
     * attribute is absent, so it stays false unless an earlier element set it.
     */
    private boolean allowModify = false;
    private HotspotListener listener;

    public HotspotProtectionXml(HotspotListener listener) {
        this.listener = listener;
    }

    public interface HotspotListener {
        void onHotspotProtection(boolean enabled);
        void onOverrideGatewayList(boolean enabled);
        void onDefaultConnectLevel(int connectLevel, boolean allowModify);
        void addGateway(GatewayEntry gateway);
    }

    @Override
    protected boolean processXml(XmlPullParser parser) throws XmlPullParserException {
        String attrValue;
        switch (parser.getEventType()) {
        case XmlPullParser.START_TAG:
            if (isCurrentPath(hotspotPath)) {
                attrValue = parser.getAttributeValue(null, "enabled");
                // Attribute flags are true only for "yes" in any letter case. For example, "YES"
                // gives true, while "true" or a missing attribute gives false.
                boolean enabled = (attrValue != null && attrValue.compareToIgnoreCase("yes") == 0);
                listener.onHotspotProtection(enabled);
            } else if (isCurrentPath(gatewayListPath)) {
                attrValue = parser.getAttributeValue(null, "override");
                boolean override = (attrValue != null && attrValue.compareToIgnoreCase("yes") == 0);
                listener.onOverrideGatewayList(override);
            } else if (isCurrentPath(gatewayPath)) {
                String hostName = parser.getAttributeValue(null, "hostName");
                String countryCode = parser.getAttributeValue(null, "isoCountryCode");
                attrValue = parser.getAttributeValue(null, "default");
                boolean isDefault = (attrValue != null && attrValue.compareToIgnoreCase("yes") == 0);
                // A new object is created for each Gateway, so entries already passed to
                // addGateway are not changed by later elements.
                gateway = new GatewayEntry(hostName, countryCode, isDefault);
            } else if (isCurrentPath(displayTextPath)) {
                attrValue = parser.getAttributeValue(null, "ResourceID");
                String resourceFile = parser.getAttributeValue(null, "ResourceFile");
                String useDefault = parser.getAttributeValue(null, "UseDefault");
                boolean bUseDefault = (useDefault != null && useDefault.compareToIgnoreCase("yes") == 0);
                gateway.setResource(attrValue, resourceFile, bUseDefault);
            } else if (isCurrentPath(defaultConnectLevelPath)) {
                attrValue = parser.getAttributeValue(null, "allowModify");
                if (attrValue != null)
                    allowModify = (attrValue.compareToIgnoreCase("yes") == 0);
            }
            break;
        case XmlPullParser.END_TAG:
            if (isCurrentPath(gatewayPath)) {
                listener.addGateway(gateway);
            } else if (isCurrentPath(displayTextPath)) {
                String text = getText();
                gateway.setDefaultDisplayText(text);
            } else if (isCurrentPath(defaultConnectLevelPath)) {
                // The level comes from the element text and is reported together with the
                // allowModify value read at the start tag.
                int connectLevel = NumberParser.getInteger(getText());
                listener.onDefaultConnectLevel(connectLevel, allowModify);
            }
            break;
        }
        return true;
    }
}

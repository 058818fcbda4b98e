/*
 * Streams a policy document and reports its roaming-alert settings to an AlertListener. Reaching
 * CMPolicy/CannedPolicy/RoamingAlert turns alerts on. Each AuthMethod under it registers an alert
 * with its Name and NotificationID. Each Network in that method's ExcludeNetworkList is reported
 * as an exclusion tagged with the method name. currentAlertName carries that name from the
 * AuthMethod start tag to its end tag, where it is cleared.
 */
package com.sollevel.data;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RoamingAlertXmlParser extends XmlConfigParser {

    private final String[] alertPath = new String[] { "CMPolicy", "CannedPolicy", "RoamingAlert" };
    private final String[] authMethodPath = new String[] { "CMPolicy", "CannedPolicy", "RoamingAlert", "AuthMethod" };
    private final String[] excludedNetworkPath = new String[] { "CMPolicy", "CannedPolicy", "RoamingAlert", "AuthMethod",
            "ExcludeNetworkList", "Network" };

    public interface AlertListener {
        void enableAlerts(final boolean enabled);

        void addAlert(String authMethodName, String notificationId);

        void exludeNetwork(String authMethodName, String ssid, String mac);
    }

    /**
     * Null outside an AuthMethod element. Exclusions are reported with the enclosing AuthMethod's
     * Name, or null if that attribute was absent.
     */
    String currentAlertName = null;

    final AlertListener listener;

    public RoamingAlertXmlParser(AlertListener listener) {
        super();
        this.listener = listener;
    }

    private void clearCurrentAlert() {
        currentAlertName = null;
    }

    private void parseAlert(XmlPullParser parser) {
        // Absent attributes are passed to the listener as null; nothing is filtered or defaulted
        // here.
        final String authMethodName = parser.getAttributeValue(null, "Name");
        final String notificationId = parser.getAttributeValue(null, "NotificationID");
        currentAlertName = authMethodName;
        listener.addAlert(authMethodName, notificationId);
    }

    private void parseExcludedNetwork(XmlPullParser parser) {
        final String ssid = parser.getAttributeValue(null, "ssid");
        final String path = parser.getAttributeValue(null, "mac");
        // Because the exclusion path lies inside AuthMethod, currentAlertName at this point
        // belongs to the enclosing element.
        listener.exludeNetwork(currentAlertName, ssid, path);
    }

    @Override
    protected boolean processXml(XmlPullParser parser) throws XmlPullParserException {
        switch (parser.getEventType()) {
        case (XmlPullParser.START_TAG):
            if (isCurrentPath(alertPath)) {
                // enableAlerts is only ever called with true; a document without RoamingAlert
                // produces no call at all.
                listener.enableAlerts(true);
            } else if (isCurrentPath(authMethodPath)) {
                parseAlert(parser);
            } else if (isCurrentPath(excludedNetworkPath)) {
                parseExcludedNetwork(parser);
            }
            break;
        case (XmlPullParser.TEXT):
            break;
        case (XmlPullParser.END_TAG):
            // Clearing on the AuthMethod end tag keeps one method's name from leaking into the
            // exclusions of the next.
            if (isCurrentPath(authMethodPath)) {
                clearCurrentAlert();
            }
            break;
        }
        return true;
    }

}

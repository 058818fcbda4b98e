/*
 * Walks the Networks section of the policy XML and reports each Network's supported auth methods
 * and failover entries to a listener as each element closes. The ssid and failover refid read at
 * start tags are held in fields until the matching end tags. This way each child is reported with
 * the ssid of the Network that encloses it.
 */
package com.sollevel.data.inflightv2;

import com.sollevel.data.XmlConfigParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * <p>
 * This parser reads and stores the information regarding the following:
 * the ssid we want to auth to
 * the services for that ssid
 * and the failover auth methods for that ssid
 *</p>
 */
class NetworkPolicyParser extends XmlConfigParser
{
    private static final String[] NETWORK_PATH = new String[] { "CMPolicy",
            "InflightPolicyV2", "Networks", "Network" };

    private static final String[] NETWORK_SERVICE_PATH = new String[] { "CMPolicy",
            "InflightPolicyV2", "Networks", "Network", "SupportedServices", "Service" };

    private static final String[] FAILOVER_PATH = new String[] { "CMPolicy",
            "InflightPolicyV2", "Networks", "Network", "Failover", "AuthMethod" };

    private String ssid;
    private String refId;

    private NetworkPolicyListener listener;

    NetworkPolicyParser(NetworkPolicyListener listener)
    {
        super();
        this.listener = listener;
    }

    @Override
    protected boolean processXml(XmlPullParser parser) throws XmlPullParserException
    {
        switch (parser.getEventType())
        {
            case XmlPullParser.START_TAG:
                // mapping ssid
                if (isCurrentPath(NETWORK_PATH))
                {
                    // Kept until the Network closes; every Service and AuthMethod that ends inside
                    // this Network is reported with this value.
                    this.ssid = parser.getAttributeValue(null, "ssid");
                }
                // failover reference id
                else if (isCurrentPath(FAILOVER_PATH))
                {
                    refId = parser.getAttributeValue(null, "refid");
                }
                break;

            case XmlPullParser.END_TAG:
                if (isCurrentPath(NETWORK_PATH))
                {
                    // Cleared so that nothing is later reported under the ssid of a Network that
                    // has already closed.
                    this.ssid = null;
                }
                else if (isCurrentPath(NETWORK_SERVICE_PATH))
                {
                    // The Service element's text, taken from getText, is the auth method name.
                    // Reports arrive in document order, which InflightPolicyManager keeps as the
                    // order of services for the ssid.
                    listener.updateNetworkInfo(ssid, getText());
                }
                else if (isCurrentPath(FAILOVER_PATH))
                {
                    // The AuthMethod element's text becomes the failover method, paired with the
                    // refid read at its start. refId is then reset so that a later entry without a
                    // refid gets null rather than this one's value.
                    PolicyFailover failover = new PolicyFailover(getText(), refId);
                    listener.updateFailOver(ssid, failover);
                    refId = null;
                }
                break;
        }
        return true;
    }

    /**
     * InflightPolicyManager implements this by appending each report to a per-ssid list.
     */
    public interface NetworkPolicyListener
    {
        void updateNetworkInfo(String ssid, String authMethod);

        void updateFailOver(String ssid, PolicyFailover failover);
    }
}

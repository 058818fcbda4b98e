/*
 * Reads CMPolicy elements from an XML pull stream. For each one it passes the id, delimiter and
 * version attributes to a StoreInfoListener, together with the store name given at construction.
 */
package com.sollevel.data;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CMPolicyParser extends XmlConfigParser
{
    private String storeName = null;
    private final String[] cmPolicyPath = { "CMPolicy" };
    private StoreInfoListener listener = null;

    public CMPolicyParser(StoreInfoListener listener, String storeName) {
        this.storeName = storeName;
        this.listener  = listener;
    }

    @Override
    protected boolean processXml(XmlPullParser xmlParser) throws XmlPullParserException
    {
        int type = xmlParser.getEventType();
        
        // Acts only on start tags where isCurrentPath matches the single-name path CMPolicy; every
        // other event falls through untouched.
        if(type == XmlPullParser.START_TAG && isCurrentPath(cmPolicyPath))
        {
                String id           = xmlParser.getAttributeValue(null, "id");
                String delimiter    = xmlParser.getAttributeValue(null, "delimiter");
                String version      = xmlParser.getAttributeValue(null, "version");
                listener.addStoreInfo(storeName, id, delimiter, version);
            
        }
        // Returns true for every event, whether or not it was handled.
        return true;
    }

    public interface StoreInfoListener
    {
        /**
         * Called once for each matched CMPolicy start tag. Attribute arguments are whatever
         * getAttributeValue returned, which XmlPullParser defines as null for an absent attribute.
         */
        void addStoreInfo(final String storeName, final String providerID, final String delimiter, final String version);
    }
}

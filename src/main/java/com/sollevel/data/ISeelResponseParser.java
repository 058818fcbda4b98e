/*
 * Keeps the text of the iSeelResponse/responseCode element, which getResponseCode returns; it
 * stays "" when that element is absent.
 */
package com.sollevel.data;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/*
 * Parser class for ISEEL response xml
 */
public class ISeelResponseParser extends XmlConfigParser
{
    private final String[] responsePath = { "iSeelResponse", "responseCode" };

    private String responseCode = "";

    public String getResponseCode()
    {
        return responseCode;
    }

    @Override
    protected boolean processXml(XmlPullParser xpp) throws XmlPullParserException
    {
        if (xpp.getEventType() == XmlPullParser.END_TAG)
        {
            // Checked on the end tag; a repeated responseCode element overwrites the earlier
            // value.
            if (isCurrentPath(responsePath))
            {
                responseCode = getText();
            }
        }
        return true;
    }

}

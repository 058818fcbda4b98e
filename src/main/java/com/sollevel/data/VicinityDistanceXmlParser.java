/*
 * Reads the text of CMPolicy/NonPortalCurationPolicy/VicinityDistance as a double. The value stays
 * -1 when that element never appears, and if it appears twice the last one wins.
 */
package com.sollevel.data;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parser for Non Portal Style Curation Policy.
 *
 */
public class VicinityDistanceXmlParser extends XmlConfigParser {

    private static final String[] vicinityDistancePath = {"CMPolicy", "NonPortalCurationPolicy", "VicinityDistance"};
    private double vicinityDistance = -1;

    double getVicinityDistance() {
        return vicinityDistance;
    }

    @Override
    protected boolean processXml(XmlPullParser xml) throws XmlPullParserException {
        switch (xml.getEventType()) {
            case XmlPullParser.START_TAG:
                // nothing required
                break;

            case XmlPullParser.END_TAG:

                if (isCurrentPath(vicinityDistancePath)) {
                    // Text such as "2.5" gives 2.5, and non-numeric text makes parseDouble throw
                    // NumberFormatException.
                    vicinityDistance = Double.parseDouble(getText());
                }
                break;
        }

        return true;
    }
}

/*
 * Reads the id, version, delimiter and geoRegion attributes of the root NetworkDirectory element.
 * The second constructor builds the same object from values already known, without parsing.
 * isValid requires id, version and fileName. Delimiter and geoRegion may stay null.
 */
package com.sollevel.data;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NetworkDirectoryParser extends XmlConfigParser
{

    /*
     * the root tag of the network directory file is NetworkDirectory. its id, version, delimiter and geoRegion
     * attributes are read and kept here; parsing stops after the root tag
     */
    
    
    private final String[] networkDirectoryPath = {"NetworkDirectory"};
    private String id;

    private String fileName;

    private String version;
    private String delimiter;
    private String geoRegion;

    public NetworkDirectoryParser(String fileName)
    {
        this.fileName = fileName;
    }

    public NetworkDirectoryParser(String id, String fileName, String version, String delimiter, String geoRegion)
    {
        this.fileName = fileName;
        this.id = id;
        this.version = version;
        this.delimiter = delimiter;
        this.geoRegion = geoRegion;
    }

    public String getDelimiter()
    {
        return delimiter;
    }

    public String getFileName()
    {
        return fileName;
    }

    public String getGeoRegion()
    {
        return geoRegion;
    }

    public String getId()
    {
        return id;
    }

    public String getVersion()
    {
        return version;
    }

    public boolean isValid()
    {
        // Delimiter and geoRegion are not checked, so an object with those null still counts as
        // valid.
        return id != null && version != null && fileName != null;
    }

    @Override
    protected boolean processXml(final XmlPullParser parser) throws XmlPullParserException
    {
        if (parser.getEventType() == XmlPullParser.START_TAG && isCurrentPath(networkDirectoryPath))
        {
            // A missing attribute yields null and overwrites any value given to the constructor; a
            // missing id or version then makes isValid false.
            id = parser.getAttributeValue(null, "id");
            version = parser.getAttributeValue(null, "version");
            delimiter = parser.getAttributeValue(null, "delimiter");
            geoRegion = parser.getAttributeValue(null, "geoRegion");
            // Returning false makes readXML break before it advances the parser or pops the path
            // stack.
            return false;
        }
        else
        {
            return true;
        }
    }
}

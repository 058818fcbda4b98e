/*
 * Gets an UpdateResponse document and parses it entirely in the constructor. The text comes from
 * an HTTP GET of a URL, or from the override string when the URL is null or empty. Each Resource
 * start tag records its Name and Compressed attributes, and each URL end tag inside it adds one
 * ResourceXmlDownloader built from them and the URL text. isValid tells whether parsing finished,
 * and the has methods search the resulting list by name.
 */
package com.sollevel.data;

import com.sollevel.net.http.HttpUtils;
import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses an UpdateResponse document, fetched from a URL or given directly,
 * into a list of resources.
 */
public class UpdateResponseXmlParser extends XmlConfigParser
{
    /**
     * The Resource path supplies the attributes, and the URL path beneath it triggers one list
     * entry.
     */
    private static final String[] updatePath = {"UpdateResponse", "Job", "Resource"};
    private static final String[] resourceUrlPath = {"UpdateResponse", "Job", "Resource", "URL"};


    private ArrayList<ResourceXmlDownloader> resourceList = new ArrayList<ResourceXmlDownloader>();
    private boolean valid;
    private boolean compressed;
    private String resourceName;

    public UpdateResponseXmlParser(String updateResponseXMLUrl, String xmlOverride)
    {
        try
        {
            String xmlStr = null;

            // A non-empty URL takes precedence, and the override is used only when the URL is null
            // or empty.
            if (!StringUtils.isNullOrEmpty(updateResponseXMLUrl))
            {
                xmlStr = HttpUtils.HttpGet(updateResponseXMLUrl);
            } 
            else if (xmlOverride != null)
            {
                xmlStr = xmlOverride;
            }

            // if we were able to get something from the server we can start processing the
            // update response
            if (xmlStr != null)
            {
                // The text is encoded as UTF-8 bytes so that readXML can read it as a stream.
                ByteArrayInputStream stream = new ByteArrayInputStream(xmlStr.getBytes("UTF-8"));
                readXML(stream);
                // Set only when readXML returns without throwing. If neither source gave text, or
                // an exception was logged, valid stays false, though entries added before a
                // failure remain in the list.
                valid = true;

            }
        }
        catch (Exception ex)
        {
            Logger.error("OM.UpdateResponseXml", ex.getMessage());
        }
        finally
        {
            closeStream(null);
        }
    }

    private void closeStream(InputStream inStream)
    {
        if (inStream != null)
        {
            try
            {
                inStream.close();
            }
            catch (IOException e)
            {
                Logger.error("OM.UpdateResponseXml", "IOException: ", e.getMessage());
            }
        }
    }

    public ArrayList<ResourceXmlDownloader> getResourceList()
    {
        return resourceList;
    }

    /**
     * The name must match "Directory" exactly and with the same case; hasPolicy and hasProfile
     * work the same way for "Policy" and "Profile".
     */
    public boolean hasDirectory()
    {
        for (ResourceXmlDownloader resDownloader : resourceList)
        {
            if (resDownloader.getName().equals("Directory"))
            {
                return true;
            }
        }

        return false;
    }

    public boolean hasPolicy()
    {
        for (ResourceXmlDownloader resDownloader : resourceList)
        {
            if (resDownloader.getName().equals("Policy"))
            {
                return true;
            }
        }

        return false;
    }

    public boolean hasProfile()
    {
        for (ResourceXmlDownloader resDownloader : resourceList)
        {
            if (resDownloader.getName().equals("Profile"))
            {
                return true;
            }
        }

        return false;
    }

    public boolean isValid()
    {
        return valid;
    }

    @Override
    protected boolean processXml(XmlPullParser xml) throws XmlPullParserException
    {
        switch (xml.getEventType())
        {
            case XmlPullParser.START_TAG:
                if (isCurrentPath(updatePath))
                {
                    resourceName = xml.getAttributeValue(null, "Name");
                    String cmprs = xml.getAttributeValue(null, "Compressed");
                    // Only "true" in any case means compressed; a missing or other value gives
                    // false.
                    compressed = "true".equalsIgnoreCase(cmprs);
                }
                break;
            case XmlPullParser.END_TAG:
                if (isCurrentPath(resourceUrlPath))
                {
                    // Uses the name and flag from the latest Resource start tag, so two URL
                    // elements in one Resource give two entries that share them.
                    resourceList.add(new ResourceXmlDownloader(resourceName, compressed, getText()));
                }
                break;
        }

        return true;
    }
}

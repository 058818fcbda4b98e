/*
 * Builds a list of manufacturer exclusions from the ExcludeModels section of the CMPolicy file by
 * handling the pull-parser events that XmlConfigParser feeds it with the element path. A
 * Manufacturer start tag opens a current manufacturer, and a Models start tag opens a fresh model
 * list. Each Model start tag appends one model to that list. The Models end tag attaches the list
 * to the current manufacturer, and the Manufacturer end tag moves it into the result list. Paths
 * match exactly from the root, so the block is picked up only under CMPolicy and ProbeConfig.
 * processXml always returns true, so the whole document is read.
 */
package com.sollevel.data;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.sollevel.cmpolicy.ProbePolicy.ManufacturerExclusion;
import com.sollevel.cmpolicy.ProbePolicy.ManufacturerExclusion.ExcludedModel;
import com.sollevel.util.StringUtils;

public class ExcludeModelsParser extends XmlConfigParser
{

    /*
     * Sample
     * <ExcludeModels> <Manufacturers> <Manufacturer name="Samsung" excludeAll
     * = "False"> <Models> <Model name="GT-S5360" minOSVersion="8"
     * maxOSVersion="12"></Model> <Model name="GT-S5369"></Model> </Models>
     * </Manufacturer> </Manufacturers> </ExcludeModels>
     */

    private final static String[] manufacturerPath = 
        { "CMPolicy", "ProbeConfig", "ExcludeModels", "Manufacturers", "Manufacturer" };

    private final static String[] modelsPath = 
        { "CMPolicy", "ProbeConfig", "ExcludeModels", "Manufacturers", "Manufacturer", "Models" };
    private final static String[] modelPath = 
        { "CMPolicy", "ProbeConfig", "ExcludeModels", "Manufacturers", "Manufacturer", "Models", "Model" };

    /**
     * Completed manufacturers in document order; getManufacturers hands back this same list, not a
     * copy.
     */
    private List<ManufacturerExclusion> manufacturers;
    /**
     * Set at a Manufacturer start tag and reset to null at its end tag.
     */
    private ManufacturerExclusion currentManufacturer;
    /**
     * List for the Models element being read; it is set to null once handed to the manufacturer,
     * so the next Models element starts a new list.
     */
    private List<ExcludedModel> models;

    public ExcludeModelsParser()
    {
        manufacturers = new ArrayList<ManufacturerExclusion>();
    }

    private String getAttributeValue(final XmlPullParser parser, final String attr)
    {
        return parser.getAttributeValue(null, attr);
    }

    public List<ManufacturerExclusion> getManufacturers()
    {
        return manufacturers;
    }

    @Override
    protected boolean processXml(final XmlPullParser parser) throws XmlPullParserException
    {
        String text;

        switch (parser.getEventType())
        {
        case XmlPullParser.START_TAG:
            if (isCurrentPath(manufacturerPath))
            {
                String name = getAttributeValue(parser, "name");
                // excludeAll is true only for "true" in any letter case; a missing, empty or other
                // value such as "False" or "yes" gives false.
                String excludeAllManufacturerModels = getAttributeValue(parser, "excludeAll");
                boolean excludeAll = false;
                if (!StringUtils.isNullOrEmpty(excludeAllManufacturerModels))
                {
                    excludeAll = excludeAllManufacturerModels.equalsIgnoreCase("true");
                }
                currentManufacturer = new ManufacturerExclusion(name, excludeAll);

            }
            else if (isCurrentPath(modelsPath))
            {
                models = new ArrayList<ExcludedModel>();
            }
            else if (isCurrentPath(modelPath))
            {
                ExcludedModel currentModel = new ExcludedModel();
                currentModel.setName(getAttributeValue(parser, "name"));

                // Integer.valueOf throws NumberFormatException on text such as "8a"; nothing here
                // catches it, so readXML logs and rethrows it and parsing ends.
                text = getAttributeValue(parser, "minOSVersion");
                if (!StringUtils.isNullOrEmpty(text))
                    currentModel.setMinOsVersion(Integer.valueOf(text));

                text = getAttributeValue(parser, "maxOSVersion");
                if (!StringUtils.isNullOrEmpty(text))
                    currentModel.setMaxOsVersion(Integer.valueOf(text));

                // The model goes into the list opened by the most recent Models start tag.
                models.add(currentModel);
            }

            break;

        case XmlPullParser.END_TAG:
            if (isCurrentPath(manufacturerPath))
            {
                if (currentManufacturer != null)
                {
                    manufacturers.add(currentManufacturer);
                    currentManufacturer = null;
                }
            }
            else if (isCurrentPath(modelsPath))
            {
                if (currentManufacturer != null)
                {
                    // Models start and end tags are handled before the Manufacturer end tag, so
                    // the list is attached while currentManufacturer is still set.
                    currentManufacturer.addModels(models);
                    models = null;
                }
            }
            break;
        }
        return true;
    }

    @Override
    public String toString()
    {
        return manufacturers.toString();
    }
}

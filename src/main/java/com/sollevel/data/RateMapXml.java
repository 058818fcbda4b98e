/*
 * Reads Rate entries from GlobalCMPolicy.xml in a given directory. At each Rate end tag it reports
 * that entry's rate type, prefix and suffix to the listener.
 */
package com.sollevel.data;

import com.sollevel.util.Constants;
import com.sollevel.util.Logger;

import java.io.File;
import java.io.FileInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RateMapXml extends XmlConfigParser
{
	public interface RateMapListener 
	{
		public void addRateMap(Constants.EnumAccessRateType rateType, String prefix, String suffix);
	}

	private String directory = "";
	private RateMapListener listener = null;

	private final String[] ratePath = {"CMPolicy", "RateMap", "Rate"};
	private final String[] prefixPath = {"CMPolicy", "RateMap", "Rate", "Prefix"};
	private final String[] suffixPath = {"CMPolicy", "RateMap", "Rate", "Suffix"};

	private Constants.EnumAccessRateType rateType = null;
	/**
	 * Prefix and suffix are not reset between Rate elements, so a Rate without a Prefix or Suffix
	 * reuses the previous Rate's text.
	 */
	private String prefix = "";
	private String suffix = "";
	
	public RateMapXml(String dir, RateMapListener l)
	{
		listener = l;
		directory = dir;
	}

	public void load()
	{
		FileInputStream fin = null;
		try
		{
			// The path is plain string concatenation, so dir must end with a separator: "/data/"
			// gives "/data/GlobalCMPolicy.xml". When the file does not exist, nothing is loaded.
			File file = new File(directory + "GlobalCMPolicy.xml");
			if(file.exists())
			{
				fin = new FileInputStream(file);
				readXML(fin);
			}
		}
		catch(Exception ex)
		{
			// Any exception, including one raised while parsing, is logged with this same message.
			Logger.w("OM.RateMapXml", 
					String.format("%s does not exist", "GlobalCMPolicy.xml"));
		}
		finally
		{
			Config.close(fin);
		}
	}
	
	@Override
	protected boolean processXml(XmlPullParser parser) throws XmlPullParserException
	{
		int parserEvent = parser.getEventType();
		switch (parserEvent)
		{
			case XmlPullParser.START_TAG:
				if (isCurrentPath(ratePath))
				{
					String type = parser.getAttributeValue(null, "selector");
					// Only the exact strings "T" and "V" set a type. Any other value leaves
					// rateType as it was, which is null for the first Rate.
					if(type.compareTo("T") == 0)
						rateType = Constants.EnumAccessRateType.Time;
					else if(type.compareTo("V") == 0)
						rateType = Constants.EnumAccessRateType.Volume;
					else
						break;
		    	}
				break;
			case XmlPullParser.END_TAG:
				if (isCurrentPath(prefixPath))
					prefix = getText();
				else if (isCurrentPath(suffixPath))
					suffix = getText();
				else if (isCurrentPath(ratePath))
					listener.addRateMap(rateType, prefix, suffix);
				break;
		}
		return true;
	}


}

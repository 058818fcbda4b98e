/*
 * Reads timeout policy XML and reports it through a TimeoutPolicyListener. Each Timeout element
 * sets the type and default timeout and gathers its Retry timeouts. Each Network inside it gets
 * its own ssid, timeout and retry list and is reported at its end tag with the enclosing Timeout's
 * type. At the Timeout end tag the default values are reported and reset() starts fresh lists, so
 * the network callbacks for a Timeout come before its default callback.
 */
package com.sollevel.data;

import com.sollevel.cmpolicy.TimeoutPolicy;
import com.sollevel.util.NumberParser;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 *	Parses the XML for the timeout policy.
 */
public class TimeoutPolicyParser extends XmlConfigParser
{

	// parse path
	private final String[] timeoutPath = { "CMPolicy", "TimeoutPolicy", "Timeout" };
	private final String[] retryPath = { "CMPolicy", "TimeoutPolicy", "Timeout", "RetryAttempts", "Retry" };
	private final String[] networkPath = { "CMPolicy", "TimeoutPolicy", "Timeout", "Network" };
	private final String[] networkRetryPath = { "CMPolicy", "TimeoutPolicy", "Timeout", "Network", "RetryAttempts",
			"Retry" };

	private TimeoutPolicyListener listener;

	// data fields
	private String networkSsid;
	private TimeoutPolicy.Type timeoutType;
	private int defaultTimeout;
	private int networkTimeout;
	private ArrayList<Integer> defaultRetries = new ArrayList<Integer>();
	private ArrayList<Integer> networkRetries = new ArrayList<Integer>();

	public interface TimeoutPolicyListener
	{
		public abstract void addDefaultTimeout(int timeout, TimeoutPolicy.Type timeoutType, ArrayList<Integer> defaultRetries);

		public abstract void addNetworkTimeout(String ssid, int timeout, TimeoutPolicy.Type timeoutType, ArrayList<Integer> networkRetries);
	}

	public TimeoutPolicyParser(TimeoutPolicyListener listener)
	{
		if (listener != null)
			this.listener = listener;
	}

	/**
	 * Reads an integer attribute through NumberParser.getInteger; what a missing or non-numeric
	 * value yields depends on that helper.
	 */
	private int getIntAttribute(XmlPullParser xpp, String attributeName)
	{
		return NumberParser.getInteger(xpp.getAttributeValue(null, attributeName));
	}

	/**
	 * Map the type from string to enum
	 * 
	 * @param typestr
	 *            string: the type
	 * @return an enum type
	 */
	private TimeoutPolicy.Type parseTimeoutType(String typestr)
	{
		// Matching ignores case: am-i-on gives AM_I_ON, auth-post-cred gives AUTH_POST_CRED, and
		// null or any other text gives NONE.
		TimeoutPolicy.Type type = TimeoutPolicy.Type.NONE;
		if (typestr != null)
		{
			if (typestr.compareToIgnoreCase("am-i-on") == 0)
				type = TimeoutPolicy.Type.AM_I_ON;
			else if (typestr.compareToIgnoreCase("auth-post-cred") == 0) 
			    type = TimeoutPolicy.Type.AUTH_POST_CRED;
		}
		return type;
	}

	/**
	 * New lists are made instead of clearing the old ones because the listener already holds
	 * references to them; timeoutType is not reset here but is set again at the next Timeout
	 * start.
	 */
	private void reset()
	{
		networkSsid = "";
		defaultTimeout = 0;
		networkTimeout = 0;
		defaultRetries = new ArrayList<Integer>();
		networkRetries = new ArrayList<Integer>();

	}

	/**
	 * Parse the Timeout policy file.
	 * 
	 * @see com.sollevel.data.XmlConfigParser#processXml(org.xmlpull.v1.XmlPullParser)
	 */
	protected boolean processXml(XmlPullParser xpp) throws XmlPullParserException
	{
		int eventType = xpp.getEventType();

		// process the various pieces of data
		switch (eventType)
		{
			case XmlPullParser.START_TAG:
				if (isCurrentPath(timeoutPath))
				{
					this.timeoutType = parseTimeoutType(xpp.getAttributeValue(null, "type"));
					defaultTimeout = getIntAttribute(xpp, "default");
				} else if (isCurrentPath(retryPath))
				{
					int timeout = getIntAttribute(xpp, "timeout");
					defaultRetries.add(timeout);
				} else if (isCurrentPath(networkPath))
				{
					// Each Network element starts with its own new retry list.
					networkSsid = xpp.getAttributeValue(null, "ssid");
					networkRetries = new ArrayList<Integer>();
					networkTimeout = getIntAttribute(xpp, "timeout");
				} else if (isCurrentPath(networkRetryPath))
				{
					int timeout = getIntAttribute(xpp, "timeout");
					// networkRetries is made new at the start of each Network element, so each
					// Network passes on only its own retries.
					networkRetries.add(timeout);
				}
				break;

			case XmlPullParser.END_TAG:

				// This runs while the parser is still inside the Timeout element, so timeoutType
				// is the type of the enclosing Timeout.
				if (isCurrentPath(networkPath))
					listener.addNetworkTimeout(networkSsid, networkTimeout, timeoutType, networkRetries);

				if (isCurrentPath(timeoutPath))
				{
					// defaultRetries reaches the listener with every top-level Retry timeout
					// collected since the last reset.
					listener.addDefaultTimeout(defaultTimeout, timeoutType, defaultRetries);
					reset();
				}

				break;
		}

		return true;
	}
}

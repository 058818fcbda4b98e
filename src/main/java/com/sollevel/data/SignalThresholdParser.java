/*
 * Builds lists of notification levels from signal threshold XML as pull events arrive. A
 * SignalNotification start tag picks the current list by its Type attribute. Each Level start adds
 * a new SignalNotification to that list with its Min and Max, a Notification start passes Id and
 * MessageId to it, and each Error end tag appends its text to that level's errors. currentLevels
 * and currentNotification carry state between events, so a Level must come inside a
 * SignalNotification and an Error inside a Level.
 */
package com.sollevel.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SignalThresholdParser extends XmlConfigParser
{
	public static final PolicyFileName signalThresholdInfo = new PolicyFileName("SignalThreshold","XML");
	private ArrayList<SignalNotification> currentLevels;
	private final String[] notificationPath = new String[] { "SignalThreashold", "WiFi", "SignalNotifications",
			"SignalNotification" };
	private final String[] levelPath = new String[] { "SignalThreashold", "WiFi", "SignalNotifications",
			"SignalNotification", "SignalLevels", "Level" };
	private final String[] notificationItemPath = new String[] { "SignalThreashold", "WiFi", "SignalNotifications",
			"SignalNotification", "SignalLevels", "Level", "Notification" };
	private final String[] errorPath = new String[] { "SignalThreashold", "WiFi", "SignalNotifications",
			"SignalNotification", "SignalLevels", "Level", "Notification", "IncludeErrors", "Error" };
	String currentValue;
	SignalNotification currentNotification;
	// notification type -> its signal levels
	Map<String, ArrayList<SignalNotification>> notificationsByType = new HashMap<String, ArrayList<SignalNotification>>();

	public SignalThresholdParser()
	{
		super();
	}

	private String getAttributeValue(XmlPullParser xpp, String attr)
	{
		return xpp.getAttributeValue(null, attr);
	}

	@Override
	protected boolean processXml(XmlPullParser xpp) throws XmlPullParserException
	{
		switch (xpp.getEventType())
		{
		case XmlPullParser.START_TAG:
			if (isCurrentPath(notificationPath))
			{
				currentValue = getAttributeValue(xpp, "Type");
				// Type is matched ignoring case but stored under a fixed key, so "preconnect" is
				// kept as "PreConnect", and a later notification of the same type replaces the
				// earlier list in the map. Other types still get a fresh list, so their levels
				// don't join the previous type's list.
				if (currentValue.equalsIgnoreCase("PreConnect"))
				{
					currentLevels = new ArrayList<SignalNotification>();
					notificationsByType.put("PreConnect", currentLevels);
				}
				else if (currentValue.equalsIgnoreCase("PostConnectFail"))
				{
					currentLevels = new ArrayList<SignalNotification>();
					notificationsByType.put("PostConnectFail", currentLevels);
				}
				else
				{
					// other types are ignored
					currentLevels = new ArrayList<SignalNotification>();
				}
			}

			if (isCurrentPath(levelPath))
			{
				currentNotification = new SignalNotification();
				currentLevels.add(currentNotification);
				// Min and Max are passed on as raw attribute strings, null when absent, without
				// parsing.
				currentValue = getAttributeValue(xpp, "Min");
				currentNotification.setMin(currentValue);
				currentValue = getAttributeValue(xpp, "Max");
				currentNotification.setMax(currentValue);
			}
			else if (isCurrentPath(notificationItemPath))
			{
				currentValue = getAttributeValue(xpp, "Id");
				currentNotification.setNotificationId(currentValue);
				currentValue = getAttributeValue(xpp, "MessageId");
				currentNotification.setMessageId(currentValue);
			}
			break;
		case XmlPullParser.END_TAG:

			if (isCurrentPath(errorPath))
			{
				// Each Error adds one entry, so several Error elements under one Notification give
				// several entries, in document order.
				currentValue = getText();
				currentNotification.errors.add(currentValue);
			}
			break;
		}
		return true;
	}
}

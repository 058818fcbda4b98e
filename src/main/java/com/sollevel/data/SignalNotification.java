/*
 * Holds the error strings collected for one signal level; SignalThresholdParser creates it and
 * fills errors.
 */
package com.sollevel.data;

import java.util.ArrayList;

public class SignalNotification
{
	public ArrayList<String> errors;

	SignalNotification()
	{
		errors = new ArrayList<String>();
	}

	public void setMax(String m)
	{

	}

	public void setMessageId(String m)
	{

	}

	public void setMin(String m)
	{

	}

	public void setNotificationId(String m)
	{

	}

}

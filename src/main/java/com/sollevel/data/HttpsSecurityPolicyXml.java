/*
 * Gathers the value attributes of Protocol elements under each Network. At the Network end tag it
 * reports that network's ssid and those values to the listener, but only when at least one value
 * was found.
 */
package com.sollevel.data;

import android.text.TextUtils;

import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * HttpsSecurityPolicyXml parses the HTTPSSecurityPolicy section
 * in the CMPolicy
 * 
 */

public class HttpsSecurityPolicyXml extends XmlConfigParser
{
 
	private final String[] networkPath = {"CMPolicy", "HTTPSSecurityPolicy", "Network"};
	private final String[] protocolsPath = { "CMPolicy", "HTTPSSecurityPolicy", "Network", "Protocols"};
	private final String[] protocolPath = { "CMPolicy", "HTTPSSecurityPolicy", "Network", "Protocols", "Protocol"};

	private ProtocolListener listener;
	
	/**
	 * Hold the ssid of the Network being read and its protocols; both are reset at each Network
	 * start tag.
	 */
	private String ssid;
	private String value;
	private List<String> protocols = new ArrayList<String>();
	
	public interface ProtocolListener
	{
		void addNetworkProtocols(String ssid, String[] protocols);
	}
	
	public HttpsSecurityPolicyXml(ProtocolListener listener)
	{
		// A null listener leaves the field null.
		if (listener != null)
			this.listener = listener;
	}
	
	@Override
	protected boolean processXml(XmlPullParser parser)
			throws XmlPullParserException
	{
		switch(parser.getEventType()) {
		case XmlPullParser.START_TAG:
			if(isCurrentPath(networkPath)) {
				ssid = parser.getAttributeValue(null, "ssid");
				protocols.clear();
			} else if(isCurrentPath(protocolsPath)) {
				// Because the list is also cleared here, a Network with two Protocols blocks
				// reports only the second block's values.
				protocols.clear();
			} else if(isCurrentPath(protocolPath)) {
				value = parser.getAttributeValue(null, "value");
				// Missing or empty values are skipped, so a Network whose Protocol entries are all
				// empty is not reported.
				if(!StringUtils.isNullOrEmpty(value))
					protocols.add(value);
			}			
			break;
		case XmlPullParser.END_TAG:
			if(isCurrentPath(networkPath)) {
				if(protocols.size() > 0) {
					Logger.i("OM.HTTPSSecurityPolicyXml","Found TLS protocols for network", ssid,  TextUtils.join(";", protocols));
					// toArray makes a new array, so clearing the list for the next Network does
					// not change what the listener received.
					listener.addNetworkProtocols(ssid, protocols.toArray(new String[]{}));
				}
			}			
			break;
		}
		
		return true;
	}

}

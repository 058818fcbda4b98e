/*
 * Builds an activation confirmation XML document from the attributes stored in this hashtable and
 * posts it to the activation confirm URL read from Config. buildConfirmXml reads each field
 * through the escaping getAttribute. A missing field still produces its element, read as an empty
 * string before escaping. sendActivationConfirmRecord builds the XML under the record's lock and
 * hands it to a fresh HttpConfirmSender. That sender's callback logs whether the server answered
 * with status 200.
 */
package com.sollevel.sqm;

import android.content.Context;

import app.net.HttpCallback;
import app.net.OMHttpRequest;
import app.net.OMHttpClient;

import com.sollevel.data.Config;
import com.sollevel.util.Constants;
import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;

/**
 * This class handles the creation of the activation confirmation record
 * and sends it to the server.
 */
public class ActivationConfirmRecord extends SQMHashtable
{
	// List of activation methods
	public enum ActivationMethod
	{
		Generic,
		Code,
		Wizard,
		Accuris,
		API
	}

	public ActivationConfirmRecord()
	{
		super();
	}

	/**
	 * Escapes the raw value; a missing field reads as an empty string before escaping.
	 */
	public String getAttribute(String fieldname)
	{
		return StringUtils.XmlEscape(getRawAttribute(fieldname));
	}

	private String buildConfirmXml()
	{
		StringBuffer sb = new StringBuffer(1024);
		// The four bundle elements go inside bundleRequest in a fixed order: bundleClass, name,
		// platform, version.
		String bundleXml = "%s%s%s%s";
		String bundleRequestXml =
			String.format(bundleXml,
				String.format("<bundleClass>%s</bundleClass>", getAttribute("bundleClass")),
				String.format("<name>%s</name>", getAttribute("name")),
				String.format("<platform>%s</platform>", getAttribute("platform")),
				String.format("<version>%s</version>", getAttribute("version")));
		sb.append(String.format("<bundleRequest>%s</bundleRequest>", bundleRequestXml));

		sb.append(String.format("<comments>%s</comments>", getAttribute("comments")));
		sb.append(String.format("<companyId>%s</companyId>", getAttribute("companyId")));
		sb.append(String.format("<guid>%s</guid>", getAttribute("guid")));
		sb.append(String.format("<pin>%s</pin>", getAttribute("pin")));

		String email = String.format("<email>%s</email>", getAttribute("email"));
		String nai = String.format("<nai>%s</nai>", getAttribute("nai"));
		// Nests both into one element, giving
		// <principal><email>..</email><user><nai>..</nai></user></principal>.
		String usrPrincipalXml = String.format("<principal>%s<user>%s</user></principal>", email, nai);
		sb.append(usrPrincipalXml);
		sb.append(String.format("<profileId>%s</profileId>", getAttribute("profileId")));
		sb.append(String.format("<profileVersion>%s</profileVersion>", getAttribute("profileVersion")));
		sb.append(String.format("<status>%s</status>", getAttribute("status")));

		return String.format("<activationConfirmation>%s</activationConfirmation>", sb);
	}

	public void sendActivationConfirmRecord(Context ctx, ActivationMethod currentActivationMethod)
	{
		// Hashtable's own methods lock this same instance, so setAttribute calls from other
		// threads wait until the XML is built and the request is handed off.
		synchronized (this)
		{
			Logger.i("OM.ActivationRecord", "sendHttpRequest with ActivationConfirmRecord");

			// Build the activation confirm record XML
			String record = String.format("%s", buildConfirmXml());
			String activationURL = Config.getInstance(ctx).getActivationConfirmURL();
			HttpConfirmSender sender = new HttpConfirmSender(Constants.appName);
			// Set on the client before sending, because the body is raw XML.
			sender.getHttpClient().setContentType("text/xml");
			sender.sendHttpRequest(activationURL, 1, record);
		}
	}

	/**
	 * Each send creates its own client, with this object as the callback.
	 */
	private class HttpConfirmSender implements HttpCallback
	{
		OMHttpClient httpClient = null;

		public HttpConfirmSender(String userAgent)
		{
			httpClient = new OMHttpClient(this, userAgent);
		}

		public OMHttpClient getHttpClient()
		{
			return httpClient;
		}

		@Override
		public void httpInterfaceCallback(OMHttpRequest req)
		{
			// Only an exact 200 counts as success; any other status, including other 2xx codes, is
			// logged as a failure.
			if (httpClient.getStatusCode() == 200)
			{
				Logger.i("OM.ActivationRecord", "Successfully sent the activation confirm record");
			}
			else
			{
				Logger.e("OM.ActivationRecord", "Failed to send activation confirm record");
			}
		}

		public void sendHttpRequest(String urlSpec, int method, String postData)
		{
			httpClient.sendHttpRequest(urlSpec, method, postData);
		}
	}
}

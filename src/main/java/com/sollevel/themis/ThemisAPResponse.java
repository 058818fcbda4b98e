/*
 * Holds one AP lookup result (network entries, tags, segment size, a Kronos state, location and a
 * mobile hint) and converts it to and from JSON. getJsonString writes the keys mss, as, ks, pr,
 * qoe, mob, lat and lng, which parseJson reads back, and every parsed object is marked as coming
 * from the cache. clone copies the fields into a new object with a different source, and toString
 * renders the prefix and tags as text.
 */
package com.sollevel.themis;

import com.sollevel.themis.consts.EnumKronosState;
import com.sollevel.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class representing Themis AP request response.
 * 
 */
public class ThemisAPResponse
{
	/** Where the response came from. */
	public enum Source { DNS, REST, CACHE };

	/** MSS value contained in the response. */
	public int maxSegmentSize = -128;

	/** List of network results returned by the response. */
	public ArrayList<ApNetworkResult> themisNetworks = new ArrayList<ApNetworkResult>();

	/** List of tags from this response. */
	public List<String> tags = new ArrayList<String>();

	/** Server suggestion on whether client is mobile or not. */
	private boolean mobile = false;

	/**
	 * Both coordinates start at -181.0, which is outside every valid latitude and longitude. They
	 * keep that value unless parseJson or a setter assigns one.
	 */
	private double latitude = -181.0;
	private double longitude = -181.0;

	/** KronosState value that was in the response. */
	private EnumKronosState kronosState = EnumKronosState.use;

	private int profileRestricted = 0;
	public String prefix;
	public QoeMetrics qoeResponse;

	/**
	 * Where the response came from 
	 * REST: REST based call to themis server 
	 * DNS: Using encoded DNS queries 
	 * CACHE: Network entries returned from cache 
	 */
	private final Source source;

	public ThemisAPResponse(Source responseSource)
	{
		this.source = responseSource;
	}

	/**
	 * Parse a json string and return a ThemisAPResponse object.
	 * 
	 * @param jsonStr
	 * @return the parsed response, or null if parsing failed
	 */
	public static ThemisAPResponse parseJson(String jsonStr)
	{
		// This stays null if any JSONException is thrown. A missing or non-string "as" key makes
		// getString throw, so the whole parse returns null rather than a partial object. isNull is
		// true for an absent key as well as for a JSON null, so the optional keys fall back to
		// their defaults.
		ThemisAPResponse apResponse = null;
		try
		{
			JSONObject jo = new JSONObject(jsonStr);

			apResponse = new ThemisAPResponse(Source.CACHE);
			apResponse.maxSegmentSize = jo.isNull("mss") ? -128 : jo.getInt("mss");

			String networksJSON = jo.getString("as");
			List<ApNetworkResult> networks = ApNetworkResult.parseJson(networksJSON);

			apResponse.themisNetworks.addAll(networks);

			if (jo.isNull("qoe") == false)
			{
				String qoeJSON = jo.getString("qoe");
				apResponse.qoeResponse = QoeMetrics.parseJson(qoeJSON);
			}

			// An absent ks keeps the default use state. Otherwise the text must match an
			// EnumKronosState constant name exactly for valueOf.
			apResponse.setKronosState(jo.isNull("ks") ? EnumKronosState.use : EnumKronosState.valueOf(jo.getString("ks")));

			if (jo.isNull("pr") == false)
			{
				apResponse.setProfileRestricted(jo.getInt("pr"));
			}

			if (jo.isNull("mob") == false)
			{
				boolean isMobile = jo.getBoolean("mob");
				apResponse.setIsMobile(isMobile);
			}

			if (jo.isNull("lat") == false)
			{
				apResponse.setLatitude(jo.getDouble("lat"));
			}

			if (jo.isNull("lng") == false)
			{
				apResponse.setLongitude(jo.getDouble("lng"));
			}
		}
		catch (JSONException ex)
		{
			Logger.error("OM.ThemisAPResponse", "Exception occurred ", ex);
			apResponse = null;
		}

		return apResponse;
	}

	/**
	 * This is true only for the use state, which is also what a response without ks gets.
	 */
	public boolean canUse()
	{
		return (kronosState == EnumKronosState.use);
	}

	/**
	 * The network and tag lists are shared, not copied, so adding to one object's list also
	 * changes the clone's. The new object takes src as its source.
	 */
	public ThemisAPResponse clone(Source src)
	{
		ThemisAPResponse av = new ThemisAPResponse(src);

		av.themisNetworks = themisNetworks;
		av.tags = tags;
		av.mobile = mobile;
		av.kronosState = kronosState;

		av.maxSegmentSize = maxSegmentSize;
		av.profileRestricted = profileRestricted;
		av.latitude = latitude;
		av.longitude = longitude;
		av.prefix = prefix;

		return av;
	}

	/**
	 * With tags Wifi and Lte and prefix p, the result is p(wifi,lte). The trailing comma check
	 * leaves an empty tag list as (). Sorting works on a copy, so tags keeps its order, and a null
	 * prefix prints as the text null.
	 */
	private String formatNetworks(boolean sort)
	{
		StringBuilder sb = new StringBuilder();
		List<String> l = new ArrayList<String>(tags);
		if (sort)
		{
			Collections.sort(l);
		}
		sb.append('(');
		for (String tag : l)
		{
			sb.append(tag.toLowerCase());
			sb.append(',');
		}
		if (sb.charAt(sb.length() - 1) == ',')
		{
			sb.deleteCharAt(sb.length() - 1);
		}
		sb.append(')');
		return prefix + sb.toString();
	}

	/**
	 * Produces the layout parseJson reads, writing qoe only when it is present. On an exception
	 * the object built so far is still returned, possibly without the later keys.
	 */
	public String getJsonString()
	{
		JSONObject jo = new JSONObject();
		try
		{
			jo.put("mss", maxSegmentSize);
			jo.put("as", ApNetworkResult.getResponseJsonString(themisNetworks));
			jo.put("ks", kronosState.toString());
			jo.put("pr", profileRestricted);
			if (qoeResponse != null)
				jo.put("qoe", QoeMetrics.getResponseJsonString(qoeResponse));
			jo.put("mob", isMobile());
			jo.put("lat", latitude);
			jo.put("lng", longitude);

		}
		catch (Exception e)
		{
			Logger.error("OM.ThemisAPResponse", "Exception occurred ", e);
		}

		return jo.toString();
	}

	public double getLatitude()
	{
		return latitude;
	}

	public double getLongitude()
	{
		return longitude;
	}

	/**
	 * Returns the first entry whose predictedBlob is 1, or null when none matches.
	 */
	public ApNetworkResult getProbeAuthEntry()
	{
		ApNetworkResult probeNetworkResult = null;
		final int size = themisNetworks.size();
		for (int i = 0; i < size; i++)
		{
			if (themisNetworks.get(i).predictedBlob == 1)
			{
				probeNetworkResult = themisNetworks.get(i);
				break;
			}
		}
		return probeNetworkResult;
	}

	public int getProfileRestricted()
	{
		return profileRestricted;
	}

	/**
	 * Works like getProbeAuthEntry, but the entry must also have retryCount 1. The null check
	 * covers a list replaced through the public field.
	 */
	public ApNetworkResult getRecoveryProbe()
	{
		if (themisNetworks != null)
		{
			for (int i = 0; i < themisNetworks.size(); i++)
			{
				if (themisNetworks.get(i).retryCount == 1 && themisNetworks.get(i).predictedBlob == 1)
				{
					return themisNetworks.get(i);
				}
			}
		}
		return null;
	}

	public Source getSource()
	{
		return source;
	}

	public ArrayList<ApNetworkResult> getThemisNetworksResponse()
	{
		return themisNetworks;
	}

	public boolean isMobile()
	{
		return mobile;
	}

	public void setIsMobile(boolean mobile)
	{
		this.mobile = mobile;
	}

	public void setKronosState(EnumKronosState state)
	{
		kronosState = state;
	}

	public void setLatitude(double lat)
	{
		latitude = lat;
	}

	public void setLongitude(double lng)
	{
		longitude = lng;
	}

	public void setProfileRestricted(int profileRestricted)
	{
		this.profileRestricted = profileRestricted;
	}

	@Override
	public String toString()
	{
		return formatNetworks(false);
	}
}

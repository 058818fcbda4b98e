package com.sollevel.osplugin.location.geofence;

import android.graphics.PointF;

import com.sollevel.jsonlog.activation.ActivationLog;
import com.sollevel.util.StringUtils;

import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PoiUtils
{
	/**
	 * Return the weight for a particular SSID based on whether it has security enabled.
	 */
	static int securityWeight(boolean secure)
	{
		if (secure)
		{
			// A secured SSID weighs 5 and an open one weighs 2, so secured networks count for
			// more.
			return 5;
		}

		return 2;
	}
	/**
	 * Take a point (latitude, longitude) and returns a point (latitude, longitude) distance meters away from it at
	 * an angle given by bearing (clockwise from North).
	 */
	private static PointF destinationPoint(PointF centre, double distance, double bearing)
	{
		// Radian conversions of current latitude/longitude and bearing.
		double radCurrentLatitude = Math.toRadians(centre.x);
		double radCurrentLongitude = Math.toRadians(centre.y);
		// Uses the Earth's equatorial radius in metres, converting the distance into an angle;
		// 1000 m is about 0.000157 rad.
		double radDistance = distance / 6378137.0;
		double radBearing = Math.toRadians(bearing);

		double radNewLatitude = Math.asin(Math.sin(radCurrentLatitude) * Math.cos(radDistance)
				+ Math.cos(radCurrentLatitude) * Math.sin(radDistance) * Math.cos(radBearing));

		double radNewLongitude = radCurrentLongitude + Math.atan2(Math.sin(radBearing) * Math.sin(radDistance) * Math.cos(radCurrentLatitude),
				Math.cos(radDistance) - Math.sin(radCurrentLatitude) * Math.sin(radNewLatitude));

		// Narrowing to float keeps about 7 significant digits, roughly a metre of precision at
		// these magnitudes. The longitude is not wrapped into the range ±180.
		return new PointF((float) Math.toDegrees(radNewLatitude), (float) Math.toDegrees(radNewLongitude));
	}

	/**
	 * Take a list of WifiPoiItem's and serialize as JSON for storage in the database.
	 */
	static String serializePoiItems(List<WifiPoiItem> wifis)
	{
		JSONArray root = new JSONArray();

		if (wifis != null)
		{
			for (WifiPoiItem wifi : wifis)
			{
				JSONObject item = new JSONObject();

				try
				{
					item.put("ssid", wifi.getSsid());
					item.put("secure", wifi.isSecure());
					item.put("weight", wifi.getWeight());
				}
				catch (JSONException e)
				{
					ActivationLog.error(PoiUtils.class.getSimpleName(), e.getMessage());
				}

				root.put(item);
			}
		}

		return root.toString();
	}

	/**
	 * Take the JSON from the database and convert to WifiPoiItem's.
	 */
	static HashSet <WifiPoiItem> parseWifiPoiItems(String serializedString)
	{
		HashSet<WifiPoiItem> currentWifis = new HashSet <WifiPoiItem> ();

		// A null or empty string, or malformed JSON, gives an empty set; a bad entry ends parsing
		// there, and the entries read before it are kept.
		if (!StringUtils.isNullOrEmpty(serializedString))
		{
			try
			{
				JSONArray root = new JSONArray(serializedString);

				for (int i = 0; i < root.length(); i++)
				{
					JSONObject currentEntry = root.getJSONObject(i);

					String ssid = currentEntry.getString("ssid");
					boolean secure = currentEntry.getBoolean("secure");
					int weight = currentEntry.getInt("weight");

					// Duplicate SSIDs in the stored JSON collapse to the first entry, because the
					// set compares on SSID.
					currentWifis.add(new WifiPoiItem(ssid, secure, weight));
				}
			}
			catch (JSONException e)
			{
				ActivationLog.error(PoiUtils.class.getSimpleName(), e.getMessage());
			}
		}

		return currentWifis;
	}

	/**
	 * Return the bounding corners of an area square centered at centre.
	 * @param centreLatitude - the center latitude, in degrees.
	 * @param centreLongitude - the center longitude, in degrees.
	 * @param distance - the distance, in meters, of the bounding corners.
	 * @return the bounding corners.
	 */
	static PointF[] getBoundingCorners(double centreLatitude, double centreLongitude, double distance)
	{
		// The bearings are in degrees clockwise from north, so the results come out north, east,
		// south, west in that order.
		final int theta1 = 0;
		final int theta2 = 90;
		final int theta3 = 180;
		final int theta4 = 270;

		PointF centre = new PointF();

		centre.x = (float) (centreLatitude);
		centre.y = (float) (centreLongitude);

		PointF boundingCorners[] = new PointF[4];

		boundingCorners[0] = destinationPoint(centre, distance, theta1);
		boundingCorners[1] = destinationPoint(centre, distance, theta2);
		boundingCorners[2] = destinationPoint(centre, distance, theta3);
		boundingCorners[3] = destinationPoint(centre, distance, theta4);

		return boundingCorners;
	}
}

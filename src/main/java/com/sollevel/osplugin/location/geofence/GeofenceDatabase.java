package com.sollevel.osplugin.location.geofence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.PointF;

import com.sollevel.jsonlog.activation.ActivationLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Stores geofences in the SQLite table "Geofences", one row per id, with the WiFi items held as a
 * JSON array in network_info. Every public method is synchronized on this instance, so calls
 * through one instance never overlap.
 */
class GeofenceDatabase
{
	private final DatabaseHelper dbHelper;

	GeofenceDatabase(Context context)
	{
		dbHelper = new DatabaseHelper(context);
	}

	/**
	 * Add a new Geofence.
	 */
	synchronized long insertGeofence(GeofenceSpot geofence)
	{
		// Any failure, including a duplicate id, is logged and turns into a return of -1 rather
		// than an exception.
		try
		{
			// Return value.
			long lastRowID = -1;

			// Get database access.
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			// Copy the WiFi items of this geofence.
			ArrayList <WifiPoiItem> wifiList = new ArrayList <WifiPoiItem>();

			// The list is copied before serializing, so the stored JSON reflects the items as they
			// are at this moment.
			wifiList.addAll(geofence.getWiFiPoiItems());

			// Serialize the WiFi items as JSON for storage in the database.
			String serializedWifi = PoiUtils.serializePoiItems(wifiList);

			// Insert values into the database.
			ContentValues values = new ContentValues();

			values.put("id", geofence.getId());
			values.put("network_info", serializedWifi);
			values.put("latitude", geofence.getLatitude());
			values.put("longitude", geofence.getLongitude());
			// On insert, lru is set to the id itself; updates later overwrite it with
			// System.currentTimeMillis().
			values.put("lru", geofence.getId());
			values.put("noe", 1);

			// insertOrThrow throws on a primary key clash, so inserting an existing id returns -1
			// and leaves the stored row unchanged.
			lastRowID = db.insertOrThrow("Geofences", null, values);

			return lastRowID;
		}

		catch (Exception e)
		{
			ActivationLog.error("GeofenceDB", e.getMessage());
		}

		return -1;
	}

	/**
	 * Update the WiFi items of the first geofence found for the given ids. If the WiFi item doesn't exist, add it,
	 * otherwise increment its weight.
	 */
	synchronized long updateNetworkInfo(WifiPoiItem wifi, String[] geofenceId)
	{
		Cursor cursor = null;

		try
		{
			// Return value.
			long rowsChanged = -1;

			// Get database access.
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			// Find the geofence associated with this id.
			if (geofenceId != null)
			{
				// Ids are tried in order, and only the first one that has a stored row is updated;
				// the rest are ignored.
				for (String id : geofenceId)
				{
					// Select the row by id.
					String rowqueary = String.format("%s = ?", "id");

					// The cursor from the previous id is closed before it is replaced; the finally
					// block closes the last one.
					if (cursor != null)
					{
						cursor.close();
					}

					cursor = db.query("Geofences", new String[] { "network_info" }, rowqueary, new String[] { id }, null, null, null);

					if (cursor != null && cursor.moveToFirst())
					{
						String serializedWifi = cursor.getString(0);

						// Parse the JSON string.
						HashSet <WifiPoiItem> currentWifis = PoiUtils.parseWifiPoiItems(serializedWifi);

						// Items match on SSID alone, so a stored item with the same SSID takes the
						// new weight added to its own, and its secure flag is kept.
						if (currentWifis.contains(wifi))
						{
							for (WifiPoiItem item : currentWifis)
							{
								if (item.equals(wifi))
								{
									item.incrementWeight(wifi.getWeight());
								}
							}
						}
						else
						{
							currentWifis.add(wifi);
						}

						// Copy the set into a list for serialization.
						ArrayList <WifiPoiItem> wifiList = new ArrayList <WifiPoiItem>();

						wifiList.addAll(currentWifis);

						// Serialize the updated set of WiFis.
						String newSerializedWifi = PoiUtils.serializePoiItems(wifiList);

						// Insert values into the database.
						ContentValues values = new ContentValues();

						values.put("network_info", newSerializedWifi);
						// Updating marks the row as recently used with the current wall-clock
						// time.
						values.put("lru", System.currentTimeMillis());

						// Select the row by id.
						rowqueary = String.format("%s = ?", "id");
						rowsChanged = db.update("Geofences", values, rowqueary, new String[] { id });

						return rowsChanged;
					}
				}
			}

			// Stays -1 when the array is null or empty, or when none of the ids has a row.
			return rowsChanged;
		}
		catch (Exception e)
		{
			ActivationLog.error("GeofenceDB", e.getMessage());
		}
		finally
		{
			if (cursor != null)
			{
				// Close the cursor, releasing any resources it's holding.
				cursor.close();
			}
		}

		return -1;
	}

	/**
	 * Find geofences within a bounding box whose corners lie the given distance away from the location.
	 */
	synchronized List <GeofenceSpot> getGeofencesInArea(double latitude, double longitude, int distance)
	{
		// Return list.
		List <GeofenceSpot> geofences = new ArrayList <GeofenceSpot> ();

		Cursor cursor = null;

		try
		{
			// Calculate the bounding corners of a square centered on the location
			PointF[] corners = PoiUtils.getBoundingCorners(latitude, longitude, distance);

			// The indexes follow the bearings used by getBoundingCorners: 0 is north, 1 east, 2
			// south, 3 west. The x field holds latitude and y holds longitude.
			final int minx = 0;
			final int maxx = 2;
			final int miny = 3;
			final int maxy = 1;

			// Get database access.
			SQLiteDatabase db = dbHelper.getReadableDatabase();

			// Search the region in the database.
			String whereClause = "latitude < ? AND longitude > ? AND latitude > ? AND longitude < ? ";

			// The arguments line up with the where clause: latitude below the north point,
			// longitude above the west point, latitude above the south point, and longitude below
			// the east point. All four comparisons are strict.
			String[] whereArgs = new String[] {
				String.valueOf(corners[minx].x),
				String.valueOf(corners[miny].y),
				String.valueOf(corners[maxx].x),
				String.valueOf(corners[maxy].y) };

			String[] columns = new String[] { "id", "latitude", "longitude" };

			cursor = db.query("Geofences", columns, whereClause, whereArgs, null, null, null);

			if (cursor != null)
			{
				while (cursor.moveToNext())
				{
					String id = cursor.getString(0);

					double lati = cursor.getDouble(1);
					double longi = cursor.getDouble(2);
					geofences.add(new GeofenceSpot(id, lati, longi));
				}
			}

			// If the query fails partway, the rows read so far are still returned after the error
			// is logged.
			return geofences;
		}
		catch (Exception e)
		{
			ActivationLog.error("GeofenceDB", e.getMessage());
		}
		finally
		{
			if (cursor != null)
			{
				// Close the cursor, releasing any resources it's holding.
				cursor.close();
			}
		}

		return geofences;
	}

	/**
	 * Remove a WiFi item from all geofences.
	 * @param wifi - the WiFi to remove.
	 * @return the geofences which have been completely removed (their ids).
	 */
	synchronized List<String> removeWifiPoiItem(WifiPoiItem wifi)
	{
		// Return value.
		List<String> removedGeofences = new ArrayList<String>();

		Cursor cursor = null;

		try
		{
			// Get database access.
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			// Read all geofences.
			cursor = db.query("Geofences", new String[] { "id", "network_info" }, null, null, null, null, null);

			if (cursor != null)
			{
				// A row is updated or deleted while this cursor is still reading the same table.
				while (cursor.moveToNext())
				{
					String id = cursor.getString(0);

					String serializedWifi = cursor.getString(1);

					// Parse the JSON string.
					HashSet <WifiPoiItem> currentWifis = PoiUtils.parseWifiPoiItems(serializedWifi);

					// Rows that do not contain the WiFi are still rewritten, which refreshes their
					// lru as well.
					if (currentWifis.contains(wifi))
					{
						currentWifis.remove(wifi);
					}

					// Select the row by id.
					String rowqueary = String.format("%s = ?", "id");

					// When a geofence is left with no WiFi items, including a row whose JSON
					// failed to parse, the whole row is deleted.
					if (currentWifis.size() > 0)
					{
						// Copy the set into a list for serialization.
						ArrayList<WifiPoiItem> wifiList = new ArrayList<WifiPoiItem>();

						wifiList.addAll(currentWifis);

						// Serialize the remaining WiFis.
						String newSerializedWifi = PoiUtils.serializePoiItems(wifiList);

						// Insert values into the database.
						ContentValues values = new ContentValues();

						values.put("network_info", newSerializedWifi);
						values.put("lru", System.currentTimeMillis());

						// Update this one record.
						db.update("Geofences", values, rowqueary, new String[] { id });
					}
					else
					{
						// Remove this one record.
						db.delete("Geofences", rowqueary, new String[] { id });

						removedGeofences.add(id);
					}
				}
			}
		}
		catch (Exception e)
		{
			ActivationLog.error("GeofenceDB", e.getMessage());
		}
		finally
		{
			if (cursor != null)
			{
				// Close the cursor, releasing any resources it's holding.
				cursor.close();
			}
		}

		return removedGeofences;
	}

	/**
	 * Retrieve all of the geofences POI (WiFi details) for an array of ids.
	 */
	synchronized List <WifiPoiItem> getWifiPoiItemsForIds(String[] geofences)
	{
		// Return list.
		HashSet <WifiPoiItem> allWifis = new HashSet <WifiPoiItem> ();

		Cursor cursor = null;

		try
		{
			// Get database access.
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			// Find the geofence associated with this id.
			if (geofences != null)
			{
				// The WiFi items of all matching ids are merged into one set, so an SSID found
				// under several ids is returned once, keeping whichever copy was added first.
				for (String id : geofences)
				{
					// Select the row by id.
					String rowqueary = String.format("%s = ?", "id");

					if (cursor != null)
					{
						cursor.close();
					}

					cursor = db.query("Geofences", new String[] { "network_info" }, rowqueary, new String[] { id }, null, null, null);

					if (cursor != null && cursor.moveToFirst())
					{
						String serializedWifi = cursor.getString(0);

						// Parse the JSON string.
						HashSet <WifiPoiItem> currentWifis = PoiUtils.parseWifiPoiItems(serializedWifi);

						allWifis.addAll(currentWifis);
					}
				}
			}

			return new ArrayList <WifiPoiItem> (allWifis);
		}
		catch (Exception e)
		{
			ActivationLog.error("GeofenceDB", e.getMessage());
		}
		finally
		{
			if (cursor != null)
			{
				// Close the cursor, releasing any resources it's holding.
				cursor.close();
			}
		}

		return new ArrayList <WifiPoiItem> (allWifis);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		DatabaseHelper(Context context)
		{
			super(context, "geofence.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			try
			{
				// Columns declared as long get numeric affinity in SQLite, so the fractional
				// latitude and longitude values are kept.
				db.execSQL("create table Geofences(" + "id char(100) primary key, " + "network_info text," + "latitude long,"
						+ "longitude long," + "lru long," + "noe int);");
			}
			catch (Exception e)
			{
				ActivationLog.error("GeofenceDB", e.getMessage());
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// The schema is at version 1, so no migration runs.
			;
		}
	}
}

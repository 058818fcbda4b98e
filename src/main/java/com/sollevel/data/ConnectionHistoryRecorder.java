/*
 * Listens for connection result events and records WiFi results in the recent connection history.
 * Each connected or failed result starts a new thread that builds a RecentConnectionRecord from
 * the event and settings, then stores it through RecentConnectionHelper. The thread finally
 * broadcasts the record as a history event. The listener is subscribed when getInstance first
 * creates the singleton, so results reported before that call are not recorded.
 */
package com.sollevel.data;

import android.content.Context;

import app.event.EventCenter;
import app.network2.NetworkService;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.constants.EnumOMNetworkType;
import com.sollevel.database.RecentConnectionHelper;
import com.sollevel.events.OMConnectionResultEvent;
import com.sollevel.events.OMRecentConnectionHistoryEvent;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.util.Logger;
import com.sollevel.util.NamedThread;
import com.sollevel.util.StringUtils;

import java.util.Date;
import java.util.List;

/**
 * Records WiFi connection results in the recent connection history on a separate thread.
 *
 */
public class ConnectionHistoryRecorder
{
	/**
	 * Created by the first getInstance call; later calls keep the first context and ignore their
	 * argument.
	 */
	private static ConnectionHistoryRecorder instance;
	private Context context;

	private ConnectionHistoryRecorder(Context context)
	{
		this.context = context;
		// Subscribing here ties the single listener to the singleton, so each result event reaches
		// it once.
		EventCenter.getInstance().subscribe(OMConnectionResultEvent.class, new ConnectionResultListener());
	}

	private void recordConnectionResult(OMConnectionResultEvent aEvent, int aStatus)
	{
		String tag = "EventReciverClientHistory";
		try
		{
			// The listener forwards only WIFI events. Any cast or lookup failure falls to the
			// outer catch, and nothing is stored or broadcast.
			WiFiNetwork connectedNetwork = (WiFiNetwork) aEvent.getNetwork();
			String ssid = connectedNetwork.getSSID();
			// Networks with user probe enabled are stored with a blank directory ID.
			String dirid = connectedNetwork.isUserProbeEnabled() ? "" : connectedNetwork.getDirID();
			if (StringUtils.isNullOrEmpty(ssid))
			{
				Logger.i(tag, "SSID is null or empty, not writing ClientHistory");
				return;
			}

			EnumConnectionMode connectedMode;
			connectedMode = aEvent.getConnectionMode();

			int connectionStatusCode = aEvent.getStatusCode();
			int connectStatus = aStatus;
			int rtnStatus = 0;
			// Stays -1 when the network has no authentication, or when the stored result matches
			// none of the three known strings.
			int checkCredStatus = -1;
			int reqAuth = 0;

			if (connectedNetwork.supportsAuthentication())
			{
				reqAuth = 1;
				// we will only have checkCredStatus if Settings allows credential checking
				if (Config.getInstance(context).isCheckCredEnabled())
				{
					// we base checkCredStatus on checkCredential result only
					String credResult = UserPreferences.getInstance(context).getAuthCheckResult();
					// Maps the stored check result to a code: AUTHENTICATED gives 50, REJECTED
					// gives 100, UNRESOLVED gives 1. When checking is disabled in settings, the
					// code is 0.
					if (credResult.equals("AUTHENTICATED"))
						checkCredStatus = 50;
					else if (credResult.equals("REJECTED"))
						checkCredStatus = 100;
					else if (credResult.equals("UNRESOLVED"))
						checkCredStatus = 1;
				} else
				{
					// credential checking disabled
					checkCredStatus = 0;
				}

				// The event extras may carry the return status as text. For example, "401" becomes
				// 401, while non-numeric text is logged and leaves 0.
				Object rtnStatusObject = aEvent.getExtras();
				if (rtnStatusObject != null && rtnStatusObject instanceof String)
				{
					String rtnStatusString = (String) rtnStatusObject;

					if (!StringUtils.isNullOrEmpty(rtnStatusString))
					{
						try
						{
							rtnStatus = Integer.parseInt(rtnStatusString);
						} catch (NumberFormatException e)
						{
							Logger.e(tag, "rtnStatus: ", e.getMessage());
							rtnStatus = 0;
						}
					}
				}
			}

			RecentConnectionHelper helper = RecentConnectionHelper.getInstance(context);

			RecentConnectionRecord ratRecord = new RecentConnectionRecord();
			ratRecord.setSsid(ssid);
			ratRecord.setBssid(connectedNetwork.bssid);

			// An empty string instead of null lets the comparison in the BSSID loop run without a
			// null check on this side.
			String bssid = "";
			if (connectedNetwork.bssid != null)
				bssid = connectedNetwork.bssid;

			ratRecord.setConnectionStatus(connectStatus);
			ratRecord.setConnectionStatusCode(connectionStatusCode);
			try
			{
				// ordinal() return the enum item order number
				ratRecord.setConnect_mode(connectedMode.ordinal());
			} catch (EnumConstantNotPresentException e)
			{
				Logger.e(tag, e.getMessage());
			}
			ratRecord.setDirId(dirid);
			ratRecord.setRtnStatus(rtnStatus);
			ratRecord.setCredStatus(checkCredStatus);
			ratRecord.setRequreAuth(reqAuth);
			ratRecord.setExclusive(connectedNetwork.isExclusive());
			ratRecord.setTimeStamp(StringUtils.getDateTimeString(new Date(), context));
			ratRecord.setSysTime(System.currentTimeMillis());
			// The connected BSSID is written with flag 1. Other BSSIDs below reuse the same object
			// and are written with flag 0.
			helper.recordRecentConnection(ratRecord, 1);

			if (ssid != null)
			{
				// Every other non-null BSSID seen for this SSID gets a copy of the record with its
				// own system time. The broadcast record therefore ends with the last BSSID
				// written.
				List<String> macs = NetworkService.getInstance(context).getAssociatedBSSIDs(ssid);
				if (macs != null)
					for (String mac : macs)
					{
						if (mac != null && !mac.equals(bssid))
						{
							ratRecord.setBssid(mac);
							ratRecord.setSysTime(System.currentTimeMillis());
							helper.recordRecentConnection(ratRecord, 0);
						}
					}
			}

			// Broadcast the data
			OMRecentConnectionHistoryEvent historyEvent = new OMRecentConnectionHistoryEvent(ratRecord);
			EventCenter.getInstance().broadcast(historyEvent);
		} catch (NumberFormatException e)
		{
			Logger.e(tag, e.getMessage());
		} catch (Exception e)
		{
			Logger.e(tag, e.getMessage());
		}
	}

	/**
	 * Each event gets its own thread, so no order is kept between recordings of quick successive
	 * results.
	 */
	private void recordConnectionResultAsync(final OMConnectionResultEvent aEvent, final int aStatus)
	{
		try
		{
			Runnable record = new Runnable()
			{
				@Override
				public void run()
				{
					recordConnectionResult(aEvent, aStatus);
				}
			};

			NamedThread t = new NamedThread(record, "OM.recordHistory");
			t.start();
		} catch (Exception e)
		{
			Logger.e("EventReciverClientHistory", e.getMessage());
		}
	}

	public static ConnectionHistoryRecorder getInstance(Context context)
	{
		if (instance == null)
			instance = new ConnectionHistoryRecorder(context);

		return instance;
	}

	private class ConnectionResultListener extends OMEventReceiver<OMConnectionResultEvent>
	{
		@Override
		public void onEvent(OMConnectionResultEvent event)
		{
			EnumConnectionStatus connectStatus = event.getStatus();

			// Only CONNECTION_FAILED maps to status 0 and CONNECTED to 1. Other statuses and
			// non-WiFi networks are ignored.
			if (event.getNetworkType().equals(EnumOMNetworkType.WIFI))
			{
				switch (connectStatus)
				{
				case CONNECTION_FAILED:
					{
						recordConnectionResultAsync(event, 0);
						break;
					}
				case CONNECTED:
					{
						recordConnectionResultAsync(event, 1);
						break;
					}
				}
			}
		}
	}
}

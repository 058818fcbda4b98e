/*
 * Takes a one-time snapshot of the mobile data network from Android's TelephonyManager in the
 * constructor and keeps it in fields that only getters read afterwards. The cell identity is read
 * only with location permission. Device and subscriber ids are read only with telephony
 * permission. A SecurityException is logged and leaves the field at its default. Nothing is
 * refreshed later, so a new instance is needed to see current state.
 */
package com.sollevel.conn.mds;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import app.permission.PermissionManager;

import com.sollevel.conn.Connection;
import com.sollevel.constants.EnumOMNetworkType;
import com.sollevel.util.Logger;

/*
 * Class to represent the mobile data service network and associated properties.
 */
public class MdsNetwork extends Connection{

	/**
	 * Stays empty unless location permission is held and the cell location's class is exactly
	 * GsmCellLocation or CdmaCellLocation.
	 */
	private String cellId = "";
	private String networkCountryIso;
	/**
	 * deviceId is read before subscriberId, so if only the second read throws, deviceId keeps its
	 * value and subscriberId stays empty.
	 */
	private String deviceId = "";
	private String subscriberId = "";
	private String simOperator;
	private String simOperatorName;
	private int mdsNetworkType;
	private boolean roaming; 
	private String mdsNetworkTypeStr;

	public MdsNetwork(Context context, String networkName)
	{
		super(EnumOMNetworkType.MDS);
		mdsNetworkTypeStr = networkName;
		TelephonyManager telMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// With no telephony service, every field except the type name keeps its default: cellId,
		// deviceId and subscriberId are empty, the other strings are null, the type is 0 and
		// roaming is false.
		if (telMgr != null) {
			if(PermissionManager.getInstance(context).hasLocationPermission()) {
				CellLocation cellLoc = null;
				try {
					cellLoc = telMgr.getCellLocation();
				} catch (SecurityException e) {
					Logger.error("MdsNetwork", e.getMessage());
				}
				if (cellLoc != null) {
					int cellId ;
					if (cellLoc.getClass().equals(GsmCellLocation.class) ) {
						GsmCellLocation gsmCellLoc = (GsmCellLocation)cellLoc;
						// GSM supplies the cell id, while the CDMA branch uses the base station
						// id; both are stored as decimal strings.
						cellId  = gsmCellLoc.getCid();
						this.cellId = Integer.toString(cellId);
					}
					else if (cellLoc.getClass().equals(CdmaCellLocation.class) ) {
						CdmaCellLocation cdmaCellLoc = (CdmaCellLocation)cellLoc;
						cellId = cdmaCellLoc.getBaseStationId();
						this.cellId = Integer.toString(cellId);
					}
				}
			}
			networkCountryIso = telMgr.getNetworkCountryIso();
			if(PermissionManager.getInstance(context).hasTelephonyPermission()) { 
				try{
					deviceId = telMgr.getDeviceId();
					subscriberId = telMgr.getSubscriberId();
				} catch (SecurityException e) {
					Logger.error("MdsNetwork", e.getMessage());
				}
			}
			simOperator = telMgr.getSimOperator();
			simOperatorName = telMgr.getSimOperatorName();
			try{
				mdsNetworkType = telMgr.getNetworkType();
			} catch (SecurityException e) {
				Logger.error("MdsNetwork", e.getMessage());
			}
			roaming = telMgr.isNetworkRoaming();
		}
	}

	public String getCellId() {
		return cellId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public int getMdsNetworkType() {
		return mdsNetworkType;
	}

	public String getMdsNetworkTypeStr() {
		return mdsNetworkTypeStr;
	}

	public String getNetworkCountryIso() {
		return networkCountryIso;
	}

	public String getSimOperator() {
		return simOperator;
	}


	public String getSimOperatorName() {
		return simOperatorName;
	}

	public String getSubscriberId() {
		return subscriberId;
	}

	public boolean isRoaming() {
		return roaming;
	}
}

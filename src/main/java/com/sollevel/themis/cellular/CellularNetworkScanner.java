/*
 * Reads the cells the device reports through TelephonyManager and maps each registered one to a
 * CellularNetwork, filling only the fields its radio type carries and leaving the rest zero. GSM,
 * WCDMA and LTE cells set the country, network, area and cell codes, while CDMA cells set only the
 * base station, network and system ids. The result is null when the SDK level is below 17,
 * location permission is missing or no cell list is available. An exception partway through
 * returns the cells gathered so far.
 */
package com.sollevel.themis.cellular;

import android.annotation.TargetApi;
import android.content.Context;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;

import app.permission.PermissionManager;

import com.sollevel.util.DeviceInfo;
import com.sollevel.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class CellularNetworkScanner {
	
	private final Context context;
	public CellularNetworkScanner(Context context) {
		this.context = context;
	}

	
	/**
	 * Returns an empty list when the cell list holds no registered cell.
	 */
	@TargetApi(18)
    private ArrayList<CellularNetwork> readCellularNetworks(){
		final PermissionManager permissionManager = PermissionManager.getInstance(context);
		// Without location permission, the method returns before it touches the telephony service.
		if (!permissionManager.hasLocationPermission()) {
            Logger.info("OM.CNIP", "Permission denied by the user");
            return null;
        }
		ArrayList<CellularNetwork> cellularNetworks = new ArrayList<CellularNetwork>();
		try {
			
			TelephonyManager manager = (TelephonyManager) context.getSystemService(
			        Context.TELEPHONY_SERVICE);
			
			List<CellInfo> cellInfoList = manager.getAllCellInfo();
		    if (cellInfoList == null) {
		    	Logger.info("OM.CNIP", "no cell info list available");
		    	return null;
		    }
			for (final CellInfo info : cellInfoList) {
				CellularNetwork cellularNet = null;
				// Only cells the device is registered on are kept.
				if (!info.isRegistered()) {
					continue;
				}
				if (info instanceof CellInfoGsm) {
		            final CellIdentityGsm identityGsm = ((CellInfoGsm) info).getCellIdentity();
		            cellularNet = new CellularNetwork(identityGsm.getMcc(), identityGsm.getMnc(),
		            		identityGsm.getLac(), identityGsm.getCid(), 0, 0, 0);
		        } else if (info instanceof CellInfoCdma) {
		            final CellIdentityCdma identityCdma = ((CellInfoCdma) info).getCellIdentity();
		            cellularNet = new CellularNetwork(0, 0, 0,
		            		0, identityCdma.getBasestationId(), identityCdma.getNetworkId(), identityCdma.getSystemId());
		        } else if (info instanceof CellInfoLte) {
		            final CellIdentityLte identityLte = ((CellInfoLte) info).getCellIdentity();

		            // For LTE, the tracking area code is stored in the location area code field.
		            cellularNet = new CellularNetwork(identityLte.getMcc(), identityLte.getMnc(),
		            		identityLte.getTac(), identityLte.getCi(), 0, 0, 0);
		        } else if (info instanceof CellInfoWcdma) {
		            final CellIdentityWcdma identityWcdma = ((CellInfoWcdma) info).getCellIdentity();
		            cellularNet = new CellularNetwork(identityWcdma.getMcc(), identityWcdma.getMnc(),
		            		identityWcdma.getLac(), identityWcdma.getCid(), 0, 0, 0);
		        }else {
		            // Any cell type not matched above is logged and dropped.
		            Logger.error("Unknown Type!");
		            continue;
		        }
		        cellularNetworks.add(cellularNet);

		    }
		} catch (Exception e) {
			Logger.error("OM.CNIP", "Exception", e.getMessage());
		}
		return cellularNetworks;    
	}

	public ArrayList<CellularNetwork> getCellularNetworkInfo() {
		// Below API level 17 the result is null, and no permission check is made.
		if (DeviceInfo.getAndroidSdkVersion() >= 17) {
			return readCellularNetworks();
		}
		return null;
	}

}

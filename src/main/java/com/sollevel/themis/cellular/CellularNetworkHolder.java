/*
 * Wraps one CellularNetwork and can build a new instance with the same seven values by reading
 * them through the getters and passing them to the package-private constructor, so the copy gets
 * an equal unique id.
 */
package com.sollevel.themis.cellular;

public class CellularNetworkHolder {
	private final CellularNetwork cellularNetwork;
	
	public CellularNetworkHolder(CellularNetwork cellularNetwork) {
		this.cellularNetwork = cellularNetwork;
	}
	
	@Override
	public CellularNetwork clone(){
		int mobileCountryCode = cellularNetwork.getMobileCountryCode();
		int mobileNetworkCode = cellularNetwork.getMobileNetworkCode();
		int locationAreaCode = cellularNetwork.getLocationAreaCode();
		int cellID = cellularNetwork.getCellId();
		
		int baseStationID = cellularNetwork.getBaseStationId();
		int networkID = cellularNetwork.getNetworkId();
		int systemID = cellularNetwork.getSystemId();
		
		// The arguments follow the constructor's order, with the base station id before the
		// network and system ids.
		return new CellularNetwork(mobileCountryCode,  mobileNetworkCode,  locationAreaCode, cellID, 
										baseStationID, networkID, systemID);		
	}
	
	public CellularNetwork getCellularNetwork() {
		return cellularNetwork;
	}
}

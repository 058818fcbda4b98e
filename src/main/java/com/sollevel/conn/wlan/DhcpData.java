package com.sollevel.conn.wlan;

import com.sollevel.util.CoreUtil;
import com.sollevel.util.StringUtils;

public class DhcpData {
	int dns1;
	int dns2;
	int gateway;
	int ipAddress;
	int leaseDuration;
	int serverAddress;
	
	/**
	 * Package-private, so only code in this package can build an instance, copying the values
	 * without any conversion.
	 */
	DhcpData(int dns1, int dns2, int gateway, int ipAddress, int leaseDuration, int serverAddress) 
	{
		this.dns1 = dns1;
		this.dns2 = dns2;
		this.gateway = gateway;
		this.ipAddress = ipAddress;
		this.leaseDuration = leaseDuration;
		this.serverAddress = serverAddress;
	}
	
	public String getDns1() {
		return StringUtils.ipAddressToString(this.dns1);
	}

	public String getDns2() {
		return StringUtils.ipAddressToString(this.dns2);
	}

	public String getGateway() {
		return StringUtils.ipAddressToString(this.gateway);
	}

	public String getIpAddress() {
		return StringUtils.ipAddressToString(this.ipAddress);
	}

	public String getServerAddress() {
		return StringUtils.ipAddressToString(this.serverAddress);
	}
	
	//Logging purpose only; the output is obfuscated
	@Override
	public String toString() {
		// Lease duration goes in as the raw integer; only the five addresses are formatted.
		String output = "---DHCP Info--- dns1:" + getDns1() +
						" dns2:" + getDns2() +
						" gateway:" + getGateway() +
						" ip:" + getIpAddress() +
						" lease duration:" + this.leaseDuration +
						" server:" + getServerAddress();
				
		return CoreUtil.obfuscateParam(output, output, 1, true);	 
	}
}

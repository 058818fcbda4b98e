/*
 * Represents a Wi-Fi network identity as raw SSID bytes, their lowercase hex form, an optional
 * BSSID without colons, and a security flag that is null while unknown. Instances are built from
 * bytes, hex strings, a Parcel, or a WifiInfo whose quoted or 0x-prefixed SSID is decoded.
 * AddSecurity can fill in the flag afterwards by matching the readable SSID against saved
 * configurations. compareTo checks the aspects chosen by a MODE bit mask, and equals builds that
 * mask from which flags are known; only the hex form crosses a Parcel.
 */
package com.ixvirio.hotspot.core;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Iterator;
import java.util.List;

public class SSID implements Parcelable {

	// bit mask describing the aspect of the SSID
	public static int MODE_SSID = 1;
	public static int MODE_BSSID = 2;
	public static int MODE_SECURE = 4;

	/**
	 * The combined masks are MODE_ALL 7, MODE_SSID_BSSID 3 and MODE_NETWORK 5.
	 */
	public static int MODE_ALL = MODE_SSID | MODE_BSSID | MODE_SECURE;
	public static int MODE_SSID_BSSID = MODE_SSID | MODE_BSSID;
	public static int MODE_NETWORK = MODE_SSID | MODE_SECURE;

	private static final String TAG = "SSID";
	/**
	 * Lowercase digits make hexEncode output lowercase, while toHex emits uppercase, and
	 * equals(String) is case sensitive.
	 */
	private static final String DIGITS = "0123456789abcdef";

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override
		public SSID createFromParcel(Parcel source) {
			return new SSID(source);
		}

		@Override
		public SSID[] newArray(int count) {
			return new SSID[count];
		}
	};

	private String bssid;

	private String hex;
	private byte[] ssid;

	private Boolean secure;

	public SSID(byte[] ssid) {
		this.ssid = ssid;
		this.hex = hexEncode(ssid);
		this.bssid = null;
	}

	/**
	 * Lets fromSsidString pass an already computed hex string and leave security unknown.
	 */
	private SSID(byte[] ssid, String hex) {
		this.ssid = ssid;
		this.hex = hex;
		this.bssid = null;
		this.secure = null;
	}

	public SSID(Parcel p) {
		// layout written by writeToParcel: bssid, hex, secure
		String[] data = new String[3];
		p.readStringArray(data);
		this.bssid = data[0];
		this.hex = data[1];
		// writeToParcel turns a null flag into the text "null", so that text maps back to unknown;
		// any text other than "true", ignoring case, becomes false.
		this.secure = (data[2] == null || data[2].equals("null")) ? null : Boolean.valueOf(data[2]);
		// The bytes are rebuilt from hex because the raw bytes are never parcelled.
		this.ssid = fromHex(this.hex);
	}

	public SSID(String hex) {
		this.hex = hex;
		this.ssid = fromHex(hex);
		this.bssid = null;
		this.secure = null;
	}

	public SSID(String hex, boolean secure) {
		this.hex = hex;
		this.ssid = fromHex(hex);
		this.bssid = null;
		this.secure = new Boolean(secure);
	}

	public SSID(String hex, String bssid) {
		this.hex = hex;
		this.ssid = fromHex(hex);
		this.bssid = bssid;
		this.secure = null;
	}

	public SSID(String hex, String bssid, boolean secure) {
		this.hex = hex;
		this.ssid = fromHex(hex);
		this.bssid = bssid;
		this.secure = new Boolean(secure);
	}

	/**
	 * A missing SSID gives empty bytes and marks the network open; otherwise security stays null.
	 * A BSSID such as "aa:bb:cc:dd:ee:ff" is stored as "aabbccddeeff", and an all-zero one becomes
	 * null.
	 */
	public SSID(WifiInfo wi) {
		String str = wi.getSSID();
		if (str == null) {
			this.secure = false;
			str = "";
		}

		this.ssid = decodeSsidString(str);
		this.hex = hexEncode(this.ssid);
		str = wi.getBSSID();
		if (str != null) {
			str = str.replaceAll(":", "");
			if (str.equals("000000000000")) {
				str = null;
			}
		}
		this.bssid = str;
	}

	/**
	 * Mutates and returns the same instance. A known flag is kept, and an empty readable SSID is
	 * marked open. Otherwise the first saved configuration whose unquoted SSID matches the
	 * readable text decides; no match or any exception while reading the list yields false.
	 */
	public static SSID AddSecurity(Context ctx, SSID ssid) {
		Boolean secStat = ssid.secure();
		if (secStat != null) {
			return ssid;
		}
		if (ssid.toString() == null) {
			ssid.setSecurity(false);
			return ssid;
		}
		if (ssid.toString().length() == 0) {
			ssid.setSecurity(false);
			return ssid;
		}
		WifiManager wm = (WifiManager) ctx
		    .getSystemService(Context.WIFI_SERVICE);
		try {
			List<WifiConfiguration> networks = wm.getConfiguredNetworks();
			Iterator<WifiConfiguration> it = networks.iterator();
			WifiConfiguration config;
			while (it.hasNext()) {
				config = (WifiConfiguration) it.next();
				if (removeQuotes(config.SSID).contentEquals(ssid.toString())) {
					ssid.setSecurity(getSecure(config));
					return ssid;
				}
			}
		} catch (Exception e) {
			// suppress failure and fall through to set secure=false
		}
		ssid.setSecurity(false);
		return ssid;
	}

	/**
	 * On API 17 and later a quoted value yields its inner text, "0x4142" yields bytes 0x41 0x42,
	 * and a bare "0x" yields no bytes; older APIs take the string's bytes unchanged, in the
	 * platform default charset.
	 */
	private static byte[] decodeSsidString(String str) {
		if (Build.VERSION.SDK_INT >= 17) {
			if (str.length() >= 2 && str.startsWith("\"") && str.endsWith("\"")) {
				str = str.substring(1, str.length() - 1);
			}
			else if (str.length() >= 2 && str.startsWith("0x")) {
				str = str.substring(2);
				if (str.length() > 0) {
					return fromHex(str);
				}
				str = "";
			}
			else {
				return str.getBytes();
			}
			return str.getBytes();
		}
		return str.getBytes();
	}

	/**
	 * Expects an even-length string, reading two characters per byte; for example "4a" gives
	 * 4*16+10 = 74.
	 */
	public static byte[] fromHex(String hexString) {
		if (hexString == null) {
			return new byte[0];
		}
		int len = hexString.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4) + Character
			    .digit(hexString.charAt(i + 1), 16));
		}
		return data;
	}

	public static SSID fromSsidString(String str) {
		if (str == null) {
			return new SSID("".getBytes(), "");
		}
		byte[] data = decodeSsidString(str);
		String hexStr = hexEncode(data);
		return new SSID(data, hexStr);
	}

	/**
	 * Substring tests on the capabilities text, so "[ESS]" is open and "[ESS][WPA-PSK]" is secure.
	 */
	static boolean getSecure(ScanResult scanResult) {
		// get security capabilities!
		// valid:
		// * [WEP][ESS][WPS]
		// * [ESS][WPA-PSK][WPA2-PSK][TKIP][CCMP]
		// * [ESS][WPA-PSK][TKIP][CCMP]
		// * [ESS]
		if (scanResult.capabilities.contains("WEP"))
			return true;
		if (scanResult.capabilities.contains("PSK"))
			return true;
		if (scanResult.capabilities.contains("EAP"))
			return true;
		return false;
	}

	/**
	 * WPA_PSK, WPA_EAP or IEEE8021X key management, or a first WEP key that is set, counts as
	 * secure.
	 */
	static boolean getSecure(WifiConfiguration c) {
		if (c.allowedKeyManagement.get(KeyMgmt.WPA_PSK)) {
			return true;
		}
		if (c.allowedKeyManagement.get(KeyMgmt.WPA_EAP)
		    || c.allowedKeyManagement.get(KeyMgmt.IEEE8021X)) {
			return true;
		}
		if (c.wepKeys[0] != null) {
			return true;
		}
		return false;
	}

	private static String hexEncode(byte[] ba) {
		String result = "";
		for (int i = 0; i < ba.length; i++) {
			// Masking keeps the sign from spreading, so byte -1 is split into nibbles 15 and 15
			// and written as "ff".
			result = result + DIGITS.charAt((ba[i] & 0xf0) >> 4)
			    + DIGITS.charAt(ba[i] & 0x0f);
		}
		return result;
	}

	public static final String removeQuotes(String s) {
		if (s == null) {
			return null;
		}
		if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
			return s.substring(1, s.length() - 1);
		}
		return s;
	}

	public static String toHex(String s) {
		StringBuilder str = new StringBuilder();
		for (char c : s.toCharArray()) {
			// Only the low 8 bits of each char are kept, so characters above 0xff lose their high
			// bits.
			str.append(String.format("%02X", (0xff & c)));
		}
		return str.toString();
	}

	/**
	 * Each selected aspect must be non-null on both sides and equal; unselected aspects are
	 * ignored, so mode 0 returns true. With MODE_NETWORK, an unknown flag on either side gives
	 * false.
	 */
	public boolean compareTo(SSID obj, int mode) {
		if (obj == null) {
			return false;
		}
		boolean st = true; // state

		if ((mode & MODE_SSID) == MODE_SSID) {
			st = (this.hex != null && obj.hex != null && this.hex.equals(obj.hex));
		}
		if (st && (mode & MODE_BSSID) == MODE_BSSID) {
			st = (this.bssid != null && obj.bssid != null && st
			    && this.bssid.equals(obj.bssid));
		}
		if (st && (mode & MODE_SECURE) == MODE_SECURE) {
			st = (this.secure != null && obj.secure != null && st
			    && this.secure.equals(obj.secure));
		}
		return st;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * If either flag is unknown, only the SSID is compared, so an open and an unknown network with
	 * the same name are equal. These overloads do not override Object.equals or hashCode.
	 */
	public boolean equals(SSID o) {
		if (this.hex == null || o == null || o.hex == null) {
			return false;
		}
		int mode = SSID.MODE_SSID;
		if (this.secure != null && o.secure != null) {
			mode = SSID.MODE_NETWORK;
		}
		return compareTo(o, mode);
	}

	public boolean equals(String o) {
		// Matches against the hex form, not the readable name.
		return this.hex.equals(o);
	}

	public String fullString() {
		// Yields for example "Home/aabbccddeeff[secure]", with the bytes decoded in the default
		// charset.
		StringBuilder s = new StringBuilder(new String(ssid));
		if (bssid != null) {
			s.append("/");
			s.append(bssid);
		}
		if (secure != null) {
			s.append("[");
			s.append(secure ? "secure" : "open");
			s.append("]");
		}
		return s.toString();
	}

	public String getBssid() {
		return bssid;
	}

	public byte[] getBytes() {
		return ssid;
	}

	public String getHexSsid() {
		return hex;
	}

	public String getReadableSsid() {
		return new String(ssid);
	}

	@Deprecated
	public String getString() {
		return hex;
	}

	public boolean isValid() {
		if (ssid.length == 0) {
			return false;
		}
		// A BSSID can still be all zeros here when it was passed to a constructor directly instead
		// of coming from a WifiInfo.
		if (bssid != null && bssid.equals("000000000000")) {
			return false;
		}
		return true;
	}

	public int length() {
		return ssid.length;
	}

	public Boolean secure() {
		return secure;
	}

	public void setSecurity(boolean secure) {
		this.secure = new Boolean(secure);
	}

	@Override
	public String toString() {
		return new String(ssid);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Field order must match the Parcel constructor: bssid, hex, then the flag as text.
		dest.writeStringArray(new String[] { this.bssid, this.hex,
		    String.valueOf(this.secure) });
	}
}

package com.sollevel.cert;

/*
 * CertDbFactory
 *
 * Factory class for the correct DB entries
 *
 */
public class CertDbFactory {

	/* Supported versions of the certificate db */
	public enum CM_DB_VERSION {VERSION_INVALID, VERSION_1};

	/**
     * Constructs and returns the appropriate DB entry based on the given
	 * DB version.
     */
	public static CertDbEntry getDb(CM_DB_VERSION version, long rowId,
			String issuedBy, String issuedTo, String uname, byte[] cert) {

		// Only VERSION_1 has an entry class; VERSION_INVALID and any later constant fall to
		// default and give null, so callers must check the result.
		switch(version) {

		case VERSION_1: {
			// The message is built but never logged or returned.
			String msg = "getDb(): " +
					"Instantiating version: " + version;
			return new CertDbEntryV1(version, rowId, issuedBy, issuedTo,
					uname, cert);
		}

		default: {
			String msg = "getDb(): " +
					"Unable to instantiate version: " + version;
			return null;
		}
		}
	}
}

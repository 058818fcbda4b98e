/*
 * Holds one version 1 row of the certificate registration table: issuer, subject, uname and
 * certificate bytes, plus the row id it was read with. bind writes the four non-id columns in the
 * order of the insert statement's placeholders, while the row id only appears in toString.
 */
package com.sollevel.cert;

import android.database.sqlite.SQLiteStatement;

import com.sollevel.util.StringUtils;

/*
 * Version 1 Certificate Database Entry
 */
public class CertDbEntryV1 extends CertDbEntry {

	/* Version used for this entry */
	private static final CertDbFactory.CM_DB_VERSION version = CertDbFactory.CM_DB_VERSION.VERSION_1;

	/* Cert's issued by field */
	private String issuedBy = null;

	/* Cert's issued to field */
	private String issuedTo = null;

	/* Uname associated with this cert */
	private String uname = null;

	/* Cert as byte array */
	private byte[] cert = null;

	/* Row id */
	private long rowId = -1;

    /**
     * The version argument goes only to the base constructor; toString reports the class constant
     * instead.
     */
    CertDbEntryV1(CertDbFactory.CM_DB_VERSION version, long rowId, String issuedBy,
                  String issuedTo, String uname, byte[] cert)
    {
		super(version);

        this.rowId = rowId;
		this.issuedBy = issuedBy;
        this.issuedTo = issuedTo;
		this.uname = uname;
		this.cert = cert;
	}

    public void bind(SQLiteStatement stmt) {
		// Indexes 1 to 4 follow the insert column order issued_by, issued_to, uname, cert; id is
		// not bound because the table autoincrements it.
		stmt.bindString(1, StringUtils.null2Empty(getIssuedBy()));
		stmt.bindString(2, StringUtils.null2Empty(getIssuedTo()));
		stmt.bindString(3, StringUtils.null2Empty(getUname()));
		// The certificate bytes are bound as they are, and bindBlob rejects a null array, so cert
		// must be set before bind is called.
		stmt.bindBlob(4, getCert());
    }

	public byte[] getCert() {
		return cert;
	}

	public String getIssuedBy() {
		return issuedBy;
	}

    public String getIssuedTo() {
        return issuedTo;
    }

	public String getUname() {
		return uname;
	}

	public String toString() {
		return ("Row: " + rowId +
				" Issued By: " + issuedBy +
                " Issued To: " + issuedTo +
		        " Uname: " + uname +
				" Version: " + version);
	}
}

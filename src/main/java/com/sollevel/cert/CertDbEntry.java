package com.sollevel.cert;

import android.database.sqlite.SQLiteStatement;

/*
 * Base Certificate Database Entry
 */
public abstract class CertDbEntry {

	static {
		/* Default version of certificate db */
		CertDbFactory.CM_DB_VERSION currentVersion = CertDbFactory.CM_DB_VERSION.VERSION_INVALID;
	}

	/**
	 * The version argument is accepted but not stored.
	 */
	CertDbEntry(CertDbFactory.CM_DB_VERSION version) {

	}

	/**
	 * Each version binds its own columns to the insert statement of its table.
	 */
	public abstract void bind(SQLiteStatement stmt);

	public abstract byte[] getCert();

	public abstract String getUname();
}

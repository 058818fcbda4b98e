/*
 * Supplies CertificateDb with the database file cert_reg.db, the table om_registration_table and
 * its SQL. The single inner array holds, in order, the create statement, the four-placeholder
 * insert, the retrieve column list, the where prefix "id=" and the drop statement.
 */
package com.sollevel.cert;

import android.content.Context;

/*
 * CertRegistrationDb
 *
 * Certificate registration database with its SQL statements.
 *
 */
public class CertRegistrationDb extends CertificateDb {

	/* Registration statement array */
	private static String[][] sqlStatements =
		{
			/* Create */
			{
				"create table " +
				"om_registration_table" +
				" (" +
				"id" + " integer primary key autoincrement, " +
                "issued_by" + " text, " +
				"issued_to" + " text, " +
				"uname" + " text, " +
				"cert" + " blob" +
				")",

				/* Insert */
				"insert into " + "om_registration_table" +
				" (" + "issued_by" + ", " +
                "issued_to" + ", " +
				"uname" + ", " +
				"cert" + ") values (?,?,?,?)",

				/* Retrieve */
					"id" + "," +
                    "issued_by" + "," +
                    "issued_to" + "," +
					"uname" + "," +
					"cert",

 				/*  Where */
				"id" + "=",

				/* Drop */
				"drop table " + "om_registration_table"
			}
	};

	/**
	 * The table name passed here must match the one written inside every SQL string above.
	 */
	public CertRegistrationDb(Context context, CertDbFactory.CM_DB_VERSION version) {
		super(context, "om_registration_table",
				"cert_reg.db", sqlStatements, version);
	}
}

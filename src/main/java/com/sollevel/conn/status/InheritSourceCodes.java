/*
 * Mutable pair of integer codes, inheritSource and qoeActionCode; both are 0 until set, and the
 * setters do not limit their values.
 */
package com.sollevel.conn.status;

public class InheritSourceCodes {

	private int inheritSource;
	private int qoeActionCode;

	public int getInheritSource() {
		return inheritSource;
	}

	public int getQoeActionCode() {
		return qoeActionCode;
	}

	public void setInheritSource(int inheritSource) {
		this.inheritSource = inheritSource;

	}

	public void setQoeActionCode(int resultCode) {
		this.qoeActionCode = resultCode;
	}
}

/*
 * Holds one integer failure status that is 0 until set; its is-prefixed getter returns that int,
 * not a boolean.
 */
package com.sollevel.conn.status;

public class ServiceFailureStatus {

	private int serviceFailureStatus;

	public int isUnitedServiceCheckFailure() {
		return serviceFailureStatus;
	}

	public void setServiceFailureStatus(int isServiceFailure) {
		this.serviceFailureStatus = isServiceFailure;
	}
}

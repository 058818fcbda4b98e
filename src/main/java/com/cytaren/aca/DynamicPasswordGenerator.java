/*
 * Contract for producing a password either from a command and secret, or from a challenge and a
 * hashed subscriber ID.
 */
package com.cytaren.aca;

public interface DynamicPasswordGenerator {

	public abstract String getDynamicPassword(String command, String secret,
			int dynamicPasswordLength, String subscriberId, String DeviceId);

	public abstract String getOTPPassword(String challenge,
			String subIdSha1Hash, int dynamicPasswordLength,
			String subscriberId, String DeviceId);

}

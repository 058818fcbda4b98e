/*
 * Produces dynamic passwords and one-time passwords by delegating to two static native functions
 * in the dyncred-jni library, loaded when the class is initialized. Each public method wraps its
 * native call so that an Exception is logged rather than thrown, and the caller gets an empty
 * string instead. Only the length of the result is logged, never its value. The class holds no
 * instance state, so the two methods can be called in any order.
 */
package com.cytaren.aca;

import com.cytaren.proguard.NonObfuscateable;
import com.sollevel.util.Logger;

public class AcaDynamicPasswordJni implements NonObfuscateable, DynamicPasswordGenerator {

	/**
	 * Each platform constant carries a fixed byte code from 0 to 5, read through getValue.
	 */
	public enum PLATFORM_IDENTIFIER {
		eANDROID((byte) 0),
		eIOS((byte) 1),
		eWINDOWS_PHONE((byte) 2),
		eWINDOWS_DESKTOP((byte) 3),
		eMAC((byte) 4),
		eWINDOWS_TOUCH((byte) 5);
		
		private PLATFORM_IDENTIFIER(byte value) {
			this.value = value;
		}
		private byte value;
		public byte getValue() {
			return this.value;
		}
	}
	
	/**
	 * Based on the "COMMAND" and "secret", generate a dynamic password with the given length.
	 */
	private static native String generateDynamicPassword(String command, String secret, int dynamicPasswordLength, String subscriberId, String DeviceId);

	/**
	 * generate one time password (OTP) using the diameter or Eap "Challenge" and "Subscriber ID".
	 */
	private static native String generateOTP(String challenge, String subIdSha1Hash, int dynamicPasswordLength, String subscriberId, String deviceId);
	
	/* Load native library */
	static {
		// Runs once, at class initialization, before either native method can be called; if the
		// library cannot be found, the resulting Error is not caught here, so class initialization
		// fails.
		System.loadLibrary("dyncred-jni");
	}
	
	/* (non-Javadoc)
	 * @see com.cytaren.aca.DynamicPasswordGenerator#getDynamicPassword(java.lang.String, java.lang.String, int, java.lang.String, java.lang.String)
	 */
	@Override
	public String getDynamicPassword(String command, String secret, int dynamicPasswordLength, String subscriberId, String DeviceId) {
		// The empty string is what the caller receives when the native call throws an Exception.
		String dynPassword = "";
		try {
			dynPassword = generateDynamicPassword(command, secret, dynamicPasswordLength, subscriberId, DeviceId);
		} catch (Exception e) {
			Logger.e("OM.AcaDynamicPasswordJni", e);
		}
        // A null native result is logged as length 0 and returned to the caller as null.
        Logger.i("OM.AcaDynamicPasswordJni", new Object[] { "dynamic password length:",((dynPassword != null) ? dynPassword.length() : 0) });

        return dynPassword;
	}

	/* (non-Javadoc)
	 * @see com.cytaren.aca.DynamicPasswordGenerator#getOTPPassword(java.lang.String, java.lang.String, int, java.lang.String, java.lang.String)
	 */
	@Override
	public String getOTPPassword(String challenge, String subIdSha1Hash, int dynamicPasswordLength, String subscriberId, String DeviceId) {
		// The empty string is what the caller receives when generateOTP throws; only Exception
		// subclasses are caught.
		String otpPassword = "";
		try {
			otpPassword = generateOTP(challenge, subIdSha1Hash, dynamicPasswordLength, subscriberId, DeviceId);
		} catch (Exception e) {
			Logger.e("OM.AcaDynamicPasswordJni", e);
		}
        Logger.i("OM.AcaDynamicPasswordJni", new Object[] { "otp password length:",((otpPassword != null) ? otpPassword.length() : 0) });

        return otpPassword;
	}
}

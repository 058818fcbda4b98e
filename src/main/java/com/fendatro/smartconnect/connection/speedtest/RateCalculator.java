/*
 * Gives bytes per second from bytes and nanoseconds elapsed.
 */
package com.fendatro.smartconnect.connection.speedtest;

class RateCalculator {
	public static double calculate(long dataBytes, long timeTakenNanos) {
		return (dataBytes * 1000000000L )/(timeTakenNanos);
	}
}

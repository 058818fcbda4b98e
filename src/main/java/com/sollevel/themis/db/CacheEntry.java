/*
 * Pairs a cached response JSON string with the epoch-millisecond time after which it counts as
 * expired.
 */
package com.sollevel.themis.db;

class CacheEntry {
	CacheEntry(long timestamp, String response) {
		this.expiryTime = timestamp;
		this.response = response;
	}

	final long expiryTime;
	final String response;
}

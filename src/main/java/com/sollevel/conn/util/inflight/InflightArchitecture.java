/*
 * Architecture result of the inflight check; NEW follows only a successful check reply.
 */
package com.sollevel.conn.util.inflight;

public enum InflightArchitecture {
    NEW,
    OLD
}

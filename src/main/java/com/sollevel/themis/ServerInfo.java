/*
 * Plain holder of a server's address, host, kind and timestamp.
 */
package com.sollevel.themis;

public class ServerInfo {
    public String address;
    public String host;
    public String kind;
    public long timestamp;
}

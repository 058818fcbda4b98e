/*
 * Holds the network passed to ActiveNetworkHolder together with an integer connection status code
 * and a mode code, both final, set once at construction and read back through getters.
 */
package com.fendatro.smartconnect.network;

public class ConnectionState extends ActiveNetworkHolder {

    private final int connectionStatusCode;

    private final int connectionMode;

    protected ConnectionState(Network network, int status, int mode, int update,
            Object unusedData) {
        super(network);
        connectionStatusCode = status;
        connectionMode = mode;

    }

    public int getConnectionMode() {
        return connectionMode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}

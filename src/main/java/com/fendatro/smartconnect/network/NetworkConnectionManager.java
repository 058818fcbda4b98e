/*
 * Declares the Wi-Fi connection contract: read the connection state, the active network and a
 * snapshot of networks; start scans; connect and disconnect; switch auto-connect on or off; update
 * or delete a network's key; and add or remove listeners for Wi-Fi state, network lists, signal
 * level, connection status and connection events.
 */
package com.fendatro.smartconnect.network;

import com.fendatro.smartconnect.SMCException;

public interface NetworkConnectionManager {

    public ConnectionState getConnectionState();

    /**
     * getNetworks, connect and disconnect are the only methods here declared to throw
     * SMCException. The others report their outcome through a boolean or return nothing.
     */
    public NetworkSnapshot getNetworks() throws SMCException;

    public void startScanForNetworks();

    public boolean connect(WifiNetwork wifiNetwork) throws SMCException;

    public boolean disconnect(WifiNetwork wifiNetwork) throws SMCException;

    public boolean enableAutoConnect(boolean enableAutoConnect);

    public boolean isAutoConnectEnabled();

    public boolean updateNetworkKey(WifiNetwork wifiNetwork);

    public boolean deleteNetworkKey(WifiNetwork wifiNetwork);

    /**
     * Network is returned as the interface gives it; no null handling is shown here.
     */
    public Network getActiveNetwork();

    public void registerWifiStateListener(ConnectionController.WifiStateListener listener);

    public void removeWifiStateListener(ConnectionController.WifiStateListener listener);

    public void registerNetworksListener(ConnectionController.NetworksListener listener);

    public void removeNetworksListener(ConnectionController.NetworksListener listener);

    public void registerSignalLevelListener(ConnectionController.SignalLevelListener listener);

    public void removeSignalLevelListener(ConnectionController.SignalLevelListener listener);

    public void registerConnectionStatusListener(ConnectionController.ConnectionStatusListener listener);

    public void registerConnectionListener(ConnectionController.ConnectionListener listener);

    public void unregisterConnectionListener(ConnectionController.ConnectionListener listener);

}

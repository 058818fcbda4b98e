package com.sollevel.demeter;

/**
 * Tracks Wi-Fi transmit and receive totals for the current connection.
 */
public interface WifiSessionCounter
{
    /** Update Wi-Fi traffic statistics of a current connection
     */
    public void updateWifiTrafficCounter();

    /** Reset Wi-Fi Traffic since start/end times of current connection
     */
    public void resetWiFiCounter();

    /** Get Wi-Fi total tx data 
     */
    public long getWifiSessionTx();

    /** Get Wi-Fi total rx data 
     */
    public long getWifiSessionRx();
}

package com.sollevel.data.ManualLogin;

import java.util.HashMap;

/** 
 * Cache of the blacklist networks, i.e. networks for which we require manual login,
 * keyed by ssid, mac and filter.
 */
public class ManualLoginNetworkCache extends HashMap<String,TimedBlacklistEntry>
{
}

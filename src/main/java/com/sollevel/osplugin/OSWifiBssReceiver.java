package com.sollevel.osplugin;

/**
 * Wi-Fi supplicant connection receiver. No event stands for a supplicant connection change, so
 * the broadcast is only logged by the base class.
 */
class OSWifiBssReceiver extends OSEventReceiver
{
}

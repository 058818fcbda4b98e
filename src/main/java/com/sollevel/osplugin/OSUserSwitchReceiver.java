package com.sollevel.osplugin;

/**
 * User switch receiver (user background and foreground). No event stands for a user switch, so
 * the broadcast is only logged by the base class.
 */
class OSUserSwitchReceiver extends OSEventReceiver
{
}

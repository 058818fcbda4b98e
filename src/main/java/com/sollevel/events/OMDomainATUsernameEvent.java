/*
 * Account event with no fields of its own; its class is the message.
 */
package com.sollevel.events;

public class OMDomainATUsernameEvent extends OMAccountEvent {
	
}

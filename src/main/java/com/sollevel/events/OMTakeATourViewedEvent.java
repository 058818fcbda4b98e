package com.sollevel.events;

/*
 * Occurs when the user views the take a tour dialog
 */
public class OMTakeATourViewedEvent extends OMEvent {

}

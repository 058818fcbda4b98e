/*
 * Empty common parent for account events, so receivers can handle them together.
 */
package com.sollevel.events;

public class OMAccountEvent extends OMEvent {

}

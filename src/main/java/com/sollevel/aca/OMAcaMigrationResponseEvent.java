/*
 * Event type that adds no data to its OMEvent base.
 */
package com.sollevel.aca;

import com.sollevel.events.OMEvent;

public class OMAcaMigrationResponseEvent extends OMEvent {

}

/*
 * An event with no fields beyond those inherited from OMEvent.
 */
package com.sollevel.demeter;

import com.sollevel.events.OMEvent;

class DemeterScanlistRecordEvent extends OMEvent {

    public DemeterScanlistRecordEvent() { super(); }
  
}

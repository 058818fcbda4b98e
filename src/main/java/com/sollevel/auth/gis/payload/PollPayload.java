/*
 * Holds a poll URL fixed at construction and an AmIOnEntry that stays null until setAmIOnEntry is
 * called.
 */
package com.sollevel.auth.gis.payload;

import com.sollevel.statemachine.Payload;
import com.sollevel.util.AmIOnEntry;

public class PollPayload extends Payload
{
    private final String pollURL;
    private AmIOnEntry amIOnEntry;

    public PollPayload(String pollURL)
    {
        this.pollURL = pollURL;
    }

    public AmIOnEntry getAmIOnEntry()
    {
        return amIOnEntry;
    }

    public String getPollURL()
    {
        return pollURL;
    }

    public void setAmIOnEntry(AmIOnEntry entry)
    {
        amIOnEntry = entry;
    }
}

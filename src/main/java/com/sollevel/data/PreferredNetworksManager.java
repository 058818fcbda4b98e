/*
 * Keeps one shared list of preferred network names. The list is first loaded from ApplicationPrefs
 * and is replaced whenever an OMPreferredNetworksEvent arrives through the EventCenter
 * subscription made once, when the instance is built.
 */
package com.sollevel.data;

import android.content.Context;

import app.event.EventCenter;

import com.sollevel.events.OMPreferredNetworksEvent;
import com.sollevel.receiver.OMEventReceiver;

import java.util.List;

public class PreferredNetworksManager
{

    private static PreferredNetworksManager instance = null;
    private List<String> preferredNetworks;

    private PreferredNetworksManager(Context context)
    {
        // Read once at construction; after that the list changes only through events.
        preferredNetworks = ApplicationPrefs.getInstance(context).getPreferredNetworks();
        EventCenter.getInstance().subscribe(OMPreferredNetworksEvent.class, 
                                new PreferredNetworksReceiver());
    }

    public synchronized static PreferredNetworksManager getInstance(Context context)
    {
        // The context is used only by the first call, which builds the instance and subscribes the
        // receiver.
        if (instance == null)
            instance = new PreferredNetworksManager(context);

        return instance;
    }

    public boolean isNetworkPreferred(String SSID)
    {
        // A null list gives false; otherwise contains uses String.equals, so the match is exact
        // and case-sensitive.
        return preferredNetworks != null && preferredNetworks.contains(SSID);
    }

    private class PreferredNetworksReceiver extends OMEventReceiver<OMPreferredNetworksEvent>
    {

        @Override
        public void onEvent(OMPreferredNetworksEvent event)
        {
            if (event != null)
            {
                // The event's list replaces the old one wholesale; a null event is ignored, but an
                // event carrying a null list makes every lookup return false.
                preferredNetworks = event.getPreferredList();
            }
        }

    }

}

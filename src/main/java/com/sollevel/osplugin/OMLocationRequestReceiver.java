/*
 * Turns each location request event from the event center into settings on the shared
 * LocationHelper, then registers with it again. A displacement is applied only when it is
 * positive, and the two intervals are applied as given. The priority is always set to balanced
 * power accuracy before register is called with the event's single-update and force flags.
 */
package com.sollevel.osplugin;

import android.content.Context;

import com.sollevel.constants.EnumLocationPriority;
import com.sollevel.events.OMLocationRequestEvent;
import com.sollevel.osplugin.location.LocationHelper;
import com.sollevel.receiver.OMEventReceiver;

public class OMLocationRequestReceiver extends OMEventReceiver<OMLocationRequestEvent>
{
    /**
     * Used to get the LocationHelper on each event; it is set once by the constructor.
     */
    private Context context = null;

    OMLocationRequestReceiver(Context context)
    {
        this.context = context;
    }

    @Override
    public void onEvent(OMLocationRequestEvent event)
    {
        if (event != null)
        {
            long fastestInterval = event.getFastestInterval();
            long interval = event.getInterval();
            float displacement = event.getDisplacement();
            boolean monoUpdate = event.isMonoUpate();
            LocationHelper helper = LocationHelper.getInstance(context);

            // A zero or negative displacement leaves whatever smallest displacement the helper
            // already had.
            if (displacement > 0)
                helper.setSmallestDisplacement(displacement);
            helper.setFastestInterval(fastestInterval);
            helper.setInterval(interval);

            helper.setPriority(EnumLocationPriority.PRIORITY_BALANCED_POWER_ACCURACY);
            helper.register(monoUpdate, event.isForceUpdate());
        }
    }
}

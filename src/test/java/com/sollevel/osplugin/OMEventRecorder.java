package com.sollevel.osplugin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sollevel.events.OMEvent;
import com.sollevel.receiver.OMEventReceiver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import app.event.EventCenter;

/** Test helper: records the OM events of the given types that EventCenter delivers. */
public class OMEventRecorder
{
    /**
     * Receivers may add events on another thread while await iterates. Copy-on-write iteration
     * works on a snapshot and never throws ConcurrentModificationException.
     */
    private final List<OMEvent> events = new CopyOnWriteArrayList<OMEvent>();

    /**
     * Each call adds a subscription, so listening twice to a type records its events twice.
     * Returns this for chaining.
     */
    public <T extends OMEvent> OMEventRecorder listen(Class<T> type)
    {
        EventCenter.getInstance().subscribe(type, new OMEventReceiver<T>()
        {
            @Override
            public void onEvent(T event)
            {
                events.add(event);
            }
        });
        return this;
    }

    /** Whether an event of the type has arrived. */
    public boolean seen(Class<?> type)
    {
        // Unlike await, this does not run the main looper; it only checks events already recorded.
        for (OMEvent event : events)
            if (type.isInstance(event))
                return true;
        return false;
    }

    /** Waits up to 30 s (running the main looper) for an event of the type. */
    public <T> T await(Class<T> type) throws InterruptedException
    {
        return await(type, event -> true);
    }

    /** Waits up to 30 s (running the main looper) for an event of the type that meets the condition. */
    public <T> T await(Class<T> type, Predicate<T> condition) throws InterruptedException
    {
        // Events are never removed, so each call returns the first matching event recorded, even
        // one an earlier call returned.
        long end = System.currentTimeMillis() + 30000L;
        while (System.currentTimeMillis() < end)
        {
            // Events posted to the main thread are delivered only when its looper runs.
            shadowOf(Looper.getMainLooper()).idle();
            for (OMEvent event : events)
                if (type.isInstance(event) && condition.test(type.cast(event)))
                    return type.cast(event);
            Thread.sleep(50);
        }
        // fail throws, so the return is never reached; the compiler still needs it.
        fail("no " + type.getSimpleName());
        return null;
    }
}

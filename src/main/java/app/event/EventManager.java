package app.event;

import android.os.Handler;
import android.os.Looper;

import com.sollevel.util.Logger;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Dispatches events to the listeners registered for the event's key.
 */
public class EventManager {
    /**
     * Created eagerly, so the null check in getInstance() never triggers through the shown code.
     */
    private static EventManager instance = new EventManager();

    /**
     * Maps an event class name to its listeners in attach order; all access is guarded by the
     * EventManager.class lock.
     */
    private static Map<String, List<ListenerBase>> listeners = new HashMap<String, List<ListenerBase>>();
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    private EventManager() {}

    public static EventManager getInstance() {
        if (instance == null) {
            instance = new EventManager();
        }
        return instance;
    }
    
    public void attachListener(ListenerBase listener) {
        if (listener == null) {
            return;
        }
        // A listener attached twice is stored twice and then receives each event twice.
        synchronized (EventManager.class) {
            String key = listener.getKey();
            if (!listeners.containsKey(key)) {
                listeners.put(key, new LinkedList<ListenerBase>());
            }
            listeners.get(key).add(listener);
        }
    }

    /**
     * Scans every key's list, so a listener is removed wherever it was stored; it is a no-op if it
     * was never attached.
     */
    public void detachListener(ListenerBase listener) {
        synchronized (EventManager.class) {
            if (listener == null) {
                return;
            }
            for (List<ListenerBase> ls : listeners.values()) {
                ls.remove(listener);
            }
        }
    }

    // Dispatch event to listeners of the same type.
    public void dispatchEvent(final Event event, final int level) {
        // There is no null check, so a null event throws here.
        final String key = event.getKey();
        final List<ListenerBase> copy = new LinkedList<ListenerBase>(); // Copy so the listener lists can change while dispatching.
        synchronized (EventManager.class) {
            List<ListenerBase> ls = listeners.get(key);
            // With no listener ever attached for this key nothing is posted and nothing is logged.
            if (ls == null) {
                return;
            }
            copy.addAll(ls);
        }
        // Dispatching on main thread, so listeners can perform UI operations.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger.logEx(level, "OM.EventManager", "Dispatching event... <" + key + "> to listeners = " + copy.size());
                for (ListenerBase listener : copy) {
                    event.dispatchSelf(listener); // the event calls the typed onEvent() of the listener
                }
            }
        });
    }
}

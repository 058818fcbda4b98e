/*
 * Runs a background looper thread that delivers Event objects to a subclass's onEvent, one at a
 * time, on that thread. start launches the thread and then binds a Handler to its looper.
 * postEvent, sendEvent and postDelayedEvent wrap events in Messages, and EventCallback unwraps
 * them and passes them through dispatchEvent to onEvent. shutdown quits the looper and clears the
 * handler, after which sends return false.
 */
package com.sollevel.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

public abstract class EventHandlerThread extends HandlerThread {

    /**
     * Separate message ids let delayed events be queried and cancelled without touching immediate
     * ones. sendEvent with a delay still uses EVENT_MESSAGE_ID, so hasDelayedEvent and
     * removeDelayedEvent ignore those messages.
     */
    private static final int EVENT_MESSAGE_ID = 3009;
    private static final int DELAYED_EVENT_MESSAGE_ID = 90210;
    protected final String tag;
    protected Handler handler;
    private boolean eventLoggingEnabled = true;

    private class EventCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {

            // Returning false leaves the message unconsumed, so the Handler's own handleMessage
            // receives it.
            if (msg.obj == null) {
                Logger.i(tag, new Object[] {"received null StateMachineEvent"});
                return false;
            }            

            // A payload that is not an Event leaves event null, which dispatchEvent then drops.
            Event event = null;
            if (msg.obj instanceof Event)
                event = (Event) msg.obj;
            else
                Logger.e(tag, "received unidentified Event object");

            if (eventLoggingEnabled)
                Logger.d(tag, String.format("received event: %s", event.getName()));

            switch (msg.what)
            {
                case EVENT_MESSAGE_ID:
                    dispatchEvent(event);
                    break;

                case DELAYED_EVENT_MESSAGE_ID:
                    dispatchEvent(event);
                    break;

                default: break;
            }

            // Both ids end in dispatchEvent, and messages with other ids are consumed without
            // effect.
            return true;
        }
    }

    /**
     * This is a non-static inner class, so each Event instance is tied to an enclosing
     * EventHandlerThread.
     */
    public abstract class Event {
        protected final String name;
        public Event(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        } 
    }

    abstract protected void onEvent(Event event);

    public EventHandlerThread(String tag) {
        super(tag);
        this.tag = tag;
    }

    @Override
    public void start() {

        // A second start on a running thread is ignored.
        if (super.isAlive()) {
            // thread is already started
            return;
        }

        Logger.i(tag, String.format("%s started...", getName()));
        // createHandler must follow this call, because HandlerThread.getLooper waits until the new
        // thread has prepared its looper.
        super.start();

        // create the handler
        createHandler();
    }

    public void shutdown() {
        if (!super.isAlive()) {
            // thread wasn't started or already exited
            return;
        }

        releaseHandler();
        Logger.i(tag, String.format("%s exited...", getName()));
    }

    private void dispatchEvent(Event event) {
        if (event == null) {
            // skip processing this event
            return;
        }

        onEvent(event);
    }

    private synchronized void createHandler() {
        handler = new Handler(getLooper(), new EventCallback());
    }

    private void releaseHandler() {
        // Locks the same monitor as createHandler. Quitting the looper first stops delivery.
        // Pending messages of both ids are then removed and the handler is cleared, so later sends
        // log an error and return false.
        synchronized (this) {
            handler.getLooper().quit();

            handler.removeMessages(EVENT_MESSAGE_ID);
            handler.removeMessages(DELAYED_EVENT_MESSAGE_ID);
            handler = null;
        }
    }

    public boolean postEvent(Event event) {
        return sendEvent(event, 0);
    }

    boolean sendEvent(Event event, long delayMs) {
        if (handler == null) {
            Logger.e(tag, "posting event on handler that does not exist");
            return false;
        }

        Message msg = Message.obtain(handler, EVENT_MESSAGE_ID, event);
        // A delay of zero or less sends the message for immediate delivery.
        if (delayMs > 0) {
            return handler.sendMessageDelayed(msg, delayMs);
        } else {
            return handler.sendMessage(msg);
        }
    }

    protected boolean postDelayedEvent(Event event, long delayMs) {
        if (handler == null) {
            Logger.e(tag, "posting event on handler that does not exist");
            return false;
        }
        
        Message msg = Message.obtain(handler, DELAYED_EVENT_MESSAGE_ID, event);
        
        return handler.sendMessageDelayed(msg, delayMs);
    }

    protected boolean hasDelayedEvent() {
        return handler != null && handler.hasMessages(DELAYED_EVENT_MESSAGE_ID);
    }

    protected void removeDelayedEvent() {
        if (handler == null) {
            Logger.e(tag, "posting event on handler that does not exist");
            return;
        }
        
        handler.removeMessages(DELAYED_EVENT_MESSAGE_ID);
    }

    protected void setEventLoggingEnabled(boolean enabled) {
        eventLoggingEnabled = enabled;
    }
}

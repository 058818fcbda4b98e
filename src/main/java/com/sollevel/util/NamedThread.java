/*
 * Thread subclass whose constructors just pass a runnable, a thread name, or both, to Thread.
 */
package com.sollevel.util;

public class NamedThread extends Thread {

    public NamedThread(Runnable runnable) {
        super(runnable);
    }

    public NamedThread(Runnable runnable, String threadName) {
        super(runnable, threadName);
    }

    public NamedThread(String threadName) {
        super(threadName);
    }
}

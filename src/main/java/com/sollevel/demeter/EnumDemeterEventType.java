package com.sollevel.demeter;

/**
 * Actions the perceptron controller sends out with each evaluated scan list.
 */
public enum EnumDemeterEventType {

    /**
     * Start a new session.
     */
    START,

    /**
     * Stop the current session.
     */
    STOP,

    /**
     * Merge scanlist to the current session.
     */
    MERGE,

    /**
     * Restart the current session.
     */
    RESTART;
}

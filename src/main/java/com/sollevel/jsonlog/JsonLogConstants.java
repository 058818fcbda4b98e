package com.sollevel.jsonlog;

/**
 * Constants of the JSON logs.
 */
public final class JsonLogConstants {

    /**
     * Each flow has a short label, and toString returns that label instead of the constant name, e.g.
     * NETWORK_CHARACTERIZATION prints "NC".
     */
    public enum TransactionFlow {
        ACTIVATION("A"),
        CONNECTION("C"),
        NETWORK_CHARACTERIZATION("NC");
        private final String label;
        TransactionFlow(String label) {
            this.label = label;
        }
        /**
         * Any code that turns a flow into text (toString or concatenation) gets the short label.
         * Use name() for the constant name.
         */
        @Override
        public String toString() {
            return label;
        }
    }
}

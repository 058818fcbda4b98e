package com.sollevel.jsonlog;

/**
 * Each flow has a short label, and toString returns that label instead of the constant name, e.g.
 * NETWORK_CHARACTERIZATION prints "NC".
 */
public enum JsonLogConstants$TransactionFlow {
        ACTIVATION("A"),
        CONNECTION("C"),
        NETWORK_CHARACTERIZATION("NC");
        private final String label;
        JsonLogConstants$TransactionFlow(String label) {
            this.label = label;
        }
        @Override
        public String toString() {
            return label;
        }
    }

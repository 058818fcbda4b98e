/*
 * Base of network descriptions: the type label is fixed at construction and read back, and each
 * subclass returns its own copy from clone.
 */
package com.fendatro.smartconnect.network;

/**
 * Each subclass supplies a fixed type label and its own copy.
 */
public abstract class Network {
    private final String type;

    protected Network(String type) {
        this.type = type;
    }

    @Override
    public abstract Network clone();

    public String getNetworkType() {
        return type;
    }
}

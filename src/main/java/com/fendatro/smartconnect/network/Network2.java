package com.fendatro.smartconnect.network;

/**
 * Each subclass supplies a fixed type label and its own copy.
 */
public abstract class Network2 {
    private final String type;

    protected Network2(String type) {
        this.type = type;
    }

    @Override
    public abstract Network2 clone();

    public String getNetworkType() {
        return type;
    }
}

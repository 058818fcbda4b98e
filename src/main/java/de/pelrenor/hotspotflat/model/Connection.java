package de.pelrenor.hotspotflat.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A recent Wi-Fi connection; the id is its start time in epoch milliseconds.
 */
public class Connection extends RealmObject {
    /**
     * The start time is the primary key, so two connections need distinct start milliseconds.
     */
    @PrimaryKey
    private long id;
    private String connName;
    private boolean available;

    public Connection() {
    }

    public Connection(long id, String connName, boolean available) {
        this.id = id;
        this.connName = connName;
        this.available = available;
    }

    public long getId() {
        return id;
    }

    public String getConnName() {
        return connName;
    }

    /**
     * True when the network was an iPass hotspot.
     */
    public boolean isIPass() {
        // The field is named available, but it holds the third constructor argument, reported here
        // as the iPass flag.
        return available;
    }
}

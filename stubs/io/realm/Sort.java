// Stand-in for Realm Java's Sort order (see Realm).
package io.realm;

public enum Sort {
    /**
     * No ASCENDING, unlike Realm.
     */
    DESCENDING
}

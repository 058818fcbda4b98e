// Stand-in for Realm Java's migration error (see io.realm.Realm); the in-memory store never throws it.
package io.realm.exceptions;

public class RealmMigrationNeededException extends RuntimeException {
}

// Stand-in for Realm Java's RealmObject: the base of stored entities (see Realm).
package io.realm;

public abstract class RealmObject {
}

/*
 * Builds one Realm configuration on the first call, after initialising Realm with the application
 * context, and returns an instance for it on every call. The configuration uses schema version 1
 * and deletes the database when a migration would be needed.
 */
package de.pelrenor.hotspotflat.f;

import de.pelrenor.hotspotflat.IPassApplication;

import io.realm.Realm;
import io.realm.RealmConfiguration;

public class RealmProvider {
    private static RealmConfiguration realmConfig;

    public static Realm getRealm() {
        if (realmConfig == null) {
            Realm.init(IPassApplication.getContext());
            RealmConfiguration.Builder realmBuilder = new RealmConfiguration.Builder();
            realmBuilder.deleteRealmIfMigrationNeeded();
            realmBuilder.schemaVersion(1);
            realmConfig = realmBuilder.build();
        }
        return Realm.getInstance(realmConfig);
    }
}

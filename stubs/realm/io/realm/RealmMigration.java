// Stand-in for Realm (its native library doesn't load on a JVM): see Realm.java.
package io.realm;

/** Upgrades a store from the schema version in its file to the configuration's. */
public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}

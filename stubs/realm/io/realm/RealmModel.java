// Stand-in for Realm (its native library doesn't load on a JVM): see Realm.java.
package io.realm;

/** Marks a class whose objects the store keeps as rows. */
public interface RealmModel {
}

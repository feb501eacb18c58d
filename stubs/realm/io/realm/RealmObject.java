// Stand-in for Realm (its native library doesn't load on a JVM): see Realm.java.
package io.realm;

/**
 * Base class of the stored model classes. Every non-static, non-transient field of a subclass
 * that is not marked {@link io.realm.annotations.Ignore} is stored.
 */
public abstract class RealmObject implements RealmModel {
    public RealmObject() {
    }
}

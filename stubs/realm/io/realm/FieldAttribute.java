// Stand-in for Realm (its native library doesn't load on a JVM): see Realm.java.
package io.realm;

/** Attributes of a field added by a migration. */
public enum FieldAttribute {
    /**
     * Only REQUIRED exists here; Realm also has INDEXED and PRIMARY_KEY.
     */
    REQUIRED
}

// Stand-in for Realm (its native library doesn't load on a JVM): see Realm.java.
package io.realm;

/** The classes stored in a store, by simple class name. */
public class RealmSchema {
    private final RealmStore store;

    RealmSchema(RealmStore store) {
        this.store = store;
    }

    /** The schema of the stored class with this simple name, or null if the store holds no such class. */
    public RealmObjectSchema get(String className) {
        // Only classes already stored are found; Realm knows every class of its schema.
        RealmStore.Table table = store.tableBySimpleName(className);
        return table == null ? null : new RealmObjectSchema(store, table);
    }
}

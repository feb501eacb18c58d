// Stand-in for Realm (its native library doesn't load on a JVM): see Realm.java.
package io.realm;

import java.io.Closeable;

/**
 * Schema-level access to a store: opening it runs no migration, so getVersion tells the schema
 * version found in the file (the configuration's for a new file).
 */
public class DynamicRealm implements Closeable {
    final RealmStore store;
    private final boolean owned;
    private boolean closed;

    private DynamicRealm(RealmStore store, boolean owned) {
        this.store = store;
        this.owned = owned;
    }

    /** The view handed to a migration: it shares the opening Realm's hold on the store. */
    static DynamicRealm forMigration(RealmStore store) {
        return new DynamicRealm(store, false);
    }

    public static DynamicRealm getInstance(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        return new DynamicRealm(RealmStore.acquire(configuration), true);
    }

    public long getVersion() {
        checkOpen();
        return store.getVersion();
    }

    public RealmSchema getSchema() {
        checkOpen();
        return new RealmSchema(store);
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (owned) {
            RealmStore.release(store);
        }
    }

    /**
     * Only closing is checked here; DynamicRealm also rejects use from a thread other than the one
     * that opened it.
     */
    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }
}

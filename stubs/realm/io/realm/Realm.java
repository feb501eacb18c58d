// Stand-in for Realm, whose native library doesn't load on a JVM. It keeps the objects of each
// store in memory (one store per file, shared by every open instance and guarded by a lock) and
// writes them with the schema version to the file the configuration names, as JSON, on each
// commit; a store is read back from its file when first opened after Realm.init or after its
// last instance closed. Only the members the app calls are here.
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.io.File;

/**
 * One open hold on a store. Writes go inside beginTransaction/commitTransaction (or
 * executeTransaction); queries give the store's live rows, and copyFromRealm detached copies.
 */
public class Realm implements Closeable {
    private static File defaultDirectory;
    private static RealmConfiguration defaultConfiguration;

    private final RealmStore store;
    private final String path;
    private boolean inTransaction;
    private boolean closed;

    /** Work run inside one transaction by executeTransaction. */
    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm(RealmConfiguration configuration) {
        this.store = RealmStore.acquire(configuration);
        this.path = configuration.getPath();
        try {
            store.migrateIfNeeded(configuration);
        } catch (RuntimeException e) {
            RealmStore.release(store);
            throw e;
        }
    }

    /**
     * Sets the files dir that configurations name their files in. Like a new process, it drops the
     * stores held in memory, so the next open reads each file again.
     */
    public static synchronized void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        defaultDirectory = context.getFilesDir();
        // Clears the default configuration, so getDefaultInstance throws until
        // setDefaultConfiguration is called; Realm's own init instead sets a default configuration
        // for default.realm.
        defaultConfiguration = null;
        RealmStore.forgetAll();
    }

    static synchronized File getDefaultDirectory() {
        if (defaultDirectory == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
        }
        return defaultDirectory;
    }

    /** The file this store lives in. */
    public String getPath() {
        return path;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration;
        synchronized (Realm.class) {
            configuration = defaultConfiguration;
        }
        if (configuration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` and `Realm.setDefaultConfiguration` before calling this method.");
        }
        // Each call opens a new instance with its own transaction flag; Realm instead hands back
        // the thread's cached instance and counts how many times it was opened.
        return new Realm(configuration);
    }

    /** Deletes the store's file; fails while an instance of it is open. */
    public static boolean deleteRealm(RealmConfiguration configuration) {
        return RealmStore.delete(configuration);
    }

    RealmStore store() {
        checkOpen();
        return store;
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    /** Takes the store's write lock until commitTransaction; other threads' writes and reads wait. */
    public void beginTransaction() {
        checkOpen();
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        store.lock();
        inTransaction = true;
    }

    /** Writes the store to its file and lets other threads in. */
    public void commitTransaction() {
        checkInTransaction();
        try {
            store.save();
        } finally {
            inTransaction = false;
            store.unlock();
        }
    }

    /** Drops the changes made since beginTransaction by reading the file again. */
    private void cancelTransaction() {
        checkInTransaction();
        try {
            store.reload();
        } finally {
            inTransaction = false;
            store.unlock();
        }
    }

    public void executeTransaction(Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (RuntimeException | Error e) {
            if (inTransaction) {
                cancelTransaction();
            }
            throw e;
        }
        commitTransaction();
    }

    /**
     * Stores the object: the row with the same primary key is updated in place (so every link to
     * it sees the change) or added; linked objects and list elements are stored the same way.
     */
    public void insertOrUpdate(RealmModel object) {
        checkInTransaction();
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be inserted into Realm.");
        }
        store.upsert(object);
    }

    /** Adds a new row with the class's defaults and this primary key, and returns it. */
    public <E extends RealmModel> E createObject(Class<E> clazz, Object primaryKeyValue) {
        checkInTransaction();
        return store.create(clazz, primaryKeyValue);
    }

    /** A detached deep copy of a row: links and lists are copied too; ignored fields keep defaults. */
    public <E extends RealmModel> E copyFromRealm(E realmObject) {
        checkOpen();
        if (realmObject == null) {
            throw new IllegalArgumentException("Null objects cannot be copied from Realm.");
        }
        return store.copy(realmObject);
    }

    /** Gives up this hold on the store; an open transaction is cancelled. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        if (inTransaction) {
            cancelTransaction();
        }
        closed = true;
        RealmStore.release(store);
    }

    /**
     * Only closing is checked here; Realm also throws when an instance is used from a thread other
     * than the one that opened it.
     */
    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    private void checkInTransaction() {
        checkOpen();
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }
}

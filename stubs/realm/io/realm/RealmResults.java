// Stand-in for Realm (its native library doesn't load on a JVM): see Realm.java.
package io.realm;

import java.util.ArrayList;

/** The rows a query matched, in the order they were first stored. */
public class RealmResults<E> extends ArrayList<E> {
    /**
     * This list accepts add and remove, unlike Realm's results, which reject such changes.
     */
    RealmResults() {
    }
}

// Stand-in for Realm (its native library doesn't load on a JVM): see Realm.java.
package io.realm;

import java.util.ArrayList;

/**
 * An ordered list field of a model. Unmanaged lists are plain lists (Gson fills them through the
 * no-arg constructor); the store keeps a list of its own rows for each stored list.
 */
public class RealmList<E> extends ArrayList<E> {
    public RealmList() {
    }
}

// Stand-in for Realm (its native library doesn't load on a JVM): see Realm.java.
package io.realm;

import java.util.ArrayList;
import java.util.List;

/**
 * Conditions on the rows of one class, ANDed. A field name may be a dotted path through links
 * ("interviewInfo.status"); a null link on the way gives the value null.
 */
public class RealmQuery<E extends RealmModel> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<RealmStore.Condition> conditions = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        conditions.add(new RealmStore.Condition(fieldName, value, true));
        return this;
    }

    public RealmQuery<E> notEqualTo(String fieldName, Integer value) {
        conditions.add(new RealmStore.Condition(fieldName, value, false));
        return this;
    }

    /** The first matching row (a live row of the store), or null. */
    public E findFirst() {
        List<E> found = realm.store().find(clazz, conditions, true);
        return found.isEmpty() ? null : found.get(0);
    }

    public RealmResults<E> findAll() {
        // A snapshot of the rows matched at this call; Realm's results instead update themselves
        // as the store changes.
        RealmResults<E> results = new RealmResults<>();
        results.addAll(realm.store().find(clazz, conditions, false));
        return results;
    }
}

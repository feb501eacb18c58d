// Stand-in for Realm (its native library doesn't load on a JVM): the proxy state that app/util/StringUtils
// reads (the row and the realm of a managed object). Only the members the app calls are here.
package io.realm;

import io.realm.internal.Row;

public final class ProxyState {
    private final Row row;
    private final Realm realm;

    public ProxyState(Row row, Realm realm) {
        this.row = row;
        this.realm = realm;
    }

    public Row getRow$realm() {
        return row;
    }

    /**
     * Gives a Realm here; Realm's ProxyState gives a BaseRealm.
     */
    public Realm getRealm$realm() {
        return realm;
    }
}

// Stand-in for Realm (its native library doesn't load on a JVM): the interface of a managed object,
// which app/util/StringUtils reads. Only the members the app calls are here.
package io.realm.internal;

import io.realm.ProxyState;

public interface RealmObjectProxy {
    ProxyState realmGet$proxyState();
}

// Stand-in for Realm (its native library doesn't load on a JVM): a table, by its class name.
package io.realm.internal;

public final class Table {
    private final String name;

    public Table(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

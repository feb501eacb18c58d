// Stand-in for Realm (its native library doesn't load on a JVM): a row of a table, by its index.
package io.realm.internal;

public final class Row {
    private final Table table;
    private final long index;

    public Row(Table table, long index) {
        this.table = table;
        this.index = index;
    }

    public long getIndex() {
        return index;
    }

    public Table getTable() {
        return table;
    }
}

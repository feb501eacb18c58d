// Stand-in for Realm (its native library doesn't load on a JVM): see Realm.java.
package io.realm;

/**
 * The recorded fields of one stored class. Rows are read back into the model class, whose
 * defaults fill any field a row lacks, so adding a field records it in the file's schema.
 */
public class RealmObjectSchema {
    private final RealmStore store;
    private final RealmStore.Table table;

    RealmObjectSchema(RealmStore store, RealmStore.Table table) {
        this.store = store;
        this.table = table;
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        if (fieldName == null || fieldName.isEmpty() || fieldType == null) {
            throw new IllegalArgumentException("A field name and type must be provided");
        }
        // Only the name is recorded: the type and attributes are ignored here, unlike Realm, which
        // applies them to the new field.
        store.addSchemaField(table, fieldName);
        return this;
    }
}

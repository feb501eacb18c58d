// Stand-in for Realm (its native library doesn't load on a JVM): see Realm.java.
package io.realm;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The rows of one file: a table per model class, each row an instance of the class keyed by its
 * primary key, links pointing at the rows of other tables. Saved as JSON:
 * {"version": n, "tables": {"class name": {"fields": [...], "rows": [{"$key": k, field: value,
 * link: key of the linked row, list: [keys]}]}}}.
 */
final class RealmStore {
    private static final Map<String, RealmStore> openStores = new HashMap<>();
    private static final Map<Class<?>, ModelInfo> infos = new HashMap<>();

    private final File file;
    private final ReentrantLock lock = new ReentrantLock();
    private final Map<String, Table> tables = new LinkedHashMap<>();
    private long version;
    private int holds;

    static final class Table {
        final ModelInfo info;
        final LinkedHashMap<Object, RealmModel> rows = new LinkedHashMap<>();
        final IdentityHashMap<RealmModel, Object> keys = new IdentityHashMap<>();
        final Set<String> schemaFields = new LinkedHashSet<>();

        Table(ModelInfo info) {
            this.info = info;
        }

        void put(Object key, RealmModel row) {
            RealmModel old = rows.put(key, row);
            if (old != null) {
                keys.remove(old);
            }
            keys.put(row, key);
        }
    }

    /** One ANDed condition of a query. */
    static final class Condition {
        final String[] path;
        final Object value;
        final boolean equal;

        Condition(String fieldName, Object value, boolean equal) {
            this.path = fieldName.split("\\.");
            this.value = value;
            this.equal = equal;
        }
    }

    /** The stored fields of a model class. */
    static final class ModelInfo {
        final Class<?> type;
        final Constructor<?> constructor;
        final Field primaryKey;
        final Map<String, Field> fields = new LinkedHashMap<>();

        ModelInfo(Class<?> type) {
            this.type = type;
            try {
                constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
            } catch (NoSuchMethodException e) {
                throw new IllegalArgumentException(type.getName() + " needs a no-arg constructor", e);
            }
            List<Class<?>> chain = new ArrayList<>();
            for (Class<?> c = type; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                chain.add(0, c);
            }
            Field key = null;
            for (Class<?> c : chain) {
                for (Field f : c.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic() || f.isAnnotationPresent(Ignore.class)) {
                        continue;
                    }
                    f.setAccessible(true);
                    fields.put(f.getName(), f);
                    if (f.isAnnotationPresent(PrimaryKey.class)) {
                        key = f;
                    }
                }
            }
            primaryKey = key;
        }

        RealmModel newInstance() {
            try {
                return (RealmModel) constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + type.getName(), e);
            }
        }

        Field field(String name) {
            Field f = fields.get(name);
            if (f == null) {
                throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '" + type.getSimpleName() + "'.");
            }
            return f;
        }
    }

    private RealmStore(File file) {
        this.file = file;
    }

    // ---- holds on stores, shared by every Realm and DynamicRealm of one file ----

    static RealmStore acquire(RealmConfiguration configuration) {
        String path = configuration.getPath();
        synchronized (RealmStore.class) {
            RealmStore store = openStores.get(path);
            if (store == null) {
                store = new RealmStore(configuration.getFile());
                store.lock();
                try {
                    if (store.file.exists()) {
                        store.load();
                    } else {
                        store.version = configuration.getSchemaVersion();
                        store.save();
                    }
                } finally {
                    store.unlock();
                }
                openStores.put(path, store);
            }
            store.holds++;
            return store;
        }
    }

    static void release(RealmStore store) {
        synchronized (RealmStore.class) {
            store.holds--;
            if (store.holds <= 0 && openStores.get(store.file.getAbsolutePath()) == store) {
                openStores.remove(store.file.getAbsolutePath());
            }
        }
    }

    static void forgetAll() {
        synchronized (RealmStore.class) {
            openStores.clear();
        }
    }

    static boolean delete(RealmConfiguration configuration) {
        synchronized (RealmStore.class) {
            RealmStore store = openStores.get(configuration.getPath());
            if (store != null && store.holds > 0) {
                throw new IllegalStateException("It's not allowed to delete the file associated with an open Realm. Remember to close() all the instances of the Realm before deleting its file: " + configuration.getPath());
            }
            openStores.remove(configuration.getPath());
            File f = configuration.getFile();
            return !f.exists() || f.delete();
        }
    }

    void lock() {
        lock.lock();
    }

    void unlock() {
        lock.unlock();
    }

    long getVersion() {
        lock();
        try {
            return version;
        } finally {
            unlock();
        }
    }

    /** Runs the configuration's migration when the file's version is older, then stores the new version. */
    void migrateIfNeeded(RealmConfiguration configuration) {
        lock();
        try {
            long wanted = configuration.getSchemaVersion();
            if (version == wanted) {
                return;
            }
            if (version > wanted) {
                throw new IllegalArgumentException("Provided schema version " + wanted + " is less than last set version " + version + ".");
            }
            RealmMigration migration = configuration.getMigration();
            if (migration == null) {
                // Realm reports this case with RealmMigrationNeededException, while this stub
                // throws a plain IllegalStateException, so code that catches Realm's type does not
                // see it.
                throw new IllegalStateException("Migration is required due to the schema version change from " + version + " to " + wanted + " in " + file);
            }
            migration.migrate(DynamicRealm.forMigration(this), version, wanted);
            version = wanted;
            save();
        } finally {
            unlock();
        }
    }

    // ---- schema ----

    static ModelInfo info(Class<?> type) {
        synchronized (infos) {
            ModelInfo info = infos.get(type);
            if (info == null) {
                info = new ModelInfo(type);
                infos.put(type, info);
            }
            return info;
        }
    }

    private Table table(Class<?> type) {
        Table table = tables.get(type.getName());
        if (table == null) {
            table = new Table(info(type));
            table.schemaFields.addAll(table.info.fields.keySet());
            tables.put(type.getName(), table);
        }
        return table;
    }

    Table tableBySimpleName(String simpleName) {
        lock();
        try {
            for (Table table : tables.values()) {
                if (table.info.type.getSimpleName().equals(simpleName)) {
                    return table;
                }
            }
            return null;
        } finally {
            unlock();
        }
    }

    void addSchemaField(Table table, String fieldName) {
        lock();
        try {
            if (!table.schemaFields.add(fieldName)) {
                throw new IllegalArgumentException("Field already exists in '" + table.info.type.getSimpleName() + "': " + fieldName);
            }
        } finally {
            unlock();
        }
    }

    // ---- rows ----

    private static Object normalizeKey(Object key) {
        if (key instanceof Integer || key instanceof Short || key instanceof Byte) {
            return ((Number) key).longValue();
        }
        return key;
    }

    private static Object primaryKeyOf(ModelInfo info, Object object) {
        try {
            return normalizeKey(info.primaryKey.get(object));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isLink(Field f) {
        return RealmModel.class.isAssignableFrom(f.getType());
    }

    private static boolean isList(Field f) {
        return RealmList.class.isAssignableFrom(f.getType());
    }

    private static Class<?> elementType(Field f) {
        Type t = f.getGenericType();
        if (t instanceof ParameterizedType) {
            Type arg = ((ParameterizedType) t).getActualTypeArguments()[0];
            if (arg instanceof Class) {
                return (Class<?>) arg;
            }
            if (arg instanceof ParameterizedType) {
                return (Class<?>) ((ParameterizedType) arg).getRawType();
            }
        }
        return Object.class;
    }

    void upsert(RealmModel object) {
        lock();
        try {
            upsert(object, new IdentityHashMap<>());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } finally {
            unlock();
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private RealmModel upsert(RealmModel source, IdentityHashMap<Object, RealmModel> done) throws IllegalAccessException {
        RealmModel row = done.get(source);
        if (row != null) {
            return row;
        }
        Table table = table(source.getClass());
        ModelInfo info = table.info;
        if (table.keys.containsKey(source)) {
            row = source;
        } else {
            Object key = info.primaryKey == null ? UUID.randomUUID().toString() : primaryKeyOf(info, source);
            row = table.rows.get(key);
            if (row == null) {
                row = info.newInstance();
                table.put(key, row);
            }
        }
        done.put(source, row);
        for (Field f : info.fields.values()) {
            Object value = f.get(source);
            if (value != null && isLink(f)) {
                value = upsert((RealmModel) value, done);
            } else if (value != null && isList(f)) {
                RealmList list = new RealmList();
                for (Object element : (List<?>) value) {
                    list.add(element instanceof RealmModel ? upsert((RealmModel) element, done) : element);
                }
                value = list;
            }
            f.set(row, value);
        }
        return row;
    }

    <E extends RealmModel> E create(Class<E> clazz, Object primaryKeyValue) {
        lock();
        try {
            Table table = table(clazz);
            if (table.info.primaryKey == null) {
                throw new IllegalStateException(clazz.getSimpleName() + " has no primary key defined");
            }
            Object key = normalizeKey(primaryKeyValue);
            if (table.rows.containsKey(key)) {
                throw new IllegalArgumentException("Primary key value already exists: " + primaryKeyValue + " .");
            }
            RealmModel row = table.info.newInstance();
            table.info.primaryKey.set(row, decodeValue(table.info.primaryKey.getType(), encodeValue(primaryKeyValue)));
            table.put(key, row);
            return clazz.cast(row);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } finally {
            unlock();
        }
    }

    <E extends RealmModel> E copy(E row) {
        lock();
        try {
            @SuppressWarnings("unchecked")
            E copy = (E) copy(row, new IdentityHashMap<>());
            return copy;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } finally {
            unlock();
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object copy(RealmModel row, IdentityHashMap<Object, Object> done) throws IllegalAccessException {
        Object copy = done.get(row);
        if (copy != null) {
            return copy;
        }
        ModelInfo info = info(row.getClass());
        copy = info.newInstance();
        done.put(row, copy);
        for (Field f : info.fields.values()) {
            Object value = f.get(row);
            if (value != null && isLink(f)) {
                value = copy((RealmModel) value, done);
            } else if (value != null && isList(f)) {
                RealmList list = new RealmList();
                for (Object element : (List<?>) value) {
                    list.add(element instanceof RealmModel ? copy((RealmModel) element, done) : element);
                }
                value = list;
            }
            f.set(copy, value);
        }
        return copy;
    }

    <E extends RealmModel> List<E> find(Class<E> clazz, List<Condition> conditions, boolean firstOnly) {
        lock();
        try {
            List<E> found = new ArrayList<>();
            Table table = table(clazz);
            for (RealmModel row : table.rows.values()) {
                if (matches(row, conditions)) {
                    // The stored row itself is returned, so setting its fields changes the store
                    // at once with no write transaction; Realm's managed objects throw when
                    // changed outside a transaction.
                    found.add(clazz.cast(row));
                    if (firstOnly) {
                        break;
                    }
                }
            }
            return found;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } finally {
            unlock();
        }
    }

    private static boolean matches(Object row, List<Condition> conditions) throws IllegalAccessException {
        for (Condition condition : conditions) {
            Object value = row;
            Class<?> type = row.getClass();
            for (String name : condition.path) {
                Field f = info(type).field(name);
                type = f.getType();
                value = value == null ? null : f.get(value);
            }
            // A value of another type just fails to match, as with equalTo and a String on an int
            // field; Realm instead throws IllegalArgumentException for a query whose value does
            // not fit the field's type.
            if (same(value, condition.value) != condition.equal) {
                return false;
            }
        }
        return true;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
                return ((Number) a).doubleValue() == ((Number) b).doubleValue();
            }
            return ((Number) a).longValue() == ((Number) b).longValue();
        }
        return Objects.equals(a, b);
    }

    // ---- file ----

    /** Writes every table to the file (through a temporary file, so a crash leaves the old one). */
    void save() {
        JsonObject root = new JsonObject();
        root.addProperty("version", version);
        JsonObject tablesJson = new JsonObject();
        try {
            for (Map.Entry<String, Table> entry : tables.entrySet()) {
                Table table = entry.getValue();
                JsonObject tableJson = new JsonObject();
                JsonArray fields = new JsonArray();
                for (String name : table.schemaFields) {
                    fields.add(name);
                }
                tableJson.add("fields", fields);
                JsonArray rows = new JsonArray();
                for (Map.Entry<Object, RealmModel> row : table.rows.entrySet()) {
                    JsonObject rowJson = new JsonObject();
                    rowJson.add("$key", encodeValue(row.getKey()));
                    for (Field f : table.info.fields.values()) {
                        Object value = f.get(row.getValue());
                        JsonElement json;
                        if (value == null) {
                            json = JsonNull.INSTANCE;
                        } else if (isLink(f)) {
                            json = encodeValue(keyOf((RealmModel) value));
                        } else if (isList(f)) {
                            JsonArray list = new JsonArray();
                            for (Object element : (List<?>) value) {
                                list.add(element instanceof RealmModel ? encodeValue(keyOf((RealmModel) element)) : encodeValue(element));
                            }
                            json = list;
                        } else {
                            json = encodeValue(value);
                        }
                        rowJson.add(f.getName(), json);
                    }
                    rows.add(rowJson);
                }
                tableJson.add("rows", rows);
                tablesJson.add(entry.getKey(), tableJson);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        root.add("tables", tablesJson);
        try {
            File dir = file.getAbsoluteFile().getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            File tmp = new File(file.getPath() + ".tmp");
            try (Writer out = Files.newBufferedWriter(tmp.toPath(), StandardCharsets.UTF_8)) {
                out.write(root.toString());
            }
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new IllegalStateException("Could not write " + file, e);
        }
    }

    private Object keyOf(RealmModel row) {
        Table table = table(row.getClass());
        Object key = table.keys.get(row);
        if (key == null) {
            throw new IllegalStateException("A stored " + row.getClass().getSimpleName() + " links to an object that is not stored.");
        }
        return key;
    }

    /** Drops the rows in memory and reads the file again (the last committed state). */
    void reload() {
        tables.clear();
        if (file.exists()) {
            load();
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void load() {
        JsonObject root;
        try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            root = JsonParser.parseReader(in).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Could not read " + file, e);
        }
        version = root.get("version").getAsLong();
        JsonObject tablesJson = root.getAsJsonObject("tables");
        Map<Table, JsonArray> rowsByTable = new LinkedHashMap<>();
        // First every row with its key, so links can point at rows of any table.
        for (Map.Entry<String, JsonElement> entry : tablesJson.entrySet()) {
            Class<?> type;
            try {
                type = Class.forName(entry.getKey(), false, RealmStore.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                // Rows of a class that cannot be loaded are skipped, and the next save leaves them
                // out of the file; Realm keeps the tables of such classes in its file.
                continue;
            }
            Table table = new Table(info(type));
            tables.put(entry.getKey(), table);
            JsonObject tableJson = entry.getValue().getAsJsonObject();
            for (JsonElement name : tableJson.getAsJsonArray("fields")) {
                table.schemaFields.add(name.getAsString());
            }
            JsonArray rows = tableJson.getAsJsonArray("rows");
            rowsByTable.put(table, rows);
            for (JsonElement rowJson : rows) {
                table.put(decodeKey(table.info, rowJson.getAsJsonObject().get("$key")), table.info.newInstance());
            }
        }
        try {
            for (Map.Entry<Table, JsonArray> entry : rowsByTable.entrySet()) {
                Table table = entry.getKey();
                for (JsonElement element : entry.getValue()) {
                    JsonObject rowJson = element.getAsJsonObject();
                    RealmModel row = table.rows.get(decodeKey(table.info, rowJson.get("$key")));
                    for (Field f : table.info.fields.values()) {
                        JsonElement json = rowJson.get(f.getName());
                        if (json == null) {
                            continue; // a field the file does not have yet keeps the class default
                        }
                        Object value;
                        if (json.isJsonNull()) {
                            if (f.getType().isPrimitive()) {
                                continue;
                            }
                            value = null;
                        } else if (isLink(f)) {
                            value = linkedRow(f.getType(), json);
                        } else if (isList(f)) {
                            RealmList list = new RealmList();
                            Class<?> elementType = elementType(f);
                            for (JsonElement item : json.getAsJsonArray()) {
                                list.add(RealmModel.class.isAssignableFrom(elementType) ? linkedRow(elementType, item) : decodeValue(elementType, item));
                            }
                            value = list;
                        } else {
                            value = decodeValue(f.getType(), json);
                        }
                        f.set(row, value);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private RealmModel linkedRow(Class<?> type, JsonElement key) {
        Table table = tables.get(type.getName());
        return table == null ? null : table.rows.get(decodeKey(table.info, key));
    }

    private static Object decodeKey(ModelInfo info, JsonElement json) {
        if (json == null || json.isJsonNull()) {
            return null;
        }
        if (info.primaryKey == null) {
            return json.getAsString();
        }
        return normalizeKey(decodeValue(info.primaryKey.getType(), json));
    }

    private static JsonElement encodeValue(Object value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        }
        if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        }
        if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        }
        if (value instanceof Character) {
            return new JsonPrimitive((Character) value);
        }
        if (value instanceof Date) {
            return new JsonPrimitive(((Date) value).getTime());
        }
        return new JsonPrimitive(value.toString());
    }

    private static Object decodeValue(Class<?> type, JsonElement json) {
        if (json == null || json.isJsonNull()) {
            return null;
        }
        if (type == String.class) {
            return json.getAsString();
        }
        if (type == int.class || type == Integer.class) {
            return json.getAsInt();
        }
        if (type == long.class || type == Long.class) {
            return json.getAsLong();
        }
        if (type == boolean.class || type == Boolean.class) {
            return json.getAsBoolean();
        }
        if (type == float.class || type == Float.class) {
            return json.getAsFloat();
        }
        if (type == double.class || type == Double.class) {
            return json.getAsDouble();
        }
        if (type == short.class || type == Short.class) {
            return json.getAsShort();
        }
        if (type == byte.class || type == Byte.class) {
            return json.getAsByte();
        }
        if (type == Date.class) {
            return new Date(json.getAsLong());
        }
        if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isNumber()) {
            return json.getAsNumber();
        }
        return json.getAsString();
    }
}

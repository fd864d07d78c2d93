/*
 * Stand-in for Realm Java (io.realm), which no registry here serves: the library's names for the
 * members the app calls; not the library.
 */
package io.realm;

import android.content.Context;
import android.util.Log;

import io.realm.annotations.PrimaryKey;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A handle on the object store named by a RealmConfiguration. Every handle on the same name shares one
 * store in the process. Objects are kept as copies of their fields, keyed by their {@link PrimaryKey}
 * field; a commit writes the store to {@code <filesDir>/<name>.realm.json} in the files folder given to
 * {@link #init(Context)}, and the first handle on that folder reads it back. Before init the store is kept in
 * memory only.
 */
public class Realm {

    private static final String TAG = "Realm";

    private static File filesDir;
    private static final Map<String, Store> STORES = new HashMap<>();

    private final RealmConfiguration configuration;
    private volatile boolean closed;
    private List<Row> pending;

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
    }

    /** The store files go into this context's files folder. */
    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext();
        filesDir = (app != null ? app : context).getFilesDir();
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        store(configuration.getName());
        return new Realm(configuration);
    }

    public boolean isClosed() {
        return closed;
    }

    /** Closes this handle; an uncommitted transaction is dropped. */
    public void close() {
        pending = null;
        closed = true;
    }

    public void beginTransaction() {
        checkOpen();
        if (pending != null) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        pending = new ArrayList<>();
    }

    /** Stores a copy of the object's fields at commit, replacing the one with the same key. */
    public <E> E copyToRealmOrUpdate(E object) {
        checkOpen();
        if (pending == null) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction");
        }
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm");
        }
        Map<String, Object> values = new LinkedHashMap<>();
        String key = null;
        for (Field f : fields(object.getClass())) {
            try {
                Object value = f.get(object);
                values.put(f.getName(), value);
                if (f.isAnnotationPresent(PrimaryKey.class)) {
                    key = String.valueOf(value);
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        pending.add(new Row(object.getClass().getName(), key, values));
        return object;
    }

    /** Applies the upserts and writes the store's file. */
    public void commitTransaction() {
        checkOpen();
        if (pending == null) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction");
        }
        List<Row> rows = pending;
        pending = null;
        store(configuration.getName()).commit(rows);
    }

    public <E> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    /** New objects of clazz carrying the stored values whose fields equal the conditions' values. */
    <E> List<E> find(Class<E> clazz, List<String[]> conditions) {
        checkOpen();
        List<E> found = new ArrayList<>();
        for (Map<String, Object> values : store(configuration.getName()).rows(clazz.getName())) {
            boolean match = true;
            for (String[] condition : conditions) {
                Object value = values.get(condition[0]);
                if (!Objects.equals(value == null ? null : value.toString(), condition[1])) {
                    match = false;
                    break;
                }
            }
            if (match) {
                found.add(materialize(clazz, values));
            }
        }
        return found;
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed");
        }
    }

    /** The store for this name in the current files folder; a new folder gets its own store, read from its file. */
    private static synchronized Store store(String name) {
        File file = filesDir == null ? null : new File(filesDir, name + ".realm.json");
        Store store = STORES.get(name);
        if (store == null || !Objects.equals(store.file, file)) {
            store = new Store(file);
            STORES.put(name, store);
        }
        return store;
    }

    /** The instance fields a model stores, its superclasses' included. */
    static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != Object.class && c != RealmObject.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int mods = f.getModifiers();
                if (Modifier.isStatic(mods) || Modifier.isTransient(mods) || f.isSynthetic()) {
                    continue;
                }
                f.setAccessible(true);
                fields.add(f);
            }
        }
        return fields;
    }

    static Field field(Class<?> clazz, String name) {
        for (Field f : fields(clazz)) {
            if (f.getName().equals(name)) {
                return f;
            }
        }
        return null;
    }

    private static <E> E materialize(Class<E> clazz, Map<String, Object> values) {
        try {
            Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            E object = constructor.newInstance();
            for (Field f : fields(clazz)) {
                Object value = convert(values.get(f.getName()), f.getType());
                if (value != null || !f.getType().isPrimitive()) {
                    f.set(object, value);
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + clazz.getName(), e);
        }
    }

    /** A stored value (a field's own value, or one read back from JSON) as the field's type. */
    private static Object convert(Object value, Class<?> type) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (type == String.class) {
            return value.toString();
        }
        if (value instanceof Number) {
            Number n = (Number) value;
            if (type == int.class || type == Integer.class) return n.intValue();
            if (type == long.class || type == Long.class) return n.longValue();
            if (type == double.class || type == Double.class) return n.doubleValue();
            if (type == float.class || type == Float.class) return n.floatValue();
            if (type == short.class || type == Short.class) return n.shortValue();
            if (type == byte.class || type == Byte.class) return n.byteValue();
        }
        if ((type == boolean.class || type == Boolean.class) && !(value instanceof Boolean)) {
            return Boolean.parseBoolean(value.toString());
        }
        return value;
    }

    /** One upsert waiting for its commit: the class name, the key (null without a key field) and the values. */
    private static final class Row {
        final String className;
        final String key;
        final Map<String, Object> values;

        Row(String className, String key, Map<String, Object> values) {
            this.className = className;
            this.key = key;
            this.values = values;
        }
    }

    /** Class name to key to field values, kept in one JSON file when a files folder is known. */
    private static final class Store {
        final File file;
        private final Map<String, Map<String, Map<String, Object>>> classes = new LinkedHashMap<>();
        private int unkeyed;

        Store(File file) {
            this.file = file;
            if (file != null && file.isFile()) {
                load();
            }
        }

        synchronized void commit(List<Row> rows) {
            for (Row row : rows) {
                Map<String, Map<String, Object>> objects = classes.computeIfAbsent(row.className, k -> new LinkedHashMap<>());
                String key = row.key;
                if (key == null) {
                    do {
                        key = "#" + (unkeyed++);
                    } while (objects.containsKey(key));
                }
                objects.put(key, row.values);
            }
            if (file != null) {
                save();
            }
        }

        synchronized List<Map<String, Object>> rows(String className) {
            Map<String, Map<String, Object>> objects = classes.get(className);
            return objects == null ? new ArrayList<>() : new ArrayList<>(objects.values());
        }

        private void load() {
            try {
                JSONObject root = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                for (Iterator<String> c = root.keys(); c.hasNext(); ) {
                    String className = c.next();
                    JSONObject objects = root.getJSONObject(className);
                    Map<String, Map<String, Object>> loaded = new LinkedHashMap<>();
                    for (Iterator<String> k = objects.keys(); k.hasNext(); ) {
                        String key = k.next();
                        JSONObject object = objects.getJSONObject(key);
                        Map<String, Object> values = new LinkedHashMap<>();
                        for (Iterator<String> f = object.keys(); f.hasNext(); ) {
                            String name = f.next();
                            values.put(name, object.get(name));
                        }
                        loaded.put(key, values);
                    }
                    classes.put(className, loaded);
                }
            } catch (IOException | JSONException e) {
                Log.e(TAG, "Cannot read " + file, e);
            }
        }

        private void save() {
            try {
                JSONObject root = new JSONObject();
                for (Map.Entry<String, Map<String, Map<String, Object>>> c : classes.entrySet()) {
                    JSONObject objects = new JSONObject();
                    for (Map.Entry<String, Map<String, Object>> o : c.getValue().entrySet()) {
                        JSONObject object = new JSONObject();
                        for (Map.Entry<String, Object> v : o.getValue().entrySet()) {
                            object.put(v.getKey(), v.getValue() == null ? JSONObject.NULL : v.getValue());
                        }
                        objects.put(o.getKey(), object);
                    }
                    root.put(c.getKey(), objects);
                }
                File parent = file.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                File tmp = new File(file.getPath() + ".tmp");
                Files.write(tmp.toPath(), root.toString().getBytes(StandardCharsets.UTF_8));
                Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException | JSONException e) {
                Log.e(TAG, "Cannot write " + file, e);
            }
        }
    }
}

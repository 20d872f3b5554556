package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Realm Java (io.realm.Realm). The real library needs Android native libraries and
 * a bytecode transformer, which this machine lacks, so this is a small in-process store with only
 * the members the app calls.
 *
 * Objects live in memory, one store per configuration name, shared by every Realm of that
 * configuration. A transaction works on a copy of the store, one writer at a time, and publishes
 * it when it ends, so readers on other threads see the last committed data. Queries read model
 * fields by name through reflection. Nothing is written to disk.
 */
public class Realm implements Closeable {

    public interface Transaction {
        void execute(Realm realm);
    }

    /** The committed objects of one configuration name; a published map is never changed. */
    static final class Store {
        volatile Map<Class<?>, List<Object>> committed = new HashMap<>();
    }

    private static final Map<String, Store> STORES = new HashMap<>();
    private static RealmConfiguration defaultConfiguration;

    private final Store store;
    private Map<Class<?>, List<Object>> working; // the copy being changed while a transaction runs
    private boolean closed;

    private Realm(Store store) {
        this.store = store;
    }

    public static void init(Context context) {
        // Nothing to load: the store lives in memory.
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static synchronized Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("Call `Realm.setDefaultConfiguration` before calling this method.");
        }
        return new Realm(STORES.computeIfAbsent(defaultConfiguration.name, n -> new Store()));
    }

    public void executeTransaction(Transaction transaction) {
        synchronized (store) {
            Map<Class<?>, List<Object>> copy = new HashMap<>();
            for (Map.Entry<Class<?>, List<Object>> e : store.committed.entrySet()) {
                copy.put(e.getKey(), new ArrayList<>(e.getValue()));
            }
            working = copy;
            try {
                transaction.execute(this);
                store.committed = copy;
            } finally {
                working = null;
            }
        }
    }

    /** A new object of the class, its @PrimaryKey field set to the given value. */
    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        try {
            E object = clazz.getDeclaredConstructor().newInstance();
            for (Field f : clazz.getDeclaredFields()) {
                if (f.isAnnotationPresent(PrimaryKey.class)) {
                    f.setAccessible(true);
                    f.set(object, primaryKeyValue);
                }
            }
            working.computeIfAbsent(clazz, c -> new ArrayList<>()).add(object);
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + clazz.getName(), e);
        }
    }

    public void delete(Class<? extends RealmObject> clazz) {
        working.remove(clazz);
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    @Override
    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    // ---- used by RealmQuery and RealmResults ----

    /** The objects of one class as this Realm sees them: its transaction's copy, or the committed data. */
    List<Object> objects(Class<?> clazz) {
        List<Object> list = (working != null ? working : store.committed).get(clazz);
        return list != null ? list : Collections.emptyList();
    }

    void removeObjects(Class<?> clazz, Collection<?> objects) {
        List<Object> list = working.get(clazz);
        Set<Object> gone = Collections.newSetFromMap(new IdentityHashMap<>());
        gone.addAll(objects);
        if (list != null) list.removeIf(gone::contains);
    }

    /** A field of the class or one of its superclasses, made readable. */
    static Field field(Class<?> clazz, String name) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("Field '" + name + "' not found in class '" + clazz.getSimpleName() + "'.");
    }

    static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}

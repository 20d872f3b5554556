package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.io.Closeable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Stand-in for Realm Java (io.realm.Realm). The real library needs Android native libraries and
 * a bytecode transformer, which this machine lacks, so this is a small in-process store with only
 * the members the app calls.
 *
 * Objects live in memory, one store per configuration name, shared by every Realm of that
 * configuration. A transaction works on a copy of the store under the store's write lock and
 * publishes it when it ends without an exception (otherwise the copy is dropped, as a cancelled
 * transaction). Readers see the last committed data. Queries read model fields by name through
 * reflection. Nothing is written to disk.
 */
public class Realm implements Closeable {

    public interface Transaction {
        void execute(Realm realm);
    }

    /** The committed objects of one configuration name. The map and lists are never changed once published. */
    static final class Store {
        final ReentrantLock writeLock = new ReentrantLock();
        final long schemaVersion;
        volatile Map<Class<?>, List<Object>> committed = new HashMap<>();

        Store(long schemaVersion) {
            this.schemaVersion = schemaVersion;
        }
    }

    private static final Map<String, Store> STORES = new HashMap<>();
    private static RealmConfiguration defaultConfiguration;

    private final Store store;
    private Map<Class<?>, List<Object>> working;   // the copy being changed while a transaction runs
    private Map<Class<?>, Set<Object>> primaryKeys; // primary keys in the working copy, built when needed
    private boolean closed;

    private Realm(Store store) {
        this.store = store;
    }

    /** Like the real one, gives a default configuration ("default.realm") until another is set. */
    public static synchronized void init(Context context) {
        if (context == null) throw new IllegalArgumentException("Non-null context required.");
        if (defaultConfiguration == null) defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    public static synchronized Realm getDefaultInstance() {
        RealmConfiguration config = defaultConfiguration;
        if (config == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        Store store = STORES.get(config.name);
        if (store != null && store.schemaVersion != config.schemaVersion) {
            if (!config.deleteRealmIfMigrationNeeded) {
                throw new IllegalStateException("Migration is required for " + config.name
                        + ": schema version " + store.schemaVersion + " -> " + config.schemaVersion);
            }
            store = null;
        }
        if (store == null) {
            store = new Store(config.schemaVersion);
            STORES.put(config.name, store);
        }
        return new Realm(store);
    }

    public void executeTransaction(Transaction transaction) {
        if (transaction == null) throw new IllegalArgumentException("Transaction should not be null");
        checkOpen();
        if (working != null) throw new IllegalStateException("The Realm is already in a write transaction");
        store.writeLock.lock();
        try {
            Map<Class<?>, List<Object>> copy = new HashMap<>();
            for (Map.Entry<Class<?>, List<Object>> e : store.committed.entrySet()) {
                copy.put(e.getKey(), new ArrayList<>(e.getValue()));
            }
            working = copy;
            transaction.execute(this);
            store.committed = copy;
        } finally {
            working = null;
            primaryKeys = null;
            store.writeLock.unlock();
        }
    }

    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        checkInTransaction();
        Field key = null;
        for (Class<?> c = clazz; c != null && key == null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(PrimaryKey.class)) key = f;
            }
        }
        if (key == null) throw new IllegalArgumentException(clazz.getSimpleName() + " does not have a primary key.");
        key.setAccessible(true);
        E object;
        try {
            Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            object = constructor.newInstance();
            key.set(object, primaryKeyValue);   // unboxes and widens for numeric keys
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            throw new IllegalStateException("Cannot create " + clazz.getName(), e);
        }
        if (primaryKeys == null) primaryKeys = new HashMap<>();
        Set<Object> keys = primaryKeys.get(clazz);
        if (keys == null) {
            keys = new HashSet<>();
            for (Object o : objects(clazz)) keys.add(read(key, o));
            primaryKeys.put(clazz, keys);
        }
        if (!keys.add(read(key, object))) {
            throw new IllegalArgumentException("Primary key value already exists: " + primaryKeyValue + " .");
        }
        working.computeIfAbsent(clazz, c -> new ArrayList<>()).add(object);
        return object;
    }

    public void delete(Class<? extends RealmObject> clazz) {
        checkInTransaction();
        working.remove(clazz);
        if (primaryKeys != null) primaryKeys.remove(clazz);
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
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
        Map<Class<?>, List<Object>> data = working != null ? working : store.committed;
        List<Object> list = data.get(clazz);
        return list != null ? list : Collections.emptyList();
    }

    void removeObjects(Class<?> clazz, Collection<?> objects) {
        checkInTransaction();
        Set<Object> gone = Collections.newSetFromMap(new IdentityHashMap<>());
        gone.addAll(objects);
        List<Object> list = working.get(clazz);
        if (list != null) list.removeIf(gone::contains);
        if (primaryKeys != null) primaryKeys.remove(clazz);
    }

    void checkOpen() {
        if (closed) throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
    }

    private void checkInTransaction() {
        checkOpen();
        if (working == null) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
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
        throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '" + clazz.getSimpleName() + "'.");
    }

    static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}

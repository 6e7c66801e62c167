// Stand-in for Realm Java's io.realm.Realm (not served by Maven Central; its native library cannot
// load on the JVM). An in-memory store, one per configuration name, shared by every instance and
// thread of the process; each row is one shared Java object of a class extending RealmObject,
// read by reflection over its fields (columns named by annotations.RealmField, key marked by
// annotations.PrimaryKey). A write lock is held from beginTransaction to commitTransaction; each
// commit is posted to every Looper with a registered adapter (and to the main Looper), where live
// RealmResults pick it up and the adapters refresh. Transactions, async ones included, run inline.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmField;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;

public class Realm implements Closeable {

    static final class Store {
        final Map<Class<?>, List<RealmObject>> tables = new ConcurrentHashMap<>();
        final ReentrantLock lock = new ReentrantLock();

        List<RealmObject> table(Class<?> modelClass) {
            return tables.computeIfAbsent(modelClass, c -> new CopyOnWriteArrayList<>());
        }
    }

    private static final Map<String, Store> STORES = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Map<String, Field>> COLUMNS = new ConcurrentHashMap<>();
    private static final Map<Runnable, Looper> LISTENERS = Collections.synchronizedMap(new WeakHashMap<>());
    static final AtomicLong VERSION = new AtomicLong();
    // Per thread: {last commit seen on this Looper thread, write transaction depth}
    private static final ThreadLocal<long[]> THREAD = ThreadLocal.withInitial(() -> new long[]{VERSION.get(), 0});
    private static RealmConfiguration defaultConfiguration;
    private static java.lang.ref.WeakReference<Context> lastApplication;

    private final Store store;
    private boolean closed;

    private Realm(Store store) {
        this.store = store;
        THREAD.get(); // from here on, this thread sees commits made elsewhere once they are delivered
    }

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }

    public static void init(Context context) {
        // A new application is a new process: its in-memory store starts empty.
        Context application = context.getApplicationContext();
        if (lastApplication == null || lastApplication.get() != application) {
            STORES.clear();
            lastApplication = new java.lang.ref.WeakReference<>(application);
        }
        if (defaultConfiguration == null) {
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("Call Realm.init(Context) before getDefaultInstance()");
        }
        return new Realm(STORES.computeIfAbsent(defaultConfiguration.name, n -> new Store()));
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        // Only sets the flag, and nothing here checks it afterwards, so a closed instance keeps
        // working; Realm instead releases the instance and throws IllegalStateException on later
        // use.
        closed = true;
    }

    public void beginTransaction() {
        // The lock is reentrant, so a nested beginTransaction on the same thread just deepens the
        // write and the commit fires only when the outermost one ends; Realm throws
        // IllegalStateException when a transaction is already open.
        store.lock.lock();
        THREAD.get()[1]++;
    }

    public void commitTransaction() {
        // With no transaction held by this thread it silently does nothing, where Realm throws
        // IllegalStateException.
        if (!store.lock.isHeldByCurrentThread()) {
            return;
        }
        THREAD.get()[1]--;
        if (store.lock.getHoldCount() == 1) {
            committed();
        }
        store.lock.unlock();
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } finally {
            // Commits even when execute threw, so partial writes stay in the store; Realm cancels
            // the transaction on an exception and rolls those writes back before rethrowing.
            commitTransaction();
        }
    }

    public RealmAsyncTask executeTransactionAsync(Transaction transaction) {
        return executeTransactionAsync(transaction, null, null);
    }

    public RealmAsyncTask executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess) {
        return executeTransactionAsync(transaction, onSuccess, null);
    }

    public RealmAsyncTask executeTransactionAsync(Transaction transaction, final Transaction.OnSuccess onSuccess,
                                                  final Transaction.OnError onError) {
        RuntimeException failure = null;
        try {
            executeTransaction(transaction);
        } catch (RuntimeException e) {
            if (onError == null) {
                throw e;
            }
            failure = e;
        }
        final RuntimeException error = failure;
        final boolean[] cancelled = {false};
        post(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper(), () -> {
            if (cancelled[0]) {
                return;
            }
            if (error != null) {
                onError.onError(error);
            } else if (onSuccess != null) {
                onSuccess.onSuccess();
            }
        });
        return () -> cancelled[0] = true;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        @SuppressWarnings("unchecked")
        List<E> table = (List<E>) (List<?>) store.table(clazz);
        return new RealmQuery<>(() -> table);
    }

    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        // Checks neither that a write transaction is open nor that the key is unused, so a second
        // row with the same key is simply added; Realm throws IllegalStateException outside a
        // transaction and RealmPrimaryKeyConstraintException on a duplicate key.
        E object = newInstance(clazz);
        set(primaryKey(clazz), object, primaryKeyValue);
        return add(object);
    }

    /** Stores the object itself: later writes to it are writes to the row. */
    public <E extends RealmObject> E copyToRealm(E object) {
        // Returns the same instance the caller passed in, where Realm returns a new managed copy
        // and leaves the argument unmanaged.
        return object.realmStore != null ? object : add(object);
    }

    /** Updates the row with the same primary key in place, or stores a copy as a new row. */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        if (object.realmStore != null) {
            return object;
        }
        Field key = primaryKey(object.getClass());
        for (RealmObject row : store.table(object.getClass())) {
            if (Objects.equals(get(key, row), get(key, object))) {
                copyFields(object, row);
                return (E) row;
            }
        }
        return add(copy(object));
    }

    /** Stores a copy, so the caller may reuse the object. */
    public void insert(RealmObject object) {
        if (object.realmStore == null) {
            add(copy(object));
        }
    }

    private <E extends RealmObject> E add(E object) {
        for (Field f : columns(object.getClass()).values()) {
            if (f.getType() == RealmList.class && get(f, object) == null) {
                set(f, object, new RealmList<>());
            }
        }
        object.realmStore = store;
        store.table(object.getClass()).add(object);
        return object;
    }

    private static <E extends RealmObject> E copy(E object) {
        @SuppressWarnings("unchecked")
        E copy = newInstance((Class<E>) object.getClass());
        copyFields(object, copy);
        return copy;
    }

    @SuppressWarnings("unchecked")
    private static void copyFields(RealmObject from, RealmObject to) {
        for (Field f : columns(from.getClass()).values()) {
            Object value = get(f, from);
            Object old = get(f, to);
            if (old instanceof RealmList) {
                if (value != old) {
                    List<Object> items = value == null ? new ArrayList<>() : new ArrayList<>((List<Object>) value);
                    ((List<Object>) old).clear();
                    ((List<Object>) old).addAll(items);
                }
            } else if (value instanceof RealmList) {
                RealmList<Object> list = new RealmList<>();
                list.addAll((List<Object>) value);
                set(f, to, list);
            } else {
                set(f, to, value);
            }
        }
    }

    /** Removes the objects' rows, drops them from every list and link, and invalidates them. */
    static void delete(Collection<?> objects) {
        Set<Object> gone = Collections.newSetFromMap(new IdentityHashMap<>());
        Store store = null;
        for (Object o : objects) {
            RealmObject object = (RealmObject) o;
            if (object.realmStore != null && !object.realmRemoved) {
                store = object.realmStore;
                gone.add(object);
            }
        }
        if (store == null) {
            return;
        }
        for (Object o : gone) {
            store.table(o.getClass()).remove(o);
            ((RealmObject) o).realmRemoved = true;
        }
        for (List<RealmObject> table : store.tables.values()) {
            for (RealmObject row : table) {
                for (Field f : columns(row.getClass()).values()) {
                    Object value = get(f, row);
                    if (value instanceof RealmList) {
                        ((RealmList<?>) value).removeIf(gone::contains);
                    } else if (value != null && gone.contains(value)) {
                        set(f, row, null);
                    }
                }
            }
        }
    }

    // Columns of a model class: its fields and its superclasses' up to RealmObject.
    private static Map<String, Field> columns(Class<?> modelClass) {
        return COLUMNS.computeIfAbsent(modelClass, c -> {
            Map<String, Field> columns = new LinkedHashMap<>();
            for (Class<?> k = c; k != null && k != RealmObject.class; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0 || f.isSynthetic()) {
                        continue;
                    }
                    RealmField named = f.getAnnotation(RealmField.class);
                    f.setAccessible(true);
                    columns.putIfAbsent(named == null ? f.getName()
                            : !named.name().isEmpty() ? named.name() : named.value(), f);
                }
            }
            return columns;
        });
    }

    private static Field column(Class<?> modelClass, String name) {
        Field f = columns(modelClass).get(name);
        if (f == null) {
            throw new IllegalArgumentException("Invalid field '" + name + "' in " + modelClass.getSimpleName());
        }
        return f;
    }

    private static Field primaryKey(Class<?> modelClass) {
        for (Field f : columns(modelClass).values()) {
            if (f.isAnnotationPresent(PrimaryKey.class)) {
                return f;
            }
        }
        throw new IllegalArgumentException(modelClass.getSimpleName() + " has no primary key");
    }

    static Object value(Object row, String column) {
        return get(column(row.getClass(), column), row);
    }

    /** Whether the column path from index i holds a value passing test; a list matches if any element does. */
    static boolean matches(Object row, String[] path, int i, Predicate<Object> test) {
        Object value = value(row, path[i]);
        if (i == path.length - 1) {
            return test.test(value);
        }
        if (value instanceof List) {
            for (Object linked : new ArrayList<>((List<?>) value)) {
                if (linked != null && matches(linked, path, i + 1, test)) {
                    return true;
                }
            }
            return false;
        }
        return value != null && matches(value, path, i + 1, test);
    }

    private static Object get(Field f, Object object) {
        try {
            return f.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field f, Object object, Object value) {
        try {
            f.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <E> E newInstance(Class<E> clazz) {
        try {
            java.lang.reflect.Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static boolean inWrite() {
        return THREAD.get()[1] > 0;
    }

    /** The newest commit this thread sees: all of them off a Looper, those already delivered on one. */
    static long visibleVersion() {
        return Looper.myLooper() == null ? VERSION.get() : THREAD.get()[0];
    }

    /** Runs listener on the current (else main) Looper after each commit, while the listener is reachable. */
    static void addListener(Runnable listener) {
        LISTENERS.put(listener, Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    }

    static void removeListener(Runnable listener) {
        LISTENERS.remove(listener);
    }

    private static void committed() {
        final long version = VERSION.incrementAndGet();
        THREAD.get()[0] = version;
        Set<Looper> loopers = new HashSet<>();
        loopers.add(Looper.getMainLooper());
        synchronized (LISTENERS) {
            loopers.addAll(LISTENERS.values());
        }
        for (final Looper looper : loopers) {
            post(looper, () -> {
                long[] thread = THREAD.get();
                thread[0] = Math.max(thread[0], version);
                List<Runnable> due = new ArrayList<>();
                synchronized (LISTENERS) {
                    for (Map.Entry<Runnable, Looper> e : LISTENERS.entrySet()) {
                        if (e.getValue() == looper) {
                            due.add(e.getKey());
                        }
                    }
                }
                for (Runnable listener : due) {
                    listener.run();
                }
            });
        }
    }

    private static void post(Looper looper, Runnable runnable) {
        if (looper == null) {
            runnable.run();
        } else {
            new Handler(looper).post(runnable);
        }
    }
}

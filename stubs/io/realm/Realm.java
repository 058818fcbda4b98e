// Stand-in for Realm Java (io.realm): its native core does not load on the JVM. An in-memory
// object store with only the members this app calls; data lives for the process, per file name.
package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm {
    private static final Map<String, Map<Class<?>, List<Object>>> FILES = new HashMap<>();
    private static RealmConfiguration defaultConfig;

    final Map<Class<?>, List<Object>> store;

    private Realm(Map<Class<?>, List<Object>> store) {
        this.store = store;
    }

    public interface Transaction {
        void execute(Realm realm);
    }

    public static synchronized void init(Context context) {
        if (defaultConfig == null) defaultConfig = new RealmConfiguration.Builder().build();
    }

    public static synchronized Realm getInstance(RealmConfiguration config) {
        Map<Class<?>, List<Object>> store = FILES.get(config.getRealmFileName());
        if (store == null) FILES.put(config.getRealmFileName(), store = new HashMap<>());
        return new Realm(store);
    }

    public static Realm getDefaultInstance() {
        // Self-initializing; real Realm throws without a prior init call.
        init(null);
        return getInstance(defaultConfig);
    }

    public static synchronized boolean deleteRealm(RealmConfiguration config) {
        return FILES.remove(config.getRealmFileName()) != null;
    }

    public <E> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    public void executeTransaction(Transaction transaction) {
        synchronized (store) {
            // No rollback on exception, unlike Realm.
            transaction.execute(this);
        }
    }

    public void insertOrUpdate(Object object) {
        synchronized (store) {
            List<Object> rows = rows(object.getClass());
            java.lang.reflect.Field key = RealmQuery.primaryKey(object.getClass());
            if (key != null) {
                Object id = RealmQuery.read(object, key.getName());
                for (int i = 0; i < rows.size(); i++) {
                    if (id != null && id.equals(RealmQuery.read(rows.get(i), key.getName()))) {
                        rows.set(i, object);
                        return;
                    }
                }
            }
            rows.add(object);
        }
    }

    public void delete(Class<?> clazz) {
        synchronized (store) {
            rows(clazz).clear();
        }
    }

    public void deleteAll() {
        synchronized (store) {
            store.clear();
        }
    }

    /**
     * No-op; real Realm throws on use after close.
     */
    public void close() {
    }

    List<Object> rows(Class<?> clazz) {
        List<Object> rows = store.get(clazz);
        if (rows == null) store.put(clazz, rows = new ArrayList<>());
        return rows;
    }
}

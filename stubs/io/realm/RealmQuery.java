// Stand-in for Realm Java's RealmQuery: filters the in-memory rows by field values (reflection).
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RealmQuery<E> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<Object[]> conditions = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> lessThan(String field, long value) {
        conditions.add(new Object[]{field, Long.MIN_VALUE, value - 1});
        return this;
    }

    public RealmQuery<E> between(String field, long from, long to) {
        conditions.add(new Object[]{field, from, to});
        return this;
    }

    @SuppressWarnings("unchecked")
    public RealmResults<E> findAll() {
        List<E> found = new ArrayList<>();
        synchronized (realm.store) {
            for (Object row : realm.rows(clazz)) {
                if (matches(row)) found.add((E) row);
            }
        }
        // A snapshot: later writes don't show, unlike Realm's live results.
        return new RealmResults<>(realm, clazz, found);
    }

    public E findFirst() {
        List<E> all = findAll();
        return all.isEmpty() ? null : all.get(0);
    }

    public RealmResults<E> findAllSorted(final String field, final Sort order) {
        RealmResults<E> all = findAll();
        Collections.sort(all.rows, new Comparator<E>() {
            @Override
            @SuppressWarnings("unchecked")
            public int compare(E a, E b) {
                int c = ((Comparable<Object>) read(a, field)).compareTo(read(b, field));
                return order == Sort.DESCENDING ? -c : c;
            }
        });
        return all;
    }

    private boolean matches(Object row) {
        for (Object[] c : conditions) {
            long v = ((Number) read(row, (String) c[0])).longValue();
            if (v < (Long) c[1] || v > (Long) c[2]) return false;
        }
        return true;
    }

    static Object read(Object row, String field) {
        try {
            Field f = row.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return f.get(row);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Unknown field " + field, e);
        }
    }

    static Field primaryKey(Class<?> clazz) {
        for (Field f : clazz.getDeclaredFields()) {
            if (f.isAnnotationPresent(io.realm.annotations.PrimaryKey.class)) return f;
        }
        return null;
    }
}

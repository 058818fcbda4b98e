// Stand-in for Realm Java's RealmResults: the rows a query found, able to delete them from the store.
package io.realm;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E> extends AbstractList<E> {
    private final Realm realm;
    private final Class<E> clazz;
    final List<E> rows;

    RealmResults(Realm realm, Class<E> clazz, List<E> rows) {
        this.realm = realm;
        this.clazz = clazz;
        this.rows = rows;
    }

    @Override
    public E get(int index) {
        return rows.get(index);
    }

    @Override
    public int size() {
        return rows.size();
    }

    public boolean deleteAllFromRealm() {
        synchronized (realm.store) {
            List<Object> stored = realm.rows(clazz);
            for (E row : rows) {
                for (int i = stored.size() - 1; i >= 0; i--) {
                    if (stored.get(i) == row) stored.remove(i);
                }
            }
        }
        boolean any = !rows.isEmpty();
        rows.clear();
        return any;
    }
}

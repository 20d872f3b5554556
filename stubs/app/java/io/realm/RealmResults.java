package io.realm;

import java.util.AbstractList;
import java.util.List;

/**
 * Stand-in for Realm's io.realm.RealmResults (see Realm in stubs/app): a read-only snapshot of a
 * query's objects, taken when the query ran. deleteAllFromRealm removes them from the store
 * (inside a transaction) and empties the snapshot.
 */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final Realm realm;
    private final Class<E> clazz;
    private final List<E> items;

    RealmResults(Realm realm, Class<E> clazz, List<E> items) {
        this.realm = realm;
        this.clazz = clazz;
        this.items = items;
    }

    @Override
    public E get(int location) {
        return items.get(location);
    }

    @Override
    public int size() {
        return items.size();
    }

    /** Returns true if anything was deleted. */
    public boolean deleteAllFromRealm() {
        realm.removeObjects(clazz, items);
        if (items.isEmpty()) return false;
        items.clear();
        return true;
    }
}

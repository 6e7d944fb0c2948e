// The project's stand-in for Realm Java (io.realm), which cannot run on a JVM (its native library is
// built for Android devices and its Gradle transformer rewrites the models). See Realm.java.
package io.realm;

import java.util.ArrayList;
import java.util.List;

/**
 * The managed objects a query found, in store order (a snapshot taken by findAll).
 */
public class RealmResults<E extends RealmObject> extends ArrayList<E> {

    private final transient Realm.Store store;

    RealmResults(Realm.Store store, List<E> objects) {
        super(objects);
        this.store = store;
    }

    /**
     * Removes every object of these results from the store and empties the results. Only inside
     * a transaction. Returns whether anything was removed.
     */
    public boolean deleteAllFromRealm() {
        store.checkInTransaction();
        for (E object : this) {
            store.remove(object);
        }
        boolean removed = !isEmpty();
        clear();
        return removed;
    }
}

// The project's stand-in for Realm Java (io.realm), which cannot run on a JVM (its native library is
// built for Android devices and its Gradle transformer rewrites the models). See Realm.java.
package io.realm;

/**
 * Base of the stored model classes. An object returned by a query or by copyToRealm is managed:
 * it is the stored instance itself, so its setters change the store (saved at the next commit).
 */
public abstract class RealmObject {

    /**
     * The store holding this object; null while unmanaged or once deleted. Transient keeps it out
     * of the object's JSON.
     */
    transient Realm.Store realmStore;

    /**
     * Removes this managed object from its store. Only inside a transaction.
     */
    public final void deleteFromRealm() {
        if (realmStore == null) {
            throw new IllegalStateException("Object is not managed by Realm or was already deleted.");
        }
        realmStore.checkInTransaction();
        realmStore.remove(this);
    }
}

// The project's stand-in for Realm Java (io.realm), which cannot run on a JVM (its native library is
// built for Android devices and its Gradle transformer rewrites the models). See Realm.java.
package io.realm;

import java.io.File;

/**
 * Which realm file to open: "default.realm" in the files dir given to Realm.init, and whether an
 * unreadable file is deleted instead of failing.
 */
public class RealmConfiguration {

    final File file;
    final boolean deleteRealmIfMigrationNeeded;

    private RealmConfiguration(File file, boolean deleteRealmIfMigrationNeeded) {
        this.file = file;
        this.deleteRealmIfMigrationNeeded = deleteRealmIfMigrationNeeded;
    }

    /**
     * Builds a configuration; Realm.init must have been called first.
     */
    public static class Builder {

        private final File directory;
        private boolean deleteRealmIfMigrationNeeded;

        public Builder() {
            directory = Realm.filesDir;
            if (directory == null) {
                throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
            }
        }

        /**
         * A realm file that no longer matches the models (it does not parse into them) is deleted
         * and the realm starts empty.
         */
        public Builder deleteRealmIfMigrationNeeded() {
            // Realm deletes on any schema change; here only a file that fails to parse goes.
            deleteRealmIfMigrationNeeded = true;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(new File(directory, "default.realm"), deleteRealmIfMigrationNeeded);
        }
    }
}

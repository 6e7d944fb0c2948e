// The project's stand-in for Realm Java (io.realm), which cannot run on a JVM (its native library is
// built for Android devices and its Gradle transformer rewrites the models). It offers only the calls
// the app makes and does the real work: each realm file keeps its objects in memory, shared by every
// Realm instance on that file, and writes them as JSON (Gson, one array per model class) on each
// commit, so a later getInstance, in this process or the next, sees what was committed.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A realm: queries, transactions and copies into one realm file's store.
 */
public final class Realm {

    private static final Gson GSON = new Gson();
    private static final Map<String, Store> STORES = new HashMap<>();
    static File filesDir;

    private final Store store;

    private Realm(Store store) {
        this.store = store;
    }

    /**
     * Realm keeps its files in the context's files dir.
     */
    public static synchronized void init(Context context) {
        filesDir = context.getFilesDir();
    }

    /**
     * Opens the configuration's file. Instances on one file share its store; the file is read
     * again when it changed on disk since this process last read or wrote it.
     */
    public static synchronized Realm getInstance(RealmConfiguration configuration) {
        Store store = STORES.get(configuration.file.getAbsolutePath());
        if (store == null) {
            store = new Store(configuration.file, configuration.deleteRealmIfMigrationNeeded);
            STORES.put(configuration.file.getAbsolutePath(), store);
        }
        store.loadIfChanged();
        // These instances work from any thread; Realm's throw when used off the thread that opened
        // them.
        return new Realm(store);
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(store, clazz);
    }

    public void beginTransaction() {
        // The flag sits in the shared store, so any other instance on the file throws here, where
        // Realm makes another thread wait for the write lock.
        if (store.inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        store.inTransaction = true;
    }

    /**
     * Ends the transaction and writes the file.
     */
    public void commitTransaction() {
        if (!store.inTransaction) {
            throw new IllegalStateException("Can't commit a non-existing write transaction.");
        }
        store.save();
        store.inTransaction = false;
    }

    /**
     * Stores a copy of the object (inside a transaction) and returns that managed copy.
     */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyToRealm(E object) {
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        store.checkInTransaction();
        E copy = (E) GSON.fromJson(GSON.toJsonTree(object), object.getClass());
        store.add(copy);
        return copy;
    }

    /**
     * Runs the transaction at once on this thread and commits it; on a throw it is cancelled (the
     * store goes back to the file). The callback then runs on this thread's looper, as Realm
     * delivers it, or at once when the thread has none.
     */
    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess,
                                        Transaction.OnError onError) {
        Throwable failure = null;
        boolean began = false;
        try {
            beginTransaction();
            began = true;
            transaction.execute(this);
            commitTransaction();
        } catch (Throwable e) {
            failure = e;
            if (began && store.inTransaction) {
                store.load();
            }
        }
        final Throwable error = failure;
        Runnable callback = null;
        if (error == null && onSuccess != null) {
            callback = onSuccess::onSuccess;
        } else if (error != null && onError != null) {
            callback = () -> onError.onError(error);
        }
        if (callback == null) {
            return;
        }
        if (Looper.myLooper() != null) {
            new Handler(Looper.myLooper()).post(callback);
        } else {
            callback.run();
        }
    }

    /**
     * Work done inside one transaction, with its callbacks.
     */
    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }

    /**
     * The objects of one realm file, by model class, with its open-transaction flag.
     */
    static final class Store {
        private final File file;
        private final boolean deleteIfUnreadable;
        private final Map<Class<?>, List<RealmObject>> objects = new LinkedHashMap<>();
        private String fileState;
        boolean inTransaction;

        Store(File file, boolean deleteIfUnreadable) {
            this.file = file;
            this.deleteIfUnreadable = deleteIfUnreadable;
        }

        @SuppressWarnings("unchecked")
        <E extends RealmObject> List<E> objectsOf(Class<E> clazz) {
            return new ArrayList<>((List<E>) (List<?>) list(clazz));
        }

        void add(RealmObject object) {
            object.realmStore = this;
            list(object.getClass()).add(object);
        }

        void remove(RealmObject object) {
            list(object.getClass()).removeIf(stored -> stored == object);
            object.realmStore = null;
        }

        void checkInTransaction() {
            if (!inTransaction) {
                throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
            }
        }

        private List<RealmObject> list(Class<?> clazz) {
            List<RealmObject> list = objects.get(clazz);
            if (list == null) {
                list = new ArrayList<>();
                objects.put(clazz, list);
            }
            return list;
        }

        private String currentFileState() {
            return file.exists() ? file.length() + "@" + file.lastModified() : "none";
        }

        void loadIfChanged() {
            if (!currentFileState().equals(fileState)) {
                load();
            }
        }

        /**
         * Replaces the objects with the file's (none when there is no file) and drops any open
         * transaction.
         */
        void load() {
            objects.clear();
            inTransaction = false;
            if (file.exists()) {
                try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                    JsonObject root = GSON.fromJson(reader, JsonObject.class);
                    for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                        Class<?> clazz = Class.forName(entry.getKey(), false, Realm.class.getClassLoader());
                        for (JsonElement element : entry.getValue().getAsJsonArray()) {
                            add((RealmObject) GSON.fromJson(element, clazz));
                        }
                    }
                } catch (IOException | ClassNotFoundException | RuntimeException e) {
                    if (!deleteIfUnreadable) {
                        // Realm throws RealmMigrationNeededException instead.
                        throw new IllegalStateException("Realm file " + file + " does not match the models.", e);
                    }
                    objects.clear();
                    file.delete();
                }
            }
            fileState = currentFileState();
        }

        void save() {
            JsonObject root = new JsonObject();
            for (Map.Entry<Class<?>, List<RealmObject>> entry : objects.entrySet()) {
                JsonArray array = new JsonArray();
                for (RealmObject object : entry.getValue()) {
                    array.add(GSON.toJsonTree(object));
                }
                root.add(entry.getKey().getName(), array);
            }
            file.getParentFile().mkdirs();
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
                GSON.toJson(root, writer);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot write " + file, e);
            }
            fileState = currentFileState();
        }
    }
}

package com.obvalin.model.offlinedatabase;

import io.realm.RealmObject;

/**
 * Status rows of a task kept offline; the app only ever clears them (statuses travel in
 * PendingActions).
 */
public class RealmTaskStatuses extends RealmObject {

    /**
     * This is the only stored field, and the class has no accessors for it.
     */
    private String taskId;
}

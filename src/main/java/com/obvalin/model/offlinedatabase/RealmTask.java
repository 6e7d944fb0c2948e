/*
 * Keeps a task as a Realm row whose only readable field is the stored task text. The other fields
 * are written alongside it through setters.
 */
package com.obvalin.model.offlinedatabase;

import io.realm.RealmObject;

/**
 * A task kept offline: its JSON, and whether it holds work the next sync must send.
 */
public class RealmTask extends RealmObject {

    private String taskId;
    private String task;
    private boolean isPending;
    /**
     * The date and the pickup-delivery relationship are kept beside the JSON, so they can be
     * stored without parsing it.
     */
    private String date;
    private String pickupDeliveryRelationship;

    public String getTask() {
        return task;
    }

    public void setTask(String task) {
        this.task = task;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void setPending(boolean pending) {
        this.isPending = pending;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setPickupDeliveryRelationship(String pickupDeliveryRelationship) {
        this.pickupDeliveryRelationship = pickupDeliveryRelationship;
    }
}

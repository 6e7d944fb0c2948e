package com.obvalin.appdata;

/**
 * Fixed values shared by the screens, views and the offline store.
 */
public class Constants {

    /**
     * State of a custom field's upload or save, as its view reports it.
     */
    public enum ActionEvent {
        NONE, LOADING, UPLOADING, SUCCESSFULLY_UPLOADED, SUCCESSFUL, UPDATING, FAILED;

        /**
         * True while a request for the field is still running.
         */
        public boolean isProcessing() {
            // NONE, SUCCESSFULLY_UPLOADED, SUCCESSFUL and FAILED are end states.
            return this == LOADING || this == UPLOADING || this == UPDATING;
        }
    }

    /**
     * Where a task sits in a chain of linked tasks.
     */
    public enum TASK_LINKING_STATUS {
        /**
         * Use the status number, not the ordinal, wherever the value leaves the app.
         */
        NONE(0), FIRST_TASK(1), LAST_TASK(2), ONLY_TASK(3);

        public final int status;

        TASK_LINKING_STATUS(int status) {
            this.status = status;
        }
    }

    /**
     * A task's kind, as the server's job_type number gives it.
     */
    public enum TaskType {
        /**
         * These values equal the ordinals, but convert through value so reordering cannot change
         * them.
         */
        PICKUP(0), DELIVERY(1), APPOINTMENT(2), TAXI(3);

        public final int value;

        TaskType(int value) {
            this.value = value;
        }
    }

    /**
     * A task's status, as the server's job_status number gives it.
     */
    public enum TaskStatus {
        /**
         * The numbers are not contiguous (5 and 6 are absent), so map by value, never by ordinal.
         */
        NONE(-1), ASSIGNED(0), STARTED(1), SUCCESSFUL(2), FAILED(3), ARRIVED(4), ACCEPTED(7), DECLINED(8), CANCELLED(9);

        public final int value;

        TaskStatus(int value) {
            this.value = value;
        }
    }

    /**
     * Kinds of files the app keeps, each in its own folder.
     */
    public enum FileType {
        AUDIO_FILE, IMAGE_FILE, DOCUMENT_FILE, DOWNLOAD_FILE
    }
}

package com.obvalin.listener;

/**
 * Callbacks of a RecordView while the user holds its RecordButton to record.
 */
public interface OnRecordListener {

    /**
     * The button was pressed: recording starts.
     */
    void onStart();

    /**
     * The finger slid left past the cancel threshold: the recording is dropped.
     */
    void onCancel();

    /**
     * The button was released after at least a second.
     *
     * @param recordTime the recording's length in milliseconds
     */
    void onFinish(long recordTime);

    /**
     * The button was released before a second had passed.
     */
    void onLessThanSecond();
}

package com.obvalin.plugin;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.listener.OnRecordListener;
import com.obvalin.utility.Utils;

/**
 * Shows the running time of a recording and a "slide to cancel" hint while its RecordButton is
 * held, times the recording and reports it to its OnRecordListener.
 */
public class RecordView extends LinearLayout {

    private final Chronometer chronometer;
    private final TextView tvSlideToCancel;
    private OnRecordListener onRecordListener;
    private long startTime;

    public RecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        chronometer = new Chronometer(context);
        tvSlideToCancel = new TextView(context);
        tvSlideToCancel.setText(R.string.slide_to_cancel);
        tvSlideToCancel.setPadding(Utils.dpToPx(context, 8), 0, 0, 0);
        addView(chronometer);
        addView(tvSlideToCancel);
        // Starts hidden. INVISIBLE, not GONE, keeps the row's space when idle.
        showRecording(false);
    }

    public void setOnRecordListener(OnRecordListener onRecordListener) {
        this.onRecordListener = onRecordListener;
    }

    /**
     * The button was pressed: starts the clock and the recording.
     */
    void onPressed() {
        startTime = SystemClock.elapsedRealtime();
        // Setting the base to the press time makes the clock start at zero.
        chronometer.setBase(startTime);
        chronometer.start();
        showRecording(true);
        if (onRecordListener != null)
            onRecordListener.onStart();
    }

    /**
     * The finger slid past the cancel threshold.
     */
    void onSlideCancelled() {
        showRecording(false);
        if (onRecordListener != null)
            onRecordListener.onCancel();
    }

    /**
     * The button was released: a recording under a second is reported as too short.
     */
    void onReleased() {
        // For example, a 999 ms hold is reported as too short, while 1000 ms finishes.
        long recordTime = SystemClock.elapsedRealtime() - startTime;
        showRecording(false);
        // The views are hidden even when no listener is set.
        if (onRecordListener == null)
            return;
        if (recordTime < 1000)
            onRecordListener.onLessThanSecond();
        else
            onRecordListener.onFinish(recordTime);
    }

    private void showRecording(boolean isRecording) {
        // The clock is only stopped here; onPressed starts it again.
        if (!isRecording)
            chronometer.stop();
        chronometer.setVisibility(isRecording ? View.VISIBLE : View.INVISIBLE);
        tvSlideToCancel.setVisibility(isRecording ? View.VISIBLE : View.INVISIBLE);
    }
}

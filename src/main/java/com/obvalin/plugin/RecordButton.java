package com.obvalin.plugin;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Button held to record: pressing starts the RecordView's recording, releasing finishes it, and
 * sliding the finger left past a third of the parent's width (200 px when the parent has no width
 * yet) cancels it.
 */
public class RecordButton extends AppCompatImageView {

    private static final float DEFAULT_CANCEL_DISTANCE = 200;
    private RecordView recordView;
    private float downX;
    private boolean isRecording;

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRecordView(RecordView recordView) {
        this.recordView = recordView;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a RecordView, the button behaves as a plain image view.
        if (recordView == null)
            return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // keeps a scrolling parent from taking the gesture while recording
                getParent().requestDisallowInterceptTouchEvent(true);
                // Raw screen x is used, so the slide distance does not depend on where the button
                // sits.
                downX = event.getRawX();
                isRecording = true;
                recordView.onPressed();
                break;
            case MotionEvent.ACTION_MOVE:
                // For example, a 900 px parent cancels once the finger is more than 300 px left of
                // where it went down. Moving right never cancels.
                if (isRecording && downX - event.getRawX() > getCancelDistance()) {
                    isRecording = false;
                    recordView.onSlideCancelled();
                }
                break;
            case MotionEvent.ACTION_UP:
                // After a slide cancel, the release reports nothing, so each press ends exactly
                // once.
                if (isRecording) {
                    isRecording = false;
                    recordView.onReleased();
                }
                break;
            // The system has taken the gesture, so it is treated as a slide cancel.
            case MotionEvent.ACTION_CANCEL:
                if (isRecording) {
                    isRecording = false;
                    recordView.onSlideCancelled();
                }
                break;
        }
        // Consuming ACTION_DOWN is what makes the later MOVE and UP events arrive here.
        return true;
    }

    private float getCancelDistance() {
        int parentWidth = ((View) getParent()).getWidth();
        return parentWidth > 0 ? parentWidth / 3f : DEFAULT_CANCEL_DISTANCE;
    }
}

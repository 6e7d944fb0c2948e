/*
 * Renders one audio custom field of a task as an inflated card that can record, upload, play and
 * delete a single clip, and keeps the field's stored value in step with those actions. The
 * constructor inflates and wires the views, and render binds a CustomField, parses its stored
 * value and picks either the player panel or the recorder panel. A finished recording is saved
 * under a per-field, per-job file name, checked for size, and then either sent through the REST
 * API or stored in the local database. The field's data ends up holding the server's value or the
 * local path. Playback, pause and seeking share one lazily created AudioPlayer, with a Handler
 * refreshing the seek bar and timer. Every user action first reports this field's index to the
 * CustomViewListener, which must also be the hosting Activity.
 */
package com.obvalin.customview;

import android.Manifest;
import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obvalin.R;
import com.obvalin.activities.EditTaskActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Codes;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.database.RealmOperations;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.listener.CustomViewListener;
import com.obvalin.listener.OnAudioListener;
import com.obvalin.listener.OnRecordListener;
import com.obvalin.model.AddAudioItem;
import com.obvalin.model.CustomField;
import com.obvalin.model.Task;
import com.obvalin.model.UniversalPojo;
import com.obvalin.plugin.AudioPlayer;
import com.obvalin.plugin.AudioRecorder;
import com.obvalin.plugin.RecordButton;
import com.obvalin.plugin.RecordView;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.MultipartParams;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/***
 * custom audio view is responsible for rendering custom audio cardview and
 * handling all necessary functions like audio recording, uploading and playing
 */
public class CustomFieldAudioView implements CustomField.Listener {

    /**
     * Log tag built from the class name, used by most log calls here.
     */
    private final String TAG = CustomFieldAudioView.class.getName();
    /**
     * The CustomViewListener cast to Activity; it serves as the context for inflation, dialogs,
     * permissions, API calls and runOnUiThread.
     */
    private final Activity mActivity;
    private RecordView mRecordView;
    private RelativeLayout rlAudioPlayer, rlAudioRecorder, rlAudioUploading;
    private RecordButton mRecordButton;
    private ImageView ivDeleteAudio;
    private ImageButton ibStartPlayer;
    /**
     * The field currently bound by render or reflect; its label forms the file name and the API
     * label, and its fleet_data and data hold the audio value.
     */
    private CustomField mCustomField;
    private Task mCurrentTask;
    private RelativeLayout llAudio;
    private LinearLayout llParentLayout;
    private AudioRecorder mAudioRecorder;
    private AudioPlayer mAudioPlayer;
    private Runnable mRunnable;
    private Handler handler;
    private SeekBar sbAudioProgress;
    private TextView tvAudioTimer, tvRequired, tvCustomFieldLabel;
    private Snackbar mSnackbar;
    /**
     * Number of automatic upload retries made so far for the current recording; reset to 0 on
     * success, on a local save, or when retrying stops.
     */
    private int uploadRetryCount = 0;
    private View view;
    /**
     * Playback position in milliseconds kept across a pause, so the next play resumes there; 0
     * means start from the beginning.
     */
    private int playerCurrentPosition = 0;
    /**
     * True when the hosting listener is an EditTaskActivity; passed to the task's required and
     * editable checks and used to hide the delete icon at init.
     */
    private boolean isEditTask = false;
    private CustomViewListener customViewListener;
    /**
     * Tracks the bound clip and its upload event for getStatus; it is recreated on every render.
     */
    private AddAudioItem addAudioItem;
    /**
     * Upper size limit in KB checked by isFileSizeValid; a file must be strictly smaller to be
     * uploaded.
     */
    private static final int AUDIO_SIZE = 4500;
    private boolean isPermissionCheck;

    /**
     * Throws ClassCastException if the listener is not an Activity. isEditTask must be set before
     * init, which reads it. init must run before setDefault, which touches the views, and
     * setDefault must run before setListener so the play button already carries a tag.
     */
    public CustomFieldAudioView(CustomViewListener customViewListener) {
        this.mActivity = (Activity) customViewListener;
        this.mCurrentTask = customViewListener.getCurrentTask();
        this.customViewListener = customViewListener;
        if (this.customViewListener instanceof EditTaskActivity) {
            this.isEditTask = true;
        }
        view = LayoutInflater.from(mActivity).inflate(R.layout.layout_custom_field_audio, null);
        init();
        setDefault();
        setListener();
    }

    /***
     * set listener for handling audio recording and playback events
     */
    private void setListener() {
        // Each record callback first tells the listener which custom field is active by its index
        // in the task's custom field list, then acts on the recorder.
        mRecordView.setOnRecordListener(new OnRecordListener() {
            @Override
            public void onStart() {
                // Starts recording to this field's file, then asks the listener to stop any
                // player, so recording and playback do not overlap.
                Log.e("RecordView", "onStart");
                //start audio recording
                customViewListener.setCustomFieldPosition(mCurrentTask.getFields().getCustom_field().indexOf(mCustomField));
                startRecording();
                customViewListener.stopPlayer();
            }

            @Override
            public void onCancel() {
                //On recording cancel
                Log.e("RecordView", "onCancel");
                //cancel audio recording
                customViewListener.setCustomFieldPosition(mCurrentTask.getFields().getCustom_field().indexOf(mCustomField));
                // A cancelled recording goes through stopRecording(false), which calls the
                // recorder's stopRecording with the same id rather than releasing it, and then the
                // recorder panel is shown again.
                stopRecording(false);
                showRecorder();
            }

            @Override
            public void onFinish(long recordTime) {
                //stop recording and upload audio to server
                customViewListener.setCustomFieldPosition(mCurrentTask.getFields().getCustom_field().indexOf(mCustomField));
                // recordTime is only formatted for the log; the saved file is what gets uploaded.
                String time = getHumanTimeText(recordTime);
                Log.e("RecordView", "onFinish");
                Log.e("RecordTime", time);
                // The player panel is shown before saving, so it stays visible even when
                // saveRecorder returns early for lack of permission or network.
                showPlayer();
                saveRecorder();
            }

            @Override
            public void onLessThanSecond() {
                //cancel audio record if audio recording time is less than 1 second
                customViewListener.setCustomFieldPosition(mCurrentTask.getFields().getCustom_field().indexOf(mCustomField));
                Log.e("RecordView", "onLessThanSecond");
                // A recording shorter than a second goes through stopRecording(true), which
                // releases the recorder instead of stopping it, and then the recorder panel is
                // shown again.
                stopRecording(true);
                showRecorder();
            }
        });

        // Delete asks for confirmation first; only the positive action switches back to the
        // recorder and runs deleteAudio, and the negative action does nothing.
        ivDeleteAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //set focus on the selected custom field position first.
                customViewListener.setCustomFieldPosition(mCurrentTask.getFields().getCustom_field().indexOf(mCustomField));
                //on clicking delete icon
                new OptionsDialog
                        .Builder(mActivity)
                        .message(R.string.delete_this_audio_text)
                        .listener(new OptionsDialog.Listener() {
                            @Override
                            public void performPositiveAction(int dialogId, Bundle payload) {
                                showRecorder();
                                deleteAudio();
                            }

                            @Override
                            public void performNegativeAction(int dialogId, Bundle payload) {

                            }
                        })
                        .build()
                        .show();
            }
        });

        // The button's tag holds the drawable it shows: ic_pause means audio is playing, so a
        // click pauses it; any other tag means a click plays. The cast on getTag does not fail
        // because setDefault already set the tag to ic_play.
        ibStartPlayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //set focus on the selected custom field position first.
                customViewListener.setCustomFieldPosition(mCurrentTask.getFields().getCustom_field().indexOf(mCustomField));
                //stop or restart media player
                if ((int) ibStartPlayer.getTag() == R.drawable.ic_pause) {
                    //on pause button pressed
                    stopAudioPlayer(false);
                } else {
                    //on play button pressed
                    customViewListener.stopPlayer();
                    // Other players are stopped through the listener first; startAudioPlayer then
                    // resumes from playerCurrentPosition, which is 0 after a full stop and the
                    // saved offset after a pause.
                    startAudioPlayer();
                }
            }
        });

    }

    /***
     * invoke when audio recording is completed
     * stop recording and upload recorded audio to server
     */
    private void saveRecorder() {
        // Permission and network are checked before stopping the recorder. Without permission the
        // recorder is left as it was; without network or cache it is released. Either way nothing
        // is uploaded.
        if (!checkPermission())
            return;
        // With no network or cache, the recorder is released through stopRecording(true) and
        // nothing is stored.
        if (!AppManager.getInstance().isNetworkOrCacheEnable(mActivity)) {
            stopRecording(true);
            return;
        }
        //stop recording first
        getAudioRecorder().stopRecording(getUniqueId());
        //stop external media player
        stopAudioPlayer(true);
        //upload audio to server
        uploadCustomFieldAudio(getAudioFilePath());

    }

    /***
     * get unique audio file name to avoid overwriting
     * @return unique job and custom field based audio file name
     */
    private String getUniqueId() {
        // Example: label "Voice" and job id 42 give "Voice_42". The same id names the recorder
        // output and the local .mp3, so a new recording for the same field and job reuses that
        // name.
        return mCustomField.getLabel() + "_" + mCurrentTask.getJob_id();
    }

    /***
     * start recording after checking recording permission
     */
    private void startRecording() {
        // When permission is missing, no recording starts and the record view's callbacks still
        // fire.
        if (!checkPermission())
            return;
        getAudioRecorder().startRecording(getUniqueId());
    }

    /***
     * stop recording
     * @param isTrim true to release the recorder instead of stopping the recording
     */
    private void stopRecording(boolean isTrim) {
        // Without permission the recorder is left as it is; the flag then chooses between stopping
        // with the file id and releasing the recorder.
        if (!checkPermission())
            return;
        if (!isTrim) {
            getAudioRecorder().stopRecording(getUniqueId());
        } else {
            getAudioRecorder().releaseMediaRecorder();
        }
    }

    /***
     * start and initialize external audio player
     */
    private void startAudioPlayer() {
        // Playback needs the same storage and audio permissions as recording.
        if (!checkPermission())
            return;
        Log.e(TAG, "Start Player");
        // Passes the resume offset, the field's fleet_data and the local file path to the player;
        // which source it plays is decided inside AudioPlayer. Natural completion resets the UI
        // and the position to 0.
        getAudioPlayer().startPlayAudio(playerCurrentPosition, mCustomField.getFleet_data(), getAudioFilePath()
                , new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        stopAudioPlayer(true);
                    }
                }, new OnAudioListener() {
                    @Override
                    public void onStartListener() {
                        // Player callbacks can arrive off the UI thread, so view changes are
                        // posted with runOnUiThread. While the player prepares, the loading
                        // indicator replaces the play button.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                rlAudioUploading.setVisibility(View.VISIBLE);
                                ibStartPlayer.setVisibility(View.GONE);
                            }
                        });
                    }

                    @Override
                    public void onMediaPlayerStarted() {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Sets both the icon and the tag, since the click handler reads
                                // the tag to decide between pause and play.
                                ibStartPlayer.setImageResource(R.drawable.ic_pause);
                                ibStartPlayer.setTag(R.drawable.ic_pause);
                                ibStartPlayer.setVisibility(View.VISIBLE);
                                rlAudioUploading.setVisibility(View.GONE);
                                // The progress updater starts only once playback has begun, so the
                                // seek bar maximum is taken from the player's real duration.
                                setAudioProgress();

                            }
                        });
                    }


                    @Override
                    public void onStatusListener(boolean playAfterComplete) {
                        // A false status means playback will not continue, so the UI and position
                        // are reset as on a full stop.
                        if (!playAfterComplete) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    stopAudioPlayer(true);
                                }
                            });
                        }
                    }
                });
    }

    /***
     * stops external audio player
     *
     * release media player object and ui also
     * set player again to the default state
     */
    public void stopAudioPlayer(boolean isFinishedYet) {
        // Always restores the idle UI: loading hidden, play icon and tag shown, progress updater
        // removed, player stopped. The flag then decides whether the position is cleared or kept.
        Log.e(TAG, "Stop Player");
        rlAudioUploading.setVisibility(View.GONE);
        ibStartPlayer.setVisibility(View.VISIBLE);
        //Change to play button
        ibStartPlayer.setImageResource(R.drawable.ic_play);
        ibStartPlayer.setTag(R.drawable.ic_play);
        // handler is null until the first playback has started, for example during setDefault.
        if (handler != null)
            handler.removeCallbacks(mRunnable);
        //stop external media player
        getAudioPlayer().stopPlay();
        if (isFinishedYet) {
            //set progress to zero
            sbAudioProgress.setProgress(0);
            //clear current played position of media player
            playerCurrentPosition = 0;
            //set timer to initial state
            tvAudioTimer.setText(R.string.initial_timer_state);
        } else {
            //pause media player state: remember the current position
            playerCurrentPosition = getAudioPlayer().getCurrentPosition();
            // Example: a pause at 65000 ms stores 65000 and shows "01:05".
            tvAudioTimer.setText(getHumanTimeText(playerCurrentPosition));
        }

    }

    /***
     * @return audio recording path of local sd card audio
     */
    private String getAudioFilePath() {
        // Local file path made from the audio directory and the unique id, so it depends on the
        // current label and job id at call time.
        return Utils.getDirectory(Constants.FileType.AUDIO_FILE) + File.separator + getUniqueId() + ".mp3";
    }

    /**
     * @return audio recorder object
     */
    private AudioRecorder getAudioRecorder() {
        // Created lazily and reused for every recording of this field.
        if (mAudioRecorder == null)
            mAudioRecorder = new AudioRecorder(mActivity);
        return mAudioRecorder;
    }

    /***
     * render external player ui and set all data to its layout elements
     * render audio
     */

    public View render(CustomField customField) {
        // The field registers this object as its listener, so the field can query getStatus and
        // call reflect later.
        mCustomField = customField;
        mCustomField.setListener(this);
        ArrayList<String> audioArray;
        // Utils.assign's result for fleet_data and data is parsed as a JSON string list. Text that
        // is not a JSON list makes Gson throw, and the catch wraps the raw text as a one-item
        // list, so a bare URL or path still counts as one clip.
        String audios = Utils.assign(customField.getFleet_data(), customField.getData());
        tvRequired.setVisibility(mCurrentTask.isShowRequired(customField, isEditTask) ? View.VISIBLE : View.GONE);
        tvCustomFieldLabel.setText(customField.getLabelName(mActivity));
        tvRequired.setText(Restring.getString(mActivity, R.string.required));
        try {
            audioArray = new Gson().fromJson(audios, new TypeToken<ArrayList<String>>() {
            }.getType());
        } catch (Exception e) {
            audioArray = new ArrayList<>();
            audioArray.add(audios);
        }
        addAudioItem = new AddAudioItem();
        // Only the first entry is kept; both fleet_data and data are set to it, so later reads of
        // either see the same single value. A null or empty list clears fleet_data and shows the
        // recorder.
        if (audioArray != null && !audioArray.isEmpty()) {
            addAudioItem.setAudio(audioArray.get(0));
            addAudioItem.setEvent(Constants.ActionEvent.NONE);
            customField.setFleet_data(addAudioItem.getAudio());
            customField.setData(addAudioItem.getAudio());
            showPlayer();
        } else {
            customField.setFleet_data("");
            showRecorder();
        }
        //check if field is editable

        if (mCurrentTask.isEditable(customField, isEditTask)) {
            llAudio.setVisibility(View.VISIBLE);
            // Editable: the container shows, and the delete icon shows only when there is a clip
            // to delete.
            if (rlAudioPlayer.getVisibility() == View.VISIBLE)
                ivDeleteAudio.setVisibility(View.VISIBLE);
        } else {
            // Not editable with a clip: the player stays for listening, but the delete icon is
            // made INVISIBLE, which keeps its space. Not editable without a clip: the whole audio
            // area is hidden.
            if (rlAudioPlayer.getVisibility() == View.VISIBLE) {
                ivDeleteAudio.setVisibility(View.INVISIBLE);
            } else {
                llAudio.setVisibility(View.GONE);
            }
        }

        if (llAudio.getVisibility() == View.GONE) {
            // When the audio area is gone, 16dp of bottom padding is added to the parent layout.
            llParentLayout.setPadding(0, 0, 0, Utils.dpToPx(mActivity, 16));
        }
        return view;
    }

    @Override
    public Constants.ActionEvent getStatus() {
        if (addAudioItem != null) {

            return addAudioItem.getEvent();
        }
        return Constants.ActionEvent.NONE;
    }

    @Override
    public void reflect(CustomField customField) {
        this.mCustomField = customField;
    }

    /**
     * show external audio player and hides recorder layout
     */
    private void showPlayer() {
        // Posted to the UI thread because it is also called from record callbacks and network
        // failure callbacks.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rlAudioPlayer.setVisibility(View.VISIBLE);
                rlAudioRecorder.setVisibility(View.GONE);
            }
        });
    }

    /**
     * show external audio recorder and hides player layout
     */
    private void showRecorder() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rlAudioPlayer.setVisibility(View.GONE);
                rlAudioRecorder.setVisibility(View.VISIBLE);
            }
        });
    }

    /***
     * init all views
     */
    private void init() {

        // Every view is looked up in the inflated layout; later methods use these references
        // without null checks, so the layout must contain all of these ids.
        mRecordView = view.findViewById(R.id.record_view);
        rlAudioPlayer = view.findViewById(R.id.rlAudioPlayer);
        rlAudioRecorder = view.findViewById(R.id.rlAudioRecorder);
        mRecordButton = view.findViewById(R.id.recordBtn);
        ivDeleteAudio = view.findViewById(R.id.ivDeleteAudio);
        ibStartPlayer = view.findViewById(R.id.ibStartPlayer);
        sbAudioProgress = view.findViewById(R.id.sbAudioProgress);
        tvAudioTimer = view.findViewById(R.id.tvAudioTimer);
        tvRequired = view.findViewById(R.id.tvRequired);
        rlAudioUploading = view.findViewById(R.id.rlAudioUpload);
        tvCustomFieldLabel = view.findViewById(R.id.tvCustomFieldLabel);
        llAudio = view.findViewById(R.id.llAudio);
        llParentLayout = view.findViewById(R.id.llParentLayout);
        //attach the record button to the record view
        mRecordButton.setRecordView(mRecordView);
        //hide delete icon while editing a task
        if (isEditTask) ivDeleteAudio.setVisibility(View.INVISIBLE);
    }

    /***
     * set default properties of all views
     */
    private void setDefault() {
        // A full stop sets the play icon and its tag, zeroes the seek bar and timer, and creates
        // the AudioPlayer through getAudioPlayer.
        stopAudioPlayer(true);
        Utils.setVisibility(View.GONE, rlAudioUploading);
        Utils.setVisibility(View.VISIBLE, ibStartPlayer);
    }

    /***
     * delete audio from server
     */
    private void deleteAudio() {
        // Without network or cache this returns before touching the field.
        if (!AppManager.getInstance().isNetworkOrCacheEnable(mActivity))
            return;
        AppManager.getInstance().logFirebaseEvent("delete_custom_field_audio");
        // The current value is captured before it is cleared, because it is still needed to name
        // the audio in the database record or the API call, and to restore the field if the server
        // refuses.
        final String audio = Utils.assign(mCustomField.getFleet_data());
        // The field is cleared and playback is reset before the outcome is known, so the required
        // marker is recomputed against the empty value.
        updateCustomField("");
        stopAudioPlayer(true);
        //Hide Audio recorder layout if required
        tvRequired.setVisibility(mCurrentTask.isShowRequired(mCustomField, isEditTask) ? View.VISIBLE : View.GONE);
        //Delete from SDCARD
        Utils.deleteFile(new File(getAudioFilePath()));
        // In caching mode the deletion is only stored locally, and the removed value is passed as
        // both audio arguments. Otherwise the API is called with status "delete".
        if (AppManager.getInstance().isCachingRequired(mActivity)) {
            com.obvalin.utility.Log.e(TAG, "Delete" + audio + " " + mCustomField.getLabel() + " " + mCurrentTask.getJob_id());

            //record the deletion in the local database
            RealmOperations.deleteAudio(mActivity, audio,
                    Utils.assign(mCustomField.getLabel()),
                    "delete",
                    Utils.assign(mCurrentTask.getJob_id()), audio);
            RealmOperations.updateRealmDatabase(mActivity, mCurrentTask);
        } else {
            MultipartParams params = new MultipartParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(mActivity))
                    .add("custom_field_label", mCustomField.getLabel())
                    .add("job_id", mCurrentTask.getJob_id())
                    .add("status", "delete")
                    .add("data", audio)
                    .build();
            //Hit API to delete audio
            RestClient.getApiInterface(mActivity).updateCustomFields(Dependencies.getStringLocale(mActivity), params.getMap()).enqueue(new ResponseResolver<CommonResponse>(mActivity, false, true) {
                @Override
                public void success(CommonResponse commonResponse) {
                    // After a server-side delete, the task is updated in the local database
                    // through updateTaskIfExist.
                    RealmOperations.updateTaskIfExist(mActivity, mCurrentTask);
                }

                @Override
                public void failure(APIError error) {
                    // If this status code still calls for caching, the deletion is stored locally
                    // just as in caching mode, and the field stays empty.
                    if (AppManager.getInstance().isCachingRequired(mActivity, error.getStatusCode())) {
                        //record the deletion in the local database

                        updateCustomField("");
                        RealmOperations.updateRealmDatabase(mActivity, mCurrentTask);
                        Log.e(TAG, "Delete" + audio + " " + mCustomField.getLabel() + " " + mCurrentTask.getJob_id());
                        RealmOperations.deleteAudio(mActivity, audio,
                                Utils.assign(mCustomField.getLabel()),
                                "delete",
                                Utils.assign(mCurrentTask.getJob_id()), audio);
                    } else {
                        //update ui
                        updateCustomField(audio);
                        tvRequired.setVisibility(mCurrentTask.isShowRequired(mCustomField, isEditTask) ? View.VISIBLE : View.GONE);
                        //Show audio player view again
                        showPlayer();
                        UniversalPojo errorResponse = error.toResponseModel(UniversalPojo.class);
                        if (errorResponse != null && mActivity != null && errorResponse.isJobRemoved()) {
                            customViewListener.onTaskDeleted(error.getMessage());
                        }
                    }
                }
            });
        }
    }

    /**
     * update server data to object and update currently used fleet data
     *
     * @param audioUrl data to be updated
     */
    private void updateCustomField(String audioUrl) {
        // Writes fleet_data and data together, so render and the player read the same value.
        mCustomField.setFleet_data(audioUrl);
        mCustomField.setData(audioUrl);
    }

    /***
     * format time according to duration
     * @param milliSeconds audio play time
     * @return time in mm:ss format
     */
    private String getHumanTimeText(long milliSeconds) {
        // Minutes, then the leftover seconds. Example: 125000 ms gives 2 minutes and 125 - 120 = 5
        // seconds, shown as "02:05". At 100 minutes or more the minute part grows past two digits.
        return String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(milliSeconds),
                TimeUnit.MILLISECONDS.toSeconds(milliSeconds) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliSeconds)));
    }


    /***
     * upload custom audio to server
     *
     * @param audioPath local sd card audio path
     */
    private void uploadCustomFieldAudio(final String audioPath) {
        // Each retry calls this method again with the same path, so the size check and the
        // uploading UI run again on every attempt.
        final File file = new File(audioPath);
        Log.e(TAG, "File Size :: " + Utils.getFileSizeinKB(file));
        //don't upload on server if the file size is large
        if (!isFileSizeValid(file)) {
            // A file that is too large is neither uploaded nor stored locally; only a snackbar is
            // shown, while the player panel stays visible.
            startSnackbar();
            return;
        }
        //disable delete audio btn
        ivDeleteAudio.setEnabled(false);
        AppManager.getInstance().logFirebaseEvent("add_custom_field_audio");
        //start loading dots and hide player btn
        rlAudioUploading.setVisibility(View.VISIBLE);
        ibStartPlayer.setVisibility(View.GONE);
        tvRequired.setVisibility(mCurrentTask.isShowRequired(mCustomField, isEditTask) ? View.VISIBLE : View.GONE);
        //set event status as in uploading state
        addAudioItem.setEvent(Constants.ActionEvent.UPLOADING);
        //hit api to upload audio to server
        if (AppManager.getInstance().isCachingRequired(mActivity)) {
            mCustomField.setNeedsUpdate(false);
            addAudioItem.setEvent(Constants.ActionEvent.SUCCESSFULLY_UPLOADED);
            Log.e(TAG, "Insert" + audioPath + " " + mCustomField.getLabel() + " " + mCurrentTask.getJob_id());
            uploadRetryCount = 0;
            updateCustomField(audioPath);
            RealmOperations.updateRealmDatabase(mActivity, mCurrentTask);
            RealmOperations.insertAudio(mActivity, mCustomField.getLabel(), "audio_added", mCurrentTask.getJob_id(), audioPath,
                    audioPath);
            rlAudioUploading.setVisibility(View.GONE);
            ibStartPlayer.setVisibility(View.VISIBLE);
            ivDeleteAudio.setEnabled(true);
            tvRequired.setVisibility(mCurrentTask.isShowRequired(mCustomField, isEditTask) ? View.VISIBLE : View.GONE);
        } else {
            MultipartParams params = new MultipartParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(mActivity))
                    .add("custom_field_label", mCustomField.getLabel())
                    .add("job_id", mCurrentTask.getJob_id())
                    .addFile("custom_audio", file)
                    .build();
            // On success the value returned by the server replaces the local path in the field and
            // in addAudioItem.
            RestClient.getApiInterface(mActivity).updateCustomFields(Dependencies.getStringLocale(mActivity), params.getMap()).enqueue(new ResponseResolver<CommonResponse>(mActivity, false, false) {
                @Override
                public void success(CommonResponse commonResponse) {
                    uploadRetryCount = 0;
                    updateCustomField(commonResponse.getData());
                    AppManager.getInstance().logFirebaseEvent("audio_successfully_uploaded");
                    //stop loading dots and show player btn
                    rlAudioUploading.setVisibility(View.GONE);
                    ibStartPlayer.setVisibility(View.VISIBLE);
                    //update current fleet audio path
                    addAudioItem.setAudio(commonResponse.getData());
                    //set event status as successfully uploading state
                    addAudioItem.setEvent(Constants.ActionEvent.SUCCESSFULLY_UPLOADED);
                    ivDeleteAudio.setEnabled(true);
                    RealmOperations.updateTaskIfExist(mActivity, mCurrentTask);
                    //Hide audio recorder layout if required
                    tvRequired.setVisibility(mCurrentTask.isShowRequired(mCustomField, isEditTask) ? View.VISIBLE : View.GONE);
                }

                @Override
                public void failure(APIError error) {
                    // When this status code calls for caching, the file is stored locally as in
                    // caching mode and the field keeps the local path.
                    if (AppManager.getInstance().isCachingRequired(mActivity, error.getStatusCode())) {
                        RealmOperations.updateRealmDatabase(mActivity, mCurrentTask);
                        Log.e(TAG, "Insert" + audioPath + " " + mCustomField.getLabel() + " " + mCurrentTask.getJob_id());
                        RealmOperations.insertAudio(mActivity, mCustomField.getLabel(), "audio_added", mCurrentTask.getJob_id(), audioPath,
                                audioPath);
                        rlAudioUploading.setVisibility(View.GONE);
                        updateCustomField(audioPath);
                        ibStartPlayer.setVisibility(View.VISIBLE);
                        //set event status as successfully uploading state
                        addAudioItem.setEvent(Constants.ActionEvent.SUCCESSFULLY_UPLOADED);
                        ivDeleteAudio.setEnabled(true);
                    } else {
                        //retry the upload up to 5 times on these status codes
                        if (uploadRetryCount < 5 && (error.getStatusCode() == Codes.Request.UNEXPECTED_END_OF_STREAM || error.getStatusCode() == Codes.StatusCode.REQUEST_ERROR.getStatusCode())) {
                            AppManager.getInstance().logFirebaseEvent("audio_upload_failed");
                            uploadRetryCount++;
                            uploadCustomFieldAudio(audioPath);
                            return;
                        }
                        // When retrying stops, the count is reset so the next recording gets its
                        // own five retries, and the UI is restored with an error snackbar.
                        uploadRetryCount = 0;
                        rlAudioUploading.setVisibility(View.GONE);
                        ibStartPlayer.setVisibility(View.VISIBLE);
                        ivDeleteAudio.setEnabled(true);
                        Utils.snackBar(mActivity, Restring.getString(mActivity, R.string.failed_to_upload), Codes.SnackBarType.ERROR);
                    }

                    tvRequired.setVisibility(mCurrentTask.isShowRequired(mCustomField, isEditTask) ? View.VISIBLE : View.GONE);
                    // Runs after both branches that do not retry; a response marking the job as
                    // removed is passed to the listener.
                    UniversalPojo errorResponse = error.toResponseModel(UniversalPojo.class);
                    if (errorResponse != null && mActivity != null && errorResponse.isJobRemoved()) {
                        customViewListener.onTaskDeleted(error.getMessage());
                    }
                }
            });
        }

    }

    /**
     * show snack bar if audio size is too large
     */

    private void startSnackbar() {
        // The snackbar is anchored to this card's view, and setDuration(2000) replaces the
        // LENGTH_SHORT value passed to make.
        mSnackbar = Snackbar
                        .make(view, Restring.getString(mActivity, R.string.file_size_is_too_large), Snackbar.LENGTH_SHORT)
                        .setDuration(2000);
        View snackBarView = mSnackbar.getView();
        TextView tv = snackBarView.findViewById(R.id.snackbar_text);
        tv.setMaxLines(3);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        // setTextAlignment exists only from API 17, so older devices rely on the gravity set
        // above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }
        tv.setTextAppearance(mActivity, R.style.CustomTextAppearance_Light);
        tv.setTextColor(ContextCompat.getColor(mActivity, R.color.white));
        snackBarView.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.snackbar_bg_color_error));
        mSnackbar.show();
    }

    /**
     * stop showing snack bar
     */
    private void stopSnackbar() {
        // Dismisses the last snackbar shown by startSnackbar, if any.
        if (mSnackbar != null)
            mSnackbar.dismiss();
    }

    /**
     * @param file audio file
     * @return true if audio size is less than 4500 KB else false
     */
    private boolean isFileSizeValid(File file) {
        // Strict comparison: a size of 4499 KB passes and 4500 KB is rejected.
        long size = Utils.getFileSizeinKB(file);
        return size < AUDIO_SIZE;
    }


    /**
     * Return true if audio permission granted
     */
    private boolean checkPermission() {
        // Storage and audio permissions are checked together under one request code.
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
        // A false result blocks recording, playback and saving.
        return AppManager.getInstance().askUserToGrantPermission(mActivity, permissions, null, Codes.Permission.READ_AUDIO_FILE);
    }

    /**
     * update seekbar progress of media player
     */
    private void setAudioProgress() {
        Log.e(TAG, "Duration :: " + getAudioPlayer().getDuration());
        // The seek bar uses the player's own position units, so getCurrentPosition maps straight
        // onto progress and setCurrentPosition maps straight back.
        sbAudioProgress.setMax(getAudioPlayer().getDuration());
        // Any earlier updater is removed before a new Handler is made, so two loops never update
        // the same seek bar.
        if (handler != null && mRunnable != null)
            handler.removeCallbacks(mRunnable);
        handler = new Handler();
        mRunnable = new Runnable() {
            @Override
            public void run() {
                sbAudioProgress.setProgress(getAudioPlayer().getCurrentPosition());
                tvAudioTimer.setText(getHumanTimeText(getAudioPlayer().getCurrentPosition()));
                // The updater reposts itself every 200 ms until removeCallbacks in
                // stopAudioPlayer.
                handler.postDelayed(mRunnable, 200);
            }
        };
        // The first update runs at once; each run then posts the next.
        handler.postDelayed(mRunnable, 0);
        sbAudioProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek the player; the updater's own setProgress calls report
                // fromUser as false, so they do not cause a seek.
                if (fromUser)
                    getAudioPlayer().setCurrentPosition(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * @return audio player object
     */
    public AudioPlayer getAudioPlayer() {
        // Created lazily and reset once when created; setDefault's call makes sure it exists from
        // construction on.
        if (mAudioPlayer == null) {
            mAudioPlayer = new AudioPlayer(mActivity);
            mAudioPlayer.reset();
        }
        return mAudioPlayer;
    }

    @Override
    public Object getView() {
        return this;
    }

}

package com.obvalin.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * A task assigned to the agent, as the server sends it. It parcels, stores and prints itself as
 * its JSON.
 */
public class Task implements Parcelable {

    private static final String SERVER_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Gson maps these snake_case names to the server's keys. The same JSON is also parcelled and
     * printed, so a rename changes all three.
     */
    private String job_id;
    private int job_type;
    private int job_status;
    private String customer_username;
    private String job_address;
    private String job_time;
    private String pickup_delivery_relationship;
    private boolean is_routed;
    private Fields fields;
    private ArrayList<TaskHistory> task_history;
    private boolean has_images_caption;
    private boolean editable;
    private int linked_line_status;

    public String getJob_id() {
        return job_id;
    }

    public int getJob_status() {
        return job_status;
    }

    public void setJob_status(int job_status) {
        this.job_status = job_status;
    }

    public String getCustomer_username() {
        return customer_username;
    }

    public String getJob_address() {
        return job_address;
    }

    public String getPickupDeliveryRelationship() {
        return pickup_delivery_relationship;
    }

    public boolean isRoutedTask() {
        return is_routed;
    }

    public Fields getFields() {
        return fields;
    }

    public ArrayList<TaskHistory> getTask_history() {
        return task_history;
    }

    public boolean hasImagesCaption() {
        return has_images_caption;
    }

    /**
     * Whether the task's fields may still be changed from the edit screen.
     */
    public boolean isEditable() {
        return editable;
    }

    public void setLinkedLineStatus(int linkedLineStatus) {
        this.linked_line_status = linkedLineStatus;
    }

    /**
     * A task is completed once it has ended, whether successful, failed, declined or cancelled.
     */
    public boolean isCompleted() {
        // Any other status, including one the enum does not know, counts as not completed.
        return job_status == Constants.TaskStatus.SUCCESSFUL.value || job_status == Constants.TaskStatus.FAILED.value
                || job_status == Constants.TaskStatus.DECLINED.value || job_status == Constants.TaskStatus.CANCELLED.value;
    }

    /**
     * Null when job_type matches no TaskType, so callers must handle null.
     */
    public Constants.TaskType getTaskType() {
        for (Constants.TaskType taskType : Constants.TaskType.values()) {
            if (taskType.value == job_type) {
                return taskType;
            }
        }
        return null;
    }

    public boolean hasNotes() {
        return task_history != null && !task_history.isEmpty();
    }

    public boolean hasCustomFields() {
        return fields != null && fields.getCustom_field() != null && !fields.getCustom_field().isEmpty();
    }

    /**
     * The agent may change a field the server lets the app write (app_side 1 or 3, not read only):
     * on the task screen while the task is not completed, on the edit screen when the task is
     * editable.
     */
    public boolean isEditable(CustomField customField, boolean isEditTask) {
        // A field with app_side 2, or any read-only field, is never writable, whatever the task
        // state.
        boolean agentWritable = (customField.getApp_side() == 1 || customField.getApp_side() == 3) && !customField.isReadOnly();
        // On the edit screen only the server's editable flag decides. Elsewhere only completion
        // does.
        return agentWritable && (isEditTask ? editable : !isCompleted());
    }

    /**
     * The "required" marker shows on a mandatory field the agent can still fill and has not.
     */
    public boolean isShowRequired(CustomField customField, boolean isEditTask) {
        // No marker shows on a filled mandatory field, or on one the agent cannot write.
        return customField.isMandatory() && isEditable(customField, isEditTask) && !customField.hasValue();
    }

    /**
     * The task time in the fleet's date and time format; the server's text when it does not parse.
     */
    public String getTimeOfTaskForSorting(Context context) {
        // A null time gives "", never null.
        if (job_time == null) {
            return "";
        }
        try {
            // New formatters are made on each call because SimpleDateFormat is not thread safe.
            // Locale.ENGLISH keeps both parsing and output independent of the device language.
            return new SimpleDateFormat(Dependencies.getDateAndTimeFormat(context), Locale.ENGLISH)
                    .format(new SimpleDateFormat(SERVER_TIME_FORMAT, Locale.ENGLISH).parse(job_time));
        } catch (ParseException e) {
            // Text that does not parse is returned exactly as the server sent it.
            return job_time;
        }
    }

    /**
     * The day of the task, "yyyy-MM-dd".
     */
    public String getDateAsString() {
        // Keeps the date part of the server's "yyyy-MM-dd HH:mm:ss" text. Text shorter than 10
        // characters is returned whole, and null stays null.
        return job_time != null && job_time.length() >= 10 ? job_time.substring(0, 10) : job_time;
    }

    @Override
    public String toString() {
        // The JSON holds every non-transient field, linked_line_status included.
        return new Gson().toJson(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // CREATOR parses this string back with Gson.
        dest.writeString(toString());
    }

    public static final Creator<Task> CREATOR = new JsonCreator<>(Task.class);
}

/*
 * Stores tasks, queued status changes, table cells and media rows in a local Realm database, and
 * later sends them to the server in a two-phase sync. Each method opens the database through
 * getRealmInstance and does its reads and writes inside explicit transactions. Tasks are kept as
 * JSON strings and parsed back with Gson. syncPendingTask posts one offline-data request per
 * pending task. Once every one of those requests has answered, it hands over to sendCustomField,
 * which uploads or deletes each stored media row; when that phase ends, refreshTasksFragment
 * reports back to the calling screen. Both phases share the static progress dialog, the total
 * request count and the failure flag.
 */
package com.obvalin.database;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obvalin.HomeActivity;
import com.obvalin.R;
import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.activities.TaxiActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Codes;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.dialog.DataSyncingDialog;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.CustomField;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.Task;
import com.obvalin.model.TaskHistory;
import com.obvalin.model.UniversalPojo;
import com.obvalin.model.offlinedatabase.PendingActions;
import com.obvalin.model.offlinedatabase.RealmCustomFields;
import com.obvalin.model.offlinedatabase.RealmTask;
import com.obvalin.model.offlinedatabase.RealmTaskStatuses;
import com.obvalin.model.subtask.RealmSubTasks;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.MultipartParams;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static, so the three static fields below are shared by every sync started
 * anywhere in the process.
 */
public class RealmOperations {

    /**
     * Progress dialog shared by both sync phases. showSyncDialog replaces it, and every progress
     * update and the final dismissal read this one field, so a new sync's dialog takes over from
     * any earlier one.
     */
    private static DataSyncingDialog dataSyncingDialog;
    /**
     * Number of server requests one sync will make: stored media rows plus pending tasks.
     * syncPendingTask sets it through getTotalHitCount before any request is sent, and it is the
     * denominator of every progress percentage in both phases.
     */
    private static int totalHitCounts;
    /**
     * Outcome flag of the last sync. syncPendingTask resets it to false when a sync starts.
     * refreshTasksFragment sets it, for HomeActivity only, to whether any task row is still marked
     * pending.
     */
    public static boolean syncingFail;

    private static String getTag() {
        return RealmOperations.class.getSimpleName();
    }

    /**
     * The configuration deletes the whole database file instead of migrating when the stored
     * schema no longer matches the model classes, so a schema change drops every offline row.
     * Realm.init runs on each call, so callers need no separate initialisation. Each call returns
     * an instance from Realm.getInstance for that configuration.
     */
    public static Realm getRealmInstance(Context context) {
        Realm.init(context);
        RealmConfiguration config = new RealmConfiguration.Builder()
                .deleteRealmIfMigrationNeeded()
                .build();
        return Realm.getInstance(config);
    }

    /**
     * Saves a task edited on the device and marks it pending, so the next syncPendingTask sends
     * it. If a row with the task's job id exists, its JSON is overwritten with the task's toString
     * output and its pending flag is set. Otherwise insertTaskInDb creates a new row, also flagged
     * pending.
     */
    public static void updateRealmDatabase(Context context, Task task) {
        Realm realm = RealmOperations.getRealmInstance(context);

        // Rows are keyed by taskId, which holds the job id. findFirst returns null when no row
        // matches, and that null selects the insert branch.
        RealmTask realmTask = realm.where(RealmTask.class).equalTo("taskId", task.getJob_id()).findFirst();
        Log.i("Task","=="+task.toString());
        if (realmTask != null) {
            realm.beginTransaction();
            // The stored string is later parsed as JSON by getTaskViaId, getRelatedTask and
            // getPendingTasks, so toString must produce the task's JSON form.
            realmTask.setTask(task.toString());
            realmTask.setPending(true);
            realm.commitTransaction();
        } else {
            insertTaskInDb(context, task);
        }

    }

    /**
     * Refreshes the stored copy of a task only if a row for its job id already exists. Unlike
     * updateRealmDatabase, it never inserts a row and leaves the pending flag as it was. A null
     * task returns at once with nothing written.
     */
    public static void updateTaskIfExist(Context context, Task task) {
        if (task == null) {
            return;
        }
        Realm realm = RealmOperations.getRealmInstance(context);
        RealmTask realmTask = realm.where(RealmTask.class).equalTo("taskId", task.getJob_id()).findFirst();
        if (realmTask != null) {
            realm.beginTransaction();
            realmTask.setTask(task.toString());
            realm.commitTransaction();
        }
    }

    /**
     * Looks up the row by job id and parses its JSON with Gson into a Task. Returns null when no
     * row has that id.
     */
    public static Task getTaskViaId(Context context, String id) {
        Realm realm = getRealmInstance(context);
        RealmTask realmTask = realm.where(RealmTask.class).equalTo("taskId", id).findFirst();
        if (realmTask == null) {
            return null;
        }
        return new Gson().fromJson(realmTask.getTask(), Task.class);
    }

    /**
     * Builds the list of tasks linked to senderTask from every stored row. It parses all rows into
     * Task objects and keeps the uncompleted ones in the sender's group through getParentTaskList.
     * getLinkTaskStatus then orders them and sets their line labels. Returns null when the store
     * holds no tasks. If any step throws, the exception is printed and tasks is returned as it
     * stood at that point, which is null if parsing failed.
     */
    public static ArrayList<Task> getRelatedTask(Context context, Task senderTask) {
        Realm realm = getRealmInstance(context);
        FleetInfo fleetInfo = AppManager.getInstance().getFleetInfo();
        RealmResults<RealmTask> realmTasks = realm.where(RealmTask.class).findAll();

        if (realmTasks == null || realmTasks.size() == 0) {
            return null;
        }
        ArrayList<Task> tasks = null;
        try {
            // Each row's JSON object goes into one array, so Gson can parse the whole set in a
            // single call into ArrayList<Task> through the TypeToken.
            JSONObject jsonObject = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            for (RealmTask realmTask : realmTasks) {
                jsonArray.put(new JSONObject(realmTask.getTask()));
                android.util.Log.i("realm task","=="+realmTask.getTask());
            }
            jsonObject.put("data", jsonArray);
            tasks = new Gson().fromJson(jsonObject.getJSONArray("data").toString(), new TypeToken<ArrayList<Task>>() {
            }.getType());
            // The fleet settings read at the top of the method are applied only after the group is
            // chosen, so completed tasks are already gone before getLinkTaskStatus checks the
            // active-task setting.
            tasks = getParentTaskList(tasks, senderTask);
            tasks = getLinkTaskStatus(context, fleetInfo, tasks);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return tasks;
    }

    /**
     * Picks the uncompleted tasks in the same group as senderTask. For a routed sender, that is
     * every uncompleted routed task. Otherwise it is every uncompleted task whose pickup-delivery
     * relationship equals the sender's, ignoring case. The sender's own stored copy is included
     * when it matches. A null or empty list gives an empty new list.
     */
    private static ArrayList<Task> getParentTaskList(ArrayList<Task> tasks, Task senderTask) {
        ArrayList<Task> parentTasks = new ArrayList<>();
        if (tasks == null || tasks.isEmpty()) {
            return parentTasks;
        }

        // Routed tasks are grouped by the routed flag alone, so a routed sender ignores
        // relationship values entirely.
        if (senderTask.isRoutedTask()) {
            for (Task task : tasks) {
                if (task.isRoutedTask() && !task.isCompleted()) {
                    parentTasks.add(task);
                }
            }
        } else {
            // The sender's relationship must not be null, since equalsIgnoreCase is called on it.
            // A task whose relationship is null simply fails to match.
            String pickupDeliveryRelationship = senderTask.getPickupDeliveryRelationship();
            for (Task task : tasks) {
                if (pickupDeliveryRelationship.equalsIgnoreCase(task.getPickupDeliveryRelationship())) {
                    if (!task.isCompleted()) {
                        parentTasks.add(task);
                    }
                }
            }

        }
        return parentTasks;
    }

    /**
     * Orders tasks into groups and sets each task's linked-line status. If the fleet has the
     * active-task setting on, completed tasks are dropped first. Routed tasks form one group
     * placed first. The remaining tasks are grouped by pickup-delivery relationship, in the order
     * each group is first met, and each group is time-sorted when the fleet uses sequential tasks.
     * The input list is emptied along the way and a new list is returned. A null or empty input is
     * returned unchanged.
     */
    private static ArrayList<Task> getLinkTaskStatus(Context context, FleetInfo fleetInfo, ArrayList<Task> listAll) {

        if (listAll != null && !listAll.isEmpty()) {

            // fleetInfo can be null, and then neither the completed-task filter nor the time sort
            // runs.
            if (fleetInfo != null && fleetInfo.isActiveTask()) {
                // ignore completed job if active task is true
                ArrayList<Task> ignorableTasks = new ArrayList<>();
                for (Task task : listAll) {
                    if (task.isCompleted()) {
                        ignorableTasks.add(task);
                    }
                }
                if (!ignorableTasks.isEmpty()) {
                    listAll.removeAll(ignorableTasks);
                }
            }

            // routeTasks, superList and finalList collect the routed group, all groups in display
            // order, and the flattened result.
            ArrayList<Task> routeTasks = new ArrayList<>();
            ArrayList<List<Task>> superList = new ArrayList<>();
            ArrayList<Task> finalList = new ArrayList<>();

            for (Task job : listAll) {
                if (job.isRoutedTask()) {
                    routeTasks.add(job);
                }
            }

            if (!routeTasks.isEmpty()) {
                listAll.removeAll(routeTasks);
            }

            // Each pass takes the first remaining task's relationship, collects every task with
            // that value (case ignored), and removes that group. The first task always matches
            // itself, so each pass removes at least one task and the loop ends. Example:
            // relationships A, B, a, B give the groups [A, a] and [B, B].
            while (!listAll.isEmpty()) {
                String pickupDeliveryRelationship = listAll.get(0).getPickupDeliveryRelationship();
                List<Task> tasks = new ArrayList<>();
                for (Task job : listAll) {
                    if (job.getPickupDeliveryRelationship().equalsIgnoreCase(pickupDeliveryRelationship)) {
                        tasks.add(job);
                    }
                }
                if (!tasks.isEmpty()) {
                    superList.add(tasks);
                    listAll.removeAll(tasks);
                }
            }

            // Sorting replaces each group with a new list, so group order stays as first met, and
            // only the order inside each group changes.
            if (fleetInfo != null && fleetInfo.isSequentialTask()) {
                for (int i = 0; i < superList.size(); i++) {
                    superList.set(i, getTimeSortedJobList(context, superList.get(i)));
                }
            }

            // The routed group is inserted after sorting, so routed tasks keep the order they had
            // in storage and always come first.
            if (!routeTasks.isEmpty()) {
                superList.add(0, routeTasks);
            }

            // Labels each task by its place in its group. A lone task gets ONLY_TASK, the first of
            // several gets FIRST_TASK, the last gets LAST_TASK and any in between get NONE. For a
            // group of three, the labels are FIRST_TASK, NONE, LAST_TASK.
            for (List<Task> tasks : superList) {
                for (int j = 0; j < tasks.size(); j++) {
                    Task job = tasks.get(j);
                    if (tasks.size() == 1) {
                        job.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.ONLY_TASK.status);
                    } else {
                        if (j == 0) {
                            job.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.FIRST_TASK.status);
                        } else if (j == tasks.size() - 1) {
                            job.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.LAST_TASK.status);
                        } else {
                            job.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.NONE.status);
                        }
                    }
                    finalList.add(job);
                }
            }

            return finalList;

        } else {
            return listAll;
        }
    }

    /**
     * Orders one group: all non-delivery tasks come first, then delivery tasks. Each part is
     * sorted by its sort time, parsed with the app's date-and-time format. If either time fails to
     * parse, the comparator returns 0 and treats that pair as equal.
     */
    private static ArrayList<Task> getTimeSortedJobList(final Context context, List<Task> sortableList) {

        ArrayList<Task> pickupOrSubtaskTasks = new ArrayList<>();
        ArrayList<Task> deliveryTasks = new ArrayList<>();
        ArrayList<Task> sortedList = new ArrayList<>();
        // Only the DELIVERY type goes to the second part. Pickups, and any other type, are sorted
        // together in the first part.
        for (Task job : sortableList) {
            if (job.getTaskType() == Constants.TaskType.DELIVERY) {
                deliveryTasks.add(job);
            } else {
                pickupOrSubtaskTasks.add(job);
            }
        }
        // One formatter serves both comparators. The English locale keeps parsing of month and day
        // names independent of the device language.
        SimpleDateFormat dateFormat = new SimpleDateFormat(Dependencies.getDateAndTimeFormat(context), Locale.ENGLISH);
        if (!pickupOrSubtaskTasks.isEmpty()) {
            Collections.sort(pickupOrSubtaskTasks, (o1, o2) -> {
                String time1 = o1.getTimeOfTaskForSorting(context);
                String time2 = o2.getTimeOfTaskForSorting(context);
                try {
                    Date date1 = dateFormat.parse(time1);
                    Date date2 = dateFormat.parse(time2);
                    return date1.compareTo(date2);
                } catch (ParseException e) {
                    e.printStackTrace();
                    return 0;
                }
            });
            sortedList.addAll(pickupOrSubtaskTasks);
        }
        if (!deliveryTasks.isEmpty()) {
            Collections.sort(deliveryTasks, (o1, o2) -> {
                String time1 = o1.getTimeOfTaskForSorting(context);
                String time2 = o2.getTimeOfTaskForSorting(context);
                try {
                    Date date1 = dateFormat.parse(time1);
                    Date date2 = dateFormat.parse(time2);
                    return date1.compareTo(date2);
                } catch (ParseException e) {
                    e.printStackTrace();
                    return 0;
                }
            });
            sortedList.addAll(deliveryTasks);
        }
        return sortedList;
    }

    /**
     * Creates a task row flagged pending, holding its JSON, pickup-delivery relationship, job id
     * and date string. If anything throws, the exception is printed and the method returns.
     */
    private static void insertTaskInDb(Context context, Task task) {
        Realm realm = getRealmInstance(context);
        try {
            RealmTask realmTask = new RealmTask();
            realmTask.setTask(task.toString());
            realmTask.setPending(true);
            realmTask.setPickupDeliveryRelationship(task.getPickupDeliveryRelationship());
            realmTask.setTaskId(task.getJob_id());
            realmTask.setDate(task.getDateAsString());
            realm.beginTransaction();
            realm.copyToRealm(realmTask);
            realm.commitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues a media row for later sending by sendCustomField. The row is tied to the job by its
     * job id, passed through Utils.assign.
     */
    public static void insertImage(Context context, String label, String type, String jobId, String data, String serverInsertId, String caption) {
        RealmCustomFields realmImages = new RealmCustomFields();
        realmImages.setJobId(Utils.assign(jobId));
        realmImages.setLabel(label);
        realmImages.setType(type);
        realmImages.setData(data);
        // A fresh random UUID becomes insertId. sendCustomField sends it as app_id and matches the
        // id in the server's reply against it to delete the row. serverInsertId holds the server's
        // own id, which is sent as id for deletes and signature updates.
        realmImages.setInsertId(UUID.randomUUID().toString());
        realmImages.setServerInsertId(serverInsertId);
        realmImages.setCaption(caption);
        Realm realm = getRealmInstance(context);
        realm.beginTransaction();
        realm.copyToRealm(realmImages);
        realm.commitTransaction();
    }

    /**
     * If a queued row has the same data value, deleting it cancels that upload, and nothing
     * reaches the server. Otherwise, a row of the given type is queued with deleteId as its server
     * id, for sendCustomField to send.
     */
    public static void deleteImage(Context context, String data, String label, String type, String jobId, String deleteId) {
        Realm realm = RealmOperations.getRealmInstance(context);

        // The match uses the data value alone, which uploads treat as a file path, and ignores
        // job, label and type.
        RealmCustomFields realmImages = realm.where(RealmCustomFields.class).equalTo("data", data).findFirst();
        if (realmImages != null) {
            realm.beginTransaction();
            realmImages.deleteFromRealm();
            realm.commitTransaction();
        } else {
            insertImage(context, label, type, jobId, data, deleteId, "");
        }
    }

    /**
     * Same as insertImage, but without a caption, so the row's caption stays unset.
     */
    public static void insertAudio(Context context, String label, String type, String jobId, String data, String serverInsertId) {
        RealmCustomFields realmImages = new RealmCustomFields();
        realmImages.setJobId(Utils.assign(jobId));
        realmImages.setLabel(label);
        realmImages.setType(type);
        realmImages.setData(data);
        realmImages.setInsertId(UUID.randomUUID().toString());
        realmImages.setServerInsertId(serverInsertId);
        Realm realm = getRealmInstance(context);
        realm.beginTransaction();
        realm.copyToRealm(realmImages);
        realm.commitTransaction();
    }

    /**
     * Mirrors deleteImage for audio: a queued row with the same data value is dropped, otherwise
     * insertAudio queues a row with deleteId as its server id.
     */
    public static void deleteAudio(Context context, String data, String label, String type, String jobId, String deleteId) {
        Realm realm = RealmOperations.getRealmInstance(context);
        RealmCustomFields realmImages = realm.where(RealmCustomFields.class).equalTo("data", data).findFirst();
        if (realmImages != null) {
            realm.beginTransaction();
            realmImages.deleteFromRealm();
            realm.commitTransaction();
        } else {
            insertAudio(context, label, type, jobId, data, deleteId);
        }
    }

    /**
     * Only one row of this type per job is kept. The job's earlier row of this type is dropped,
     * and then the new one is inserted; the job's other media rows stay.
     */
    public static void updateSignature(Context context, String type, String jobId, String data, String id) {
        Realm realm = getRealmInstance(context);
        RealmCustomFields realmImages = realm.where(RealmCustomFields.class).equalTo("jobId", jobId).equalTo("type", type).findFirst();
        if (realmImages != null) {
            realm.beginTransaction();
            realmImages.deleteFromRealm();
            realm.commitTransaction();
        }
        // The new row carries id as its serverInsertId, with an empty label and caption.
        // sendCustomField sends that id for a signature_image_updated row.
        insertImage(context, "", type, jobId, data, id, "");
    }

    /**
     * Keeps one stored value per table cell. The row for this job, label, row and column is
     * deleted if present, and insertSubTask writes the new value. getTableData later sends all
     * cells of each table field.
     */
    public static void updateSubTask(Context context, String label, String jobId, String data, String row, String col) {
        Realm realm = RealmOperations.getRealmInstance(context);
        RealmSubTasks realmSubTask = realm.where(RealmSubTasks.class).equalTo("jobId", jobId).equalTo("label", label)
                .equalTo("row", row).equalTo("col", col).findFirst();
        if (realmSubTask != null) {
            realm.beginTransaction();
            realmSubTask.deleteFromRealm();
            realm.commitTransaction();
        }
        insertSubTask(context, label, jobId, data, row, col);
    }

    private static void insertSubTask(Context context, String label, String jobId, String data, String row, String col) {
        RealmSubTasks realmSubTasks = new RealmSubTasks();
        realmSubTasks.setJobId(Utils.assign(jobId));
        realmSubTasks.setLabel(label);
        realmSubTasks.setValue(data);
        realmSubTasks.setRow(row);
        realmSubTasks.setCol(col);
        // The cell is stamped with the device's current time as yyyy-MM-dd HH:mm:ss, and
        // getTableData sends that stamp with the cell.
        realmSubTasks.setTimestamp(DateUtils.getInstance().getTodaysDate("yyyy-MM-dd HH:mm:ss"));
        Realm realm = getRealmInstance(context);
        realm.beginTransaction();
        realm.copyToRealm(realmSubTasks);
        realm.commitTransaction();
    }

    /**
     * Second sync phase: sends every stored media row in a request chosen by its type, and all
     * requests share one response handler. Every reply, success or failure, counts one hit and
     * advances the dialog's progress; once hits reach the number of rows, refreshTasksFragment
     * runs. The handler then deletes the row whose insertId or serverInsertId equals the id named
     * in the reply. With no rows stored, progress jumps to 100 and the refresh runs at once.
     */
    private static void sendCustomField(final Activity context, final boolean isPositive, final String action) {
        final Realm realm = getRealmInstance(context);
        final RealmResults<RealmCustomFields> realmImages = realm.where(RealmCustomFields.class).findAll();
        final ArrayList<CustomField> customFieldsValues = new ArrayList<>();
        if (realmImages != null && realmImages.size() > 0) {

            int size = realmImages.size();
            final int[] hitsCount = {0};
            Log.i("Size", "==" + size);

            // Requests counted before this phase, which are the pending-task requests, so media
            // progress continues from where the first phase stopped. Example: 3 tasks and 5 rows
            // give a total of 8. After 2 media replies, progress is (3 + 2) / 8, which is 62
            // percent once truncated to int.
            final int nonImagesHitCount = totalHitCounts - size;

            class UpdateRealm {

                void updateRealmCustomField(final String insertId) {
                    try {
                        Realm realmTemp = RealmOperations.getRealmInstance(context);
                        realmTemp.executeTransactionAsync(new Realm.Transaction() {
                            @Override
                            public void execute(@NotNull Realm realm) {
                                hitsCount[0]++;

                                if (Utils.hasData(insertId)) {
                                    RealmCustomFields realmCustomField = realm.where(RealmCustomFields.class).equalTo("insertId", insertId).or()
                                            .equalTo("serverInsertId", insertId).findFirst();
                                    if (realmCustomField != null) {
                                        realmCustomField.deleteFromRealm();
                                        Log.e(getTag(), "Delete 1 Realm :: Exit :: " + insertId);
                                    } else {
                                        Log.e(getTag(), "Not Found 1 Realm :: Exit :: " + insertId);

                                        // retry with a trailing ".0" stripped from the id
                                        if (insertId.endsWith(".0")) {
                                            String trimmedInsertId = insertId.substring(0, insertId.length() - 2);
                                            RealmCustomFields trimmedMatch = realm.where(RealmCustomFields.class).equalTo("insertId", trimmedInsertId).or()
                                                    .equalTo("serverInsertId", trimmedInsertId).findFirst();
                                            if (trimmedMatch != null) {
                                                trimmedMatch.deleteFromRealm();
                                                Log.e(getTag(), "Delete 2 Realm :: Exit :: " + trimmedInsertId);
                                            } else {
                                                Log.e(getTag(), "Not Found 2 Realm :: Exit :: " + trimmedInsertId);
                                            }
                                        }
                                    }
                                }
                            }
                        }, new Realm.Transaction.OnSuccess() {
                            @Override
                            public void onSuccess() {
                                Log.e(getTag(), "Realm Success");
                                int completedSize = nonImagesHitCount + hitsCount[0];
                                dataSyncingDialog.setProgress((int) ((completedSize / (double) totalHitCounts) * 100));
                                if (hitsCount[0] >= size) {
                                    refreshTasksFragment(context, isPositive, action);
                                }
                            }
                        }, new Realm.Transaction.OnError() {
                            @Override
                            public void onError(@NotNull Throwable error) {
                                Log.e(getTag(), "Realm Error :: " + error.getMessage());
                                int completedSize = nonImagesHitCount + hitsCount[0];
                                dataSyncingDialog.setProgress((int) ((completedSize / (double) totalHitCounts) * 100));
                                if (hitsCount[0] >= size) {
                                    refreshTasksFragment(context, isPositive, action);
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // One handler instance serves every request sent in the loop below. Its counter is
            // shared by all replies, and it finds the row to delete from the reply alone, not from
            // which request was sent.
            ResponseResolver responseResolver = new ResponseResolver(context) {

                @Override
                public void success(CommonResponse response) {
                    try {
                        hitsCount[0]++;
                        int completedSize = nonImagesHitCount + hitsCount[0];
                        dataSyncingDialog.setProgress((int) ((completedSize / (double) totalHitCounts) * 100));
                        if (hitsCount[0] >= size) {
                            refreshTasksFragment(context, isPositive, action);
                        }
                        // The row id is the reply's app id when that is non-empty, else the
                        // inserted id from its body. A trailing ".0" is cut, so 57.0 is looked up
                        // as 57.
                        String insertId = response.getAppId().isEmpty() ? response.toResponseModel(UniversalPojo.class).getInsertedID() :
                                response.getAppId();
                        if (insertId != null && !insertId.isEmpty()) {
                            if (insertId.endsWith(".0")) {
                                insertId = insertId.substring(0, insertId.length() - 2);
                            }
                        }
                        // The lookup and delete run in one transaction on the instance opened at
                        // the start of this method. The commit happens in finally.
                        realm.beginTransaction();
                        RealmCustomFields realmCustomField = realm.where(RealmCustomFields.class).equalTo("insertId", insertId).or()
                                .equalTo("serverInsertId", insertId).findFirst();
                        realmCustomField.deleteFromRealm();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // As in failure, a reply that could not be read throws before
                        // beginTransaction, and then there is nothing to commit.
                        try {
                            realm.commitTransaction();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void failure(APIError error) {
                    try {
                        hitsCount[0]++;
                        int completedSize = nonImagesHitCount + hitsCount[0];
                        dataSyncingDialog.setProgress((int) ((completedSize / (double) totalHitCounts) * 100));
                        if (hitsCount[0] >= size) {
                            refreshTasksFragment(context, isPositive, action);
                        }
                        // A failed reply is read for the row id in the same way. Its row is
                        // deleted as well, so a rejected media row is not sent again on the next
                        // sync.
                        UniversalPojo universalPojo = error.toResponseModel(UniversalPojo.class);
                        String insertId = error.getAppId().isEmpty() ? universalPojo.getInsertedID() : error.getAppId();
                        if (insertId != null && !insertId.isEmpty()) {
                            if (insertId.endsWith(".0")) {
                                insertId = insertId.substring(0, insertId.length() - 2);
                            }
                        }
                        realm.beginTransaction();
                        RealmCustomFields realmCustomField = realm.where(RealmCustomFields.class).equalTo("insertId", insertId).or()
                                .equalTo("serverInsertId", insertId).findFirst();
                        realmCustomField.deleteFromRealm();
                        // If the failure body says the job was removed, the error message is shown
                        // in a snackbar on the calling activity.
                        if (universalPojo != null && context != null) {
                            if (universalPojo.isJobRemoved()) {
                                Utils.snackBar(context, error.getMessage());
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            realm.commitTransaction();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };

            // All requests are enqueued in one pass. Replies can arrive in any order, so rows are
            // found by id rather than by position.
            for (RealmCustomFields realmImage : realmImages) {

                final String data = realmImage.getData();
                final String jobId = realmImage.getJobId();
                final String label = realmImage.getLabel();
                final String type = realmImage.getType();
                final String caption = realmImage.getCaption();

                // The stored type selects the endpoint and fields. New task images and signatures
                // go to addTaskDetails. image_deleted goes to deleteTaskDetail and
                // signature_image_updated to updateTaskDetail, both with the server id. Audio,
                // custom-field images, delete and every other type go to updateCustomFields. The
                // switch needs a non-null type, since switching on a null String throws.
                switch (type) {
                    // Task images send the caption as extra_fields and the file under the image
                    // key, together with the current coordinates.
                    case "image_added":
                    case "signature_image_added":
                        MultipartParams.Builder builder = new MultipartParams.Builder()
                                .add("access_token", Dependencies.getAccessToken(context))
                                .add("type", type)
                                .add("job_id", jobId)
                                .add("extra_fields", caption)
                                .addFile("image", new File(data))
                                .add("app_id", realmImage.getInsertId())
                                .add("lat", LocationUtils.getLATITUDE(context))
                                .add("lng", LocationUtils.getLONGITUDE(context));
                        MultipartParams multipartParams = builder.build();
                        RestClient.getApiInterface(context).addTaskDetails(Dependencies.getStringLocale(context), multipartParams.getMap())
                                .enqueue(responseResolver);
                        break;
                    // Audio is sent with its label and file under custom_audio, without
                    // coordinates.
                    case "audio_added":
                        /*For Audio*/
                        MultipartParams.Builder multipartBuilderAudio = new MultipartParams.Builder()
                                .add("access_token", Dependencies.getAccessToken(context))
                                .add("job_id", jobId)
                                .add("custom_field_label", label)
                                .addFile("custom_audio", new File(data))
                                .add("type", type)
                                .add("app_id", realmImage.getInsertId());
                        MultipartParams audioParams = multipartBuilderAudio.build();
                        /*Send Request*/
                        RestClient.getApiInterface(context).updateCustomFields(Dependencies.getStringLocale(context), audioParams.getMap())
                                .enqueue(responseResolver);
                        break;
                    // Custom-field images send the caption under its own key and the file under
                    // custom_image.
                    case "custom_field_image_added":
                        MultipartParams.Builder multipartBuilder = new MultipartParams.Builder()
                                .add("access_token", Dependencies.getAccessToken(context))
                                .add("custom_field_label", label)
                                .add("job_id", jobId)
                                .addFile("custom_image", new File(data))
                                .add("caption", caption)
                                .add("app_id", realmImage.getInsertId())
                                .add("lat", LocationUtils.getLATITUDE(context))
                                .add("lng", LocationUtils.getLONGITUDE(context));
                        MultipartParams map = multipartBuilder.build();
                        /*Send Request*/
                        RestClient.getApiInterface(context).updateCustomFields(Dependencies.getStringLocale(context), map.getMap())
                                .enqueue(responseResolver);
                        break;
                    // A delete sends only the server id from the row and no file. The row's
                    // insertId is not sent, so the reply must name the server id for the row to be
                    // found.
                    case "image_deleted":
                        /*Delete Image*/
                        CommonParams.Builder commonParams = new CommonParams.Builder()
                                .add("access_token", Dependencies.getAccessToken(context))
                                .add("type", "image_deleted")
                                .add("job_id", jobId)
                                .add("id", realmImage.getServerInsertId())
                                .add("lat", LocationUtils.getLATITUDE(context))
                                .add("lng", LocationUtils.getLONGITUDE(context));
                        CommonParams params = commonParams.build();
                        /*Send and check the response*/
                        RestClient.getApiInterface(context).deleteTaskDetail(Dependencies.getStringLocale(context), params.getMap())
                                .enqueue(responseResolver);
                        break;
                    // A signature update names the existing server record by id and sends the new
                    // file with an empty text field.
                    case "signature_image_updated":

                        /*Update Image For Signature*/
                        MultipartParams.Builder signatureBuilder = new MultipartParams.Builder()
                                .add("access_token", Dependencies.getAccessToken(context))
                                .add("type", type)
                                .add("text", "")
                                .add("job_id", jobId)
                                .add("id", realmImage.getServerInsertId())
                                .addFile("image", new File(data))
                                .add("lat", LocationUtils.getLATITUDE(context))
                                .add("lng", LocationUtils.getLONGITUDE(context));
                        MultipartParams signatureParams = signatureBuilder.build();
                        /*Send Request*/
                        RestClient.getApiInterface(context).updateTaskDetail(Dependencies.getStringLocale(context), signatureParams.getMap())
                                .enqueue(responseResolver);
                        break;
                    // For a custom-field delete, data is sent as a plain value rather than a file,
                    // and the type is also sent as the status field.
                    case "delete":
                        MultipartParams.Builder multiBuilder = new MultipartParams.Builder()
                                .add("access_token", Dependencies.getAccessToken(context))
                                .add("custom_field_label", label)
                                .add("data", data)
                                .add("job_id", jobId)
                                .add("status", type)
                                .add("app_id", realmImage.getInsertId())
                                .add("lat", LocationUtils.getLATITUDE(context))
                                .add("lng", LocationUtils.getLONGITUDE(context));
                        MultipartParams multiMap = multiBuilder.build();
                        /*Send Request*/
                        RestClient.getApiInterface(context).updateCustomFields(Dependencies.getStringLocale(context), multiMap.getMap())
                                .enqueue(responseResolver);
                        break;
                    // Any other type is sent as a custom-field image, with the same fields as
                    // custom_field_image_added.
                    default:
                        MultipartParams.Builder imageBuilder = new MultipartParams.Builder()
                                .add("access_token", Dependencies.getAccessToken(context))
                                .add("custom_field_label", label)
                                .add("job_id", jobId)
                                .addFile("custom_image", new File(data))
                                .add("caption", caption)
                                .add("app_id", realmImage.getInsertId())
                                .add("lat", LocationUtils.getLATITUDE(context))
                                .add("lng", LocationUtils.getLONGITUDE(context));
                        MultipartParams imageParams = imageBuilder.build();
                        RestClient.getApiInterface(context).updateCustomFields(Dependencies.getStringLocale(context), imageParams.getMap())
                                .enqueue(responseResolver);
                        break;
                }
            }
        } else {
            // With no media rows, the dialog shown by syncPendingTask is set to full progress
            // before the refresh closes it.
            dataSyncingDialog.setProgress(100);
            refreshTasksFragment(context, isPositive, action);
        }

    }

    /**
     * Shows the sync dialog on the UI thread. Any earlier dialog is dismissed first, so the static
     * field points at the one on screen. The OK button's listener does nothing.
     */
    private static void showSyncDialog(final String message, final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dataSyncingDialog != null) {
                    dataSyncingDialog.dismiss();
                }
                dataSyncingDialog = new DataSyncingDialog.Builder(activity)
                        .message(message)
                        .button(R.string.ok_text)
                        .listener(new DataSyncingDialog.Listener() {
                            @Override
                            public void performPostAlertAction(int id, Bundle data) {

                            }
                        })
                        .build();
                dataSyncingDialog.show();
            }
        });
    }

    /**
     * Dismisses the dialog 300 ms later on a Handler bound to the calling thread's looper, which
     * that thread must have. The dialog dismissed is whichever one the field holds when the delay
     * ends.
     */
    private static void dismissSyncDialog() {
        if (dataSyncingDialog != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dataSyncingDialog.dismiss();
                }
            }, 300);
        }
    }

    /**
     * Starts a sync. It counts all requests, then posts each pending task's queued statuses,
     * changed custom fields, offline notes, barcodes and table cells as one data object to
     * updateOfflineData. When every task request has answered, successfully or not,
     * sendCustomField starts the media phase. With no pending task but stored media rows, only the
     * media phase runs. With neither, the caller is refreshed at once. isPositive and action pass
     * through unchanged to refreshTasksFragment.
     */
    public static void syncPendingTask(Activity context, final boolean isPositive, final String action) {

        final ArrayList<Task> pendingTask = getPendingTasks(context);
        syncingFail = false;
        final ArrayList<String> jobArray = new ArrayList<>();
        // Counted before any request is sent, so both phases share a fixed denominator for
        // progress.
        totalHitCounts = getTotalHitCount(context);

        if (pendingTask != null && pendingTask.size() > 0) {

            int size = pendingTask.size();
            final int[] hitsCount = {0};

            showSyncDialog(Restring.getString(context, R.string.syncing_in_progress_please_wait_for_while), context);
            for (Task task : pendingTask) {
                try {
                    JSONObject dataObject = new JSONObject();
                    // Each helper returns an empty array when the task has nothing of its kind, so
                    // every key is always present in the payload.
                    dataObject.put("statuses", getChangedStatusesArray(context, task.getJob_id()));
                    dataObject.put("custom_field", getUpdatableCustomFields(task));
                    dataObject.put("notes", getNotes(task));
                    dataObject.put("barcode", getBarcodes(task));
                    dataObject.put("tb_custom_field", getTableData(context, task));


                    Log.i("pendingData", "==" + dataObject);
                    CommonParams.Builder builder = new CommonParams.Builder()
                            .add("access_token", Dependencies.getAccessToken(context))
                            .add("fleet_id", Dependencies.getFleetId(context))
                            .add("job_id", task.getJob_id())
                            .add("data", dataObject);
                    CommonParams map = builder.build();
                    RestClient.getApiInterface(context).updateOfflineData(Dependencies.getStringLocale(context), map.getMap())
                            .enqueue(new ResponseResolver<CommonResponse>(context) {
                                @Override
                                public void success(CommonResponse response) {
                                    try {
                                        UniversalPojo universalPojo = response.toResponseModel(UniversalPojo.class);
                                        // A successful reply removes the task with all its cells,
                                        // queued actions and status rows. The removal uses the job
                                        // id the server returns, not the one sent.
                                        deleteTaskFromRealm(context, universalPojo.getJob_id() + "");
                                        jobArray.add(universalPojo.getJob_id());
                                        hitsCount[0]++;
                                        // Progress here is hits over the whole total, so this
                                        // phase ends at the tasks' share of it. Example: 2 tasks
                                        // and 6 media rows stop at 25 percent.
                                        dataSyncingDialog.setProgress((int) ((((double) hitsCount[0]) / totalHitCounts) * 100));
                                        // A TASK_DELETED status still counts as success: the row
                                        // is removed and the server's message is shown as an error
                                        // snackbar.
                                        if (Codes.StatusCode.get(response.getStatus()) == Codes.StatusCode.TASK_DELETED) {
                                            Utils.snackBar(context, response.getMessage(), Codes.SnackBarType.ERROR);
                                        }
                                        if (hitsCount[0] >= size) {
                                            sendCustomField(context, isPositive, action);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void failure(APIError error) {
                                    // A failed task keeps its row, pending flag and queued data,
                                    // so isPending reports it after the sync and getPendingTasks
                                    // picks it up next time.
                                    hitsCount[0]++;
                                    dataSyncingDialog.setProgress((int) ((((double) hitsCount[0]) / totalHitCounts) * 100));
                                    if (hitsCount[0] >= size) {
                                        sendCustomField(context, isPositive, action);
                                    }
                                }
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (totalHitCounts > 0) {
            // No task is pending, but stored media rows are still sent before the refresh.
            showSyncDialog(Restring.getString(context, R.string.syncing_in_progress_please_wait_for_while), context);
            sendCustomField(context, isPositive, action);
        } else {
            refreshTasksFragment(context, isPositive, action);
        }
    }

    /**
     * Returns every task row flagged pending, parsed from JSON as in getRelatedTask. Returns null
     * when there are none or when reading or parsing throws.
     */
    private static ArrayList<Task> getPendingTasks(Context context) {
        try {
            Realm realm = RealmOperations.getRealmInstance(context);
            RealmResults<RealmTask> realmTasks = realm.where(RealmTask.class).equalTo("isPending", true).findAll();

            if (realmTasks != null && realmTasks.size() > 0) {
                JSONObject jsonObject = new JSONObject();
                JSONArray jsonArray = new JSONArray();
                for (RealmTask realmTask : realmTasks) {
                    jsonArray.put(new JSONObject(realmTask.getTask()));
                    Log.i("realm task", "==" + realmTask.getTask());
                }
                jsonObject.put("data", jsonArray);
                return new Gson().fromJson(jsonObject.getJSONArray("data").toString()
                        , new TypeToken<ArrayList<Task>>() {
                        }.getType());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Turns the queued actions for one job into status entries with intended status, coordinates,
     * timestamp and reason. Actions whose intended status equals NONE are left out. An action that
     * throws while being built is skipped, and the others are still sent.
     */
    private static JSONArray getChangedStatusesArray(Context context, String id) {
        JSONArray jsonArray = new JSONArray();
        Realm realm = getRealmInstance(context);
        RealmResults<PendingActions> pendingActions = realm.where(PendingActions.class).equalTo("jobId", id).findAll();
        if (pendingActions != null && pendingActions.size() > 0) {
            for (PendingActions pendingAction : pendingActions) {
                try {
                    // Entries go out in the order the query returns them. Each one keeps its own
                    // timestamp from when it was queued.
                    if (pendingAction.getIntendedStatus() != Constants.TaskStatus.NONE.value) {
                        JSONObject object = new JSONObject();
                        object.put("job_status", pendingAction.getIntendedStatus());
                        object.put("latitude", pendingAction.getLatitude());
                        object.put("longitude", pendingAction.getLongitude());
                        object.put("timestamp", pendingAction.getTimeStamp());
                        object.put("reason", pendingAction.getReason());
                        jsonArray.put(object);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return jsonArray;
    }

    /**
     * Collects the custom fields to send for a task. A field is sent when it is shown and either
     * flagged needsSync or, for a completed task, reports needsUpdate. Each entry carries the
     * label, the chosen value and the field's updated timestamp.
     */
    private static JSONArray getUpdatableCustomFields(Task task) {
        JSONArray customFieldArray = new JSONArray();
        try {
            if (task.hasCustomFields()) {
                ArrayList<CustomField> customFields = task.getFields().getCustom_field();
                for (CustomField customField : customFields) {
                    Log.i("need Sync", "" + customField.isNeedsSync());
                    String data = null;
                    if (customField.isShow() && (customField.isNeedsSync() || (task.isCompleted() && customField.needsUpdate()))) {
                        String label = customField.getLabel();
                        // Utils.assign picks the value from the updated value, the fleet data and
                        // the original data.
                        data = Utils.assign(customField.getUpdatedValue(), "",Utils.assign(customField.getFleet_data(), customField.getData()));
                        JSONObject newObject = new JSONObject();
                        newObject.put("custom_field_label", label);
                        newObject.put("data", data);
                        newObject.put("timestamp", customField.getUpdatedTimestamp());
                        // The chosen value is written into fleet_data of the in-memory task only,
                        // and this method does not save the task back to storage.
                        customField.setFleet_data(data);

                        customFieldArray.put(newObject);
                    }
                }

                Log.i("customFieldArray", "" + customFieldArray);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return customFieldArray;
    }

    /**
     * Last step of a sync, reached from either phase. It closes the dialog and reports to the
     * calling screen. HomeActivity records whether a task is still pending; a logout action then
     * logs out only if nothing is pending, and any other action sends a local refresh_data
     * broadcast. TaxiActivity and TaskDetailsActivity receive the action and the pending state
     * through performChangeTaskStatus. Any other activity gets nothing beyond the dialog closing.
     */
    private static void refreshTasksFragment(Activity context, boolean isPositive, String action) {
        dismissSyncDialog();
        if (context instanceof HomeActivity) {
            // Pending here means at least one task request failed in this sync, or a row was
            // flagged again after the sync began.
            syncingFail = isPending(context);
            // action must not be null on this path, as equalsIgnoreCase is called on it.
            if (action.equalsIgnoreCase("logout")) {
                if (!syncingFail) {
                    performLogoutAction(context);
                }
            } else {
                // The broadcast carries no extras. Receivers registered for refresh_data on this
                // LocalBroadcastManager reload their data.
                Intent intent = new Intent("refresh_data");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        } else if (context instanceof TaxiActivity) {
            ((TaxiActivity) context).performChangeTaskStatus(isPositive, action, isPending(context));
        } else if (context instanceof TaskDetailsActivity) {
            ((TaskDetailsActivity) context).performChangeTaskStatus(isPositive, action, isPending(context));
        }
    }

    /**
     * Calls the logout endpoint and invalidates the session only on success. A failed logout
     * leaves the session and the offline store unchanged.
     */
    private static void performLogoutAction(Activity context) {
        CommonParams.Builder builder = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(context));
        CommonParams params = builder.build();
        RestClient.getApiInterface(context).fleetLogout(Dependencies.getStringLocale(context), params.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(context, true, true) {
                    @Override
                    public void success(CommonResponse response) {
                        AppManager.getInstance().invalidateSession(context, false);
                    }

                    @Override
                    public void failure(APIError error) {

                    }
                });
    }

    /**
     * Returns true when any task row is still flagged pending.
     */
    public static boolean isPending(Context context) {
        try {
            RealmTask realmTask = RealmOperations.getRealmInstance(context)
                    .where(RealmTask.class)
                    .equalTo("isPending", true).findFirst();
            Log.i("Pending","=="+realmTask);
            return realmTask == null ? false : true;
        } catch (Exception e) {
            e.printStackTrace();
            // A read error also returns true, so callers treat the store as not yet synced.
            return true;
        }
    }

    /**
     * Removes a task and everything queued for it in one transaction: the task row, its table
     * cells, its pending actions and its status rows. An exception stops the deletions at that
     * step, but the commit in finally keeps whatever was already deleted. Example: with no task
     * row, the first delete throws, and the cells, actions and statuses stay.
     */
    private static void deleteTaskFromRealm(Context context, String taskId) {
        Realm realm = getRealmInstance(context);
        try {
            realm.beginTransaction();

            RealmTask realmTask = realm.where(RealmTask.class).equalTo("taskId", taskId).findFirst();
            realmTask.deleteFromRealm();

            RealmResults<RealmSubTasks> realmSubTasks = realm.where(RealmSubTasks.class).equalTo("jobId", taskId).findAll();
            realmSubTasks.deleteAllFromRealm();

            RealmResults<PendingActions> pendingActions = realm.where(PendingActions.class).equalTo("jobId", taskId).findAll();
            pendingActions.deleteAllFromRealm();

            RealmResults<RealmTaskStatuses> realmTaskStatuses = realm.where(RealmTaskStatuses.class).equalTo("taskId", taskId).findAll();
            realmTaskStatuses.deleteAllFromRealm();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            realm.commitTransaction();
        }
    }

    /**
     * Collects note history entries made offline: those whose id contains offline and whose type
     * is text_added, text_updated or text_deleted. Each entry is sent with its coordinates, its
     * creation time converted to local time, its text and its type. If any entry throws, the
     * entries gathered so far are returned.
     */
    private static JSONArray getNotes(Task task) {
        JSONArray array = new JSONArray();
        try {
            if (task.hasNotes()) {
                ArrayList<TaskHistory> taskHistories = task.getTask_history();
                for (int i = 0; i < taskHistories.size(); i++) {
                    TaskHistory history = taskHistories.get(i);
                    if ((history.getType().equals("text_added") ||
                            history.getType().equals("text_updated") ||
                            history.getType().equals("text_deleted")) && history.getId().contains("offline")) {

                        // An added note goes with a null id. Updates and deletes send the id with
                        // offline removed, so an entry of type text_updated with id offline42 is
                        // sent with id 42.
                        String id = history.getType().equals("text_added") ? null : history.getId().replaceAll("offline", "");

                        JSONObject object = new JSONObject();
                        object.put("latitude", history.getLatitude());
                        object.put("longitude", history.getLongitude());
                        object.put("timestamp", DateUtils.getInstance().convertToLocal(history.getCreation_datetime()));
                        object.put("data", history.getDescription());
                        object.put("type", history.getType());
                        object.put("id", id);
                        array.put(object);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return array;
    }

    /**
     * Same as getNotes, but for barcode_added, barcode_updated and barcode_deleted entries. It is
     * also gated on hasNotes, so barcode history is read only when the task reports notes.
     */
    private static JSONArray getBarcodes(Task task) {
        JSONArray array = new JSONArray();
        try {
            if (task.hasNotes()) {
                ArrayList<TaskHistory> taskHistories = task.getTask_history();
                for (int i = 0; i < taskHistories.size(); i++) {
                    TaskHistory history = taskHistories.get(i);
                    if ((history.getType().equals("barcode_added") ||
                            history.getType().equals("barcode_updated") ||
                            history.getType().equals("barcode_deleted")) && history.getId().contains("offline")) {

                        String id = history.getType().equals("barcode_added") ? null
                                : history.getId().replaceAll("offline", "");

                        JSONObject object = new JSONObject();
                        object.put("latitude", history.getLatitude());
                        object.put("longitude", history.getLongitude());
                        object.put("timestamp", DateUtils.getInstance().convertToLocal(history.getCreation_datetime()));
                        object.put("data", history.getDescription());
                        object.put("type", history.getType());
                        object.put("id", id);
                        array.put(object);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return array;
    }

    /**
     * For each shown custom field whose data type is Table (case ignored), adds every stored cell
     * for this job and label, with its row, column, value and timestamp. Fields of other types add
     * nothing.
     */
    private static JSONArray getTableData(Context context, Task task) {
        JSONArray array = new JSONArray();
        try {
            if (task.hasCustomFields()) {
                ArrayList<CustomField> customFields = task.getFields().getCustom_field();
                for (CustomField customField : customFields) {
                    if (customField.isShow()) {
                        // getData_type must not be null for a shown field, or the exception ends
                        // the whole collection and the cells gathered so far are returned.
                        if (customField.getData_type().equalsIgnoreCase("Table")) {
                            Realm realm = getRealmInstance(context);
                            RealmResults<RealmSubTasks> subTasksResults = realm.where(RealmSubTasks.class)
                                    .equalTo("jobId", task.getJob_id())
                                    .equalTo("label", customField.getLabel())
                                    .findAll();

                            if (subTasksResults != null) {
                                for (RealmSubTasks realmSubTask : subTasksResults) {
                                    JSONObject object = new JSONObject();
                                    object.put("row", realmSubTask.getRow());
                                    object.put("col", realmSubTask.getCol());
                                    object.put("custom_field_label", realmSubTask.getLabel());
                                    object.put("data", realmSubTask.getValue());
                                    object.put("timestamp", realmSubTask.getTimestamp());
                                    // A cell with an empty column gets flag 1. Cells with a column
                                    // have no flag key at all.
                                    if (realmSubTask.getCol().equalsIgnoreCase("")) {
                                        object.put("flag", 1);
                                    }
                                    array.put(object);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return array;
    }

    /**
     * Queues an intended status change for a job, stamped with the device's current time.
     * getChangedStatusesArray sends it with the task's next sync, and deleteTaskFromRealm removes
     * it once that sync succeeds.
     */
    public static void insertPendingAction(Context context, String jobId, String updatableCustomFields, int intendedStatus, String reason) {
        PendingActions pendingActions = new PendingActions();
        pendingActions.setJobId(Utils.assign(jobId));
        pendingActions.setIntendedStatus(intendedStatus);
        pendingActions.setReason(reason);
        pendingActions.setUpdatableCustomFields(updatableCustomFields);
        pendingActions.setTimeStamp(DateUtils.getInstance().getTodaysDate("yyyy-MM-dd HH:mm:ss"));
        // The coordinates are the values held in LocationUtils at the moment of the call, stored
        // as strings.
        pendingActions.setLatitude(Double.toString(LocationUtils.LATITUDE));
        pendingActions.setLongitude(Double.toString(LocationUtils.LONGITUDE));

        Realm realm = getRealmInstance(context);
        realm.beginTransaction();
        realm.copyToRealm(pendingActions);
        realm.commitTransaction();
    }

    /**
     * Replaces the whole task table with a list from the server. Every task row, pending ones
     * included, is deleted first. Each task is then written in its own transaction, with the given
     * date and without setting the pending flag. A null list leaves the table empty.
     */
    public static void saveTaskInDb(Context context, ArrayList<Task> list, String date) {

        Realm realm = getRealmInstance(context);
        try {
            realm.beginTransaction();
            RealmResults<RealmTask> realmTasks = realm.where(RealmTask.class).findAll();
            realmTasks.deleteAllFromRealm();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            realm.commitTransaction();
        }
        // This check comes after the delete, so passing null clears the stored tasks rather than
        // keeping them.
        if (list == null) {
            return;
        }
        for (Task task : list) {
            RealmTask realmTask = new RealmTask();
            realmTask.setTask(task.toString());
            realmTask.setTaskId(task.getJob_id());
            realmTask.setDate(date);
            realmTask.setPickupDeliveryRelationship(task.getPickupDeliveryRelationship());
            realm.beginTransaction();
            realm.copyToRealm(realmTask);
            realm.commitTransaction();
        }
    }

    /**
     * Empties tasks, table cells, pending actions and status rows in one transaction. Media rows
     * in RealmCustomFields are left in place, so getTotalHitCount can still count them.
     */
    public static void clearOfflineData(Context context) {

        Realm realm = getRealmInstance(context);
        try {
            realm.beginTransaction();
            RealmResults<RealmTask> realmTasks = realm.where(RealmTask.class).findAll();
            realmTasks.deleteAllFromRealm();

            RealmResults<RealmSubTasks> realmSubTasks = realm.where(RealmSubTasks.class).findAll();
            realmSubTasks.deleteAllFromRealm();

            RealmResults<PendingActions> pendingActions = realm.where(PendingActions.class).findAll();
            pendingActions.deleteAllFromRealm();

            RealmResults<RealmTaskStatuses> realmTaskStatuses = realm.where(RealmTaskStatuses.class).findAll();
            realmTaskStatuses.deleteAllFromRealm();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            realm.commitTransaction();
        }
    }

    interface myInterface {
        void run();
    }

    /**
     * Counts the requests one sync will make: one per stored media row plus one per pending task.
     * Example: 4 media rows and 2 pending tasks give 6.
     */
    private static int getTotalHitCount(Activity context) {
        Realm realm = RealmOperations.getRealmInstance(context);
        RealmResults<RealmCustomFields> realmImages = realm.where(RealmCustomFields.class).findAll();

        int realmImagesCount = (realmImages != null ? realmImages.size() : 0);
        // A null result from getPendingTasks, whether there are no pending rows or reading failed,
        // counts as zero tasks.
        int pendingTaskCount = (getPendingTasks(context) != null ? getPendingTasks(context).size() : 0);

        return realmImagesCount + pendingTaskCount;
    }
}

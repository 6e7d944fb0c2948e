/*
 * Exercises RealmOperations, the Realm-backed cache that holds tasks along with queued offline
 * changes: status updates, media adds and deletes, signatures and table cells. Tasks are built
 * from JSON by Gson, so each test sets only the fields it needs: the id, the pickup-delivery
 * relationship, the job time and a customer name derived from the id. The tests show which writes
 * mark the cache pending, how a queued add and its delete cancel out, how repeated writes to one
 * signature or one table cell keep only the last value, and how tasks that share a relationship
 * are ordered and given a link status.
 */
package com.obvalin.database;

import android.app.Application;

import com.google.gson.Gson;
import com.obvalin.appdata.Dependencies;
import com.obvalin.model.LoginData;
import com.obvalin.model.Task;
import com.obvalin.model.offlinedatabase.RealmCustomFields;
import com.obvalin.model.subtask.RealmSubTasks;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import io.realm.RealmResults;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The offline cache: tasks, media and table edits queued and found again, related tasks linked.
 */
@RunWith(RobolectricTestRunner.class)
public class RealmOperationsTest {

    /**
     * Each call below passes this context, through which RealmOperations reaches its Realm
     * instance.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    private static Task task(String id, String relationship, String time) {
        // The customer name is c followed by the id, so c2 identifies task 2 after it has been
        // stored.
        return new Gson().fromJson("{\"job_id\":\"" + id + "\",\"pickup_delivery_relationship\":\"" + relationship
                + "\",\"job_time\":\"" + time + "\",\"customer_username\":\"c" + id + "\"}", Task.class);
    }

    private static int linkOf(Task task) throws Exception {
        // linked_line_status is read from the JSON that Task.toString produces.
        return new JSONObject(task.toString()).getInt("linked_line_status");
    }

    @Test
    public void tasksAreSavedUpdatedMarkedPendingAndCleared() {
        // Saving fetched tasks for a date does not mark anything pending.
        RealmOperations.saveTaskInDb(context, new ArrayList<>(Arrays.asList(task("1", "r", ""))), "2026-12-12");
        assertFalse(RealmOperations.isPending(context));

        Task changed = task("1", "r", "");
        changed.setJob_status(2);
        // Updating stored task 1 replaces its status, and updating the unknown id 2 stores it as a
        // new task; after these local updates the cache reports pending work.
        RealmOperations.updateRealmDatabase(context, changed);
        RealmOperations.updateRealmDatabase(context, task("2", "s", ""));
        assertTrue(RealmOperations.isPending(context));
        assertEquals(2, RealmOperations.getTaskViaId(context, "1").getJob_status());
        assertEquals("c2", RealmOperations.getTaskViaId(context, "2").getCustomer_username());

        RealmOperations.updateSubTask(context, "table", "1", "old", "0", "1");
        RealmOperations.insertImage(context, "photo", "custom_field_image_added", "1", "/a.jpg", null, "");
        // Clearing drops the tasks, the pending flag and the table cells, but the queued image row
        // remains.
        RealmOperations.clearOfflineData(context);
        assertNull(RealmOperations.getTaskViaId(context, "1"));
        assertFalse(RealmOperations.isPending(context));
        assertEquals(0, RealmOperations.getRealmInstance(context).where(RealmSubTasks.class).findAll().size());
        assertEquals(1, RealmOperations.getRealmInstance(context).where(RealmCustomFields.class).findAll().size());
    }

    @Test
    public void aQueuedAddIsCancelledByItsDeleteOtherDeletesAreQueuedAndASignatureReplacesOnlyItsOwnRow() {
        RealmOperations.insertImage(context, "photo", "custom_field_image_added", "1", "/a.jpg", null, "cap");
        // Deleting a path that is still waiting to be added removes the queued add instead of
        // queuing a delete, so nothing is left for /a.jpg.
        RealmOperations.deleteImage(context, "/a.jpg", "photo", "delete", "1", "");
        // An audio delete for a file already on the server is queued as a delete row that keeps
        // the server URL.
        RealmOperations.deleteAudio(context, "http://h/files/b.m4a", "voice", "delete", "1", "http://h/files/b.m4a");
        RealmResults<RealmCustomFields> rows = RealmOperations.getRealmInstance(context).where(RealmCustomFields.class).findAll();
        assertEquals(1, rows.size());
        assertEquals("delete", rows.get(0).getType());
        assertEquals("http://h/files/b.m4a", rows.get(0).getServerInsertId());

        RealmOperations.updateSignature(context, "signature_image_updated", "1", "/s1.png", "7");
        // A second signature write for the same id 7 replaces the first row's data instead of
        // adding another row; the delete row from above stays, which gives 2 rows.
        RealmOperations.updateSignature(context, "signature_image_updated", "1", "/s2.png", "7");
        rows = RealmOperations.getRealmInstance(context).where(RealmCustomFields.class).findAll();
        assertEquals(2, rows.size());
        assertEquals("/s2.png", rows.get(1).getData());
    }

    @Test
    public void aTableCellKeepsOnlyItsLatestValue() {
        // A second write with the same arguments but a new value overwrites the row 0 cell, while
        // the write to row 1 makes a separate cell.
        RealmOperations.updateSubTask(context, "table", "1", "old", "0", "1");
        RealmOperations.updateSubTask(context, "table", "1", "new", "0", "1");
        RealmOperations.updateSubTask(context, "table", "1", "other", "1", "1");
        RealmResults<RealmSubTasks> cells = RealmOperations.getRealmInstance(context).where(RealmSubTasks.class)
                .equalTo("row", "0").findAll();
        assertEquals(1, cells.size());
        assertEquals("new", cells.get(0).getValue());
    }

    @Test
    public void relatedTasksAreOrderedAndLinked() throws Exception {
        // Sequential tasks are switched on, and the date and time formats let the job_time strings
        // be parsed for ordering.
        Dependencies.saveLoginData(context, new Gson().fromJson(
                "{\"fleet_info\":[{\"sequential_task\":true,\"date_format\":\"yyyy-MM-dd\",\"time_format\":\"HH:mm:ss\"}]}",
                LoginData.class));
        // Tasks 3, 1 and 2 share relationship r, with times of 12:00, 09:00 and 10:00; task 4
        // stands alone under s.
        RealmOperations.saveTaskInDb(context, new ArrayList<>(Arrays.asList(task("3", "r", "2026-12-12 12:00:00"),
                task("1", "r", "2026-12-12 09:00:00"), task("2", "r", "2026-12-12 10:00:00"),
                task("4", "s", "2026-12-12 08:00:00"))), "2026-12-12");

        // The chain for task 1 holds the three r tasks in time order, with 1 first and 3 last, not
        // in the order they were saved.
        ArrayList<Task> chain = RealmOperations.getRelatedTask(context, task("1", "r", ""));
        assertEquals(3, chain.size());
        assertEquals("1", chain.get(0).getJob_id());
        assertEquals("3", chain.get(2).getJob_id());
        // Link status marks a task's position: 1 for the first, 0 for a middle task, 2 for the
        // last and 3 for a task with no relatives.
        assertEquals(1, linkOf(chain.get(0)));
        assertEquals(0, linkOf(chain.get(1)));
        assertEquals(2, linkOf(chain.get(2)));

        ArrayList<Task> alone = RealmOperations.getRelatedTask(context, task("4", "s", ""));
        assertEquals(1, alone.size());
        assertEquals(3, linkOf(alone.get(0)));
    }
}

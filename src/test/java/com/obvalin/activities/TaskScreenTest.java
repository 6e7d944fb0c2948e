/*
 * Tests the task screen's custom fields, opened by tapping a task row on Home. Each test signs in
 * against a new backend server, grants storage and audio permissions, and then plays both the user
 * and the device: pickers, the caption screen and the scanner never run, and their results are
 * handed back through receiveResult. Checks read the server's stored field (serverField,
 * fleetData), the device's Realm copy (storedField, RealmCustomFields, RealmSubTasks) and the
 * screen's texts. Field positions in llFields come from the data: on task 101, index 0 is the
 * image and 1 the document; on 102, 0 is audio, 1 barcode, 2 table. Screens.network decides
 * whether work goes to the server or is cached for Sync.
 */
package com.obvalin.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.Gson;
import com.google.zxing.client.android.Intents;
import com.obvalin.HomeActivity;
import com.obvalin.R;
import com.obvalin.appdata.Constants;
import com.obvalin.database.RealmOperations;
import com.obvalin.model.offlinedatabase.RealmCustomFields;
import com.obvalin.model.subtask.RealmSubTasks;
import com.obvalin.utility.Prefs;
import com.obvalin.utility.Utils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import io.realm.Realm;

import static com.obvalin.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The task screen's custom fields as Home opens them, the device played through Robolectric:
 * image, document, audio, barcode and table fields, online, offline and sent by Sync.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskScreenTest {

    @Rule
    public final Backend backend = new Backend();
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        // Every test starts from Home with the tasks listed, so openTask can find a row by its job
        // id.
        home = signIn();
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
    }

    // ---- image field (task 101: Image "photo", with captions)

    @Test
    public void galleryImageIsUploadedWithItsCaptionShownAndDeleted() throws Exception {
        TaskDetailsActivity screen = openTask(home, "101", TaskDetailsActivity.class);
        addPicture(screen, "Front door");
        // The upload counts as done once the server's fleet_data contains a "/files/" path; before
        // that the value is empty or a local path.
        waitFor(() -> fleetData("101", "photo").contains("/files/"));
        JsonObject photo = serverField("101", "photo");
        // The caption is stored as caption_data of the first entry in the field's caption array.
        assertEquals("Front door", photo.getAsJsonArray("caption").get(0).getAsJsonObject().get("caption_data").getAsString());
        // The delete icon appears only once the upload finishes; the image must then show and the
        // progress bar be hidden.
        View item = item(field(screen, 0), 0);
        waitFor(() -> item.findViewById(R.id.ivDelete).isShown());
        assertTrue(item.findViewById(R.id.ivImage).isShown());
        assertFalse(item.findViewById(R.id.pbUploading).isShown());

        // Deleting clears both the server's value and its captions, and the image list is hidden
        // once it is empty.
        item.findViewById(R.id.ivDelete).performClick();
        waitFor(() -> fleetData("101", "photo").isEmpty());
        assertEquals(0, serverField("101", "photo").getAsJsonArray("caption").size());
        assertFalse(field(screen, 0).findViewById(R.id.llImages).isShown());
    }

    @Test
    public void imageAddedOfflineIsCachedThenSentBySync() throws Exception {
        TaskDetailsActivity screen = openTask(home, "101", TaskDetailsActivity.class);
        // With the network down and offline caching left on, the picture goes into Realm: there is
        // no update_custom_fields request, and a custom_field_image_added row holds the path of a
        // file that still exists.
        network(false);
        addPicture(screen, "Porch");
        assertEquals(0, backend.server.requestCount("update_custom_fields"));
        assertTrue(RealmOperations.isPending(app()));
        RealmCustomFields cached = realm().where(RealmCustomFields.class).equalTo("jobId", "101").findFirst();
        assertEquals("custom_field_image_added", cached.getType());
        assertTrue(new File(cached.getData()).exists());

        network(true);
        // Sync uploads the cached image, empties the cache, and sends an update_offline_data
        // request for job 101.
        home.findViewById(R.id.btnSync).performClick();
        waitFor(() -> fleetData("101", "photo").contains("/files/"));
        waitFor(() -> realm().where(RealmCustomFields.class).findAll().isEmpty());
        assertFalse(RealmOperations.isPending(app()));
        assertEquals("101", backend.server.lastRequest("update_offline_data").get("job_id"));
        assertEquals("Porch", serverField("101", "photo").getAsJsonArray("caption").get(0).getAsJsonObject()
                .get("caption_data").getAsString());
    }

    @Test
    public void imageCachedWhileAnotherUploadsKeepsItsPlace() throws Exception {
        TaskDetailsActivity screen = openTask(home, "101", TaskDetailsActivity.class);
        // Both caption screens are prepared first, so that their results can be returned at
        // different network states.
        AddCaptionActivity front = captionPicture(screen, "Front door"), back = captionPicture(screen, "Back door");
        returnCaption(screen, front);
        // The first result is returned while online and the second while offline, so the second is
        // cached while the first still uploads.
        network(false); // the second is cached while the first still uploads
        returnCaption(screen, back);
        View first = item(field(screen, 0), 0);
        waitFor(() -> first.findViewById(R.id.ivDelete).isShown());
        // The device's copy of field 0 must still contain the path returned by the second caption
        // screen under "image".
        assertTrue(storedField("101", 0).contains(shadowOf(back).getResultIntent().getStringExtra("image")));
    }

    // ---- document field (task 101: Document "invoice")

    @Test
    public void documentIsUploadedListedAndDeleted() throws Exception {
        TaskDetailsActivity screen = openTask(home, "101", TaskDetailsActivity.class);
        pickDocument(screen, "invoice.pdf");
        // The server's value is a JSON array whose last entry ends with the picked name after an
        // underscore, so the check matches on that ending.
        waitFor(() -> fleetData("101", "invoice").endsWith("_invoice.pdf\"]"));
        View item = item(field(screen, 1), 0);
        waitFor(() -> item.findViewById(R.id.ivDelete).isShown());
        assertTrue(texts(screen).contains("invoice.pdf"));

        item.findViewById(R.id.ivDelete).performClick();
        waitFor(() -> fleetData("101", "invoice").isEmpty());
        assertFalse(texts(screen).contains("invoice.pdf"));
    }

    @Test
    public void documentCachedWhileAnotherUploadsKeepsItsPlace() throws Exception {
        TaskDetailsActivity screen = openTask(home, "101", TaskDetailsActivity.class);
        field(screen, 1).findViewById(R.id.rlAddImages).performClick();
        // A single picker request is answered twice, once online and once offline.
        Intent picker = nextForResult(screen);
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, document("invoice.pdf"));
        network(false); // the second is cached while the first still uploads
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, document("receipt.pdf"));
        View first = item(field(screen, 1), 0);
        waitFor(() -> first.findViewById(R.id.ivDelete).isShown());
        assertTrue(texts(screen).containsAll(Arrays.asList("invoice.pdf", "receipt.pdf")));
        // Both names stay listed, and the offline one is kept in the device's copy of field 1.
        assertTrue(storedField("101", 1).contains("receipt.pdf"));
    }

    @Test
    public void documentUploadRetriedThenGivenUpWithMessageWhenServerIsOutOfReach() throws Exception {
        // a fleet that does not cache offline: a failed upload is retried, not kept for a sync
        noOfflineCaching();
        TaskDetailsActivity screen = openTask(home, "101", TaskDetailsActivity.class);
        // The server is shut down before the pick, so with caching off the upload can only fail.
        backend.server.shutdown();
        pickDocument(screen, "invoice.pdf");
        String message = screen.getString(R.string.server_unreachable_text);
        // After giving up, the screen shows the unreachable message, lists nothing, and leaves
        // neither a cached row nor pending work.
        waitFor(() -> texts(screen).contains(message));
        assertEquals(0, ((RecyclerView) field(screen, 1).findViewById(R.id.rvImages)).getAdapter().getItemCount());
        assertFalse(texts(screen).contains("invoice.pdf"));
        assertTrue(realm().where(RealmCustomFields.class).findAll().isEmpty());
        assertFalse(RealmOperations.isPending(app()));
    }

    // ---- audio field (task 102: Audio "voice_note")

    @Test
    public void audioIsRecordedUploadedPlayedAndDeleted() throws Exception {
        TaskDetailsActivity screen = openTask(home, "102", TaskDetailsActivity.class);
        View audio = field(screen, 0);
        View record = audio.findViewById(R.id.recordBtn);
        // ACTION_DOWN on the record button starts recording.
        touch(record, MotionEvent.ACTION_DOWN);
        // the microphone's recording, where AudioRecorder writes it
        File recording = new File(Utils.getDirectory(Constants.FileType.AUDIO_FILE), "voice_note_102.mp3");
        // The file holds 2048 zero bytes, enough to give the upload a body.
        Files.write(recording.toPath(), new byte[2048]);
        // The main looper's clock moves two seconds between press and release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        touch(record, MotionEvent.ACTION_UP);
        // The server's value ends with the recording's file name after an underscore.
        waitFor(() -> fleetData("102", "voice_note").endsWith("_voice_note_102.mp3"));
        waitFor(() -> audio.findViewById(R.id.ibStartPlayer).isShown());
        assertFalse(audio.findViewById(R.id.rlAudioRecorder).isShown());

        // The media player is given a 3000 ms duration and no preparing delay for this path, so it
        // can prepare the recording and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        View play = audio.findViewById(R.id.ibStartPlayer);
        play.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The play button's tag holds the id of the drawable it shows, so tags show the toggle:
        // pause while playing, play once stopped.
        assertEquals(R.drawable.ic_pause, play.getTag());
        play.performClick();
        assertEquals(R.drawable.ic_play, play.getTag());

        audio.findViewById(R.id.ivDeleteAudio).performClick();
        // Delete asks for confirmation in a dialog first; confirming clears the server's value,
        // deletes the file and brings the recorder back.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        waitFor(() -> fleetData("102", "voice_note").isEmpty());
        assertFalse(recording.exists());
        assertTrue(audio.findViewById(R.id.rlAudioRecorder).isShown());
    }

    @Test
    public void recordingFinishedWithNeitherNetworkNorCacheReleasesTheMicrophone() {
        noOfflineCaching();
        TaskDetailsActivity screen = openTask(home, "102", TaskDetailsActivity.class);
        View record = field(screen, 0).findViewById(R.id.recordBtn);
        touch(record, MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The network goes down only after recording starts, so the release finds neither a
        // network nor the cache.
        network(false);
        touch(record, MotionEvent.ACTION_UP);
        // The recorder is read from the private mAudioRecorder of the first custom field's view,
        // reached through its listener, and its mediaRecorder must be null.
        Object recorder = ReflectionHelpers.getField(screen.getCurrentTask().getFields().getCustom_field().get(0)
                .getListener().getView(), "mAudioRecorder");
        assertNull(ReflectionHelpers.getField(recorder, "mediaRecorder"));
    }

    // ---- barcode verification field (task 102: "parcel_codes" PKG-1001, PKG-1002)

    @Test
    public void scannedBarcodeIsVerifiedOnceAndUnknownCodeIsRefused() throws Exception {
        TaskDetailsActivity screen = openTask(home, "102", TaskDetailsActivity.class);
        // The lowercase scan still matches PKG-1002, so the match ignores case.
        scan(screen, "pkg-1002");
        // The flags follow the order of the codes: PKG-1001 is not verified (0) and PKG-1002 is
        // verified (1).
        waitFor(() -> verified(fleetData("102", "parcel_codes")).equals("[0, 1]"));
        String verified = screen.getString(R.string.barcode_verified);
        // In layout order, each code's status text comes right after the code.
        waitFor(() -> texts(screen).indexOf(verified) == texts(screen).indexOf("PKG-1002") + 1);
        assertEquals(texts(screen).indexOf("PKG-1001") + 1, texts(screen).indexOf(screen.getString(R.string.barcode_not_verified)));

        // Rescanning a verified code and scanning an unknown one each show a message without
        // sending anything, so the request count stays at one.
        scan(screen, "PKG-1002");
        assertTrue(texts(screen).contains(screen.getString(R.string.already_verified)));
        scan(screen, "PKG-9999");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(texts(screen).contains(screen.getString(R.string.could_not_read_barcode)));
        assertEquals(1, backend.server.requestCount("update_custom_fields"));
        assertEquals("[0, 1]", verified(fleetData("102", "parcel_codes")));

        // a verification the server never got is not kept, so the code can be scanned again
        backend.server.shutdown();
        scan(screen, "PKG-1001");
        // The failed verification is not kept, so a second scan of PKG-1001 does not report it as
        // already verified.
        waitFor(() -> texts(screen).contains(screen.getString(R.string.server_unreachable_text)));
        scan(screen, "PKG-1001");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(texts(screen).contains(screen.getString(R.string.already_verified)));
    }

    // ---- table field (task 102: "items", column "Received" mandatory)

    @Test
    public void tableEditWithEmptyMandatoryCellIsRefusedThenSavedOnlineAndCachedOffline() {
        TaskDetailsActivity screen = openTask(home, "102", TaskDetailsActivity.class);
        // The table field shows as its label followed by the open-table text, and tapping it
        // starts SubTaskActivity.
        withText(screen, "Items: " + screen.getString(R.string.open_table)).performClick();
        SubTaskActivity table = next(screen, SubTaskActivity.class);
        List<EditText> cells = edit(table);
        // With only the first row's mandatory cell filled, Save shows the refusal and sends no
        // update_table_fields request.
        cells.get(0).setText("yes");
        table.findViewById(R.id.llSave).performClick();
        waitFor(() -> texts(table).contains(table.getString(R.string.please_fill_all_mandatory_fields)));
        assertEquals(0, backend.server.requestCount("update_table_fields"));

        cells.get(1).setText("no");
        table.findViewById(R.id.llSave).performClick();
        // With both cells filled, the server's "Received" column reads [yes, no].
        waitFor(() -> received(fleetData("102", "items")).equals("[yes, no]"));

        network(false);
        // Offline, the edit is saved without a new request.
        edit(table).get(1).setText("later");
        table.findViewById(R.id.llSave).performClick();
        assertEquals(1, backend.server.requestCount("update_table_fields"));
        // The cached RealmSubTasks value is the body array on its own, so it is wrapped as
        // {"body":…} before received parses it.
        RealmSubTasks cached = realm().where(RealmSubTasks.class).equalTo("jobId", "102").findFirst();
        assertEquals("items", cached.getLabel());
        assertEquals("[yes, later]", received("{\"body\":" + cached.getValue() + "}"));
        assertTrue(RealmOperations.isPending(app()));
        // The device's copy of field 2 takes the offline edit too, so the task shows it before
        // Sync.
        assertEquals("[yes, later]", received(storedField("102", 2)));
    }

    @Test
    public void tableWithoutDataIsReportedAndCannotBeEdited() {
        TaskDetailsActivity screen = openTask(home, "101", TaskDetailsActivity.class);
        withText(screen, "Packing list: " + screen.getString(R.string.open_table)).performClick();
        SubTaskActivity table = next(screen, SubTaskActivity.class);
        // Task 101's "Packing list" table has no data, so the screen reports a parse problem and
        // hides Edit.
        waitFor(() -> texts(table).contains(table.getString(R.string.parse_problem)));
        assertFalse(table.findViewById(R.id.llEdit).isShown());
    }

    // ---- the user's and the device's part

    private static View field(Activity screen, int index) {
        // The index is the field's position in the task's custom fields, which the data file sets.
        return ((ViewGroup) screen.findViewById(R.id.llFields)).getChildAt(index);
    }

    private static View item(View field, int index) {
        RecyclerView list = field.findViewById(R.id.rvImages);
        // Items are added after the upload starts, so this waits until the RecyclerView has more
        // than index children attached.
        waitFor(() -> list.getChildCount() > index);
        return list.getChildAt(index);
    }

    /** Taps add on the image field, picks a gallery image and gives it the caption. */
    private static void addPicture(TaskDetailsActivity screen, String caption) throws Exception {
        // waitFor(() -> true) skips its loop, since the condition holds at once, then idles the
        // main looper once, so posted work runs before the caller checks anything.
        returnCaption(screen, captionPicture(screen, caption));
        waitFor(() -> true);
    }

    /** The caption screen's result, handed back to the task screen. */
    private static void returnCaption(TaskDetailsActivity screen, AddCaptionActivity captionScreen) {
        // The result is delivered against the intent that started the caption screen, which is how
        // the task screen matches it to its request.
        shadowOf(screen).receiveResult(captionScreen.getIntent(), Activity.RESULT_OK, shadowOf(captionScreen).getResultIntent());
    }

    /** Up to the caption screen's Save: taps add, picks a gallery image and types the caption. */
    private static AddCaptionActivity captionPicture(TaskDetailsActivity screen, String caption) throws Exception {
        File picture = new File(app().getCacheDir(), "gallery.png");
        // A 64×48 PNG is written to the cache for the gallery to return.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", picture);
        field(screen, 0).findViewById(R.id.rlAddImages).performClick();
        // Item 1 of the add dialog is the gallery choice, which the GET_CONTENT check then
        // confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent gallery = nextForResult(screen);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Once the gallery result is handled, the task screen starts the caption screen for a
        // result, and that request is used to build it.
        Intent request = nextForResult(screen);
        AddCaptionActivity captionScreen = Robolectric.buildActivity(AddCaptionActivity.class, request).setup().get();
        ((EditText) captionScreen.findViewById(R.id.etCaption)).setText(caption);
        // Save only sets the caption screen's result; returnCaption hands it back.
        captionScreen.findViewById(R.id.btnSave).performClick();
        return captionScreen;
    }

    /** Taps add on the document field and picks a file from the device. */
    private static void pickDocument(TaskDetailsActivity screen, String name) throws Exception {
        field(screen, 1).findViewById(R.id.rlAddImages).performClick();
        Intent picker = nextForResult(screen);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, document(name));
        waitFor(() -> true);
    }

    /** The picker's result: a file of that name on the device. */
    private static Intent document(String name) throws Exception {
        File document = new File(app().getCacheDir(), name);
        // The file holds a few bytes with a PDF header, which is enough for a pick and an upload.
        Files.write(document.toPath(), "%PDF-1.4 invoice".getBytes());
        return new Intent().setData(Uri.fromFile(document));
    }

    /** The fleet's setting: work done without network is not cached for a sync. */
    private static void noOfflineCaching() {
        Prefs prefs = Prefs.with(app());
        // The saved login_data JSON text is rewritten in place; if the exact
        // "offline_caching":true text is missing, nothing changes.
        prefs.save("login_data", prefs.getString("login_data", "").replace("\"offline_caching\":true", "\"offline_caching\":false"));
    }

    /** Taps scan on the barcode field and returns the code as the zxing scanner does. */
    private static void scan(TaskDetailsActivity screen, String code) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // past the double-tap guard
        field(screen, 1).findViewById(R.id.scanBarCodeIV).performClick();
        Intent scanner = nextForResult(screen);
        assertEquals(CustomScannerActivity.class.getName(), scanner.getComponent().getClassName());
        // The code is returned under Intents.Scan.RESULT, the extra the screen reads from the
        // scanner's result.
        shadowOf(screen).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, code));
        waitFor(() -> true);
    }

    /** The screen's next start for a result, taken off both of Robolectric's lists. */
    private static Intent nextForResult(Activity screen) {
        // Robolectric records a start for a result on both the started list and the for-result
        // list. Both are drained, so a later next() does not pick up the picker's intent.
        waitFor(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        shadowOf(screen).getNextStartedActivity();
        return shadowOf(screen).getNextStartedActivityForResult().intent;
    }

    private static void touch(View view, int action) {
        // The event has time 0 and lies at (0, 0); it is dispatched straight to the view, so only
        // the action matters.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    /** Taps Edit on the table screen and returns the inputs of its editable column, row by row. */
    private static List<EditText> edit(SubTaskActivity table) {
        // After Edit is tapped, the inputs are collected. Each retry appends to the same list, but
        // waitFor stops on the first non-empty pass, so the list holds that single pass.
        table.findViewById(R.id.llEdit).performClick();
        List<EditText> inputs = new ArrayList<>();
        waitFor(() -> !collect(table.getWindow().getDecorView(), inputs).isEmpty());
        return inputs;
    }

    private static List<EditText> collect(View view, List<EditText> found) {
        // Only EditTexts that are shown count, and their children are not searched.
        if (view instanceof EditText && view.isShown()) {
            found.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    // ---- what the server and the device hold

    private static Realm realm() {
        return RealmOperations.getRealmInstance(app());
    }

    private JsonObject serverField(String jobId, String label) {
        // The task is read from the server's store, and the field is chosen by its label.
        for (JsonElement field : backend.server.getTask(jobId).getAsJsonObject("fields").getAsJsonArray("custom_field")) {
            if (label.equals(field.getAsJsonObject().get("label").getAsString())) {
                return field.getAsJsonObject();
            }
        }
        // The test fails when the server's task has no field with that label.
        throw new AssertionError("no field " + label);
    }

    /** The field's value as the device stores the task. */
    private static String storedField(String jobId, int index) {
        // This reads fleet_data of the index-th custom field of the task as Realm stores it on the
        // device.
        return RealmOperations.getTaskViaId(app(), jobId).getFields().getCustom_field().get(index).getFleet_data();
    }

    private String fleetData(String jobId, String label) {
        return serverField(jobId, label).get("fleet_data").getAsString();
    }

    /** is_verified of each code of a barcode field's value. */
    private static String verified(String value) {
        // An empty value gives "[]", and two codes flagged 0 and 1 give "[0, 1]".
        List<Integer> flags = new ArrayList<>();
        for (JsonElement code : value.isEmpty() ? new JsonArray() : new Gson().fromJson(value, JsonArray.class)) {
            flags.add(code.getAsJsonObject().get("is_verified").getAsInt());
        }
        return flags.toString();
    }

    /** The "Received" cell of each row of a table value. */
    private static String received(String table) {
        List<String> cells = new ArrayList<>();
        for (JsonElement row : table.isEmpty() ? new JsonArray() : new Gson().fromJson(table, JsonObject.class).getAsJsonArray("body")) {
            // Each body row is an array, and cell 1's "val" is the Received column; rows "yes" and
            // "no" give "[yes, no]".
            cells.add(((JsonArray) row).get(1).getAsJsonObject().get("val").getAsString());
        }
        return cells.toString();
    }
}

/*
 * Checks that one Log.e call reaches logcat, which Robolectric's ShadowLog captures, and also
 * writes a "tag: message" line into a log file under the app directory.
 */
package com.obvalin.utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The Log facade writes to logcat and to a log file in the app directory.
 */
@RunWith(RobolectricTestRunner.class)
public class LogTest {

    @Test
    public void writesLogcatAndTheLogFile() throws Exception {
        Log.e("Sync", "upload failed");
        assertEquals("upload failed", ShadowLog.getLogsForTag("Sync").get(0).msg);

        // Only the parent folder of this path is used, whatever name is passed.
        File folder = Log.getPathLogFile("x").getParentFile();
        assertTrue(folder.getPath().startsWith(Log.getAppDirectory().getPath()));
        File[] files = folder.listFiles();
        // The folder must hold exactly one file, the one this call wrote.
        assertEquals(1, files.length);
        assertTrue(new String(Files.readAllBytes(files[0].toPath())).contains("Sync: upload failed"));
    }
}

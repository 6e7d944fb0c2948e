package com.obvalin.utility;

import android.content.Context;

import com.obvalin.MyApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The work behind the Log facade: each line goes to logcat and to the day's log file
 * ("Logs/log_yyyy-MM-dd.txt" in the app directory).
 */
public class LogWriter {

    private static final String LOG_FOLDER = "Logs";

    /**
     * The app's external files folder, or its internal one; null before the app has started.
     */
    public static File getAppDirectory() {
        Context context = MyApplication.getAppContext();
        if (context == null)
            return null;
        // Null when shared storage is unavailable, hence the internal fallback.
        File directory = context.getExternalFilesDir(null);
        return directory != null ? directory : context.getFilesDir();
    }

    /**
     * The named file in the log folder (created when missing), or null without an app directory.
     */
    public static File getPathLogFile(String name) {
        File appDirectory = getAppDirectory();
        if (appDirectory == null)
            return null;
        File logFolder = new File(appDirectory, LOG_FOLDER);
        // The result is ignored; if the folder cannot be made, the write fails and only logcat
        // gets the error.
        logFolder.mkdirs();
        return new File(logFolder, name);
    }

    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
        writeToFile("D", tag, message);
    }

    public static void v(String tag, String message) {
        android.util.Log.v(tag, message);
        writeToFile("V", tag, message);
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag, message);
        writeToFile("I", tag, message);
    }

    public static void w(String tag, String message) {
        android.util.Log.w(tag, message);
        writeToFile("W", tag, message);
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, message);
        writeToFile("E", tag, message);
    }

    /**
     * Appends "<time> <level>/<tag>: <message>" to the day's log file.
     */
    private static synchronized void writeToFile(String level, String tag, String message) {
        // One Date for file name and timestamp, so a line written at midnight lands in the file of
        // its own day.
        Date now = new Date();
        File file = getPathLogFile("log_" + new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(now) + ".txt");
        if (file == null)
            return;
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH).format(now);
        // Opened in append mode per line; the day's file is created on its first line.
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(time + " " + level + "/" + tag + ": " + message + "\n");
        } catch (IOException e) {
            // Straight to logcat, since logging through this class would recurse into writeToFile.
            android.util.Log.e(LogWriter.class.getSimpleName(), "cannot write " + file, e);
        }
    }
}

package com.obvalin.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;

import com.obvalin.MyApplication;
import com.obvalin.R;
import com.obvalin.appdata.Codes;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Restring;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Small helpers shared by the screens: texts, messages, clicks, keyboard, other apps and files.
 */
public class Utils {

    private static final long CLICK_INTERVAL_MS = 500;
    private static long lastClickTime;
    private static Context lastClickApp;

    /**
     * Upper-cases the first letter of each space-separated word.
     */
    public static String capitaliseWords(String text) {
        // Null and "" come back as they are.
        if (isEmpty(text))
            return text;
        StringBuilder builder = new StringBuilder();
        // split drops trailing empty pieces, so leading and trailing spaces are lost but inner
        // runs stay: " hello  world " gives "Hello  World".
        for (String word : text.split(" ")) {
            if (builder.length() > 0)
                builder.append(' ');
            if (!word.isEmpty())
                builder.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return builder.toString();
    }

    /**
     * The first value that is not null or empty, or "" when there is none.
     */
    public static String assign(String... values) {
        // Example: assign(null, "", "x", "y") gives "x".
        for (String value : values) {
            if (!isEmpty(value))
                return value;
        }
        return "";
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean hasData(String text) {
        return !isEmpty(text);
    }

    /**
     * True only for a JSON object or array; a bare 5 or "x" gives false.
     */
    public static boolean isJSONValid(String text) {
        if (text == null)
            return false;
        try {
            new JSONObject(text);
        } catch (JSONException notObject) {
            try {
                new JSONArray(text);
            } catch (JSONException notArray) {
                return false;
            }
        }
        return true;
    }

    /**
     * False when called again within half a second of the last accepted call of the same app run
     * (a double tap).
     */
    public static boolean isClickable() {
        long now = SystemClock.elapsedRealtime();
        Context app = MyApplication.getAppContext();
        if (app == lastClickApp && now - lastClickTime < CLICK_INTERVAL_MS)
            return false;
        lastClickApp = app;
        lastClickTime = now;
        return true;
    }

    /**
     * An error message on the activity's screen.
     */
    public static void snackBar(Activity activity, String message) {
        snackBar(activity, message, Codes.SnackBarType.ERROR);
    }

    public static void snackBar(Activity activity, int resId) {
        snackBar(activity, Restring.getString(activity, resId));
    }

    /**
     * A message on the activity's screen; type is a Codes.SnackBarType.
     */
    public static void snackBar(Activity activity, String message, int type) {
        // android.R.id.content is the root of the activity's own layout.
        snackBar(activity, message, activity.findViewById(android.R.id.content), type);
    }

    /**
     * A message shown from the given view; type is a Codes.SnackBarType and sets the colour.
     */
    public static void snackBar(Activity activity, String message, View view, int type) {
        int color;
        switch (type) {
            case Codes.SnackBarType.SUCCESS:
                color = R.color.snackbar_bg_color_success;
                break;
            case Codes.SnackBarType.MESSAGE:
                color = R.color.snackbar_bg_color_message;
                break;
            // Any unknown type shows the error colour.
            default:
                color = R.color.snackbar_bg_color_error;
        }
        Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
        // This replaces the snackbar's default background.
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(activity, color));
        snackbar.show();
    }

    public static void setOnClickListener(View.OnClickListener listener, View... views) {
        for (View view : views) {
            view.setOnClickListener(listener);
        }
    }

    public static void setVisibility(int visibility, View... views) {
        for (View view : views) {
            view.setVisibility(visibility);
        }
    }

    public static void hideSoftKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // The decor view gives a window token when nothing has focus.
        hideSoftKeyboard(activity, view != null ? view : activity.getWindow().getDecorView());
    }

    public static void hideSoftKeyboard(Activity activity, View view) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static int dpToPx(Context context, int dp) {
        // Example: 16 dp at density 2.625 gives 42 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Opens the dialer with the number filled in.
     */
    public static void openCallDialer(Activity activity, String number) {
        // ACTION_DIAL only fills in the number. The user still presses call, so no call permission
        // is needed.
        activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
    }

    /**
     * Opens an email app with the address, subject and body filled in.
     */
    public static void openEmailApp(Activity activity, String subject, String to, String body) {
        // SENDTO with a mailto uri limits the choice to email apps. EXTRA_EMAIL repeats the
        // address for apps that read only the extras.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        activity.startActivity(intent);
    }

    /**
     * Opens the link in the app that shows it (the browser).
     */
    public static void redirectUserToUrl(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * The folder (created when missing) under the app directory that holds files of this type.
     */
    public static String getDirectory(Constants.FileType fileType) {
        // The folder is the enum name in lower case, e.g. IMAGE_FILE gives "image_file".
        File directory = new File(Log.getAppDirectory(), fileType.name().toLowerCase(Locale.ENGLISH));
        directory.mkdirs();
        return directory.getPath();
    }

    /**
     * The mime type for the path's file extension, or null when it is not known.
     */
    public static String getMimeType(String path) {
        // A name without a dot gives the whole name as the extension. "report.PDF" looks up "pdf".
        String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ENGLISH);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    /**
     * Copies what is left of the stream into out.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        // 8 KB at a time. Neither stream is closed here; the caller owns both.
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    public static boolean deleteFile(File file) {
        // False when the file was not deleted, including when it does not exist.
        return file.delete();
    }

    public static long getFileSizeinKB(File file) {
        // Integer division rounds down: 1500 bytes gives 1. A missing file gives 0.
        return file.length() / 1024;
    }
}

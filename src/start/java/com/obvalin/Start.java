package com.obvalin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.obvalin.stub.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a user would: the backend stand-in, the app's MANUAL server setting pointed at
 * it, and the launcher activity. Prints the texts the screen shows and writes a PNG of it. With
 * -Demail and -Dpassword it signs in and shows the screen that opens: Home, or verification.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp")
public class Start {

    /**
     * Needs the app's launcher activity to be declared. The screen it opens is printed and saved
     * before any sign-in, and a second screen follows only when -Demail is set.
     */
    @Test
    public void start() throws Exception {
        BackendServer server = Screens.startBackend();
        // The launch intent names its activity's class, which open() loads by name.
        show(open(Screens.app().getPackageManager().getLaunchIntentForPackage(Screens.app().getPackageName())));
        String email = System.getProperty("email");
        if (email != null) {
            // The screen sign-in opens: Home, or verification for an agent still to be verified.
            Activity signIn = Screens.fillSignIn(email, System.getProperty("password", ""));
            // peek leaves the started intent in place, so getNextStartedActivity below still
            // returns it.
            Screens.waitFor(() -> shadowOf(signIn).peekNextStartedActivity() != null);
            show(open(shadowOf(signIn).getNextStartedActivity()));
        }
        server.shutdown();
    }

    /** Builds and shows the activity the intent names. */
    private static Activity open(Intent intent) throws Exception {
        // The intent must name a component. An intent without one ends in a NullPointerException.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
    }

    /** Prints the screen's texts and writes target/screen-<name>.png, named after its activity. */
    private static void show(Activity screen) throws Exception {
        // For example, "HomeActivity" gives "home" and so target/screen-home.png.
        String name = screen.getClass().getSimpleName().replace("Activity", "").toLowerCase();
        // With a condition that already holds, waitFor still idles the main looper once, so posted
        // layout and list updates run before the texts are read.
        Screens.waitFor(() -> true);
        System.out.println("== " + screen.getClass().getSimpleName() + " ==");
        for (String text : Screens.texts(screen)) {
            System.out.println(text);
        }
        View root = screen.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so the window must already be laid out.
        // The qualifiers above fix its size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // This path is relative to the working directory, and opening the stream fails if target
        // does not exist there.
        File png = new File("target/screen-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + png.getAbsolutePath());
    }
}

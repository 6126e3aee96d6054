/*
 * Runs the app's launcher activity under Robolectric with native graphics, prints every visible
 * text and saves a rendered screenshot. The Remote Config file property is set first, before any
 * code reads the configuration. The licence server is then started on the port of the configured
 * verify URL, and the main looper is pumped for about five seconds so that asynchronous startup
 * work can finish before the screen is read. The licence server is stopped in a finally block,
 * even if launching or drawing throws.
 */
package de.blinkt.openvpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import standin.LicenceServer;

/**
 * The README's start command (not a test: Surefire's default patterns skip it). Starts the app as
 * the launcher does, with the Remote Config values of stubs/remote_config.json and the licence
 * server stand-in running, prints the texts the screen shows and writes target/landing_page.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // The property is only set when it is absent, so a -Dfirebase.remoteconfig.file given on
        // the command line can select another config file.
        if (System.getProperty("firebase.remoteconfig.file") == null) {
            System.setProperty("firebase.remoteconfig.file", "stubs/remote_config.json");
        }
        Context context = RuntimeEnvironment.getApplication();
        // The port is taken from the verify URL in Remote Config, so the app's verify requests
        // reach this local server.
        HttpServer licenceServer = LicenceServer.start(
                new URL(Configuration.getRemoteConfig().getString(Configuration.VERIFY_URL)).getPort());
        try {
            // The launcher activity is resolved from the manifest rather than named, so the
            // command starts whichever activity the manifest marks as launcher.
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> launcher =
                    (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
            // setup() takes the activity through create, start, post-create, resume and visible.
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            // Fifty rounds of a 100 ms sleep followed by an idle give background threads about
            // five seconds of real time, and run whatever they posted to the main looper.
            for (int i = 0; i < 50; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            View root = activity.getWindow().getDecorView();
            System.out.println("Screen: " + activity.getClass().getSimpleName());
            printTexts(root);
            // Measures and lays out the decor view at exactly 1080x1920 pixels, matching the
            // bitmap it is drawn into.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory; if the target directory does not
            // exist, FileOutputStream throws.
            File png = new File("target/landing_page.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            // stop(0) closes the server at once, without waiting for open exchanges.
            licenceServer.stop(0);
        }
    }

    /**
     * Depth-first walk that prints each shown view's non-empty text. When a view is not shown, its
     * whole subtree is skipped, since isShown is false for every descendant of a hidden view.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}

/*
 * The app is walked one activity at a time. Each activity is built from the intent the previous
 * one started and brought to the resumed state, then the main looper is drained and its screen is
 * written out. The walk stops after ten screens, when no further activity was started, or when the
 * target class cannot be loaded. The server is stopped in finally even if a screen fails.
 */
package flipboard;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import replacement.ReplacementServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the program under Robolectric as Android would (build/start runs it): the replacement
 * server, then FlipboardApplication (Robolectric creates it from the manifest), then the launcher
 * activity and each activity it starts in turn. Every screen reached is written to target/screens/
 * as its view tree (NN-Activity.txt) and a picture (NN-Activity.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * This relative path resolves against the test's working directory.
     */
    private final File out = new File("target/screens");

    @Test
    public void start() throws Exception {
        // Port 0 lets the server pick any free port.
        ReplacementServer server = ReplacementServer.start(0);
        try {
            Application app = RuntimeEnvironment.getApplication();
            System.out.println("application: " + app.getClass().getName() + " started, server at " + server.flapBaseUrl());
            // commit writes synchronously, so the URLs are in place before the first activity
            // reads the preferences.
            app.getSharedPreferences("flipboard_settings", 0).edit()
                    .putString("flap_baseurl", server.flapBaseUrl())
                    .putString("adserver_baseurl", server.adBaseUrl())
                    .putString("usage_url", server.usageUrl())
                    .commit();
            out.mkdirs();
            // This is null when the package declares no launcher activity.
            Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            if (next == null) {
                System.out.println("no launcher activity in the build yet");
            }
            for (int n = 1; next != null && n <= 10; n++) {
                Class<? extends Activity> type;
                try {
                    // asSubclass throws if the class is not an Activity, and that failure is not
                    // caught here.
                    type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                } catch (ClassNotFoundException e) {
                    System.out.println(next.getComponent().getClassName() + " is not in the build yet");
                    break;
                }
                // setup() takes the activity through create, start, resume and making it visible.
                Activity activity = Robolectric.buildActivity(type, next).setup().get();
                // Tasks posted to the main thread run now, so layout and posted callbacks finish
                // before the capture.
                shadowOf(Looper.getMainLooper()).idle();
                write(String.format("%02d-%s", n, type.getSimpleName()), activity);
                // This takes the oldest intent started since the last call; null ends the loop.
                next = shadowOf(app).getNextStartedActivity();
            }
        } finally {
            server.stop();
        }
    }

    private void write(String name, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        try (PrintWriter tree = new PrintWriter(new File(out, name + ".txt"), "UTF-8")) {
            // Activities that already called finish are marked, since their screen may be
            // transient.
            tree.println(activity.getClass().getName() + (activity.isFinishing() ? " (finished)" : ""));
            dump(root, "", tree);
        }
        // createBitmap rejects zero sizes, so an unlaid-out root still yields a 1x1 image.
        int width = Math.max(1, root.getWidth()), height = Math.max(1, root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(new File(out, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("screen: " + new File(out, name).getPath() + ".{txt,png}");
    }

    private static void dump(View view, String indent, PrintWriter tree) {
        String id = "";
        try {
            // Only positive ids are looked up; generated ids with no resource name throw and are
            // printed as numbers instead.
            id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        } catch (android.content.res.Resources.NotFoundException e) {
            id = " #" + view.getId();
        }
        // Subclasses of TextView, such as buttons and edit fields, also show their text.
        String text = view instanceof android.widget.TextView ? " \"" + ((android.widget.TextView) view).getText() + "\"" : "";
        String shown = view.getVisibility() == View.VISIBLE ? "" : " (hidden)";
        // Bounds are left and top relative to the parent, then width x height, e.g. [0,0
        // 1080x1920].
        tree.println(indent + view.getClass().getSimpleName() + id + text + shown
                + " [" + view.getLeft() + "," + view.getTop() + " " + view.getWidth() + "x" + view.getHeight() + "]");
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Each level of depth adds two spaces of indent.
                dump(group.getChildAt(i), indent + "  ", tree);
            }
        }
    }
}

package flipboard;


import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.test.platform.app.InstrumentationRegistry;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import flipboard.service.FlipboardManager;
import replacement.ReplacementServer;

/** Runs against the replacement server in-process, with the app's base-URL prefs pointing at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    protected static ReplacementServer server;
    /** One port for the whole run: clients built once (e.g. FlintClient's) keep their base URL. */
    private static int port;
    /** The screens a test opened: closed after it, so their pages stop fetching (and counting items as seen) in later tests. */
    private final List<Activity> opened = new ArrayList<>();
    private final Application.ActivityLifecycleCallbacks tracker = new Application.ActivityLifecycleCallbacks() {
        @Override public void onActivityCreated(Activity activity, Bundle state) { opened.add(activity); }
        @Override public void onActivityStarted(Activity activity) { }
        @Override public void onActivityResumed(Activity activity) { }
        @Override public void onActivityPaused(Activity activity) { }
        @Override public void onActivityStopped(Activity activity) { }
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
        @Override public void onActivityDestroyed(Activity activity) { }
    };

    @Before
    public void pointPrefsAtServer() {
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(tracker);
        if (server == null) {
            server = ReplacementServer.start(port);
            port = server.port();
        }
        FlipboardManager.instance.getSharedPrefs().edit()
                .putString("flap_baseurl", server.flapBaseUrl())
                .putString("adserver_baseurl", server.adBaseUrl())
                .putString("usage_url", server.usageUrl())
                .commit();
    }

    @After
    public void closeScreens() {
        for (Activity activity : opened) {
            if (!activity.isDestroyed()) {
                InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(activity);
            }
        }
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }
}

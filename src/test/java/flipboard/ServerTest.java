package flipboard;


import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import flipboard.service.FlipboardManager;
import replacement.ReplacementServer;

/** Runs against the replacement server in-process, with the app's base-URL prefs pointing at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    protected static ReplacementServer server;
    /** One port for the whole run: clients built once (e.g. FlintClient's) keep their base URL. */
    private static int port;

    @Before
    public void pointPrefsAtServer() {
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

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }
}

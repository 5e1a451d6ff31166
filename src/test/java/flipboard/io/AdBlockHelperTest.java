/*
 * Checks that FLWebViewClient answers WebView requests to hosts on the ad block list, and to their
 * subdomains, with an empty response while other hosts get null and load normally. It also checks
 * that the number of blocked requests is sent as an ads_blocked usage event once the app goes to
 * the background. UsageEvent is pointed at a real FlipboardUsageManager so the event reaches the
 * test server. The block list loads asynchronously after updateConfig, so the test polls for it,
 * and it polls again for the event.
 */
package flipboard.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import flipboard.ServerTest;
import flipboard.activities.TOCActivity;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.AppStateHelper;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.FlipboardUsageManager;
import flipboard.util.FLWebViewClient;

public class AdBlockHelperTest extends ServerTest {

    @Test
    public void webViewsGetNothingFromTheListsHostsAndTheirSubdomainsAndReportItInTheBackground() throws Exception {
        final FlipboardUsageManager usage = new FlipboardUsageManager(RuntimeEnvironment.getApplication());
        // Every usage event now goes through this manager, which sends it to the test server.
        UsageEvent.getUsageManager = () -> usage;
        AdBlockHelper.updateConfig(FlipboardManager.instance.getConfigSetting());
        // Polls at most 100 times 100 ms, about 10 s, until the list has loaded.
        for (int i = 0; i < 100 && !AdBlockHelper.shouldBlock("ads.example.test"); i++) {
            Thread.sleep(100);
        }
        // Leaves no screen active, so stopping this test's screen is what moves the app to the
        // background.
        while (AppStateHelper.INSTANCE.isActive()) { // screens earlier tests left started
            AppStateHelper.INSTANCE.activityStopped();
        }
        AdBlockHelper.reportBlockedCount(); // starts the count from zero
        ActivityController<TOCActivity> screen = Robolectric.buildActivity(TOCActivity.class).setup();
        WebView view = new WebView(screen.get());
        FLWebViewClient client = new FLWebViewClient(screen.get(), null);
        // A blocked request is answered with an empty body, so the first read already returns -1.
        WebResourceResponse response = client.shouldInterceptRequest(view, "https://ads.example.test/banner.js");
        assertEquals(-1, response.getData().read());
        // A subdomain of a listed host is blocked too.
        assertNotNull(client.shouldInterceptRequest(view, "https://cdn.tracker.example.test/pixel.gif"));
        assertNull(client.shouldInterceptRequest(view, "https://example.test/story.html"));
        // "myads" only ends in the same letters as a listed host, so matching goes by whole host
        // labels and not by string suffix.
        assertNull(client.shouldInterceptRequest(view, "https://myads.example.test/story.html"));

        // Only events after this index count, because earlier tests leave their own events on the
        // server.
        int before = server.usageEvents().size();
        screen.pause().stop();
        JsonObject event = null;
        for (int i = 0; i < 100 && event == null; i++) {
            Thread.sleep(100);
            List<JsonObject> events = server.usageEvents();
            for (JsonObject e : events.subList(before, events.size())) {
                // The count was reset to zero before the two blocked requests above, so the event
                // must report exactly 2.
                if ("ads_blocked".equals(e.get("event_action").getAsString()) && e.getAsJsonObject("event_data").get("flip_count").getAsInt() == 2) {
                    event = e;
                }
            }
        }
        assertNotNull(event);
    }
}

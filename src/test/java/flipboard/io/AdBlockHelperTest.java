package flipboard.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import flipboard.ServerTest;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.FlipboardUsageManager;

public class AdBlockHelperTest extends ServerTest {

    @Test
    public void hostsOfTheListAndTheirSubdomainsAreBlocked() throws Exception {
        AdBlockHelper.updateConfig(FlipboardManager.instance.getConfigSetting());
        for (int i = 0; i < 100 && !AdBlockHelper.shouldBlock("ads.example.test"); i++) {
            Thread.sleep(100);
        }
        assertTrue(AdBlockHelper.shouldBlock("ads.example.test"));
        assertTrue(AdBlockHelper.shouldBlock("cdn.tracker.example.test"));
        assertFalse(AdBlockHelper.shouldBlock("example.test"));
        assertFalse(AdBlockHelper.shouldBlock("myads.example.test"));
    }

    @Test
    public void blockedAnswersAreEmptyAndCounted() throws Exception {
        final FlipboardUsageManager usage = new FlipboardUsageManager(RuntimeEnvironment.getApplication());
        UsageEvent.getUsageManager = () -> usage;
        WebResourceResponse response = AdBlockHelper.createBlockedResponse();
        AdBlockHelper.createBlockedResponse();
        assertEquals("text/plain", response.getMimeType());
        assertEquals(-1, response.getData().read());
        int before = server.usageEvents().size();
        AdBlockHelper.reportBlockedCount();
        JsonObject event = null;
        for (int i = 0; i < 100 && event == null; i++) {
            Thread.sleep(100);
            List<JsonObject> events = server.usageEvents();
            for (JsonObject e : events.subList(before, events.size())) {
                if ("ads_blocked".equals(e.get("event_action").getAsString())) {
                    event = e;
                }
            }
        }
        assertEquals(2, event.getAsJsonObject("event_data").get("flip_count").getAsInt());
    }
}

/*
 * Walks one ad's tracker through MoatHelper.updateTracking: created, then kept, then dropped.
 * Dropping it is expected to send a moat_kill usage event carrying the ad id and section id. A
 * fresh usage manager is installed first so the event is uploaded. The server's events are counted
 * before the drop, so only new ones are searched.
 */
package flipboard.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.View;

import com.google.gson.JsonObject;
import com.moat.analytics.mobile.NativeDisplayTracker;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import flipboard.ServerTest;
import flipboard.json.JsonSerializationWrapper;
import flipboard.model.Ad;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.FlipboardUsageManager;

public class MoatHelperTest extends ServerTest {

    @Test
    public void aTrackerThatIsTurnedOffIsReportedKilled() throws Exception {
        final FlipboardUsageManager usage = new FlipboardUsageManager(RuntimeEnvironment.getApplication());
        UsageEvent.getUsageManager = () -> usage;
        View view = new View(RuntimeEnvironment.getApplication());
        Ad ad = JsonSerializationWrapper.fromJson("{\"ad_id\":\"ad7\"}", Ad.class);
        Section section = new Section("topic/technology", "topic", "Technology", "flipboard", null, false);

        NativeDisplayTracker tracker = MoatHelper.updateTracking(view, null, ad, true, section, 0, "layout");
        assertNotNull(tracker);
        // still shown: the running tracker is kept
        assertSame(tracker, MoatHelper.updateTracking(view, tracker, ad, true, section, 500, "layout"));
        int before = server.usageEvents().size();
        // With the fourth argument false the running tracker is ended, and null is returned to
        // take its place.
        assertNull(MoatHelper.updateTracking(view, tracker, ad, false, section, 1500, "layout"));

        JsonObject kill = null;
        // Polls for up to about ten seconds, scanning only events that came after the count was
        // taken.
        for (int i = 0; i < 100 && kill == null; i++) {
            Thread.sleep(100);
            List<JsonObject> events = server.usageEvents();
            for (JsonObject event : events.subList(before, events.size())) {
                if ("moat_kill".equals(event.get("event_action").getAsString())) {
                    kill = event;
                }
            }
        }
        assertEquals("ad7", kill.getAsJsonObject("event_data").get("target_id").getAsString());
        assertEquals("topic/technology", kill.getAsJsonObject("event_data").get("section_id").getAsString());
    }
}

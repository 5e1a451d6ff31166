/*
 * Builds one usage event with the create, set and submit chain, and captures what reaches the
 * app's usage manager through its event bus. It checks that the default supplier returns the
 * FlipboardUsageManager singleton. It also checks that submit fills in device id, version and UTC
 * offset from the manager, and that a null value is left out of event_data.
 */
package flipboard.toolbox.usage;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import flipboard.service.FlipboardManager;
import flipboard.usage.FlipboardUsageManager;

/** Building a usage event and handing it to the app's usage manager. */
@RunWith(RobolectricTestRunner.class)
public class UsageEventTest {

    @Test
    public void eventCarriesSessionAndDataToTheManager() {
        UsageManager manager = UsageEvent.getUsageManager.call();
        assertEquals(FlipboardUsageManager.Companion.getInstance(), manager);
        final List<UsageEvent> submitted = new ArrayList<>();
        manager.getEventBus().subscribe(submitted::add);

        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.section)
                .set(UsageEvent.CommonEventData.section_id, "topic/news")
                .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.splash_page)
                .set(UsageEvent.CommonEventData.url, null)
                .submit();

        assertEquals(1, submitted.size());
        UsageEvent event = submitted.get(0);
        assertEquals(UsageEvent.EventAction.enter, event.event_action);
        assertEquals(UsageEvent.EventCategory.section, event.event_category);
        assertEquals(FlipboardManager.instance.getDeviceId(), event.properties.udid);
        assertEquals(manager.getVersion(), event.properties.ver);
        assertEquals(manager.getUtcOffsetMinutes(), event.properties.utc_offset);
        assertEquals("topic/news", event.event_data.get("section_id"));
        assertEquals(UsageEvent.EventDataType.splash_page, event.event_data.get("type"));
        // Three fields were set but url was null, so two entries are expected: set with a null
        // value adds nothing.
        assertEquals(2, event.event_data.size());
    }
}

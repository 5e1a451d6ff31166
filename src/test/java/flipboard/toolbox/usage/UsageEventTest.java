package flipboard.toolbox.usage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.OkHttpClient;

/** Building a usage event and handing it to the usage manager. */
@RunWith(RobolectricTestRunner.class)
public class UsageEventTest {

    /** The least a manager must say: the abstract members, answered from fixed values. */
    static class Manager extends UsageManager {
        Manager() {
            super(RuntimeEnvironment.getApplication(), new OkHttpClient());
        }

        @Override public String getVersion() { return "4.0.10-1"; }
        @Override public UsageEvent.ProductType getProductType() { return UsageEvent.ProductType.flipboard; }
        @Override public long getUserId() { return 7; }
        @Override public String serialize(Object object) { return ""; }
        @Override public void serialize(Object object, OutputStream outputStream) { }
        @Override public List<UsageEvent> readValues(InputStream is) { return Collections.emptyList(); }
    }

    @Test
    public void eventCarriesSessionAndDataToTheManager() {
        final Manager manager = new Manager();
        UsageEvent.getUsageManager = () -> manager;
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
        assertEquals(7, event.properties.userid);
        assertEquals("4.0.10-1", event.properties.ver);
        assertEquals(manager.getUtcOffsetMinutes(), event.properties.utc_offset);
        assertEquals("topic/news", event.event_data.get("section_id"));
        assertEquals(UsageEvent.EventDataType.splash_page, event.event_data.get("type"));
        assertEquals(2, event.event_data.size());

        // A recycled event comes back cleared from the next create.
        UsageEvent.recycle(submitted);
        UsageEvent next = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.general);
        assertEquals(0, next.event_data.size());
        assertNull(next.properties.session_id);
    }
}

package flipboard.usage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.List;

import flipboard.ServerTest;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.toolbox.usage.UsageManager;

public class UsageManagerTest extends ServerTest {

    private static void submit(String type) {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, type)
                .submit();
    }

    private static List<JsonObject> awaitEvents(int count) throws InterruptedException {
        for (int i = 0; i < 100 && server.usageEvents().size() < count; i++) {
            Thread.sleep(100);
        }
        return server.usageEvents();
    }

    private static void setConnected(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    @Test
    public void eventsSubmittedTogetherAreUploadedAsOneBatch() throws Exception {
        final UsageManager manager = new FlipboardUsageManager(RuntimeEnvironment.getApplication());
        UsageEvent.getUsageManager = () -> manager;
        int before = server.usageEvents().size();
        submit("one");
        submit("two");
        submit("three");
        List<JsonObject> events = awaitEvents(before + 3);
        assertEquals(before + 3, events.size());
        assertEquals("three", events.get(before + 2).getAsJsonObject("event_data").get("type").getAsString());
        assertTrue(manager.getBytesTransferred().get() > 0);
    }

    @Test
    public void offlineEventsAreCachedAndSentWhenTheNetworkReturns() throws Exception {
        setConnected(false);
        final FlipboardUsageManager manager = new FlipboardUsageManager(RuntimeEnvironment.getApplication());
        UsageEvent.getUsageManager = () -> manager;
        int before = server.usageEvents().size();
        submit("offline");
        File cache = new File(RuntimeEnvironment.getApplication().getFilesDir(), "usage-events.json");
        for (int i = 0; i < 50 && !cache.exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue(cache.exists());
        assertEquals(before, server.usageEvents().size());

        setConnected(true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        List<JsonObject> events = awaitEvents(before + 1);
        boolean sent = false;
        for (JsonObject event : events.subList(before, events.size())) {
            sent |= "\"offline\"".equals(String.valueOf(event.getAsJsonObject("event_data").get("type")));
        }
        assertTrue(sent);
        assertTrue(!cache.exists());
    }
}

/*
 * Drives a fresh FlipboardUsageManager against the test server to check three things: batching,
 * caching in usage-events.json while offline, and caching while the usage_url preference is
 * missing. Each test installs its manager through UsageEvent.getUsageManager so that submit
 * reaches it. It also counts the server's events before submitting, so only later ones are
 * examined. Uploads are asynchronous, so the helpers poll the server in bounded loops with short
 * sleeps. Connectivity is faked through Robolectric's shadow ConnectivityManager, and the return
 * of the network is announced with a CONNECTIVITY_ACTION broadcast.
 */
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
import flipboard.service.FlipboardManager;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.toolbox.usage.UsageManager;

public class UsageManagerTest extends ServerTest {

    /**
     * Each event here has action enter and category general. Only its type differs, and that is
     * how the tests find it on the server.
     */
    private static void submit(String type) {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, type)
                .submit();
    }

    /**
     * Polls up to 100 times at 100 ms, about ten seconds at most. It returns the list even if
     * fewer than count events came, leaving the assertions to catch that.
     */
    private static List<JsonObject> awaitEvents(int count) throws InterruptedException {
        for (int i = 0; i < 100 && server.usageEvents().size() < count; i++) {
            Thread.sleep(100);
        }
        return server.usageEvents();
    }

    /** The types of the events the server got after the first {@code count}. */
    private static List<String> typesSince(int count) {
        List<String> types = new java.util.ArrayList<>();
        List<JsonObject> events = server.usageEvents();
        // Events already on the server before the test are skipped by index. An event without
        // event_data or type gives a null entry, so positions still match the server's order.
        for (JsonObject event : events.subList(count, events.size())) {
            JsonObject data = event.getAsJsonObject("event_data");
            types.add(data != null && data.has("type") ? data.get("type").getAsString() : null);
        }
        return types;
    }

    private static void setConnected(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the last argument changes, giving the Wi-Fi network the state CONNECTED or
        // DISCONNECTED.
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
        awaitEvents(before + 3);
        // One batch keeps the events together and in order.
        List<String> types = typesSince(before);
        // Other events may reach the server too, so the test finds where "one" lands and checks
        // that "two" and "three" follow it directly.
        int first = types.indexOf("one");
        assertTrue(first >= 0);
        assertEquals(java.util.Arrays.asList("one", "two", "three"), types.subList(first, first + 3));
        // The bytes are counted once the answer is back, just after the server has the events.
        for (int i = 0; i < 100 && manager.getBytesTransferred().get() == 0; i++) {
            Thread.sleep(50);
        }
        assertTrue(manager.getBytesTransferred().get() > 0);
    }

    @Test
    public void offlineEventsAreCachedAndSentWhenTheNetworkReturns() throws Exception {
        // The network is down before the manager is created and the event submitted.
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
        // The server's count has not moved: the event went to the cache file, not the network.
        assertEquals(before, server.usageEvents().size());

        setConnected(true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper runs the broadcast's delivery to any receiver registered for it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        for (int i = 0; i < 100 && typesSince(before).indexOf("offline") < 0; i++) {
            Thread.sleep(100);
        }
        assertTrue(typesSince(before).contains("offline"));
        // Once the cached event is sent, the cache file is expected to be removed.
        assertTrue(!cache.exists());
    }

    @Test
    public void eventsBeforeTheUsageUrlIsSetAreCachedAndLaterOnesStillUploaded() throws Exception {
        final FlipboardUsageManager manager = new FlipboardUsageManager(RuntimeEnvironment.getApplication());
        UsageEvent.getUsageManager = () -> manager;
        String url = server.usageUrl();
        // commit, not apply, writes the removal at once, so the next submit sees no usage_url.
        FlipboardManager.instance.getSharedPrefs().edit().remove("usage_url").commit();
        File cache = new File(RuntimeEnvironment.getApplication().getFilesDir(), "usage-events.json");
        assertTrue(!cache.exists());
        submit("early");
        for (int i = 0; i < 50 && !cache.exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue(cache.exists());

        FlipboardManager.instance.getSharedPrefs().edit().putString("usage_url", url).commit();
        int before = server.usageEvents().size();
        submit("later");
        awaitEvents(before + 1);
        // Only "later" is expected since the count, so the early event stays cached when the URL
        // returns.
        assertEquals(java.util.Collections.singletonList("later"), typesSince(before));
    }
}

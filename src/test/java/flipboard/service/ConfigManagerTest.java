/*
 * Reads the ConfigSetting that FlipboardManager got from the test server's config.json and checks
 * how it was merged for a phone. It then refreshes the watched config file and waits for configBus
 * to publish the new setting, merged the same way.
 */
package flipboard.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import flipboard.ServerTest;
import flipboard.model.ConfigSetting;

public class ConfigManagerTest extends ServerTest {

    @Test
    public void theServersConfigIsMergedForThisDevice() {
        ConfigSetting config = FlipboardManager.instance.getConfigSetting();
        assertEquals("adblock.txt", config.AdBlockListUrl);
        // A phone takes the "aphone" block over the top level, and nothing of the "apad" block.
        assertEquals(1800, config.MaxStateRestoreAgeSeconds);
        assertTrue(config.EnableSuggestedFollows);
    }

    @Test
    public void aNewDownloadOfTheConfigIsPublished() throws Exception {
        // Makes sure the first config has been loaded before subscribing, so the refresh is what
        // gets published.
        FlipboardManager.instance.getConfigSetting();
        final List<ConfigSetting> published = new ArrayList<>();
        ConfigManagerKt.getConfigBus().events().subscribe(published::add);
        // The download is asynchronous, so the loop polls up to 100 times 100 ms.
        FlipboardManager.getRemoteWatchedFile("config.json").refresh();
        for (int i = 0; i < 100 && published.isEmpty(); i++) {
            Thread.sleep(100);
        }
        // The republished setting keeps the phone value of 1800, so it is merged like the first
        // one.
        assertEquals(1800, published.get(0).MaxStateRestoreAgeSeconds);
    }
}

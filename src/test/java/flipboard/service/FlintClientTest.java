/*
 * Makes one ad request through FlintClient, then reads the URL the crash reporter logged to check
 * the ad server, device id and user id, and checks the app version in the user agent.
 */
package flipboard.service;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;
import java.util.Map;

import flipboard.ServerTest;

public class FlintClientTest extends ServerTest {

    @Test
    public void adRequestsGoToTheAdServerWithTheDevicesData() {
        Map<String, Object> answer = FlintClient.INSTANCE.getClient().request("topic/technology", 0).toBlocking().first();
        assertTrue((Boolean) answer.get("success"));
        assertTrue(answer.get("ads") instanceof List);

        List<String> urls = FlipboardManager.getCrashReporter().getNetworkUrls();
        // The ad request is expected to be the newest logged URL, so it is read from the end of
        // the list.
        String sent = urls.get(urls.size() - 1);
        assertTrue(sent.startsWith(server.adBaseUrl() + "request?"));
        assertTrue(sent.contains("device=" + FlipboardManager.instance.getDeviceId()));
        assertTrue(sent.contains("user_id=" + FlipboardManager.instance.getUser().uid));
        assertTrue(server.adUserAgent().endsWith(" News/" + FlipboardManager.instance.getAppVersion()));
    }
}

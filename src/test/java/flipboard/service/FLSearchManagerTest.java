/*
 * Runs one search through FLSearchManager against the test server and checks that it delivers
 * results and that each one mentions the query. The observer fills a list and releases a latch on
 * success or failure. The test thread waits at most ten seconds and then checks what arrived, so a
 * failed search fails on the empty list.
 */
package flipboard.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import flipboard.ServerTest;
import flipboard.model.SearchResultItem;

public class FLSearchManagerTest extends ServerTest {

    @Test
    public void searchDeliversTheServersMatches() throws Exception {
        final List<SearchResultItem> found = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        FLSearchManager manager = new FLSearchManager();
        manager.search("TECHNOLOGY", Flap.SearchType.ALL, new Flap.SearchObserver() {
            @Override
            public void notifySuccess(String query, List<? extends SearchResultItem> results) {
                found.addAll(results);
                done.countDown();
            }

            @Override
            public void notifyFailure(String query, String message) {
                done.countDown();
            }
        }, null);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertFalse(found.isEmpty());
        for (SearchResultItem item : found) {
            // The check ignores case and looks at title and description joined, so a match in
            // either field passes.
            assertTrue((item.title + " " + item.description).toLowerCase().contains("technology"));
        }
    }
}

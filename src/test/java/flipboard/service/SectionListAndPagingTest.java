/*
 * Loads section lists from the test server through Flap, and feeds hand-built feed responses into
 * a Section to check paging. The load helper turns the asynchronous observer into a return value:
 * a SectionListResult on success, or a string starting with "failed: " on failure. Callers tell
 * the two apart by type. The paging test calls setItems twice on one section, first with a page
 * key and then without. It expects the second page's items to be added to the first page's.
 */
package flipboard.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import flipboard.ServerTest;
import flipboard.json.JsonSerializationWrapper;
import flipboard.model.SectionListResult;

/** Content drawer lists and a section's pages and flags. */
public class SectionListAndPagingTest extends ServerTest {

    /**
     * Blocks the caller for up to ten seconds until the observer answers. A null pageKey asks for
     * the service's top list, and a folder's pageKey asks for that folder.
     */
    private Object load(String service, String pageKey) throws Exception {
        final AtomicReference<Object> answer = new AtomicReference<>();
        final CountDownLatch done = new CountDownLatch(1);
        FlipboardManager.instance.getFlap().loadSectionList(FlipboardManager.instance.getUser(), configService(service), pageKey, new Flap.SectionListObserver() {
            @Override
            public void notifySuccess(Object result) {
                answer.set(result);
                done.countDown();
            }

            @Override
            public void notifyFailure(String message) {
                // Storing a String rather than a result lets the caller detect failure with
                // startsWith, as the unknown-service check does.
                answer.set("failed: " + message);
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return answer.get();
    }

    /**
     * Builds a ConfigService with only its id filled in, which is the only field these loads set.
     */
    private static flipboard.model.ConfigService configService(String id) {
        flipboard.model.ConfigService service = new flipboard.model.ConfigService();
        service.id = id;
        return service;
    }

    @Test
    public void aServiceListsItsSectionsAndAFolderItsOwn() throws Exception {
        SectionListResult top = (SectionListResult) load("flipboard", null);
        assertEquals(4, top.items.size());
        assertNull(top.nextPageURL);
        // The fourth and last entry of the top list is the folder. Its pageKey is what opens the
        // folder in the next load.
        String folderKey = top.items.get(3).pageKey;
        assertEquals("folder", top.items.get(3).type);

        SectionListResult folder = (SectionListResult) load("flipboard", folderKey);
        assertEquals("feed/harbor-news", folder.items.get(0).remoteid);
        // A listed feed opens as a section of its own id and service.
        Section section = Section.fromListItem(folder.items.get(0));
        assertEquals("feed/harbor-news", section.meta.remoteid);
        assertEquals("rss", section.getService());

        Object unknown = load("nosuchservice", null);
        assertTrue(String.valueOf(unknown), String.valueOf(unknown).startsWith("failed: "));
    }

    @Test
    public void pagesFollowThePageKeyAndFlagsComeWithTheMeta() {
        Section section = new Section("topic/x", "topic", "X", "flipboard", null, false);
        FlapClient.FeedResponse first = JsonSerializationWrapper.fromJson("{\"success\":true,\"pageKey\":\"8\","
                + "\"section\":{\"remoteid\":\"topic/x\",\"feedType\":\"topic\",\"flags\":[\"tallFirstGroup\",\"singlePagePagination\"]},"
                + "\"items\":[{\"id\":\"a\",\"type\":\"post\"}],\"sidebarGroups\":[{\"groupId\":\"g\",\"usageType\":\"profile\"}]}",
                FlapClient.FeedResponse.class);
        // true marks this as the first page. Its pageKey of 8 is what lets canFetchMore answer
        // true below.
        section.setItems(first, true);
        assertTrue(section.canFetchMore());
        assertTrue(section.hasTallFirstGroup());
        assertTrue(section.getSinglePagePagination());
        assertFalse(section.isAutoLeadSection());
        assertTrue(section.isProfileGroup(section.sidebarGroups.get(0)));

        // The last page has no key: the section is at its end, its items added to the first page's.
        FlapClient.FeedResponse last = JsonSerializationWrapper.fromJson("{\"success\":true,\"section\":{\"remoteid\":\"topic/x\"},"
                + "\"items\":[{\"id\":\"b\",\"type\":\"post\"}]}", FlapClient.FeedResponse.class);
        section.setItems(last, false);
        assertTrue(section.isAtEnd());
        assertFalse(section.canFetchMore());
        assertEquals(2, section.getItems().size());
        assertNotNull(section.sidebarGroups);
        // The last page's section meta has no flags, so tallFirstGroup no longer holds. Flags
        // follow the newest meta, while the first page's sidebarGroups stay.
        assertFalse(section.hasTallFirstGroup());
    }
}

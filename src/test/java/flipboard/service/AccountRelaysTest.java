/*
 * Logs the seed user in against the test server and follows the messages FlipboardManager posts on
 * sectionsAndAccountBus. The first test waits on a latch for FLIPBOARD_ACCOUNT_UPDATED, then
 * checks that replacing the services relays REMOVE_ACCOUNT and that a profile update writes the
 * new name back to the account; finally it removes the observer and logs out so later tests start
 * clean. The second test posts MUTED_ITEM on the current user's itemActionBus and checks that the
 * source is muted, reported on eventBus, and unmuted again.
 */
package flipboard.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import flipboard.ServerTest;
import flipboard.json.JsonSerializationWrapper;
import flipboard.model.FeedItem;
import flipboard.model.UserInfo;
import flipboard.model.UserService;
import flipboard.toolbox.Observer;

public class AccountRelaysTest extends ServerTest {

    @Test
    public void aNewUsersAccountIsRefreshedAndRelayed() throws Exception {
        // The observer may be called off the test thread, so the list is synchronized.
        final List<FlipboardManager.SectionsAndAccountMessage> messages = Collections.synchronizedList(new ArrayList<FlipboardManager.SectionsAndAccountMessage>());
        // Released by the first FLIPBOARD_ACCOUNT_UPDATED message.
        final CountDownLatch updated = new CountDownLatch(1);
        Observer<FlipboardManager, FlipboardManager.SectionsAndAccountMessage, Object> observer = (manager, message, arg) -> {
            messages.add(message);
            if (message == FlipboardManager.SectionsAndAccountMessage.FLIPBOARD_ACCOUNT_UPDATED) {
                updated.countDown();
            }
        };
        FlipboardManager.instance.sectionsAndAccountBus.addObserver(observer);
        try {
            FlapClient.LoginResponse login = FlapClient.getClient().login("ada@example.test", "lovelace").toBlocking().first();
            FlipboardManager.instance.loginUser(login.userid, login.token, login.result);
            // UserRunnable runs on the main thread and has the account refreshed (UpdateAccountObserver).
            shadowOf(Looper.getMainLooper()).idle();
            // await returns false after 10 s, so a missing update fails instead of hanging the
            // test.
            assertTrue(updated.await(10, TimeUnit.SECONDS));
            User user = FlipboardManager.instance.getUser();
            assertEquals("u1", user.uid);
            assertNotNull(user.getAccount("flipboard"));

            // UserObserver relays account changes of the user.
            user.updateServices(Collections.<UserService>emptyList(), null);
            // An empty service list drops the flipboard account, which is relayed as
            // REMOVE_ACCOUNT.
            assertTrue(messages.contains(FlipboardManager.SectionsAndAccountMessage.REMOVE_ACCOUNT));

            // UpdateUserProfileAction takes the services back from the profile update's answer.
            UserInfo info = FlipboardManager.instance.updateUserInfo("Ada King", "", "ada").toBlocking().first();
            assertEquals("Ada King", user.getAccount("flipboard").getName());
            // The answer lists a single service.
            assertEquals(1, info.myServices.size());
        } finally {
            // Runs even when an assertion fails, so the observer and the login never leak into
            // other tests.
            FlipboardManager.instance.sectionsAndAccountBus.removeObserver(observer);
            FlipboardManager.logOutUser();
        }
    }

    @Test
    public void mutingAnItemHidesItsSourceUntilUnmuted() {
        User user = FlipboardManager.instance.getUser();
        FeedItem item = JsonSerializationWrapper.fromJson("{\"id\":\"i1\",\"type\":\"post\",\"sourceDomain\":\"harbor.example.test\"}", FeedItem.class);
        final List<Object> userMessages = new ArrayList<>();
        user.eventBus.events().subscribe(userMessages::add);
        final List<User.ItemActionEvent> unmuted = new ArrayList<>();
        user.itemActionBus.eventsOfType(User.ItemActionMessage.UNMUTED_SOURCE).subscribe(unmuted::add);

        // Muting an item mutes its sourceDomain, and the user's first event is SourceMuted for
        // that domain.
        user.itemActionBus.post(new User.ItemActionEvent(User.ItemActionMessage.MUTED_ITEM, item));
        assertTrue(user.isMuted(item));
        assertEquals("harbor.example.test", ((User.SourceMuted) userMessages.get(0)).domain);

        user.unmuteSource("harbor.example.test");
        assertTrue(!user.isMuted(item));
        // Unmuting by domain posts UNMUTED_SOURCE carrying the item that was muted.
        assertEquals(item, unmuted.get(0).item);
    }
}

/*
 * Logs in a test user and resets the cover of their magazine m1 through ShareHelper. It checks
 * that the new image URL is both returned and stored on the user's magazine. It then deletes m1
 * from an open TOCActivity and waits until the user no longer has it. The @After hook logs the
 * user out, so no later test inherits the session.
 */
package flipboard.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import flipboard.ServerTest;
import flipboard.activities.TOCActivity;
import flipboard.model.Magazine;
import flipboard.service.Flap;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.User;

/** A magazine's cover reset and its deletion, as the owner's magazine sheet starts them. */
public class ShareHelperTest extends ServerTest {

    @After
    public void logOut() {
        FlipboardManager.logOutUser();
    }

    private User logInAda() {
        // login blocks for the first response. Its userid, token and result go to loginUser, after
        // which getUser returns the signed-in user.
        FlapClient.LoginResponse login = FlapClient.getClient().login("ada@example.test", "lovelace").toBlocking().first();
        FlipboardManager.instance.loginUser(login.userid, login.token, login.result);
        return FlipboardManager.instance.getUser();
    }

    @Test
    public void theCoverIsResetThenTheMagazineDeleted() throws Exception {
        final User user = logInAda();
        Magazine magazine = user.getMagazineByTarget("m1");
        final AtomicReference<Map<String, String>> cover = new AtomicReference<>();
        final CountDownLatch done = new CountDownLatch(1);
        ShareHelper.resetCover(magazine, new Flap.TypedResultObserver<Map<String, String>>() {
            @Override
            public void notifySuccess(Map<String, String> result) {
                cover.set(result);
                done.countDown();
            }

            @Override
            public void notifyFailure(String errorMessage) {
                // A failure only releases the latch, leaving cover null so the assertNotNull below
                // fails.
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertNotNull(cover.get());
        assertTrue(cover.get().get("imageURL").contains("m1a.png"));
        // The URL in the answer must also be what the user's stored magazine now holds.
        assertEquals(cover.get().get("imageURL"), user.getMagazineByTarget("m1").imageURL);

        // Deleting it: once the server has done it, the user no longer has the magazine.
        ActivityController<TOCActivity> controller = Robolectric.buildActivity(TOCActivity.class).setup();
        ShareHelper.deleteRemote(controller.get(), "m1");
        // The loop idles the main looper and sleeps in 10 ms steps for up to ten seconds, until m1
        // is gone.
        long end = System.currentTimeMillis() + 10000;
        while (user.getMagazineByTarget("m1") != null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNull(user.getMagazineByTarget("m1"));
        // The activity is taken through pause, stop and destroy, so it does not outlive the test.
        controller.pause().stop().destroy();
    }
}

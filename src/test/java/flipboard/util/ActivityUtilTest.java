package flipboard.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import flipboard.ServerTest;
import flipboard.activities.LaunchActivity;
import flipboard.gui.board.HomeCarouselActivity;
import flipboard.gui.board.HomeCarouselKt;
import flipboard.service.FlipboardManager;

/** Where the launcher sends a new user, and the first launch coming back for a user with an empty home. */
public class ActivityUtilTest extends ServerTest {

    private Intent launch() {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).create().get();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void theFirstLaunchIsTheLockedHomeUntilOnboardingEnds() {
        Intent first = launch();
        assertEquals(HomeCarouselActivity.class.getName(), first.getComponent().getClassName());
        assertEquals("firstlaunch", first.getStringExtra(HomeCarouselKt.NAV_FROM_EXTRA));
        assertEquals(2, OnboardingTracker.INSTANCE.getState());
        assertTrue(FlipboardManager.isFirstLaunch());

        OnboardingTracker.INSTANCE.setState(3);
        assertFalse(FlipboardManager.isFirstLaunch());

        // A user whose home has no section goes through the first launch again, and is not
        // redirected once more on the way.
        assertTrue(FlipboardManager.instance.isRedirectRequired());
        ActivityUtil.getRedirectIntent(Robolectric.buildActivity(LaunchActivity.class).get());
        assertTrue(FlipboardManager.isFirstLaunch());
        assertFalse(FlipboardManager.instance.isRedirectRequired());
    }
}

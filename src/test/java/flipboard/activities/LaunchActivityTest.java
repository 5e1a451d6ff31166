/*
 * Tests where the launch screen sends the user: launch builds LaunchActivity, idles the main
 * looper, checks that the screen finished and returns the next started intent. setUp logs out,
 * gets the shadow alarm manager so tests can see scheduled alarms, and clears the root screen
 * style and the flip-it referral. The tests cover a returning user, a first launch that schedules
 * a reminder, and a referral link that opens a section once.
 */
package flipboard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import flipboard.ServerTest;
import flipboard.gui.board.HomeCarouselActivity;
import flipboard.service.FlipboardManager;
import flipboard.util.ActivityUtil;

public class LaunchActivityTest extends ServerTest {
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        FlipboardManager.logOutUser();
        Context context = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // commit() writes synchronously so the activity sees the cleared values.
        FlipboardManager.instance.getSharedPrefs().edit().remove("root_screen_style").remove("key_playstore_flipit_redirect").commit();
    }

    private Intent launch() {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void returningUserGoesHomeWithoutAReminder() {
        // With the first launch done, no reminder alarm is scheduled.
        FlipboardManager.instance.completeFirstLaunch();
        Intent next = launch();
        assertEquals(HomeCarouselActivity.class.getName(), next.getComponent().getClassName());
        assertNull(alarms.peekNextScheduledAlarm());

        // The "TOC" root screen style sends a returning user to TOCActivity instead.
        FlipboardManager.instance.getSharedPrefs().edit().putString("root_screen_style", "TOC").commit();
        assertEquals(TOCActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void firstLaunchSchedulesTheReminderAndOpensTheFirstLaunchScreen() {
        // Without this key the launch counts as a first launch.
        FlipboardManager.instance.getSharedPrefs().edit().remove("first_launch_complete").commit();
        Intent next = launch();
        // Default false, so the extra must be present and true.
        assertTrue(next.getBooleanExtra(LaunchActivity.subscribeToPlayStoreReferralKey, false));
        assertNotNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void aPlayStoreFlipItReferralOpensItsLinkOnce() {
        FlipboardManager.instance.getSharedPrefs().edit().remove("first_launch_complete")
                .putString("key_playstore_flipit_redirect", "{\"success\":true,\"result\":\"flipboard://showSection/topic%2Fscience\"}").commit();
        Intent next = launch();
        // the section link opens that section
        Intent section = ActivityUtil.getSectionIntent(RuntimeEnvironment.getApplication(), "topic/science", "firstlaunch");
        // filterEquals compares action, data, type, component and categories but not extras, so
        // the loop compares each expected extra.
        assertTrue(section.filterEquals(next));
        for (String key : section.getExtras().keySet()) {
            assertEquals(section.getExtras().get(key), next.getExtras().get(key));
        }
        // The referral is removed after use, so the link opens once.
        assertNull(FlipboardManager.instance.getSharedPrefs().getString("key_playstore_flipit_redirect", null));

        // a referral that is no flip-it link leads to the first launch as usual
        FlipboardManager.instance.getSharedPrefs().edit()
                .putString("key_playstore_flipit_redirect", "{\"success\":true,\"result\":\"https://example.test/\"}").commit();
        // A result that is not a flip-it link falls back to the usual first launch.
        assertTrue(launch().getBooleanExtra(LaunchActivity.subscribeToPlayStoreReferralKey, false));
    }
}

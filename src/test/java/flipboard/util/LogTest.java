/*
 * Checks the masking done by Log.maskTail, and that a crash sent to the handler installed by Log
 * ends HappyUser's streak of flips.
 */
package flipboard.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

    @Test
    public void maskTailKeepsOnlyTheEnd() {
        // The expected values keep the last four characters and put stars in front, with at least
        // one star even when the string is four characters or fewer. Null gives n/a.
        assertEquals("****6789", Log.maskTail(4, "123456789"));
        assertEquals("*abc", Log.maskTail(4, "abc"));
        assertEquals("*abcd", Log.maskTail(4, "abcd"));
        assertEquals("n/a", Log.maskTail(4, null));
    }

    @Test
    public void aCrashGoesThroughTheHookAndEndsTheHappyStreak() {
        for (int i = 0; i < 100; i++) {
            HappyUser.recordFlip();
        }
        // A hundred flips are expected to enable the rate-me prompt, so the false below comes from
        // the crash alone.
        assertTrue(HappyUser.shouldShowRateMe());
        Log.main.getClass(); // installs the crash hook
        try {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("boom"));
        } catch (NullPointerException noPreviousHandler) {
            // outside Android there may be no earlier handler to hand the crash on to
        }
        assertFalse(HappyUser.shouldShowRateMe());
    }
}

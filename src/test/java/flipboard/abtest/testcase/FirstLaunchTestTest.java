package flipboard.abtest.testcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import flipboard.abtest.Experiments;
import flipboard.abtest.PseudoRandom;
import flipboard.app.FlipboardApplicationHelper;
import flipboard.service.FlipboardManager;

/** The first-launch A/B test 287 picks the sign-in buttons from the install's bucket. */
@RunWith(RobolectricTestRunner.class)
public class FirstLaunchTestTest {

    /** Gives this install a device id whose experiment-287 bucket lies between lower and upper. */
    private static void useBucket(int lower, int upper) {
        for (int i = 0; ; i++) {
            String udid = "device-" + i;
            int seed = Math.abs(udid.hashCode() % 1000);
            int bucket = PseudoRandom.bucket(287, seed, 100);
            if (bucket >= lower && bucket <= upper) {
                FlipboardManager.instance.getSharedPrefs().edit().putString("udid", udid).commit();
                return;
            }
        }
    }

    @Test
    public void bucketsChooseTheButtons() {
        assertTrue(FlipboardApplicationHelper.INSTANCE.isPhone());

        useBucket(1, 10); // Google and Facebook only
        assertTrue(FirstLaunchTest.getShowGoogleSso());
        assertTrue(FirstLaunchTest.getShowFacebookSso());
        assertFalse(FirstLaunchTest.getShowTwitterSso());
        assertFalse(FirstLaunchTest.shouldSkipButtonsPage());
        assertEquals("287:1", Experiments.getRunningExperiments());

        useBucket(41, 50); // no buttons, and the buttons page is skipped
        assertFalse(FirstLaunchTest.getShowGoogleSso());
        assertTrue(FirstLaunchTest.shouldSkipButtonsPage());
        assertEquals("287:5", Experiments.getRunningExperiments());

        useBucket(51, 80); // in no group: everything shown, nothing skipped
        assertTrue(FirstLaunchTest.getShowGoogleSso());
        assertTrue(FirstLaunchTest.getShowTwitterSso());
        assertFalse(FirstLaunchTest.shouldSkipButtonsPage());
    }
}

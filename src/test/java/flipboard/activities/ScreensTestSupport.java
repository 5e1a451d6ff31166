package flipboard.activities;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import java.util.concurrent.Callable;

/** Waiting for server answers that come back on the main thread. */
final class ScreensTestSupport {
    private ScreensTestSupport() {
    }

    /** Runs the main looper, its clock moving on, until condition holds; false after 10 seconds. */
    static boolean await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.call()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }
}

package flipboard.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import flipboard.service.Section;
import flipboard.util.Log;

/**
 * Base of screens that show a section's content: the section, the time spent on the screen and
 * a logger. Such screens lie on their side unless they say otherwise (lockLandscape).
 */
public class FeedActivity extends FlipboardActivity {
    public Section section;
    public final Log logger = Log.getLog("feed");
    public boolean resumed;
    /** Time on screen up to the last pause, and when the current stretch began (0 when paused). */
    public long usageMillis;
    public long usageStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setDefaultWindowSetup(false);
        lockLandscape();
    }

    public void lockLandscape() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        usageStart = System.currentTimeMillis();
    }

    @Override
    protected void onPause() {
        resumed = false;
        if (usageStart > 0) {
            usageMillis += System.currentTimeMillis() - usageStart;
            usageStart = 0;
        }
        super.onPause();
    }

    /** The screen's content view, or the window's content frame when none was set. */
    public View findContentView() {
        return getContentView() != null ? getContentView() : findViewById(android.R.id.content);
    }
}

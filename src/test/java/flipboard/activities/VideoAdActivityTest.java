/*
 * Follows one VAST video ad from openVastVideo to VideoAdActivity's result intent. The host only
 * records the started intent, and the test then builds VideoAdActivity from that intent itself. It
 * reports completion directly and counts the impression hits on the test ad server. Finally it
 * reads the fired flags back from the result.
 */
package flipboard.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import flipboard.gui.board.HomeTestSupport;
import flipboard.ServerTest;
import flipboard.model.Ad;
import flipboard.util.VideoUtil;

public class VideoAdActivityTest extends ServerTest {

    @Test
    public void aVastVideoOpensFullScreenAndReportsItsQuartilesAndFiredFlagsBack() throws Exception {
        String a = server.adBaseUrl();
        Ad.MetricValues values = new Ad.MetricValues();
        values.quartile_impressions = Arrays.asList(a + "impression?ad_id=v&name=q0", a + "impression?ad_id=v&name=q1",
                a + "impression?ad_id=v&name=q2", a + "impression?ad_id=v&name=q3", a + "impression?ad_id=v&name=q4");
        // Each flag belongs to the quartile URL at the same index. q0 is marked as already fired,
        // so only q1 to q4 should be requested.
        boolean[] fired = {true, false, false, false, false};

        FlipboardActivity host = Robolectric.buildActivity(FlipboardActivity.class).setup().get();
        VideoUtil.openVastVideo(host, (resultCode, data) -> { }, new View(host), null, server.flapBaseUrl() + "web/video.mp4",
                values, false, 1500, fired, null);
        // Robolectric records the start instead of launching the activity. The captured intent
        // must name VideoAdActivity.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(VideoAdActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<VideoAdActivity> controller = Robolectric.buildActivity(VideoAdActivity.class, intent).setup();
        VideoAdActivity activity = controller.get();
        // Calls the completion callback with no media player, as at the end of playback.
        activity.onCompletion(null);

        // Waits for at least four hits, and then requires exactly four, so q0 must not be sent
        // again.
        HomeTestSupport.INSTANCE.await(() -> server.adHits().size() >= 4);
        assertEquals(4, server.adHits().size());
        // The result intent is read after finish(). By then every flag, q0 included, must be true.
        activity.finish();
        Intent result = shadowOf(activity).getResultIntent();
        assertArrayEquals(new boolean[]{true, true, true, true, true}, result.getBooleanArrayExtra("video_fired_imp"));
    }
}

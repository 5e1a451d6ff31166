/*
 * Checks AdHelper.fireQuartileImpressions against the test server's ad endpoints. Each call takes
 * a playback position from 0 to 100, the metric values with five quartile impression URLs, the
 * VAST trackings and a five-slot fired array. The method updates that array, so repeated calls
 * skip quartiles already sent, and hitNames then polls the server for the requests that arrived.
 */
package flipboard.gui.board;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import flipboard.ServerTest;
import flipboard.model.Ad;
import flipboard.model.Tracking;

public class AdHelperTest extends ServerTest {

    /**
     * Polls server.adHits up to 100 times, 50 ms apart, until at least the expected number of hits
     * has arrived. It returns what it has even when there are fewer, so the assertion fails
     * showing the actual list. Hits become "kind:name" strings and are sorted, so the order of
     * arrival doesn't matter.
     */
    private List<String> hitNames(int expected) throws InterruptedException {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 100; i++) {
            names.clear();
            for (Map<String, String> hit : server.adHits()) {
                names.add(hit.get("kind") + ":" + hit.get("name"));
            }
            if (names.size() >= expected) {
                break;
            }
            Thread.sleep(50);
        }
        Collections.sort(names);
        return names;
    }

    @Test
    public void eachQuartileFiresOnceAndALateStartFiresTheOnesBefore() throws Exception {
        String adBase = server.adBaseUrl();
        Ad.MetricValues values = new Ad.MetricValues();
        values.quartile_impressions = Arrays.asList(adBase + "impression?ad_id=t&name=q0", adBase + "impression?ad_id=t&name=q1",
                adBase + "impression?ad_id=t&name=q2", adBase + "impression?ad_id=t&name=q3", adBase + "impression?ad_id=t&name=q4");
        Tracking tracking = new Tracking();
        tracking.start = Collections.singletonList(adBase + "vast?ad_id=t&name=start");
        tracking.midpoint = Collections.singletonList(adBase + "vast?ad_id=t&name=midpoint");
        List<Tracking> trackings = Collections.singletonList(tracking);
        boolean[] fired = new boolean[5];

        // Position 60 passes the 0, 25 and 50 marks. The second call at 60 adds no hits, and 74
        // stops short of 75, so only slots 0 to 2 are set. The five hits are three impressions
        // plus start and midpoint.
        AdHelper.fireQuartileImpressions(60, values, trackings, fired);
        AdHelper.fireQuartileImpressions(60, values, trackings, fired);
        AdHelper.fireQuartileImpressions(74, values, trackings, fired);

        assertArrayEquals(new boolean[]{true, true, true, false, false}, fired);
        assertEquals(Arrays.asList("impression:q0", "impression:q1", "impression:q2", "vast:midpoint", "vast:start"), hitNames(5));

        AdHelper.fireQuartileImpressions(100, values, trackings, fired);
        assertArrayEquals(new boolean[]{true, true, true, true, true}, fired);
        // Position 100 sends q3 and q4, so the 5 earlier hits plus 2 make 7. No further VAST hits
        // come, since this Tracking sets only start and midpoint.
        assertEquals(7, hitNames(7).size());
    }

    @Test
    public void withoutMetricValuesNothingIsMarkedSoALaterCallRetries() {
        boolean[] fired = new boolean[5];
        AdHelper.fireQuartileImpressions(50, null, null, fired);
        assertArrayEquals(new boolean[5], fired);
    }

    @Test(expected = IllegalStateException.class)
    public void aPositionOutsideZeroToHundredIsRefused() {
        AdHelper.fireQuartileImpressions(101, null, null, new boolean[5]);
    }
}

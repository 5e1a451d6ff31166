/*
 * Checks over 10000 seeds that experiment 287's bucket is repeatable, lies in 1 to 100 and is
 * spread evenly. Then checks how Experiments reports its recorded groups.
 */
package flipboard.abtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The A/B bucketing FirstLaunchTest rests on. */
public class PseudoRandomTest {

    @Test
    public void bucketIsStablePerSeedAndSpreadOverTheRange() {
        // Size 101 lets buckets 1 to 100 index the array directly.
        int[] counts = new int[101];
        for (int seed = 0; seed < 10000; seed++) {
            int bucket = PseudoRandom.bucket(287, seed, 100);
            assertEquals(bucket, PseudoRandom.bucket(287, seed, 100));
            assertTrue(bucket >= 1 && bucket <= 100);
            counts[bucket]++;
            // Both bounds are inside the range.
            assertTrue(PseudoRandom.isInRange(287, seed, 100, bucket, bucket));
        }
        for (int b = 1; b <= 100; b++) {
            // 10000 seeds over 100 buckets expect 100 in each; 51 to 149 passes.
            assertTrue("bucket " + b, counts[b] > 50 && counts[b] < 150);
        }
    }

    @Test
    public void experimentsReportTheirGroups() {
        Experiments.setGroup("287", "3");
        Experiments.recordCell("12", "b");
        Experiments.recordCell(null, "x");
        // The null-id cell is left out, and 12 comes before 287 although it was recorded later.
        assertEquals("12:b,287:3", Experiments.getRunningExperiments());
    }
}

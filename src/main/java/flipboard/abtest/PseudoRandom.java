package flipboard.abtest;

import java.util.Random;

/**
 * Deterministic bucketing for A/B tests: a user's seed always falls in the same bucket of an
 * experiment, and different experiments bucket the same seed independently.
 */
public class PseudoRandom {

    /** The bucket, from 1 to range, of the seed in the experiment. */
    public static int bucket(int experiment, int seed, int range) {
        return new Random(((long) seed << 32) ^ experiment).nextInt(range) + 1;
    }

    /** Whether the seed's bucket in the experiment lies between lower and upper (both included). */
    public static boolean isInRange(int experiment, int seed, int range, int lower, int upper) {
        int bucket = bucket(experiment, seed, range);
        return bucket >= lower && bucket <= upper;
    }
}

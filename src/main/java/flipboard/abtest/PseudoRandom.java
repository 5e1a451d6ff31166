package flipboard.abtest;

/**
 * Deterministic bucketing for A/B tests: a user's seed always falls in the same bucket of an
 * experiment, and different experiments bucket the same seed independently.
 */
public class PseudoRandom {

    /** The bucket, from 1 to range, of the seed in the experiment. */
    public static int bucket(int experiment, int seed, int range) {
        long h = ((long) seed << 32) ^ (experiment & 0xffffffffL);
        // MurmurHash3's 64-bit finalizer: every input bit affects every output bit.
        h ^= h >>> 33;
        h *= 0xff51afd7ed558ccdL;
        h ^= h >>> 33;
        h *= 0xc4ceb9fe1a85ec53L;
        h ^= h >>> 33;
        return (int) Math.floorMod(h, (long) range) + 1;
    }

    /** Whether the seed's bucket in the experiment lies between lower and upper (both included). */
    public static boolean isInRange(int experiment, int seed, int range, int lower, int upper) {
        int bucket = bucket(experiment, seed, range);
        return bucket >= lower && bucket <= upper;
    }
}

/*
 * Supplies random pause lengths from one shared Random provider chosen once per process. It uses
 * ThreadLocalRandomSource below SDK 34, and the bounded variant when the level is 34 or higher or
 * unknown.
 */
package unnamed;

import java.util.Random;

public abstract class RandomDelay {
    public static final RandomDelay source;

    static {
        Integer sdkLevel = SdkLevelCompat.sdkLevel;
        source = sdkLevel != null && sdkLevel.intValue() < 34
                ? new ThreadLocalRandomSource()
                : new BoundedThreadLocalRandomSource();
    }

    // Returns a uniformly distributed delay between 150 and 649 milliseconds.
    public long randomDelay() {
        long raw;
        long remainder;
        do {
            raw = random().nextLong() >>> 1;
            remainder = raw % 500L;
        } while (raw - remainder + 499L < 0L);
        return 150L + remainder;
    }

    public abstract Random random();
}

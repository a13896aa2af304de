package unnamed;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Random source backed by {@link ThreadLocalRandom}, drawing delays through RandomDelay.
 */
public final class ThreadLocalRandomSource extends RandomDelay {
    @Override
    public Random random() {
        // randomDelay isn't overridden here, so RandomDelay's own version applies.
        return ThreadLocalRandom.current();
    }
}

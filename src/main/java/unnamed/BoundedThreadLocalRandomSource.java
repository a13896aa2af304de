package unnamed;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Random source backed by {@link ThreadLocalRandom}, with delays between 150 and 650.
 */
public final class BoundedThreadLocalRandomSource extends RandomDelay {
    @Override
    public Random random() {
        // current() belongs to the calling thread, so the returned Random shouldn't be handed to
        // another thread.
        return ThreadLocalRandom.current();
    }

    @Override
    public long randomDelay() {
        // The upper bound is exclusive, so the delay is 150 to 649.
        return ThreadLocalRandom.current().nextLong(150, 650);
    }
}

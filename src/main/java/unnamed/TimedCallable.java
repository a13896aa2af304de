/*
 * Runs a Fetcher request between two guard checks, so cancellation, interruption or deadline
 * expiry fails both before and after the request.
 */
package unnamed;

import java.io.IOException;
import java.util.concurrent.Callable;

public final class TimedCallable implements Callable {
    public Fetcher task;
    public CatalogFetchGuard guard;

    @Override
    public final Object call() throws IOException {
        guard.checkTimeout();
        Object result = task.request(guard);
        guard.checkTimeout();
        return result;
    }
}

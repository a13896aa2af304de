/*
 * Deadline and cancellation check for a server-list fetch, plus a shared executor for running such
 * fetches. checkTimeout throws SocketTimeoutException once the cancel flag is set, the current
 * thread is interrupted, or timeoutNanos has elapsed since startNanos.
 */
package unnamed;

import java.net.SocketTimeoutException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class CatalogFetchGuard {
    public AtomicBoolean cancelled;
    public long startNanos;
    public long timeoutNanos;


    public final void checkTimeout() throws SocketTimeoutException {
        // nanoTime makes the check immune to wall-clock changes; e.g. a 10 s timeout with 10.5 s
        // elapsed leaves -0.5 s and throws.
        long remaining = this.timeoutNanos - (System.nanoTime() - this.startNanos);
        if (this.cancelled.get() || Thread.currentThread().isInterrupted() || remaining <= 0L) {
            throw new SocketTimeoutException("서버 목록 요청 시간이 초과되었습니다. 다시 시도해 주세요.");
        }
    }

    public static final ThreadPoolExecutor executor;
    static {
        // With zero core threads and a SynchronousQueue, each task gets its own thread up to two
        // at once, idle threads end after 30 s, and a third concurrent submission is rejected by
        // the default abort policy.
        executor = new ThreadPoolExecutor(0, 2, 30L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), new NamedThreadFactory(0));
    }


}

/*
 * Performs a blocking IPv4 lookup on one Network by starting an asynchronous DnsResolver query and
 * waiting on a latch that DnsAnswerCallback releases. The wait is split into slices of at most 100
 * ms, and the deadline and interrupt flag are rechecked each time, so a query that never answers
 * still ends by the deadline. The answer list starts empty, so timeouts, errors and non-zero
 * rcodes all end with null.
 */
package unnamed;

import android.net.DnsResolver;
import android.net.InetAddresses;
import android.net.Network;
import android.os.CancellationSignal;

import java.lang.invoke.VarHandle;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

/**
 * IPv4 lookups bound to a specific {@link Network}.
 */
public final class DnsLookup {
    public static final DnsLookup INSTANCE = new DnsLookup();

    /** Milliseconds left until {@code deadlineNanos}, rounded up; 0 once passed or when interrupted. */
    public static long remainingMillis(DnsLookup lookup, long deadlineNanos) {
        long remaining = deadlineNanos - System.nanoTime();
        if (Thread.currentThread().isInterrupted() || remaining <= 0) {
            return 0;
        }
        // Rounds up so any time left counts: 1 ns remaining gives 1 ms, and 1000001 ns gives 2 ms.
        return (remaining + 999_999) / 1_000_000;
    }

    public static final SecureRandom random = new SecureRandom();

    /**
     * Resolves {@code country} to an IPv4 address over the supplied {@link Network} before
     * {@code deadlineNanos}. Blocks the calling thread.
     *
     * <p>Numeric inputs are parsed without a query: an IPv4 literal is returned directly,
     * an IPv6 literal yields null.
     */
    public final java.net.Inet4Address resolveIpv4(Network network, String country, long deadlineNanos) {
        if (InetAddresses.isNumericAddress(country)) {
            InetAddress resolved = InetAddresses.parseNumericAddress(country);
            return resolved instanceof java.net.Inet4Address ? (java.net.Inet4Address) resolved : null;
        }

        CancellationSignal cancel = new CancellationSignal();
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        AtomicReference<List<java.net.InetAddress>> answerRef = new AtomicReference<>(EmptyList.INSTANCE);

        try {
            long remaining = remainingMillis(this, deadlineNanos);
            // A deadline that has already passed returns null before any query is sent.
            if (remaining == 0) {
                return null;
            }
            DnsResolver resolver = DnsResolver.getInstance();
            Executor executor = new DirectExecutor();

            DnsAnswerCallback callback = new DnsAnswerCallback();
            callback.answerRef = answerRef;
            callback.doneLatch = done;
            VarHandle.storeStoreFence();
            // Query type 1 asks for A records only.
            resolver.query(network, country, 1, 1, executor, cancel, callback);

            long nanos;
            try {
                do {
                    if (remainingMillis(this, deadlineNanos) <= 0) {
                        return null;
                    }
                    nanos = deadlineNanos - System.nanoTime();
                    if (nanos <= 0) {
                        return null;
                    }
                } while (!done.await(Math.min(nanos, 100_000_000), java.util.concurrent.TimeUnit.NANOSECONDS));
            } catch (InterruptedException interrupted) {
                // Restores the interrupt flag so callers still see it after null is returned.
                Thread.currentThread().interrupt();
                return null;
            }
            List<java.net.InetAddress> iterable = answerRef.get();
            Iterator<java.net.InetAddress> candidates = iterable.iterator();
            while (true) {
                if (!candidates.hasNext()) {
                    break;
                }
                java.net.InetAddress address = candidates.next();
                // Returns the first IPv4 address in answer order and skips any others.
                if (address instanceof  java.net.Inet4Address ipv4) {
                    return ipv4;
                }
            }
            return null;
        } finally {
            // Cancels the query on every exit path, including timeout and interruption, so an
            // unfinished query is abandoned once this method returns.
            cancel.cancel();
        }
    }
}

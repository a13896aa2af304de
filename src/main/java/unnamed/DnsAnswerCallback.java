/*
 * Bridges an asynchronous DNS query to a waiting thread. A response with rcode 0, meaning no
 * error, stores its address list, and every answer or error releases the latch so the waiter
 * wakes.
 */
package unnamed;

import android.net.DnsResolver;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Stores the answer of a successful {@link DnsResolver} query and releases the waiting thread.
 */
public final class DnsAnswerCallback implements DnsResolver.Callback<List<InetAddress>> {
    public AtomicReference<List<InetAddress>> answerRef;
    public CountDownLatch doneLatch;

    @Override
    public void onAnswer(List<InetAddress> answer, int rcode) {
        if (rcode == 0) {
            answerRef.set(answer);
        }
        doneLatch.countDown();
    }

    @Override
    public void onError(DnsResolver.DnsException e) {
        doneLatch.countDown();
    }
}

/*
 * When the watched binder dies, clears the owner's binder field and counts down its stoppedLatch
 * so waiters on that latch can proceed.
 */
package unnamed;

import android.os.IBinder;

public final class BinderDeathHandler implements IBinder.DeathRecipient {
    public BinderConnection holder;

    @Override
    public final void binderDied() {
        holder.owner.binder = null;
        holder.owner.stoppedLatch.countDown();
    }
}

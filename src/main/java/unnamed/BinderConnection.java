/*
 * Reports binding events of a service to its IkeServiceConnection owner by setting owner.binder
 * and counting down two latches. boundLatch is released on connection, null binding or a dead
 * binding, so a waiter does not wait on a failed bind. stoppedLatch is released on disconnection,
 * death-link failure or a dead binding.
 */
package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public final class BinderConnection implements ServiceConnection {

    public IkeServiceConnection owner;

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        IkeServiceConnection host = this.owner;
        host.binder = binder;
        try {
            BinderDeathHandler deathHandler = new BinderDeathHandler();
            deathHandler.holder = this;
            // If linking fails, the binder is treated as already stopped, yet boundLatch is still
            // counted down below so a waiter wakes and finds binder null.
            binder.linkToDeath(deathHandler, 0);
        } catch (Exception e) {
            host.binder = null;
            host.stoppedLatch.countDown();
        }
        host.boundLatch.countDown();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        IkeServiceConnection host = this.owner;
        host.binder = null;
        host.stoppedLatch.countDown();
    }

    @Override
    public final void onBindingDied(ComponentName name) {
        IkeServiceConnection host = this.owner;
        host.binder = null;
        host.boundLatch.countDown();
        host.stoppedLatch.countDown();
    }

    @Override
    public final void onNullBinding(ComponentName name) {
        this.owner.boundLatch.countDown();
    }
}

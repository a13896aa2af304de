/*
 * Tracks one helper session through a token. Work and status posts carry the sessionId value they
 * started with, and they are ignored once that value changes or the connector closes. publish
 * records lastStatus and posts a StatusDispatch to the handler, which rechecks the token before
 * calling statusListener. close runs only once, queueing a final task on the executor before
 * shutting it down.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;

import java.lang.invoke.VarHandle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

/**
 * Client for the local VPN helper. Status updates are posted on {@link #handler} to
 * {@link #statusListener} while the session token is still current.
 */
public final class VpnConnector implements AutoCloseable {
    public Context context;
    public VpnState lastStatus;
    public Handler handler;
    public IkeServiceConnection serviceClient;
    public AtomicBoolean closed;
    public AtomicLong sessionId;
    public UpdateHandler statusListener;
    public ExecutorService executor;

    public boolean isCurrent(long token) {
        // Both conditions must hold: a closed connector rejects even a matching token.
        return !closed.get() && sessionId.get() == token;
    }

    public void publish(VpnState next, long token) {
        if (!isCurrent(token)) {
            return;
        }
        // lastStatus is updated before posting so later failures can reuse its server.
        lastStatus = next;
        final Handler key = handler;
        Runnable task = new StatusDispatch();
        ((StatusDispatch) task).owner = this;
        ((StatusDispatch) task).token = token;
        ((StatusDispatch) task).status = next;
        VarHandle.storeStoreFence();
        key.post(task);
    }

    /**
     * Marks the connector closed once, queues a final cleanup task and shuts the executor down.
     */
    @Override
    public void close() {
        ExecutorService key = executor;
        if (!closed.compareAndSet(false, true)) {
            return;
        }

        // The task is submitted before shutdown, since an executor stops accepting tasks after
        // shutdown while still running ones already queued.
        ActionRunnable task = new ActionRunnable(2);
        task.arg = this;
        VarHandle.storeStoreFence();

        key.execute(task);

        key.shutdown();
    }

    public void handleStatusBundle(Bundle bundle, long token) {
        try {
            String state = bundle.getString("state");
            // A missing state is treated as failed. Any value outside the four known states
            // throws, and the bundle is still cleared.
            if (state == null) {
                state = "failed";
            }
            if (!UpdateUtilsKt.setOf(new String[]{"disconnected", "connecting", "connected", "failed"}).contains(state)) {
                throw new IllegalStateException("Check failed.".toString());
            }
            publish(new VpnState(state, bundle.getString("error"), bundle.getString("server")), token);
        } finally {
            bundle.clear();
        }
    }

    public static String errorCode(Exception e) {
        String value = e.getMessage();
        if (value != null) {
            Pattern pattern = Pattern.compile("[a-z_]+");
            // Only messages made wholly of lowercase letters and underscores pass: auth_failed is
            // kept, while Timeout after 5s becomes ike_request_failed.
            if (!pattern.matcher(value).matches()) {
                value = null;
            }
            if (value != null) {
                return value;
            }
        }
        return "ike_request_failed";
    }

    /**
     * Sends {@code stop} to the helper, binding a fresh client when the current one is missing
     * or its binder is dead.
     */
    public void stopService() throws RemoteException, InterruptedException {
        IkeServiceConnection supervisor = serviceClient;
        // The field is cleared first, so the connector no longer holds this client after stopping.
        serviceClient = null;
        if (supervisor == null || supervisor.binder == null || !supervisor.binder.isBinderAlive()) {
            if (supervisor != null) {
                supervisor.close();
            }
            supervisor = new IkeServiceConnection(context);
            // When no connection can be made, the stop is skipped without error.
            if (!supervisor.bind(false)) {
                supervisor.close();
                return;
            }
        }
        try {
            supervisor.sendCommand("stop", new Bundle());
            supervisor.stop();
        } finally {
            supervisor.close();
        }
    }
}

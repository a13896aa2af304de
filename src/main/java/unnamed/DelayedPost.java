/*
 * Measures one server's ping after a random pause and posts the result to the activity's main
 * handler. It only does so if no newer probe round has started and the activity is still alive.
 * The run is abandoned silently if the sleep is interrupted.
 */
package unnamed;

import android.os.Handler;

import java.lang.invoke.VarHandle;

import kr.calterio.client.MainActivity;

public final class DelayedPost implements Runnable {
    public int generation;
    public MainActivity activity;
    public VpnServer server;

    @Override
    public final void run() {
        try {
            Thread.sleep(RandomDelay.source.randomDelay());
            // The generation captured when this task was created must still equal requestCounter,
            // so probes from an older round are dropped once the counter advances.
            if (generation == activity.requestCounter.get() && !activity.destroyed) {
                PingMeasurement result = UpdateUtilsKt.measurePing(activity, server);
                Handler handler = activity.mainHandler;
                PingResultTask task = new PingResultTask();
                task.generation = generation;
                task.activity = activity;
                task.result = result;
                task.server = server;
                // The fence orders the writes to the task fields before the handler can hand the
                // task to the main thread.
                VarHandle.storeStoreFence();
                handler.post(task);
            }
        } catch (InterruptedException interrupted) {}
    }
}

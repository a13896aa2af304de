/*
 * Each run queues a TaskRunnable(0) that carries the controller's current sessionId on the
 * controller's executor, unless the controller is closed. Next, it calls requestInstall on the
 * updater when the update dialog is showing, and then schedules itself again on mainHandler.
 * Polling therefore continues until this runnable is removed from that handler.
 */
package unnamed;

import android.app.Dialog;

import kr.calterio.client.MainActivity;

// Refreshes the connection state and, while the update dialog is shown, the update state every 1.5 s
public final class UpdatePollRunnable implements Runnable {

    public MainActivity activity;

    @Override
    public final void run() {
        if (activity.controller == null) {
            // A missing controller raises an uninitialized property error before any work is done.
            UpdateUtilsKt.throwUninitializedProperty("controller");
            throw null;
        }
        VpnConnector controller = activity.controller;
        if (!controller.closed.get()) {
            long token = controller.sessionId.get();
            TaskRunnable task = new TaskRunnable(0);
            task.owner = controller;
            task.token = token;
            controller.executor.execute(task);
        }
        if (activity.updater != null) {
            Dialog dialog = activity.updateDialog;
            if (dialog != null && dialog.isShowing()) {
                AppUpdater updater = activity.updater;
                // The field is read again here, so a null at this point also raises the
                // uninitialized property error.
                if (updater == null) {
                    UpdateUtilsKt.throwUninitializedProperty("updater");
                    throw null;
                }
                updater.requestInstall();
            }
        }
        activity.mainHandler.postDelayed(this, 1500);
    }
}

/*
 * Click handler for the update dialog button that acts on the current update phase: idle or failed
 * restarts the update check, available enqueues update action 4, permission or downloaded enqueue
 * action 3, and any other phase dismisses the dialog. Before either enqueue it sets
 * updateAvailable and disables the button.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import java.lang.invoke.VarHandle;
import java.util.concurrent.atomic.AtomicBoolean;

import kr.calterio.client.MainActivity;

public final class UpdateButtonClickListener implements View.OnClickListener {
    public UpdateState state;
    public MainActivity activity;
    public Button button;
    public AlertDialog dialog;

    @Override
    public final void onClick(View view) {
        String phase = state.phase;
        // A string switch compares with equals, so a null phase throws NullPointerException.
        switch (phase) {
            case "failed":
                activity.startUpdateCheck();
                return;
            case "available": {
                activity.updateAvailable = true;
                button.setEnabled(false);
                AppUpdater updater = activity.updater;
                if (updater == null) {
                    UpdateUtilsKt.throwUninitializedProperty("updater");
                    throw new NullPointerException();
                }
                AtomicBoolean verifying = updater.verifying;
                // The action gets its updater before the fence; enqueue receives it together with
                // the updater's verifying flag.
                UpdateAction action = new UpdateAction(4);
                action.updater = updater;
                // storeStoreFence orders the write of action.updater before later stores, so the
                // action is fully set up before enqueue publishes it.
                VarHandle.storeStoreFence();
                updater.enqueue(verifying, action);
                return;
            }
            case "permission":
                break;
            case "idle":
                activity.startUpdateCheck();
                return;
            case "downloaded":
                break;
            default:
                dialog.dismiss();
                return;
        }
        // "permission" and "downloaded" both continue with action 3
        activity.updateAvailable = true;
        button.setEnabled(false);
        AppUpdater updater = activity.updater;
        if (updater == null) {
            UpdateUtilsKt.throwUninitializedProperty("updater");
            throw new NullPointerException();
        }
        AtomicBoolean verifying = updater.verifying;
        UpdateAction action = new UpdateAction(3);
        action.updater = updater;
        VarHandle.storeStoreFence();
        updater.enqueue(verifying, action);
    }
}

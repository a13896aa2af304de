/*
 * Resets the activity's update dialog reference and its update-in-progress, update-available and
 * update-checking flags when the update dialog is dismissed.
 */
package unnamed;

import android.content.DialogInterface;

import kr.calterio.client.MainActivity;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public MainActivity activity;

    @Override
    public final void onDismiss(DialogInterface unused) {
        this.activity.updateDialog = null;
        this.activity.updateInProgress = false;
        this.activity.updateAvailable = false;
        this.activity.updateChecking = false;
    }
}

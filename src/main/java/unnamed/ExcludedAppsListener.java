package unnamed;

import android.content.DialogInterface;

import java.util.LinkedHashSet;
import java.util.Set;

import kr.calterio.client.MainActivity;

/**
 * The excluded-apps dialog's save: stores the chosen packages and refreshes the status, so the
 * button shows their count.
 */
public final class ExcludedAppsListener implements DialogInterface.OnClickListener {
    public MainActivity activity;
    public Set<String> excludedApps;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // A copy is stored, so later changes to excludedApps don't reach the stored set.
        activity.preferences.prefs.edit().putStringSet("excludedApps", new LinkedHashSet<>(excludedApps)).apply();
        // apply updates the in-memory values at once, so updateStatus already counts the new set.
        activity.updateStatus();
    }
}

package unnamed;

import android.content.DialogInterface;

import java.util.List;
import java.util.Set;

import kr.calterio.client.MainActivity;

/**
 * The excluded-apps dialog's choices: a checked row adds its package, an unchecked one removes it.
 */
public final class AppSelectionListener implements DialogInterface.OnMultiChoiceClickListener {
    public Set<String> selectedApps;
    public MainActivity activity;
    public List<String> packages;

    @Override
    public final void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // which indexes packages, so packages must keep the dialog's row order; adding or removing
        // a package twice leaves the set as it was.
        String packageName = packages.get(which);
        if (isChecked) selectedApps.add(packageName);
        else selectedApps.remove(packageName);
    }
}

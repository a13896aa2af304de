/*
 * A Runnable posted to a handler that carries out one of four deferred actions, chosen by kind, on
 * a target and payload the poster sets. Kind 0 passes an update state to the installer, kind 1
 * starts an intent for the updater, kind 2 shows the dialog for picking apps that skip the VPN,
 * and any other kind hands target and payload to Scheduler.a. Both updater kinds do nothing once
 * the updater is closed, and kind 2 does nothing once the activity is destroyed.
 */
package unnamed;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import kr.calterio.client.MainActivity;

import org.strongswan.android.logic.Scheduler;

public final class DispatchTask implements Runnable {
    public Object target;
    public Object payload;
    public final int kind;

    public DispatchTask(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> {
                // The state reaches the installer only while the updater is open and an installer
                // is set.
                AppUpdater u = (AppUpdater) target;
                UpdateState s = (UpdateState) payload;
                if (!u.closed.get()) {
                    UpdateHandler inst = u.installer;
                    if (inst != null) inst.request(s);
                }
            }
            case 1 -> {
                AppUpdater u = (AppUpdater) target;
                Intent intent = (Intent) payload;
                if (!u.closed.get()) {
                    // getMyMemoryState fills the info for this process, and the intent is started
                    // only when its importance is IMPORTANCE_FOREGROUND; in the background the
                    // intent is dropped.
                    ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
                    ActivityManager.getMyMemoryState(info);
                    if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        Object result;
                        // ServerParser.INSTANCE marks success and createFailure wraps any thrown
                        // error, and only a failure's exception leads to posting a copy of the
                        // last state.
                        try {
                            u.context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            result = ServerParser.INSTANCE;
                        } catch (Throwable error) {
                            result = UpdateUtilsKt.createFailure(error);
                        }
                        Throwable t = result instanceof FailureResult ? ((FailureResult) result).exception : null;
                        if (t != null)
                            u.postState(UpdateState.copy(u.lastState, false, 54));
                    }
                }
            }
            case 2 -> {
                MainActivity self = (MainActivity) target;
                List<ResolveInfo> apps = (List<ResolveInfo>) payload;
                if (!self.destroyed) {
                    View button = self.appsButton;
                    if (button == null) {
                        UpdateUtilsKt.throwUninitializedProperty("appsButton");
                        throw null;
                    }
                    // The apps button is enabled only while the VPN is inactive, and the dialog is
                    // built only in that case.
                    button.setEnabled(!self.isVpnActive());
                    if (!self.isVpnActive()) {
                        ArrayList<String> packages = new ArrayList<>(Lists.collectionSize(apps));
                        for (ResolveInfo r : apps) packages.add(r.activityInfo.packageName);

                        ServerStore prefs = self.preferences;
                        if (prefs == null) {
                            UpdateUtilsKt.throwUninitializedProperty("preferences");
                            throw null;
                        }
                        ArrayList<String> installedExcluded = new ArrayList<>();
                        // Saved exclusions are kept only if their package is among apps, so
                        // uninstalled packages drop out, and the LinkedHashSet keeps their saved
                        // order.
                        for (Object el : prefs.getExcludedApps()) {
                            if (packages.contains((String) el)) installedExcluded.add((String) el);
                        }
                        LinkedHashSet<String> selected = new LinkedHashSet<>(installedExcluded);
                        List<String> labels = new ArrayList<>(Lists.collectionSize(apps));
                        for (ResolveInfo r : apps)
                            labels.add(r.loadLabel(self.getPackageManager()).toString());

                        // labels, packages and checked share the same index order taken from
                        // apps, which the dialog relies on.
                        String[] options = labels.toArray(new String[0]);
                        // checked[i] is true when packages[i] is selected; for example, with apps
                        // A, B and C and saved exclusions B and X, selected is {B} and checked is
                        // false, true, false.
                        List<Boolean> flags = new ArrayList<>(Lists.collectionSize(packages));
                        for (String el : packages) flags.add(selected.contains(el));
                        boolean[] checked = new boolean[flags.size()];
                        int index = 0;
                        for (Boolean flag : flags) {
                            checked[index] = flag;
                            index++;
                        }

                        // Both listeners are given the same selected set instance, not copies.
                        AppSelectionListener choiceListener = new AppSelectionListener();
                        choiceListener.selectedApps = selected;
                        choiceListener.activity = self;
                        choiceListener.packages = packages;
                        ExcludedAppsListener saveListener = new ExcludedAppsListener();
                        saveListener.activity = self;
                        saveListener.excludedApps = selected;
                        new AlertDialog.Builder(self)
                                .setTitle("VPN을 거치지 않을 앱")
                                .setMultiChoiceItems(options, checked, choiceListener)
                                .setNegativeButton("취소", null)
                                .setPositiveButton("저장", saveListener)
                                .show();
                    }
                }
            }
            // Any kind above 2 casts target to Scheduler and payload to String before calling
            // Scheduler.a.
            default -> Scheduler.a((Scheduler) target, (String) payload);
        }
    }
}

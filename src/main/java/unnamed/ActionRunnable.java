/*
 * Runs one of three jobs, chosen by the kind given at construction, on the object stored in arg,
 * which must hold the matching type before run. Kind 0 passes a CharonVpnService to its static a
 * method. Kind 1 scans launcher activities for other apps that sit alone in their own uid and hold
 * the INTERNET permission. It sorts them with LabelComparator and hands the list back to the
 * MainActivity as a DispatchTask(2) on its main handler. Every other kind closes and drops a
 * VpnConnector's service client.
 */
package unnamed;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kr.calterio.client.MainActivity;

import org.strongswan.android.logic.CharonVpnService;

public final class ActionRunnable implements Runnable {

    private final int kind;
    public Object arg;

    public ActionRunnable(int kind) { this.kind = kind; }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                CharonVpnService service = (CharonVpnService) arg;
                CharonVpnService.a(service);
                break;
            }
            case 1: {
                MainActivity activity = (MainActivity) arg;
                Intent launcherIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
                List<ResolveInfo> launchers = activity.getPackageManager().queryIntentActivities(launcherIntent, PackageManager.ResolveInfoFlags.of(0L));
                Set<String> visited = new HashSet<>();
                List<ResolveInfo> candidates = new ArrayList<>();
                for (ResolveInfo candidate : launchers) {
                    // HashSet.add returns false for a package already seen, so only the first
                    // launcher entry of each package is kept; an app with two launcher icons
                    // appears once.
                    if (visited.add(candidate.activityInfo.packageName)) {
                        candidates.add(candidate);
                    }
                }
                // Other apps with their own uid that may use the network
                List<ResolveInfo> netApps = new ArrayList<>();
                for (ResolveInfo candidate : candidates) {
                    if (!UpdateUtilsKt.areEqual(candidate.activityInfo.packageName, activity.getPackageName())
                            && candidate.activityInfo.applicationInfo.uid != activity.getApplicationInfo().uid) {
                        String[] packagesInUid = activity.getPackageManager().getPackagesForUid(candidate.activityInfo.applicationInfo.uid);
                        // A null array means the uid is unknown, and more than one package means
                        // the uid is shared; both cases are skipped.
                        if (packagesInUid == null || packagesInUid.length != 1) continue;
                        // 0 is PackageManager.PERMISSION_GRANTED.
                        if (activity.getPackageManager().checkPermission("android.permission.INTERNET", candidate.activityInfo.packageName) == 0) {
                            netApps.add(candidate);
                        }
                    }
                }
                LabelComparator comp = new LabelComparator();
                comp.activity = activity;
                List<ResolveInfo> sorted = CollectionsKt.sortedCopy((ArrayList) netApps, comp);
                DispatchTask task = new DispatchTask(2);
                task.target = activity;
                task.payload = sorted;
                // The sorted list reaches the activity through mainHandler instead of a direct
                // call, so the activity handles it on that handler's thread.
                activity.mainHandler.post(task);
                break;
            }
            default: {
                VpnConnector controller = (VpnConnector) arg;
                IkeServiceConnection client = controller.serviceClient;
                // Closing only when present and then clearing the field lets this branch run again
                // without touching a client that is already closed.
                if (client != null) client.close();
                controller.serviceClient = null;
                break;
            }
        }
    }
}

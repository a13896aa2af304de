/*
 * Puts everything Android would provide around MainActivity in one object used by the tests and by
 * AppStart. The constructor installs the keystore provider, starts ExampleServers from "stub.dir"
 * and the update properties, and binds the VPN binder. launch and finish drive the activity's
 * lifecycle. settle and until both loop over step, which idles the main looper 10 ms, runs answer,
 * then sleeps 10 ms of real time so the app's threads progress. find and tap locate views by text
 * or content description, and close ends the activity before stopping the servers.
 */
package kr.calterio.client;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.strongswan.android.logic.CharonVpnService;

import standin.AndroidKeyStoreProvider;
import standin.ExampleServers;

/**
 * Android's part for running the app under Robolectric: it registers the keystore, starts the
 * stand-in servers, binds the VPN service's binder to its intent, answers the VPN consent, lists
 * the started service as running, does the DownloadManager's fetches, and runs the main looper
 * while the app's threads work.
 */
public final class Host implements AutoCloseable {
    /**
     * The single Robolectric application, whose shadows every helper here reads and changes.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    public final ExampleServers servers;
    /**
     * The result answer returns to the VPN consent request; a test can set RESULT_CANCELED to
     * refuse it.
     */
    public int consentResult = Activity.RESULT_OK;
    public ActivityController<MainActivity> controller;
    /**
     * The current service instance, replaced by a freshly bound one after it stops itself.
     */
    private CharonVpnService vpn;
    /**
     * Ids already fetched; answer rescans every request on each step, and this set keeps each
     * download to one fetch.
     */
    private final Set<Long> downloads = new HashSet<>();

    public Host() throws Exception {
        AndroidKeyStoreProvider.install();
        // "stub.dir" must be set, since new File(null) throws a NullPointerException.
        File dir = new File(System.getProperty("stub.dir"));
        servers = new ExampleServers(new File(dir, "server.p12"), new File("stubs/standin/catalog.json"),
                new File(dir, "update.apk"), System.getProperty("update.versionName"), Long.getLong("update.versionCode"));
        // The binder is registered before any launch, so the app's first bind already finds it.
        bindVpnService();
    }

    private void bindVpnService() {
        vpn = Robolectric.setupService(CharonVpnService.class);
        Intent intent = new Intent(app, CharonVpnService.class).setAction("kr.calterio.client.IKE_CONTROL");
        // Robolectric hands this binder to any bindService call whose intent equals this one,
        // matching both component and action.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, CharonVpnService.class), vpn.onBind(intent));
    }

    /** Creates, starts and resumes MainActivity, as the launcher does. */
    public MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // 300 ms of stepping lets the startup work posted by the activity run before the caller
        // looks at it.
        settle(300);
        return controller.get();
    }

    /** Destroys the running activity, as when the app's process ends. */
    public void finish() {
        // Pause, stop and destroy follow the lifecycle order. Clearing controller makes answer
        // skip the activity and find fall back on an empty reference.
        if (controller != null) controller.pause().stop().destroy();
        controller = null;
    }

    /** Runs the main looper and answers the system's part for the given real time. */
    public void settle(long millis) {
        // The limit is real time, not looper time; each step takes at least 10 ms, so settle(100)
        // runs about ten steps or fewer.
        long end = System.nanoTime() + millis * 1_000_000L;
        while (System.nanoTime() < end) step();
    }

    /** Runs the main looper and answers the system's part until the condition holds (10 s at most). */
    public void until(BooleanSupplier condition) {
        // 10 s in nanoseconds. The condition is checked before each step, so one already true
        // returns at once without stepping.
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) throw new AssertionError("condition not reached");
            step();
        }
    }

    private void step() {
        // Advances the main looper's clock by 10 ms and runs every task that falls due in that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        answer();
        try {
            // The real sleep gives the app's worker threads time to run between looper steps.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void answer() {
        if (controller != null) {
            ShadowActivity activity = shadowOf(controller.get());
            ShadowActivity.IntentForResult request = activity.peekNextStartedActivityForResult();
            // Only a pending start-for-result with request code 100 is answered, with
            // consentResult; peeking first leaves other requests queued.
            if (request != null && request.requestCode == 100) {
                activity.getNextStartedActivityForResult();
                activity.receiveResult(request.intent, consentResult, null);
            }
        }
        ActivityManager manager = app.getSystemService(ActivityManager.class);
        // Drains every started-service intent. A start of the VPN service is listed as running, so
        // code asking ActivityManager finds it.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (CharonVpnService.class.getName().equals(started.getComponent().getClassName())) {
                ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                info.service = started.getComponent();
                info.pid = 1000;
                info.started = true;
                List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
                running.add(info);
                shadowOf(manager).setServices(running);
            }
        }
        // Once the service has stopped itself, it is removed from the running list and a new
        // instance is bound for the next connection.
        if (shadowOf(vpn).isStoppedBySelf()) {
            shadowOf(manager).setServices(Collections.emptyList());
            bindVpnService();
        }
        DownloadManager dm = app.getSystemService(DownloadManager.class);
        // Ids are scanned upward from 0, and the scan ends at the first id with no request.
        for (long id = 0; shadowOf(dm).getRequest(id) != null; id++) {
            if (downloads.add(id)) fetch(dm, id);
        }
    }

    // Fetches the requested file to its destination and reports the download successful.
    private void fetch(DownloadManager dm, long id) {
        org.robolectric.shadows.ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(id));
        // The fetch runs on the test thread and blocks it; the request must carry a destination
        // file path.
        try (InputStream in = new URL(request.getUri().toString()).openStream();
             OutputStream out = new FileOutputStream(new File(request.getDestination().getPath()))) {
            long size = in.transferTo(out);
            request.setTotalSize(size);
            request.setBytesSoFar(size);
            request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        } catch (Exception e) {
            request.setStatus(DownloadManager.STATUS_FAILED);
        }
    }

    /** Installs another app with a launcher activity, as a device would have it. */
    public void install(String name, String label, int uid, boolean internet) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.uid = uid;
        info.applicationInfo.nonLocalizedLabel = label;
        // The granted flag goes with the permission, so the app sees this package as able to use
        // the network.
        if (internet) {
            info.requestedPermissions = new String[] {Manifest.permission.INTERNET};
            info.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        }
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.installPackage(info);
        // The launcher activity is named package + ".Main" and gets a MAIN/LAUNCHER filter, so
        // queries for launchable apps return it.
        ComponentName main = new ComponentName(name, name + ".Main");
        packages.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, filter);
        // Maps the uid back to the package, so lookups by uid find it.
        packages.setPackagesForUid(uid, name);
    }

    /** The first view showing this text or content description, in the latest dialog first, or null. */
    public View find(String label) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog is searched first, so a button there wins over the same text on the screen
        // behind it.
        View found = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), label) : null;
        return found != null ? found : find(controller.get().getWindow().getDecorView(), label);
    }

    private static View find(View view, String label) {
        // An invisible view hides its whole subtree, even children marked visible.
        if (view.getVisibility() != View.VISIBLE) return null;
        // String.valueOf turns a missing description into "null"; the search is depth-first and
        // returns the first match in child order.
        if (label.equals(String.valueOf(view.getContentDescription()))
                || view instanceof TextView && label.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the view showing this label: a list's item, or its clickable parent when it isn't clickable itself. */
    public void tap(String label) {
        View view = find(label);
        if (view == null) throw new AssertionError("no view shows " + label);
        // List items usually aren't clickable themselves, so they go through performItemClick with
        // their own position and id.
        if (view.getParent() instanceof AbsListView) {
            AbsListView list = (AbsListView) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
            view.performClick();
        }
        // The 100 ms settle lets the click's effects run before the caller checks them.
        settle(100);
    }

    /** Writes a PNG of a window's view. */
    public void screenshot(View root, File file) throws Exception {
        // The view must already be laid out, because a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path must include a directory, since getParentFile returns null for a bare file
        // name.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Override
    public void close() {
        // The activity is finished before the servers close, so it isn't left talking to closed
        // servers.
        finish();
        servers.close();
    }
}

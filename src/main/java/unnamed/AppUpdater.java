/*
 * Drives an app self-update: it checks release metadata under limits kept in SharedPreferences,
 * follows an APK download through DownloadManager, verifies the file and publishes each step as an
 * UpdateState. Each state goes through postState, which records it in lastState and posts a
 * DispatchTask(0) to handler. Background work is queued through enqueue, where one AtomicBoolean
 * per job lets at most one task of that kind be pending. The preference keys for the download, the
 * verified markers and awaitingPermission describe one download and are cleared together by
 * cleanupDownload; close stops the executor and drops pending posts.
 */
package unnamed;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Environment;
import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AppUpdater implements AutoCloseable {

    public Context context;
    public SharedPreferences prefs;
    public DownloadManager downloadManager;
    public Handler handler;
    public ExecutorService executor;
    /**
     * Set once by close; startCheck and enqueue read it so no new task is queued after shutdown.
     */
    public AtomicBoolean closed;
    public AtomicBoolean checkQueued;
    public AtomicBoolean actionQueued;
    /**
     * Serves as the enqueue flag for manual checks, so it turns true as soon as a manual check is
     * queued; automatic checks and requestInstall read it to hold back.
     */
    public AtomicBoolean checking;
    public AtomicBoolean verifying;
    /**
     * Guards pendingState and the decision in startCheck, so a manual request either joins the
     * running check or starts a new one.
     */
    public Object lock;
    /**
     * Latest state posted with manualResult set; it is replayed to manual requests made while a
     * manual check is still active.
     */
    public UpdateState pendingState;
    public volatile UpdateHandler installer;
    public volatile UpdateState lastState;

    /**
     * Returns null both when no metadata is stored and when the stored JSON fails to parse; a
     * parse failure becomes a FailureResult instead of propagating.
     */
    public AppRelease loadMetadata() {
        String json = prefs.getString("metadata", null);
        if (json == null) return null;
        Object result;
        try { result = UpdateUtilsKt.parseRelease(json); } catch (Throwable e) { result = UpdateUtilsKt.createFailure(e); }
        return result instanceof FailureResult ? null : (AppRelease) result;
    }

    public boolean verifyPackage(AppRelease info) {
        Context ctx = context;
        // Posted before verification starts so the UI shows progress while verifyUpdate runs on
        // this thread.
        postState(new UpdateState("verifying", info, null, null, false, false, 60));
        try {
            File apk = UpdateUtilsKt.getUpdateFile(ctx);
            UpdateUtilsKt.verifyUpdate(ctx, apk, info);
            UpdateUtilsKt.markVerified(ctx, info);
            return true;
        } catch (Exception e) {
            // After close, shutdownNow interrupts this task; then the download is kept and no
            // failure is posted, so a shutdown is not reported as a bad file.
            if (!closed.get() && !Thread.currentThread().isInterrupted()) {
                cleanupDownload();
                postState(new UpdateState("failed", info, null,
                        "설치 파일을 확인하지 못했어요. 다시 다운로드해 주세요.",
                        false, false, 52));
            }
            return false;
        }
    }

    public void publishResult(AppRelease info, boolean manual, boolean cached) throws PackageManager.NameNotFoundException {
        boolean newer = false;
        if (info != null) {
            Context ctx = this.context;
            long installed = ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), PackageManager.PackageInfoFlags.of(0L)).getLongVersionCode();
            // Only a strictly higher version counts: installed 120 and release 121 give available,
            // while 121 and 121 give current with no release attached.
            newer = info.versionCode > installed;
        }
        String phase = newer ? "available" : "current";
        AppRelease resultInfo = info != null && newer ? info : null;
        // Cached results come from the throttle in checkForUpdate and carry an explanatory message
        // instead of fresh data.
        String message = cached ? "최근 확인한 결과입니다. 새 확인은 1분마다 할 수 있어요." : null;
        postState(new UpdateState(phase, resultInfo, null, message, manual, cached, 4));
    }

    // Bit 2 of the mask clears the manual flag
    public static void reportResult(AppUpdater updater, AppRelease info, boolean manual, int mask) throws PackageManager.NameNotFoundException {
        updater.publishResult(info, (mask & 2) != 0 ? false : manual, false);
    }

    public void startCheck(boolean manual) {
        if (closed.get()) return;
        if (manual) {
            synchronized (lock) {
                // A manual check is already queued or running, so the caller gets the last manual
                // result, or a checking state if none exists yet, instead of a second fetch.
                if (checking.get()) {
                    UpdateState pending = pendingState;
                    postState(pending != null ? pending : new UpdateState("checking", null, null, null, false, false, 62));
                } else {
                    // Cleared so a state from an earlier check is not replayed while this one
                    // runs.
                    pendingState = null;
                    UpdateAction action = new UpdateAction(1);
                    action.updater = this;
                    enqueue(checking, action);
                }
            }
        } else if (!checking.get()) {
            // Automatic checks are skipped while a manual one is active; repeated automatic
            // requests collapse into one through checkQueued.
            UpdateAction action = new UpdateAction(0);
            action.updater = this;
            enqueue(checkQueued, action);
        }
    }

    public void checkForUpdate(boolean manual) throws PackageManager.NameNotFoundException, IOException {
        // A stored downloadId means a download is under way, so its progress is refreshed instead
        // of fetching metadata; a manual request then re-posts a copy of lastState built with
        // true.
        if (prefs.getLong("downloadId", -1) >= 0) {
            syncDownload();
            if (manual) {
                postState(UpdateState.copy(lastState, true, 15));
            }
            return;
        }
        long now = System.currentTimeMillis();
        String json = prefs.getString("metadata", null);
        long lastSuccess = prefs.getLong("lastSuccess", 0);
        long lastAttempt = prefs.getLong("lastAttempt", 0);
        // At most one attempt per minute; automatic checks at most once a day after a success
        if (lastAttempt > 0 && now >= lastAttempt && now - lastAttempt < 60000L
                || !manual && lastSuccess > 0 && now >= lastSuccess && now - lastSuccess < 86400000L) {
            // Inside a limit, for example lastAttempt 1,000,000 and now 1,030,000 ms, which is
            // 30,000 ms apart, the stored metadata is published again as a cached result; a clock
            // set back, with now before the stored time, skips the limit.
            if (json != null) {
                publishResult(UpdateUtilsKt.parseRelease(json), manual, true);
                return;
            }
            // Without stored metadata, an earlier failure is repeated instead of being replaced by
            // a generic wait message.
            if (UpdateUtilsKt.areEqual(lastState.phase, "failed")) {
                postState(UpdateState.copy(lastState, manual, 15));
                return;
            }
            postState(new UpdateState(null, null, null, "잠시 후 다시 확인해 주세요.", manual, true, 7));
            return;
        }
        // Recorded before the fetch, so a fetch that throws still counts toward the one-minute
        // limit.
        prefs.edit().putLong("lastAttempt", now).apply();
        postState(new UpdateState("checking", null, null, null, false, false, 62));
        UpdateAction fetch = new UpdateAction(5);
        fetch.updater = this;
        String fetched = (String) ServerParser.callWithTimeout(fetch);
        // Parsed before saving, so a response that does not parse throws here and is never stored
        // as metadata.
        AppRelease release = UpdateUtilsKt.parseRelease(fetched);
        // commit instead of apply lets a failed write be detected synchronously; lastSuccess takes
        // a fresh time after the fetch.
        if (!prefs.edit().putString("metadata", fetched).putLong("lastSuccess", System.currentTimeMillis()).commit()) {
            throw new IllegalStateException("Check failed.");
        }
        // Mask 4 lacks bit 2, so the caller's manual flag is kept.
        reportResult(this, release, manual, 4);
    }

    public void requestInstall() {
        // Skipped while any check is queued or running or verifying is set; actionQueued lets only
        // one such action be pending.
        if (!checkQueued.get() && !checking.get() && !verifying.get()) {
            UpdateAction action = new UpdateAction(2);
            action.updater = this;
            enqueue(actionQueued, action);
        }
    }

    public void postState(UpdateState state) {
        // Manual results are kept for startCheck under lock; lastState is volatile so other
        // threads read the newest state without locking.
        if (state.manualResult) {
            synchronized (lock) {
                pendingState = state;
            }
        }
        lastState = state;
        DispatchTask task = new DispatchTask(0);
        task.target = this;
        task.payload = state;
        handler.post(task);
    }

    @Override
    public void close() {
        // compareAndSet lets only the first call act, so repeated close calls do nothing.
        if (!closed.compareAndSet(false, true)) return;
        installer = null;
        // Removing every callback and message on handler drops states that were posted but not yet
        // delivered.
        handler.removeCallbacksAndMessages(null);
        executor.shutdownNow();
    }

    public void syncDownload() throws PackageManager.NameNotFoundException, IOException {
        long id = prefs.getLong("downloadId", -1);
        Context ctx = this.context;
        AppRelease download = UpdateUtilsKt.loadDownloadedRelease(ctx);
        // A stored id without a stored downloaded release is stale, so the download is removed.
        if (id >= 0 && download == null) cleanupDownload();
        if (id < 0 || download == null) {
            // With no download to follow, the stored metadata is reported again as non-manual,
            // since mask 6 has bit 2 set, except that a failed state stays visible.
            if (UpdateUtilsKt.areEqual(lastState.phase, "failed")) return;
            reportResult(this, loadMetadata(), false, 6);
            return;
        }
        long installed = ctx.getPackageManager()
                .getPackageInfo(ctx.getPackageName(), PackageManager.PackageInfoFlags.of(0L)).getLongVersionCode();
        // The downloaded version is not newer than the installed one, so the file is no longer
        // needed.
        if (download.versionCode <= installed) {
            cleanupDownload();
            reportResult(this, download, false, 6);
            return;
        }
        Cursor cursor = this.downloadManager.query(new DownloadManager.Query().setFilterById(id));
        if (cursor == null) {
            postState(new UpdateState("failed", download, null,
                    "다운로드 상태를 확인하지 못했어요.", false, false, 52));
            return;
        }
        try {
            // No row means DownloadManager no longer holds this download, so the record is cleared
            // and the release is offered again.
            if (!cursor.moveToFirst()) {
                cleanupDownload();
                postState(new UpdateState("available", download, null,
                        "다운로드를 다시 시작해 주세요.", false, false, 52));
                return;
            }
            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            long total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            long current = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            long expectedBytes = download.bytes;
            // Either size above the release's byte count aborts, and the download is removed
            // before the exception reaches the caller.
            if (total > expectedBytes || current > expectedBytes) {
                cleanupDownload();
                throw new IllegalStateException("Unexpected update size");
            }
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                // isVerified skips verification on later polls of the same file; when verification
                // fails, verifyPackage has already posted the failure.
                if (!UpdateUtilsKt.isVerified(ctx, download) && !verifyPackage(download)) return;
                // The permission state is shown only while awaitingPermission is set and the app
                // still cannot request package installs.
                boolean permission = prefs.getBoolean("awaitingPermission", false)
                        && !context.getPackageManager().canRequestPackageInstalls();
                postState(new UpdateState(permission ? "permission" : "downloaded", download, 100, null, false, false, 56));
                return;
            }
            if (status == DownloadManager.STATUS_FAILED) {
                cleanupDownload();
                postState(new UpdateState("failed", download, null,
                        "다운로드하지 못했어요. 다시 시도해 주세요.", false, false, 52));
                return;
            }
            Integer percent = null;
            // A negative byte count leaves percent null; for example, 25,000,000 of 100,000,000
            // expected bytes gives 25.
            if (current >= 0) {
                long visible = current > expectedBytes ? expectedBytes : current;
                percent = (int) (visible * 100 / expectedBytes);
            }
            postState(new UpdateState("downloading", download, percent,
                    status == DownloadManager.STATUS_PAUSED ? "네트워크 연결을 기다리고 있어요." : null, false, false, 48));
        } finally {
            // Closing in finally releases the cursor on every return and on the size exception.
            cursor.close();
        }
    }

    public void cleanupDownload() {
        SharedPreferences preferences = prefs;
        long id = preferences.getLong("downloadId", -1);
        if (id >= 0) downloadManager.remove(id);
        preferences.edit().remove("downloadId").remove("downloadRelease").remove("verifiedSha")
                .remove("verifiedModified").remove("awaitingPermission").apply();
        // Failures while locating or deleting the file are caught here so they do not reach the
        // caller.
        try {
            Context ctx = context;
            File dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (dir == null) throw new IOException("Update storage unavailable");
            File file = new File(dir, "updates/update.apk");
            file.delete();
        } catch (Throwable cleanupFailure) {
            UpdateUtilsKt.createFailure(cleanupFailure);
        }
    }

    public void enqueue(AtomicBoolean flag, UpdateAction action) {
        // compareAndSet from false to true lets only one task per flag be pending; a call while
        // the flag is true does nothing, and the flag travels to UpdateRunnable as running.
        if (closed.get() || !flag.compareAndSet(false, true)) return;
        try {
            Executor updateExecutor = executor;
            UpdateRunnable runnable = new UpdateRunnable();
            runnable.updater = this;
            runnable.action = action;
            runnable.running = flag;
            updateExecutor.execute(runnable);
        } catch (Exception e) {
            // If execute throws, for instance after shutdownNow, the flag is reset so later
            // requests are not blocked.
            flag.set(false);
        }
    }
}

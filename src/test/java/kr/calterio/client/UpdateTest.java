/*
 * Tests the app-update path: the menu check and its dialogs, the release JSON rules, file
 * verification, DownloadManager tracking, and the content provider serving the package. Check
 * tests start from launchAfterAutomaticCheck. The cleared "appUpdates" store makes each manual
 * check fetch from host.servers, whose release the tests expect to be 1.1.0. Download tests write
 * the keys the updater reads, "downloadId" and "downloadRelease", and set the shadow request's
 * status and sizes. They then call syncDownload on the activity's updater and inspect lastState
 * and the stored keys.
 */
package kr.calterio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import kr.calterio.client.updates.UpdateApkProvider;
import standin.ExampleServers;
import unnamed.AppRelease;
import unnamed.AppUpdater;
import unnamed.UpdateUtilsKt;

public class UpdateTest extends AppTestBase {

    private SharedPreferences updates() {
        return host.app.getSharedPreferences("appUpdates", 0);
    }

    /** Starts with an account, lets the automatic check end, and forgets its result. */
    private MainActivity launchAfterAutomaticCheck() {
        MainActivity activity = launchWithAccount();
        // Waiting until the launch-time check leaves idle and checking keeps it from writing after
        // the clear. Clearing then makes the next check the first one the store knows of.
        host.until(() -> !activity.updateState.phase.equals("idle") && !activity.updateState.phase.equals("checking"));
        updates().edit().clear().commit();
        return activity;
    }

    private AlertDialog check(MainActivity activity, String title) {
        host.tap("메뉴 열기");
        // The entry is found by its current label, which changes after a check, for example to the
        // new-version text.
        host.tap(activity.updatesLabel.getText().toString());
        // The check ends off the main thread, so the looper is stepped until the latest dialog
        // carries the expected title.
        host.until(() -> title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void checkShowsTheNewVersionThenTheStoredResult() {
        MainActivity activity = launchAfterAutomaticCheck();
        AlertDialog dialog = check(activity, "새 버전 1.1.0");
        // The message ends with the download size in MB.
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith(" MB"));
        assertEquals("업데이트", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("앱 업데이트 · 새 버전", activity.updatesLabel.getText().toString());
        // A second check within the minute reuses the stored result and says so instead of
        // fetching again.
        host.tap("닫기");
        dialog = check(activity, "새 버전 1.1.0");
        assertEquals("최근 확인한 결과입니다. 새 확인은 1분마다 할 수 있어요.", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void releaseThatIsNotNewerIsCurrent() {
        // With the installed version code set to 2, the served release is no newer than the app,
        // so the check reports it as current.
        shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName()).setLongVersionCode(2);
        MainActivity activity = launchAfterAutomaticCheck();
        check(activity, "최신 버전입니다");
    }

    @Test
    public void downloadIsVerifiedAndCleanedUpWhenThePackageCantBeRead() {
        MainActivity activity = launchAfterAutomaticCheck();
        check(activity, "새 버전 1.1.0");
        // Tapping update enqueues a download that Host fetches. The downloaded file then fails
        // verification, so the updater reports the error, drops downloadId and deletes the file.
        host.tap("업데이트");
        host.until(() -> "설치 파일을 확인하지 못했어요. 다시 다운로드해 주세요.".equals(String.valueOf(activity.updateState.message)));
        // The state message is set before the dialog shows, so the looper runs a little longer
        // before the dialog is read.
        host.settle(50);
        assertEquals("설치 파일을 확인하지 못했어요. 다시 다운로드해 주세요.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(updates().contains("downloadId"));
        assertFalse(UpdateUtilsKt.getUpdateFile(host.app).exists());
    }

    /**
     * parseRelease reports every rule break as an IllegalArgumentException.
     */
    private static void refused(String json) {
        try {
            UpdateUtilsKt.parseRelease(json);
            fail(json);
        } catch (IllegalArgumentException expected) {
        }
    }

    /**
     * The version code is spliced in as raw JSON text, so callers can pass a string or a decimal;
     * the rest is a fixed valid release of 2 bytes.
     */
    private static String release(String versionCode) {
        return "{\"version\":1,\"available\":true,\"release\":{\"version_name\":\"1.1.0\",\"version_code\":" + versionCode
                + ",\"apk_url\":\"https://updates.example/apk/update.apk\",\"sha256\":\"00ff\",\"bytes\":2}}";
    }

    @Test
    public void parseReleaseRules() {
        // A valid release maps field by field onto AppRelease, and "available": false yields null
        // rather than an error.
        assertEquals(new AppRelease("1.1.0", 2, "https://updates.example/apk/update.apk", "00ff", 2), UpdateUtilsKt.parseRelease(release("2")));
        assertNull(UpdateUtilsKt.parseRelease("{\"version\":1,\"available\":false}"));
        // Refused: version 2, a non-boolean "available", a version code given as a string or as
        // 2.0, a second JSON value after the first, and a valid release followed by 16384 spaces.
        refused("{\"version\":2,\"available\":true}");
        refused("{\"version\":1,\"available\":\"yes\"}");
        refused(release("\"2\""));
        refused(release("2.0"));
        refused(release("2") + " {}");
        refused(release("2") + " ".repeat(16384));
    }

    @Test
    public void verifyUpdateRefusesWrongSizeAndChecksum() throws Exception {
        File file = new File(host.app.getCacheDir(), "update.apk");
        // The same three bytes are checked twice. The right checksum with a declared size of 4
        // fails on size. The right size of 3 with the checksum of other bytes fails on checksum.
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        try {
            UpdateUtilsKt.verifyUpdate(host.app, file, new AppRelease("1.1.0", 2, "u", ExampleServers.sha256(new byte[] {1, 2, 3}), 4));
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Invalid update size", e.getMessage());
        }
        try {
            UpdateUtilsKt.verifyUpdate(host.app, file, new AppRelease("1.1.0", 2, "u", ExampleServers.sha256(new byte[] {1, 2, 4}), 3));
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Invalid update checksum", e.getMessage());
        }
    }

    /** Enqueues a tracked download of a 100-byte release and reports it with this status and size. */
    private void track(int status, long bytes) {
        // Each call enqueues a new request with a new id. The stored release claims 100 bytes,
        // matching the total the shadow reports.
        DownloadManager downloads = host.app.getSystemService(DownloadManager.class);
        long id = downloads.enqueue(new DownloadManager.Request(Uri.parse("https://updates.example/apk/update.apk")));
        updates().edit().putLong("downloadId", id)
                .putString("downloadRelease", release("2").replace("\"bytes\":2", "\"bytes\":100")).commit();
        // The shadow request lets the test set the status and byte counts that syncDownload reads
        // back.
        org.robolectric.shadows.ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(id));
        request.setStatus(status);
        request.setTotalSize(100);
        request.setBytesSoFar(bytes);
    }

    @Test
    public void syncDownloadReportsPausedFailedAndOversized() throws Exception {
        host.launch();
        AppUpdater updater = host.controller.get().updater;
        // Paused at 25 of 100 bytes gives phase downloading, progress 25 (25 × 100 / 100) and the
        // waiting-for-network message.
        track(DownloadManager.STATUS_PAUSED, 25);
        updater.syncDownload();
        assertEquals("downloading", updater.lastState.phase);
        assertEquals(Integer.valueOf(25), updater.lastState.progress);
        assertEquals("네트워크 연결을 기다리고 있어요.", updater.lastState.message);
        // 101 bytes so far is more than the release's 100, so syncDownload throws and forgets
        // downloadId.
        track(DownloadManager.STATUS_RUNNING, 101);
        try {
            updater.syncDownload();
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Unexpected update size", e.getMessage());
        }
        assertFalse(updates().contains("downloadId"));
        // A failed download sets the retry message and also forgets downloadId.
        track(DownloadManager.STATUS_FAILED, 0);
        updater.syncDownload();
        assertEquals("다운로드하지 못했어요. 다시 시도해 주세요.", updater.lastState.message);
        assertFalse(updates().contains("downloadId"));
    }

    @Test
    public void apkProviderServesOnlyAVerifiedFileReadOnly() throws Exception {
        // The provider is created under its authority; only that authority's apk/update.apk path
        // gets the package MIME type.
        UpdateApkProvider provider = Robolectric.setupContentProvider(UpdateApkProvider.class, "kr.calterio.client.updates");
        Uri uri = Uri.parse("content://kr.calterio.client.updates/apk/update.apk");
        assertEquals("application/vnd.android.package-archive", provider.getType(uri));
        try {
            provider.getType(Uri.parse("content://other.authority/apk/update.apk"));
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // A write mode is refused with "Read only" before any file is looked up.
            provider.openFile(uri, "rw");
            fail();
        } catch (FileNotFoundException e) {
            assertEquals("Read only", e.getMessage());
        }
        // Even with a stored release, opening for read fails, because no downloaded file exists in
        // the cache.
        updates().edit().putString("downloadRelease", release("2")).commit();
        try {
            provider.openFile(uri, "r");
            fail();
        } catch (FileNotFoundException expected) {
        }
        try {
            // query declares no checked exception, so the test catches Exception and checks that
            // it is a FileNotFoundException.
            provider.query(uri, null, null, null, null);
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof FileNotFoundException);
        }
    }
}

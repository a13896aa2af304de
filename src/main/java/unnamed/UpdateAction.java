/*
 * Runs the steps of the in-app updater against a shared AppUpdater, which supplies the context,
 * handler, preferences, download manager and last posted state. request fetches the latest release
 * JSON from a fixed HTTPS endpoint over a usable network, within tight size and time limits. run
 * picks a step by mode: check for updates with the flag false or true, sync the tracked download,
 * open the installer for a saved release, or start a new download. Steps report progress by
 * posting UpdateState objects, and their exceptions go to the caller.
 */
package unnamed;

import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/* ── 자동 업데이트 ── */

public final class UpdateAction implements Fetcher {
    public AppUpdater updater;
    public final int mode;

    public UpdateAction(int mode) {
        this.mode = mode;
    }

    /**
     * Fetches the latest-release JSON and returns it as a string. The argument must be a
     * CatalogFetchGuard, which is checked before and after each blocking step so a cancel stops
     * the fetch quickly.
     */
    @Override
    public Object request(Object value) throws IOException {
        AppUpdater u = updater;
        CatalogFetchGuard token = (CatalogFetchGuard) value;
        // The guard is checked before any network work, again before each blocking call, and on
        // both sides of every read.
        token.checkTimeout();
        URL url = new URL("https://updates.example/api/v1/apps/android/latest/");
        Context c = u.context;
        ConnectivityManager cm = c.getSystemService(ConnectivityManager.class);
        Network active = cm.getActiveNetwork();
        Network network = null;
        // The active network is used only when isUsableNetwork accepts it; otherwise the first
        // usable network that also reports NET_CAPABILITY_VALIDATED is taken, and if none
        // qualifies, network stays null.
        if (active != null && UpdateUtilsKt.isUsableNetwork(cm, active)) {
            network = active;
        } else {
            // 활성 네트워크를 쓸 수 없으면 검증된 다른 네트워크를 찾습니다
            for (Network candidate : cm.getAllNetworks()) {
                if (UpdateUtilsKt.isUsableNetwork(cm, candidate)) {
                    NetworkCapabilities caps = cm.getNetworkCapabilities(candidate);
                    if (caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                        network = candidate;
                        break;
                    }
                }
            }
        }
        URLConnection connection;
        // Opening through the chosen network binds the request to it; when no network was chosen
        // or that open returns null, the plain URL connection is used instead.
        if (network == null || (connection = network.openConnection(url)) == null) {
            connection = url.openConnection();
        }
        HttpsURLConnection conn = (HttpsURLConnection) connection;
        try {
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            // Redirects are not followed, so any 3xx answer fails the status check below rather
            // than being fetched from another location.
            conn.setInstanceFollowRedirects(false);
            conn.setUseCaches(false);
            conn.setRequestProperty("Accept", "application/json");
            token.checkTimeout();
            if (conn.getResponseCode() != 200) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            token.checkTimeout();
            // getContentLengthLong returns -1 when the length is unknown, which passes this check,
            // but the read loop still enforces the same 16384-byte cap.
            if (conn.getContentLengthLong() > 16384L) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            InputStream in = conn.getInputStream();
            byte[] body;
            try {
                // 응답 본문은 16KiB 까지만 허용합니다
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[2048];
                while (true) {
                    token.checkTimeout();
                    int read = in.read(buffer);
                    token.checkTimeout();
                    if (read < 0) {
                        break;
                    }
                    // The cap is checked before each write; for example, with 15000 bytes held and
                    // a read of 2048, 17048 exceeds 16384 and the fetch fails instead of growing
                    // the buffer.
                    if (out.size() + read > 16384) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    out.write(buffer, 0, read);
                }
                body = out.toByteArray();
            } catch (Throwable error) {
                // On any failure the stream is closed with the error passed along and the same
                // error is rethrown; the success path closes it separately below.
                UpdateUtilsKt.closeFinally(in, error);
                throw error;
            }
            in.close();
            // Malformed or unmappable bytes are reported, not replaced, so invalid UTF-8 throws a
            // CharacterCodingException, which is an IOException, instead of returning altered
            // text.
            CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder();
            CodingErrorAction action = CodingErrorAction.REPORT;
            return decoder.onMalformedInput(action).onUnmappableCharacter(action)
                    .decode(ByteBuffer.wrap(body)).toString();
        } finally {
            // disconnect runs on every path, including the early status and size failures.
            conn.disconnect();
        }
    }

    public void run() throws PackageManager.NameNotFoundException, IOException, JSONException {
        AppUpdater u = updater;
        // Modes 0 and 1 differ only in the flag passed to checkForUpdate; 2 syncs the tracked
        // download, 3 opens installation, and any other value starts a download.
        switch (mode) {
            case 0 -> u.checkForUpdate(false);
            case 1 -> u.checkForUpdate(true);
            case 2 -> u.syncDownload();
            case 3 -> {
                Context c = u.context;
                Handler h = u.handler;
                SharedPreferences p = c.getSharedPreferences("appUpdates", Context.MODE_PRIVATE);
                // A missing saved release and JSON that parseRelease rejects both end as null, and
                // the step then returns without posting anything.
                String json = p.getString("downloadRelease", null);
                Object result = null;
                if (json != null) {
                    try {
                        result = UpdateUtilsKt.parseRelease(json);
                    } catch (Throwable error) {
                        result = UpdateUtilsKt.createFailure(error);
                    }
                }
                if (result instanceof FailureResult) result = null;

                AppRelease r = (AppRelease) result;
                if (r == null) return;
                // verifyPackage must pass before any install intent is built.
                if (!u.verifyPackage(r)) return;

                // Without install permission, awaitingPermission is saved and this package's
                // unknown-sources settings screen is opened; with permission, the flag is cleared
                // and the package installer is opened.
                if (!c.getPackageManager().canRequestPackageInstalls()) {
                    u.prefs.edit().putBoolean("awaitingPermission", true).apply();
                    u.postState(new UpdateState("permission", r, 100, "설치 허용 후 앱으로 돌아와 설치를 눌러 주세요.", false, false, 48));
                    Intent i = new Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + c.getPackageName()));
                    // The intent goes to DispatchTask kind 1 on the handler, which starts it only
                    // while the updater is open and the process is in the foreground.
                    DispatchTask task = new DispatchTask(1);
                    task.target = u;
                    task.payload = i;
                    h.post(task);
                } else {
                    u.prefs.edit().remove("awaitingPermission").apply();
                    // The APK is offered through a content URI under this package's ".updates"
                    // authority; read permission is granted on the intent, and the URI is also
                    // attached as ClipData.
                    Uri apkUri = Uri.parse("content://" + c.getPackageName() + ".updates/apk/update.apk");
                    Intent install = new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(apkUri, "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    install.setClipData(ClipData.newRawUri("DemoApp update", apkUri));
                    u.postState(new UpdateState("downloaded", r, 100, "설치 화면에서 업데이트를 확인해 주세요.", false, false, 48));
                    DispatchTask task = new DispatchTask(1);
                    task.target = u;
                    task.payload = install;
                    h.post(task);
                }
            }
            default -> {
                // The release in the last posted state is preferred, and loadMetadata is used only
                // when that is null; a null from both ends the step.
                AppRelease lr = u.lastState.release;
                AppRelease r = lr != null ? lr : u.loadMetadata();
                if (r == null) return;
                Context c = u.context;
                long installedVersionCode = c.getPackageManager()
                        .getPackageInfo(c.getPackageName(), PackageManager.PackageInfoFlags.of(0L))
                        .getLongVersionCode();
                // A release whose versionCode is not above the installed one is reported through
                // reportResult and nothing is downloaded; for example, 41 against an installed 41
                // stops here.
                if (r.versionCode <= installedVersionCode) {
                    AppUpdater.reportResult(u, r, false, 0x6);
                    return;
                }

                // The existing download is synced instead of being queued again only when the last
                // phase is not "failed", a download id of 0 or more is stored (the -1 default
                // means none), and the release saved with that download equals r.
                boolean restore =
                        !UpdateUtilsKt.areEqual(u.lastState.phase, "failed") && u.prefs.getLong("downloadId", -1L) >= 0L &&
                        UpdateUtilsKt.areEqual(UpdateUtilsKt.loadDownloadedRelease(u.context), r);
                if (restore) {
                    u.syncDownload();
                    return;
                }

                // Otherwise the earlier download is cleaned up; the target directory must exist or
                // be created and any old file must be deletable, or an IllegalStateException ends
                // the step.
                u.cleanupDownload();
                File f = UpdateUtilsKt.getUpdateFile(u.context);
                File parent = f.getParentFile();
                if (parent == null || !parent.isDirectory() && !parent.mkdirs())
                    throw new IllegalStateException("Check failed.");
                if (f.exists() && !f.delete())
                    throw new IllegalStateException("Check failed.");

                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(r.apkUrl))
                        .setTitle("DemoApp ".concat(r.versionName))
                        .setDescription("앱에서 파일 확인 후 설치할 수 있습니다.")
                        .setMimeType("application/octet-stream")
                        .setNotificationVisibility(
                                DownloadManager.Request.VISIBILITY_VISIBLE)
                        .setDestinationInExternalFilesDir(u.context, Environment.DIRECTORY_DOWNLOADS, "updates/update.apk");
                // The new download id and a JSON copy of the release go into one editor so that
                // they are saved together, and verifiedSha and awaitingPermission from any earlier
                // download are cleared.
                long id = u.downloadManager.enqueue(request);
                SharedPreferences.Editor editor = u.prefs.edit().putLong("downloadId", id);

                String releaseJson = new JSONObject().put("version", 1).put("available", true)
                        .put("release",
                                new JSONObject().put("version_name", r.versionName).put("version_code", r.versionCode)
                                        .put("apk_url", r.apkUrl).put("sha256", r.sha256).put("bytes", r.bytes))
                        .toString();

                boolean committed = editor.putString("downloadRelease", releaseJson)
                        .remove("verifiedSha")
                        .remove("awaitingPermission").commit();
                // commit runs synchronously and returns false when the write fails; the queued
                // download is then removed so that none runs without its saved id, and the step
                // throws.
                if (!committed) {
                    u.downloadManager.remove(id);
                    throw new IllegalStateException("Unable to save download");
                }
                // The "downloading" state, with progress 0, is posted only after the save
                // succeeds.
                u.postState(new UpdateState("downloading", r, 0, null, false, false, 56));
            }
        }
    }
}

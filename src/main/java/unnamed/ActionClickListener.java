/*
 * Handles taps for several controls in one class, choosing behaviour from the action code fixed in
 * the constructor and acting on the MainActivity in the activity field. Code 0 toggles the VPN, 1
 * refreshes servers, 2 starts the apps task, 3 saves the account, 4 opens the menu or goes back, 5
 * and 6 close the drawer, 7 opens a web page. Any other code shows the license dialog. The
 * activity field must be set before the first click, because onClick uses it without a null check.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.net.VpnService;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

import kr.calterio.client.MainActivity;

public final class ActionClickListener implements View.OnClickListener {

	/**
	 * Any value outside 0 to 7 falls through to the license dialog.
	 */
	public final int action;
	public MainActivity activity;

	public ActionClickListener(int action) {
		this.action = action;
	}

    @Override
    public final void onClick(View view) {
        switch (this.action) {
        case 0:
            // When the VPN is active, the state is set to "disconnecting" with the previous error
            // and server kept, and the screen is refreshed before any disconnect work is queued.
            if (activity.isVpnActive()) {
                VpnState state = activity.vpnState;
                activity.vpnState = new VpnState("disconnecting", state.error, state.server);
                activity.updateStatus();
                VpnConnector controller = activity.controller;
                // If the controller is already closed, nothing is queued, but the status has
                // already switched to "disconnecting".
                if (!controller.closed.get()) {
                    // sessionId is incremented before the task is built, and the task carries the
                    // new value as its token.
                    long generation = controller.sessionId.incrementAndGet();
                    TaskRunnable task = new TaskRunnable(1);
                    task.owner = controller;
                    task.token = generation;
                    controller.executor.execute(task);
                }
            }
            else if (activity.needsAccountSetup()) activity.showPage("account");
            else { List<VpnServer> servers = activity.servers; if (!servers.isEmpty()) for (VpnServer server : servers) if (UpdateUtilsKt.areEqual(server.hostname, activity.selectedHost)) { Intent request = VpnService.prepare(activity); if (request != null) activity.startActivityForResult(request, 100); else activity.connectSelected(); break; } }
            break;

        case 1:
            activity.refreshServers(true);
            break;

        case 2:
            // The apps button is disabled before the task is submitted, and only while the VPN is
            // inactive.
            if (!activity.isVpnActive()) {
                activity.appsButton.setEnabled(false);
                ActionRunnable task = new ActionRunnable(1);
                task.arg = activity;
                activity.actionExecutor.submit(task);
            }
            break;

        case 3:
            // The username is trimmed but the password is taken exactly as typed.
            String username = StringUtils.trim(activity.usernameField.getText().toString()).toString();
            String password = activity.passwordField.getText().toString();
            // Saving happens only when the VPN is inactive, the activity is not busy and
            // isSafeHeader accepts both values; otherwise the tap does nothing. If saveAccount
            // throws PasswordStorageException, a retry note is shown and the page stays where it
            // is.
            if (!activity.isVpnActive() && !activity.busy && ServerParser.isSafeHeader(username, password, false)) try {
                activity.preferences.saveAccount(username, password);
                activity.savedUsername = username;
                activity.savedPassword = password;
                activity.passwordUnreadable = false;
                activity.passwordNote.setVisibility(View.GONE);
                activity.updateStatus();
                activity.showPage("home");
                // After a successful save, an update check starts with false, if an updater
                // exists.
                if (activity.updater != null) activity.updater.startCheck(false);
            } catch (PasswordStorageException error) { activity.passwordNote.setText("계정을 저장하지 못했어요. 다시 시도해 주세요."); activity.passwordNote.setVisibility(View.VISIBLE); }
            break;

        case 4:
            // On the home page this opens the drawer, hiding the keyboard and hiding the shell
            // from accessibility services while the drawer is shown. On another page, if account
            // setup is still needed and the VPN is inactive, the task moves to the back instead of
            // returning home.
            if (UpdateUtilsKt.areEqual(activity.currentPage, "home")) {
                activity.getSystemService(InputMethodManager.class).hideSoftInputFromWindow(activity.pages.getWindowToken(), 0);
                activity.shell.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                activity.drawer.setVisibility(View.VISIBLE);
                activity.drawer.setAccessibilityPaneTitle("메뉴");
            } else if (activity.needsAccountSetup() && !activity.isVpnActive()) activity.moveTaskToBack(true);
            else activity.showPage("home");
            break;

        case 5:
            activity.closeDrawer();
            break;

        case 6:
            activity.closeDrawer();
            break;

        case 7:
            Object result;
            // Success stores the ServerParser.INSTANCE marker, while any throwable becomes a
            // FailureResult, so only a failed launch shows the toast.
            try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vpn-client.example/"))); result = ServerParser.INSTANCE; } catch (Throwable error) { result = UpdateUtilsKt.createFailure(error); }
            Throwable error = result instanceof FailureResult ? ((FailureResult) result).exception : null;
            if (error != null) Toast.makeText(activity, "브라우저를 열 수 없습니다.", Toast.LENGTH_SHORT).show();
            break;

        default:
            Object notice;
            // Reads the whole asset in 8192-char chunks. If reading throws, the reader is closed
            // through closeFinally and the error is rethrown to the outer catch. Any failure, from
            // opening or reading, becomes a FailureResult.
            try { InputStream input = activity.getAssets().open("licenses/strongswan-notices.txt"); InputStreamReader streamReader = new InputStreamReader(input, StandardCharsets.UTF_8); BufferedReader reader = new BufferedReader(streamReader, 8192); try { StringWriter writer = new StringWriter(); char[] buffer = new char[8192]; int read = reader.read(buffer); while (read >= 0) { writer.write(buffer, 0, read); read = reader.read(buffer); } String text = writer.toString(); notice = text; } catch (Throwable readError) { try { throw readError; } finally { UpdateUtilsKt.closeFinally(reader, readError); } } reader.close(); } catch (Throwable loadError) { notice = UpdateUtilsKt.createFailure(loadError); }
            // If the notice file cannot be loaded, a short built-in summary is shown instead.
            String publicNotice = notice instanceof FailureResult ? "strongSwan · GPL-2.0-or-later\nOpenSSL · Apache-2.0\n이 Android 앱 · GPL-3.0-or-later\n소스와 빌드 안내는 배포 파일에 포함됩니다." : (String) notice;
            ScrollView scroll = new ScrollView(activity);
            TextView text = activity.makeText(publicNotice, 12, activity.inkColor, false);
            text.setPadding(activity.dp(20), activity.dp(12), activity.dp(20), activity.dp(12));
            text.setTextIsSelectable(true);
            scroll.addView(text);
            new AlertDialog.Builder(activity).setTitle("오픈소스 라이선스").setView(scroll).setPositiveButton("닫기", null).show();
            break;
        }
    }
}

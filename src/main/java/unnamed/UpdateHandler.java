/*
 * Applies incoming state to a MainActivity. Kind 0 takes an UpdateState, sets the update menu
 * title and decides whether to show the update dialog. Other kinds take a VpnState: they record
 * it, keep the account-auth flags in preferences, may switch to the account page, refresh status
 * and re-probe servers. Nothing happens once the activity is destroyed. Every path returns
 * ServerParser.INSTANCE, whose toString is "kotlin.Unit".
 */
package unnamed;

import android.content.SharedPreferences;
import android.widget.TextView;

import kr.calterio.client.MainActivity;

public final class UpdateHandler implements Fetcher {
    public MainActivity activity;
    /**
     * 0 selects update-state handling; any other value selects VPN-state handling.
     */
    public final int kind;

    public UpdateHandler(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object request(Object value) {
        switch (kind) {
            case 0:
                {
                    UpdateState state = (UpdateState) value;
                    ServerParser unit = ServerParser.INSTANCE;
                    if (!activity.destroyed) {
                        activity.updateState = state;
                        TextView title = activity.updatesLabel;
                        // A null label is reported as the uninitialized property updateMenuTitle.
                        if (title == null) {
                            UpdateUtilsKt.throwUninitializedProperty("updateMenuTitle");
                            throw null;
                        }
                        title.setText(UpdateUtilsKt.areEqual(state.phase, "available") ? "앱 업데이트 · 새 버전"
                                : "앱 업데이트");
                        UpdateState current = activity.updateState;
                        boolean manualResult = current.manualResult;
                        // A manual result clears updateChecking before the dialog test, so that
                        // test sees it as false.
                        if (manualResult) {
                            activity.updateChecking = false;
                        }
                        // While an update flow is in progress, the dialog is shown if any one
                        // holds: a manual result, an update is available, no check is running, or
                        // the phase is "checking".
                        if (activity.updateInProgress && (manualResult || activity.updateAvailable
                                || !activity.updateChecking || UpdateUtilsKt.areEqual(current.phase, "checking"))) {
                            activity.showUpdateDialog(activity.updateState);
                        }
                    }
                    return unit;
                }
            default:
                {
                    VpnState state = (VpnState) value;
                    ServerParser unit = ServerParser.INSTANCE;
                    String phase = state.phase;
                    if (!activity.destroyed) {
                        boolean wasBusy = activity.busy;
                        // changed is false only when the state equals the previous one and the
                        // activity was not busy. A repeated state while busy still counts as a
                        // change, so the status is redrawn after busy is cleared.
                        boolean changed = !(UpdateUtilsKt.areEqual(activity.vpnState, state) && !wasBusy);
                        activity.vpnState = state;
                        activity.busy = false;
                        // The first ike_auth_failed failure sets both accountAuthFailureHandled
                        // and accountNeedsReview once. A later connecting, connected or
                        // disconnected phase resets the handled flag, so the next auth failure
                        // marks the account for review again.
                        if (UpdateUtilsKt.areEqual(phase, "failed") && UpdateUtilsKt.areEqual(state.error, "ike_auth_failed")) {
                            ServerStore store = activity.preferences;
                            if (store == null) {
                                UpdateUtilsKt.throwUninitializedProperty("preferences");
                                throw null;
                            }
                            SharedPreferences prefs = store.prefs;
                            if (!prefs.getBoolean("accountAuthFailureHandled", false)) {
                                prefs.edit().putBoolean("accountAuthFailureHandled", true)
                                        .putBoolean("accountNeedsReview", true).apply();
                            }
                        } else if (UpdateUtilsKt.setOf(new String[]{"connecting", "connected", "disconnected"}).contains(phase)) {
                            ServerStore store = activity.preferences;
                            if (store == null) {
                                UpdateUtilsKt.throwUninitializedProperty("preferences");
                                throw null;
                            }
                            SharedPreferences prefs = store.prefs;
                            if (prefs.getBoolean("accountAuthFailureHandled", false)) {
                                prefs.edit().putBoolean("accountAuthFailureHandled", false).apply();
                            }
                        }
                        // The activity switches to the account page only when it is resumed, is
                        // not already on that page, needs account setup and has no active VPN.
                        if (activity.resumed && !UpdateUtilsKt.areEqual(activity.currentPage, "account")
                                && activity.needsAccountSetup() && !activity.isVpnActive()) {
                            activity.showPage("account");
                        }
                        if (changed) {
                            activity.updateStatus();
                        }
                        if (activity.statusPending && activity.resumed) {
                            // Passing the current requestCounter value tags this probe round;
                            // DelayedPost tasks compare their generation against it.
                            activity.probeServers(activity.requestCounter.get());
                        }
                    }
                    return unit;
                }
        }
    }
}

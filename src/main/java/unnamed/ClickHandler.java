/*
 * Handles clicks for the main activity, and the kind fixed at construction decides how payload is
 * read: kind 0 treats it as a server to select, and any other kind treats it as a drawer page key.
 */
package unnamed;

import android.view.View;

import kr.calterio.client.MainActivity;

public final class ClickHandler implements View.OnClickListener {
    public MainActivity activity;
    public Object payload;
    public final int kind;

    public ClickHandler(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0 -> {
                MainActivity self = activity;
                VpnServer server = (VpnServer) payload;
                // The tap is ignored while the VPN is active or the activity is busy; otherwise
                // the host is stored on the activity and in preferences, then the list and status
                // are refreshed and the home page is shown.
                if (!self.isVpnActive() && !self.busy) {
                    String host = self.selectedHost = server.hostname;
                    ServerStore prefs = self.preferences;
                    if (prefs == null) {
                        UpdateUtilsKt.throwUninitializedProperty("preferences");
                        throw null;
                    }
                    prefs.setSelectedHost(host);
                    self.updateServerList();
                    self.updateStatus();
                    self.showPage("home");
                }
            }
            default -> {
                MainActivity self = activity;
                String target = (String) payload;
                self.closeDrawer();
                // The drawer closes first; the key "updates" starts an update check instead of
                // opening a page, and every other key is passed to showPage unchanged.
                switch (target) {
                    case "updates":
                        self.startUpdateCheck();
                        break;

                    default:
                        self.showPage(target);
                        break;
                }
            }
        }
    }
}

/*
 * Handles the system back gesture: a visible drawer is closed, and away from the home page home is
 * shown. It moves the task to the background instead when on home, or when account setup is needed
 * while the VPN is inactive.
 */
package unnamed;

import android.view.View;
import android.window.OnBackInvokedCallback;

import kr.calterio.client.MainActivity;

public final class BackInvokeCallback implements OnBackInvokedCallback {
    public MainActivity activity;

    @Override
    public void onBackInvoked() {
        MainActivity owner = activity;
        View drawer = owner.drawer;
        if (drawer == null) {
            UpdateUtilsKt.throwUninitializedProperty("drawer");
            throw null;
        }
        if (drawer.getVisibility() == View.VISIBLE) {
            owner.closeDrawer();
        } else if (!UpdateUtilsKt.areEqual(owner.currentPage, "home")) {
            if (owner.needsAccountSetup() && !owner.isVpnActive()) {
                owner.moveTaskToBack(true);
            } else {
                owner.showPage("home");
            }
        } else {
            owner.moveTaskToBack(true);
        }
    }
}

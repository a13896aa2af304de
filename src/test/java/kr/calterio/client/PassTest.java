/*
 * Checks the pass page and bypass routes. The excluded-apps dialog lists apps by label, leaving
 * out the one installed with false and the one whose uid two packages share; saving stores the
 * picked packages and puts their count on the button. The bypass switch and saved excluded apps
 * must reach the start command sent to the control binder. normalizeCidr must accept exact network
 * addresses and reject everything else with one error code.
 */
package kr.calterio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.CidrValidator;
import unnamed.IkeControlStub;

public class PassTest extends AppTestBase {

    /**
     * Keeps the last dialog, taps, and waits for a newer one, so a dialog from an earlier tap is
     * never returned.
     */
    private AlertDialog openDialog(String button) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        host.tap(button);
        host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static List<String> items(AlertDialog dialog) {
        List<String> labels = new ArrayList<>();
        for (CharSequence item : shadowOf(dialog).getItems()) labels.add(item.toString());
        return labels;
    }

    @Test
    public void excludedAppsAreChosenSavedAndCounted() {
        host.install("com.zeta", "Zeta", 10101, true);
        host.install("com.alpha", "Alpha", 10102, true);
        host.install("com.nonet", "NoNet", 10103, false);
        host.install("com.shared", "Shared", 10104, true);
        // A second package on uid 10104 makes the uid shared, which keeps that app off the list.
        shadowOf(host.app.getPackageManager()).setPackagesForUid(10104, "com.shared", "com.shared.helper");
        MainActivity activity = launchWithAccount();
        host.tap("메뉴 열기");
        host.tap("VPN 패스");
        AlertDialog dialog = openDialog("제외 앱 선택 · 0개");
        // Only two of the four installed apps are listed, sorted by label.
        assertEquals(Arrays.asList("Alpha", "Zeta"), items(dialog));
        // Given that order, clicks 0 and 1 pick Alpha and Zeta; the positive button then saves
        // them.
        shadowOf(dialog).clickOnItem(0);
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets queued work run so the save and the status refresh finish before the label is read.
        host.settle(50);
        assertEquals("제외 앱 선택 · 2개", activity.appsButton.getText().toString());
        assertEquals(new HashSet<>(Arrays.asList("com.alpha", "com.zeta")), prefs().getStringSet("excludedApps", null));
        // Once Zeta is uninstalled it drops off the list, while the button still counts both saved
        // packages.
        shadowOf(host.app.getPackageManager()).deletePackage("com.zeta");
        assertEquals(Arrays.asList("Alpha"), items(openDialog("제외 앱 선택 · 2개")));
    }

    @Test
    public void bypassSwitchAndExcludedAppsReachTheConnectRequest() {
        List<Bundle> starts = new ArrayList<>();
        // Binds the control intent to a stub that records each start's extras and answers
        // connected for start and disconnected for anything else.
        Intent bind = new Intent(host.app, org.strongswan.android.logic.CharonVpnService.class).setAction("kr.calterio.client.IKE_CONTROL");
        shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), new IkeControlStub() {
            @Override
            public Bundle execute(String command, Bundle extras) {
                // The extras are copied, so the record keeps the values as they were sent.
                if (command.equals("start")) starts.add(new Bundle(extras));
                Bundle status = new Bundle();
                status.putString("state", command.equals("start") ? "connected" : "disconnected");
                return status;
            }
        });
        // Saved before launch, so the connect request reads the package from preferences.
        prefs().edit().putStringSet("excludedApps", new HashSet<>(Arrays.asList("com.alpha"))).commit();
        MainActivity activity = launchWithAccount();
        // Turning the switch on must show up as china_bypass true in the start extras.
        activity.chinaSwitch.performClick();
        openServers(activity);
        host.tap("서울 1");
        host.tap("VPN 연결");
        host.until(() -> !starts.isEmpty());
        assertEquals(true, starts.get(0).getBoolean("china_bypass"));
        assertEquals(Arrays.asList("com.alpha"), starts.get(0).getStringArrayList("excluded_apps"));
        assertEquals("1.demo.example", starts.get(0).getString("server"));
    }

    @Test
    public void normalizeCidrRules() {
        assertEquals("10.0.0.0/8", CidrValidator.normalizeCidr("10.0.0.0/8"));
        assertEquals("1.2.3.4/32", CidrValidator.normalizeCidr("1.2.3.4/32"));
        // Rejected: host bits set past the prefix, a /0 prefix, a prefix above 32, a leading zero,
        // three octets and an octet above 255; each must throw with the same message.
        for (String bad : new String[] {"1.2.3.4/24", "0.0.0.0/0", "1.2.3.0/33", "01.2.3.0/24", "1.2.3/24", "256.0.0.0/8"}) {
            try {
                CidrValidator.normalizeCidr(bad);
                fail(bad);
            } catch (IllegalArgumentException e) {
                assertEquals("invalid_bypass_route", e.getMessage());
            }
        }
    }
}

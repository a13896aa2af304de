/*
 * Drives navigation in the activity: the account page first when no account exists, opening and
 * closing the drawer, back moving from a page to home and then sending the task to the background,
 * the notice dialog showing the bundled licence text, and the home-page entry sending a view
 * intent. Back is triggered through the window's back dispatcher, not through a key event.
 */
package kr.calterio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class AppTest extends AppTestBase {

    // As android:enableOnBackInvokedCallback does on a device (Debian's framework-res lacks the attribute).
    private MainActivity launchWithPredictiveBack(boolean account) {
        // Set before launching, so the activity that starts next sees the flag.
        host.app.getApplicationInfo().setEnableOnBackInvokedCallback(true);
        return account ? launchWithAccount() : host.launch();
    }

    private void back(MainActivity activity) {
        // Reads the dispatcher's private callback map by reflection to reach the callbacks the
        // window registered.
        java.util.Map<OnBackInvokedCallback, Integer> all = ReflectionHelpers.getField(activity.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher(), "mAllCallbacks");
        // Only the app's BackInvokeCallback is invoked, so other callbacks in the map do not run.
        for (OnBackInvokedCallback callback : all.keySet()) if (callback instanceof unnamed.BackInvokeCallback) callback.onBackInvoked();
    }

    @Test
    public void startWithoutAccountShowsAccountPage() {
        MainActivity activity = host.launch();
        assertEquals("계정 설정", activity.pageTitle.getText().toString());
        assertEquals(View.VISIBLE, activity.pageViews.get("account").getVisibility());
    }

    @Test
    public void drawerOpensAndClosesByScrimCloseAndBack() {
        MainActivity activity = launchWithPredictiveBack(true);
        host.tap("메뉴 열기");
        assertEquals(View.VISIBLE, activity.drawer.getVisibility());
        // Clicking the drawer's first child closes the drawer.
        activity.drawer.getChildAt(0).performClick();
        assertEquals(View.GONE, activity.drawer.getVisibility());
        host.tap("메뉴 열기");
        back(activity);
        assertEquals(View.GONE, activity.drawer.getVisibility());
        // A back that only closes the drawer must not also send the task to the background.
        assertFalse(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void backReturnsHomeThenMovesTaskBack() {
        MainActivity activity = launchWithPredictiveBack(true);
        host.tap("메뉴 열기");
        host.tap("VPN 패스");
        assertEquals("pass", activity.currentPage);
        back(activity);
        assertEquals("home", activity.currentPage);
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        // On home a second back has no page to leave, so it moves the task back.
        back(activity);
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void backOffHomeWithoutAccountMovesTaskBack() {
        MainActivity activity = launchWithPredictiveBack(false);
        // Without an account, back leaves the account page in place and moves the task back.
        back(activity);
        assertEquals("account", activity.currentPage);
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void openSourceNoticeShowsTheAsset() throws Exception {
        launchWithAccount();
        host.tap("메뉴 열기");
        host.tap("오픈소스 안내");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's view is a ScrollView whose first child holds the text, which is compared
        // with the asset file read from the source tree.
        TextView text = (TextView) ((ScrollView) shadowOf(dialog).getView()).getChildAt(0);
        String asset = new String(Files.readAllBytes(Paths.get("src/main/assets/licenses/strongswan-notices.txt")), StandardCharsets.UTF_8);
        assertEquals(asset, text.getText().toString());
    }

    @Test
    public void homePageOpensTheBrowser() {
        MainActivity activity = launchWithAccount();
        host.tap("메뉴 열기");
        host.tap("홈페이지");
        // The last started intent must be a view action carrying the site address.
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://vpn-client.example/", intent.getDataString());
    }
}

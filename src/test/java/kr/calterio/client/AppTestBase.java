package kr.calterio.client;

import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs each test with the host of the start: keystore, stand-in servers and VPN service in place. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Host host;

    @Before
    public void startHost() throws Exception {
        // A new Host for each test, closed after it, so no state carries over between tests.
        host = new Host();
    }

    @After
    public void stopHost() {
        host.close();
    }

    protected SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; the tests read and write the "client" file directly.
        return host.app.getSharedPreferences("client", 0);
    }

    /** Starts the app and saves an account through the account page, which then goes home. */
    protected MainActivity launchWithAccount() {
        MainActivity activity = host.launch();
        activity.usernameField.setText("alice");
        activity.passwordField.setText("secret1");
        host.tap("저장하고 시작");
        return activity;
    }

    /** Opens the servers page from the drawer and waits for its refresh to end. */
    protected void openServers(MainActivity activity) {
        host.tap("메뉴 열기");
        host.tap("서버 설정");
        // This returns only once refreshing turns false, so later checks see the finished list.
        host.until(() -> !activity.refreshing);
    }
}

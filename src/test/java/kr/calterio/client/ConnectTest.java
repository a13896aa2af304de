/*
 * Exercises connecting and the controller's error paths. A full connect runs through the drawer,
 * the servers page and the connect button, and is then followed into a second launch that must see
 * the live connection and disconnect it. The other cases call the connector directly: a connect
 * task fed bad input, an unknown status bundle, the mapping of exceptions to public error codes, a
 * control binder that throws, and authentication failures published as states. The auth case shows
 * the review flag set by a first failure and not set again, after being cleared, by one for
 * another host.
 */
package kr.calterio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import unnamed.IkeControlStub;
import unnamed.IkeServiceConnection;
import unnamed.VpnConnectTask;
import unnamed.VpnConnector;
import unnamed.VpnState;

public class ConnectTest extends AppTestBase {

    /**
     * Saves an account, waits for the server refresh and picks one row, so the connect button has
     * a server.
     */
    private MainActivity readyToConnect() {
        MainActivity activity = launchWithAccount();
        openServers(activity);
        host.tap("서울 2");
        return activity;
    }

    @Test
    public void connectIsFollowedAcrossStartsAndDisconnects() {
        MainActivity first = readyToConnect();
        host.tap("VPN 연결");
        // Waits for connected on the first activity before ending it.
        host.until(() -> first.vpnState.phase.equals("connected"));
        assertEquals("안전하게 연결됨", first.statusText.getText().toString());
        assertEquals("2.demo.example · IKEv2 보안 연결", first.statusDetail.getText().toString());
        host.finish();
        // The new launch starts disconnected in its own state and must reach connected from the
        // running connection.
        MainActivity second = host.launch();
        host.until(() -> second.vpnState.phase.equals("connected"));
        host.tap("연결 해제");
        host.until(() -> second.vpnState.phase.equals("disconnected"));
        assertEquals("연결할 준비가 됐어요", second.statusText.getText().toString());
    }

    @Test
    public void refusedConsentConnectsNothing() {
        MainActivity activity = readyToConnect();
        // Consent is refused, so connecting ends at a toast and the phase stays disconnected.
        host.consentResult = Activity.RESULT_CANCELED;
        host.tap("VPN 연결");
        assertEquals("VPN 연결 권한이 허용되지 않았습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals("disconnected", activity.vpnState.phase);
    }

    /**
     * Runs a connect task synchronously, drains the main looper so the published state is applied,
     * and returns the error code of the failed state.
     */
    private static String refusal(MainActivity activity, String server, String user, String password, ArrayList<String> apps) {
        Bundle extras = new Bundle();
        extras.putStringArrayList("excluded_apps", apps);
        VpnConnectTask task = new VpnConnectTask();
        task.session = activity.controller;
        // The task carries a freshly incremented session id, one above any earlier request.
        task.requestId = activity.controller.sessionId.incrementAndGet();
        task.server = server;
        task.identity = user;
        task.credentials = password;
        task.extras = extras;
        task.run();
        // Idling the main looper delivers the state posted from the task before the phase is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("failed", activity.vpnState.phase);
        return activity.vpnState.error;
    }

    @Test
    public void connectTaskRefusesBadInput() {
        MainActivity activity = launchWithAccount();
        ArrayList<String> none = new ArrayList<>();
        // Each case breaks one input while the rest stay valid: an unlisted host, a blank
        // username, an empty password, 129 excluded apps, and a package name starting with a
        // digit; each gets its own code.
        assertEquals("invalid_server", refusal(activity, "2.vpn.example", "alice", "pw", none));
        assertEquals("invalid_username", refusal(activity, "2.demo.example", " ", "pw", none));
        assertEquals("invalid_password", refusal(activity, "2.demo.example", "alice", "", none));
        ArrayList<String> many = new ArrayList<>(Collections.nCopies(129, "com.example.app"));
        assertEquals("invalid_routing_policy", refusal(activity, "2.demo.example", "alice", "pw", many));
        ArrayList<String> malformed = new ArrayList<>(Collections.singletonList("1bad.name"));
        assertEquals("invalid_routing_policy", refusal(activity, "2.demo.example", "alice", "pw", malformed));
    }

    @Test
    public void unknownStateIsRefusedAndErrorCodesArePublicNames() {
        MainActivity activity = launchWithAccount();
        Bundle status = new Bundle();
        status.putString("state", "tunnelling");
        try {
            // A state name the controller does not know must throw IllegalStateException.
            activity.controller.handleStatusBundle(status, activity.controller.sessionId.get());
            fail();
        } catch (IllegalStateException expected) {
            // After the refusal the bundle is empty.
            assertTrue(status.isEmpty());
        }
        // A code-like message such as tunnel_down passes through unchanged, while free text or a
        // missing message both become ike_request_failed.
        assertEquals("tunnel_down", VpnConnector.errorCode(new IllegalStateException("tunnel_down")));
        assertEquals("ike_request_failed", VpnConnector.errorCode(new IllegalStateException("Timeout 5s")));
        assertEquals("ike_request_failed", VpnConnector.errorCode(new IllegalStateException()));
    }

    /**
     * Sends the command, expects it to throw, and reports the exception's simple class name and
     * message joined by a colon.
     */
    private static String remoteError(IkeServiceConnection connection, String command) {
        try {
            connection.sendCommand(command, new Bundle());
            fail();
            return null;
        } catch (Exception e) {
            return e.getClass().getSimpleName() + ":" + e.getMessage();
        }
    }

    @Test
    public void controlBinderSendsOnlyPublicErrorNames() {
        IkeServiceConnection connection = new IkeServiceConnection(host.app);
        // The binder throws a different exception for each command, so each of the three checks
        // below meets one case.
        connection.binder = new IkeControlStub() {
            @Override
            public Bundle execute(String command, Bundle extras) {
                if (command.equals("route")) throw new IllegalArgumentException("bad_route");
                if (command.equals("text")) throw new IllegalArgumentException("Bad route 10.0.0.1");
                throw new UnsupportedOperationException("secret detail");
            }
        };
        // An argument error with a code message keeps its type and code, one with free text keeps
        // its type but gets ike_request_failed, and any other exception arrives as
        // IllegalStateException with ike_request_failed.
        assertEquals("IllegalArgumentException:bad_route", remoteError(connection, "route"));
        assertEquals("IllegalArgumentException:ike_request_failed", remoteError(connection, "text"));
        assertEquals("IllegalStateException:ike_request_failed", remoteError(connection, "other"));
    }

    @Test
    public void authFailureFlagsTheAccountOnce() {
        MainActivity activity = launchWithAccount();
        VpnConnector connector = activity.controller;
        // An ike_auth_failed state under the current session sets accountNeedsReview and opens the
        // account page.
        connector.publish(new VpnState("failed", "ike_auth_failed", "2.demo.example"), connector.sessionId.get());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs().getBoolean("accountNeedsReview", false));
        assertEquals("account", activity.currentPage);
        prefs().edit().putBoolean("accountNeedsReview", false).commit();
        // After the flag is cleared, the same failure for another host leaves it unset.
        connector.publish(new VpnState("failed", "ike_auth_failed", "1.demo.example"), connector.sessionId.get());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs().getBoolean("accountNeedsReview", false));
    }
}

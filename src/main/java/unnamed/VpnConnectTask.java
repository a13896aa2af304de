/*
 * Runs one VPN connect request for a VpnConnector session. It validates the input, stops the
 * previous service, binds a new IkeServiceConnection and sends it a start command, publishing
 * states tagged with requestId. isCurrent is checked between stages to return early, and any
 * failure publishes a failed state and tears the connection down.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import org.strongswan.android.logic.CharonVpnService;

public final class VpnConnectTask implements Runnable {
    public VpnConnector session;
    public long requestId;
    public String server;
    public String identity;
    public String credentials;
    public Bundle extras;

    @Override
    public final void run() {
        try {
            boolean isCurrent = session.isCurrent(requestId);
            Context applicationContext = session.context;
            if (!isCurrent) {
                return;
            }
            CidrValidator.validateCredentials(server, identity, credentials);
            // The list must be present and hold at most 128 entries. Each entry must be non-null,
            // at most 255 characters and match dottedNamePattern, or the task fails with
            // invalid_routing_policy.
            ArrayList<String> excludedApps = extras.getStringArrayList("excluded_apps");
            if (excludedApps == null) {
                throw new IllegalStateException("Required value was null.");
            }
            if (excludedApps.size() > 128) {
                throw new IllegalArgumentException("invalid_routing_policy");
            }
            int size = excludedApps.size();
            int i = 0;
            while (i < size) {
                String packageName = excludedApps.get(i);
                i++;
                if (packageName == null || packageName.length() > 255 || !CidrValidator.dottedNamePattern.matcher(packageName).matches()) {
                    throw new IllegalArgumentException("invalid_routing_policy");
                }
            }
            session.stopService();
            // Checked again after stopping, so a request that is no longer current does not
            // publish or bind.
            if (!session.isCurrent(requestId)) {
                return;
            }
            session.publish(new VpnState(server, 2), requestId);
            IkeServiceConnection ike = new IkeServiceConnection(applicationContext);
            // Stored on the session before binding, so the catch block below can send stop to it
            // and close it.
            session.serviceClient = ike;
            if (!ike.bind(true)) {
                throw new IllegalStateException("ike_service_unavailable");
            }
            if (!session.isCurrent(requestId)) {
                session.stopService();
                return;
            }
            applicationContext.startForegroundService(new Intent(applicationContext, CharonVpnService.class));
            session.handleStatusBundle(ike.sendCommand("start", extras), requestId);
        } catch (Exception exception) {
            String errorCode = VpnConnector.errorCode(exception);
            session.publish(new VpnState("failed", errorCode, server), requestId);
            // Stopping is best effort: any failure is swallowed so the close and reset below still
            // run.
            try {
                IkeServiceConnection serviceClient = session.serviceClient;
                if (serviceClient != null) {
                    serviceClient.sendCommand("stop", new Bundle());
                }
            } catch (Throwable throwable) {
                UpdateUtilsKt.createFailure(throwable);
            }
            IkeServiceConnection serviceClient = session.serviceClient;
            if (serviceClient != null) {
                serviceClient.close();
            }
            session.serviceClient = null;
        } finally {
            // extras is emptied on every path: success, early return or failure.
            extras.clear();
        }
    }
}

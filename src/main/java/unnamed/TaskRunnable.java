/*
 * Runs one VpnConnector command on a worker thread and reports its outcome with publish under the
 * captured session token. Both kinds first check that the token is still current and return
 * silently otherwise. The status kind reuses the connector's service client while its binder is
 * alive, and otherwise rebinds and stores the new client on the connector; the other kind
 * delegates to stopService. Any exception publishes a failed state carrying VpnConnector.errorCode
 * and the last known server.
 */
package unnamed;

import android.os.Bundle;

/**
 * Work for a {@link VpnConnector} session: kind 0 queries the helper's status, any other
 * kind stops the helper.
 */
public final class TaskRunnable implements Runnable {
    public VpnConnector owner;
    public long token;
    public final int kind;

    public TaskRunnable(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                VpnConnector vpnConnector = owner;
                long current = token;
                if (!vpnConnector.isCurrent(current)) {
                    return;
                }
                try {
                    IkeServiceConnection serviceClient = vpnConnector.serviceClient;
                    // A missing client, or a null or dead binder, triggers a fresh connection; the
                    // old client is closed first.
                    if (serviceClient == null
                            || (serviceClient.binder != null && serviceClient.binder.isBinderAlive()) != true) {
                        if (serviceClient != null) {
                            serviceClient.close();
                        }
                        serviceClient = new IkeServiceConnection(vpnConnector.context);
                        vpnConnector.serviceClient = serviceClient;
                        // If binding fails, the client is dropped so the next run rebinds, and the
                        // same state as after a stop is published.
                        if (!serviceClient.bind(false)) {
                            serviceClient.close();
                            vpnConnector.serviceClient = null;
                            vpnConnector.publish(new VpnState(null, 7), current);
                            return;
                        }
                    }
                    vpnConnector.handleStatusBundle(serviceClient.sendCommand("status", new Bundle()), current);
                } catch (Exception e) {
                    // On failure the client is closed and cleared so the next status run starts
                    // with a new connection.
                    IkeServiceConnection want = vpnConnector.serviceClient;
                    if (want != null) {
                        want.close();
                    }
                    vpnConnector.serviceClient = null;
                    vpnConnector.publish(new VpnState(
                            "failed",
                            VpnConnector.errorCode(e),
                            vpnConnector.lastStatus.server), current);
                }
                return;
            }
            default: {
                VpnConnector vpnConnector = owner;
                long current = token;
                if (!vpnConnector.isCurrent(current)) {
                    return;
                }
                try {
                    vpnConnector.stopService();
                    vpnConnector.publish(new VpnState(null, 7), current);
                } catch (Exception e) {
                    vpnConnector.publish(new VpnState(
                            "failed",
                            VpnConnector.errorCode(e),
                            vpnConnector.lastStatus.server), current);
                }
                return;
            }
        }
    }
}

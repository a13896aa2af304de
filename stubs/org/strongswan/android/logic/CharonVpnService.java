/*
 * Stand-in for strongSwan's CharonVpnService, the IKEv2 engine with its native charon daemon,
 * which no registry serves and which can't run here. It answers the app's IKE control binder
 * ("start", "status", "stop") and keeps the connection state in memory: no tunnel, no native code.
 */
package org.strongswan.android.logic;

import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import unnamed.DispatchTask;
import unnamed.IkeControlStub;
import unnamed.ServiceStartRunnable;
import unnamed.ServiceStopRunnable;

public class CharonVpnService extends VpnService {
    private static volatile CharonVpnService running;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Scheduler scheduler = new Scheduler(this);
    private volatile String state = "disconnected";
    private volatile String error;
    private volatile String server;

    /** Shuts the service down. */
    public static void a(CharonVpnService service) {
        service.stopSelf();
    }

    /** Brings up the connection of the given profile to the server. */
    public static void b(CharonVpnService service, String profileName, String serverAddress, String certAlias) {
        running = service;
        service.server = serverAddress;
        service.error = null;
        // Connecting is instant here and profileName and certAlias go unused; strongSwan's service
        // reports connecting first and reaches connected only after the IKE exchange with the
        // server succeeds.
        service.state = "connected";
    }

    /** Takes down the running connection. */
    public static void c() {
        CharonVpnService service = running;
        running = null;
        if (service != null) {
            service.state = "disconnected";
            service.server = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null && "kr.calterio.client.IKE_CONTROL".equals(intent.getAction())) return new Control();
        return super.onBind(intent);
    }

    private Bundle status() {
        Bundle result = new Bundle();
        result.putString("state", state);
        result.putString("error", error);
        result.putString("server", server);
        return result;
    }

    private final class Control extends IkeControlStub {
        @Override
        public Bundle execute(String command, Bundle extras) {
            switch (command) {
                case "start": {
                    ServiceStartRunnable start = new ServiceStartRunnable();
                    start.service = CharonVpnService.this;
                    start.profileName = extras.getString("username");
                    start.serverAddress = extras.getString("server");
                    start.run();
                    return status();
                }
                case "status":
                    return status();
                case "stop": {
                    new ServiceStopRunnable().run();
                    DispatchTask shutdown = new DispatchTask(3);
                    shutdown.target = scheduler;
                    shutdown.payload = "shutdown";
                    handler.post(shutdown);
                    return status();
                }
                default:
                    throw new IllegalArgumentException("ike_unknown_command");
            }
        }
    }
}

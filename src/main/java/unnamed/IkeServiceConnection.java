/*
 * Binds to CharonVpnService with a custom action and talks to it through raw Binder transactions.
 * bind waits up to five seconds for boundLatch and a non-null binder. sendCommand marshals an
 * action and a Bundle into transaction 1 and returns the reply Bundle. stop unbinds, then waits on
 * stoppedLatch and for this app's VPN networks to lose the VPN transport. close is shared by all
 * three paths and may be called repeatedly.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.strongswan.android.logic.CharonVpnService;

public final class IkeServiceConnection implements AutoCloseable {
    public final BinderConnection connection;
    public final Context context;
    /**
     * bind blocks on this for up to five seconds and also requires binder to be non-null
     * afterwards.
     */
    public final CountDownLatch boundLatch = new CountDownLatch(1);
    /**
     * stop waits up to five seconds for this after unbinding and fails with ike_stop_incomplete if
     * it is not counted down.
     */
    public final CountDownLatch stoppedLatch = new CountDownLatch(1);
    /**
     * Volatile so that the null written by close on one thread is seen by sendCommand on another.
     */
    public volatile IBinder binder;
    public boolean bound;

    /**
     * The application context is kept so that bindService and unbindService run on the same
     * long-lived context.
     */
    public IkeServiceConnection(Context context) {
        BinderConnection binderConnection = new BinderConnection();
        binderConnection.owner = this;
        this.connection = binderConnection;
        this.context = context.getApplicationContext();
    }

    /**
     * Throws if already bound. With create false it binds only when a started CharonVpnService
     * with a live process is found, and returns false otherwise. Returns false when bindService
     * refuses; on timeout or a missing binder it unbinds and throws ike_service_unavailable.
     */
    public final boolean bind(boolean create) throws InterruptedException {
        int flags = 0;
        if (this.bound) {
            throw new IllegalStateException();
        }
        if (!create) {
            ActivityManager.RunningServiceInfo info = null;
            Iterator<ActivityManager.RunningServiceInfo> it = this.context.getSystemService(ActivityManager.class).getRunningServices(Integer.MAX_VALUE).iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                ActivityManager.RunningServiceInfo element = it.next();
                if (element.pid > 0 && element.started && element.service.getClassName().equals(CharonVpnService.class.getName())) {
                    info = element;
                    break;
                }
            }
            if (info == null) {
                return false;
            }
        }
        Intent intent = new Intent(this.context, CharonVpnService.class).setAction("kr.calterio.client.IKE_CONTROL");
        if (create) {
            // BIND_AUTO_CREATE is set only when the caller asks to create the service.
            flags = Context.BIND_AUTO_CREATE;
        }
        boolean result = context.bindService(intent, connection, flags);
        // bound records whether bindService accepted the request, so close knows whether
        // unbindService is owed even if the wait below fails.
        this.bound = result;
        if (!result) {
            return false;
        }
        if (!this.boundLatch.await(5L, TimeUnit.SECONDS) || this.binder == null) {
            close();
            throw new IllegalStateException("ike_service_unavailable");
        }
        return true;
    }

    /**
     * Sends one synchronous call (flags 0) carrying the interface token, the action and extras.
     * Fails with ike_service_stopped when no binder is held, transact reports failure or the reply
     * has no Bundle; readException rethrows an exception written by the service.
     */
    public final Bundle sendCommand(String action, Bundle extras) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("kr.calterio.client.vpn.IkeControl");
            data.writeString(action);
            data.writeBundle(extras);
            // Read once into a local so a concurrent close cannot null it between the check and
            // transact.
            IBinder iBinder = this.binder;
            if (iBinder == null || !iBinder.transact(1, data, reply, 0)) {
                throw new IllegalStateException("ike_service_stopped");
            }
            reply.readException();
            Bundle bundle = reply.readBundle(getClass().getClassLoader());
            if (bundle == null) {
                throw new IllegalStateException("ike_service_stopped");
            }
            return bundle;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * Snapshots this app's VPN networks before unbinding; those are then watched for teardown.
     * Fails with ike_stop_incomplete if stoppedLatch stays closed for five seconds or a
     * snapshotted network still reports VPN after 1500 ms.
     */
    public final void stop() throws InterruptedException {
        ConnectivityManager connectivityManager = this.context.getSystemService(ConnectivityManager.class);
        List<Network> vpnNetworks = new ArrayList<>();
        for (Network network : connectivityManager.getAllNetworks()) {
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) && capabilities.getOwnerUid() == android.os.Process.myUid()) {
                vpnNetworks.add(network);
            }
        }
        close();
        if (!this.stoppedLatch.await(5L, TimeUnit.SECONDS)) {
            throw new IllegalStateException("ike_stop_incomplete");
        }
        long deadline = SystemClock.elapsedRealtime() + 1500;
        // Poll until none of our VPN networks still reports the VPN transport
        pollOnly:
        while (true) {
            int size = vpnNetworks.size();
            int i = 0;
            while (i < size) {
                Network network = vpnNetworks.get(i);
                i++;
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    if (SystemClock.elapsedRealtime() >= deadline) {
                        throw new IllegalStateException("ike_stop_incomplete");
                    }
                    Thread.sleep(20L);
                    // Sleeps 20 ms and rescans from the first network, so return is reached only
                    // in a pass where every network is gone or non-VPN.
                    continue pollOnly;
                }
            }
            return;
        }
    }

    @Override // java.lang.AutoCloseable
    public final void close() {
        this.binder = null;
        if (this.bound) {
            this.bound = false;
            this.context.unbindService(this.connection);
        }
    }
}

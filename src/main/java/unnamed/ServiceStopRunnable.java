/*
 * Runnable that calls a static no-argument CharonVpnService method.
 */
package unnamed;

import org.strongswan.android.logic.CharonVpnService;

public final class ServiceStopRunnable implements Runnable {
    @Override // java.lang.Runnable
    public final void run() {
        CharonVpnService.c();
    }
}

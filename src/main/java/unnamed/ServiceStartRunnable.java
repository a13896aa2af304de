/*
 * Runnable that, when run, passes its service, profile name, server address and certificate alias
 * fields to a static CharonVpnService method.
 */
package unnamed;

import org.strongswan.android.logic.CharonVpnService;

public final class ServiceStartRunnable implements Runnable {
    public CharonVpnService service;
    public String profileName;
    public String serverAddress;
    public String certAlias;

    @Override 
    public final void run() {
        CharonVpnService.b(service, profileName, serverAddress, certAlias);
    }
}

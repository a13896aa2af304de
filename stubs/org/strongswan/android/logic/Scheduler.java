/*
 * Stand-in for strongSwan's job scheduler: it runs the named job of its CharonVpnService stand-in
 * on the main thread. The only job is "shutdown".
 */
package org.strongswan.android.logic;

import unnamed.ActionRunnable;

public class Scheduler {
    private final CharonVpnService service;

    public Scheduler(CharonVpnService service) {
        this.service = service;
    }

    /** Runs the job of that name. */
    public static void a(Scheduler scheduler, String job) {
        if ("shutdown".equals(job)) {
            ActionRunnable shutdown = new ActionRunnable(0);
            shutdown.arg = scheduler.service;
            shutdown.run();
        }
    }
}

/*
 * Thread factory whose kind picks the thread: kind 0 makes daemon catalog-HTTP threads, any other
 * kind makes VPN-control threads.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (this.kind) {
            case 0: {
                Thread thread = new Thread(runnable, "demo-catalog-http");
                // Daemon threads do not keep the JVM alive.
                thread.setDaemon(true);
                return thread;
            }
            default:
                // Daemon status here is inherited from the creating thread.
                return new Thread(runnable, "demo-vpn-control");
        }
    }

}

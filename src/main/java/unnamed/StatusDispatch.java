package unnamed;

/**
 * Delivers a status to the connector's listener if the session token is still current.
 */
public final class StatusDispatch implements Runnable {
    public VpnConnector owner;
    public VpnState status;
    public long token;

    @Override
    public void run() {
        // The token is rechecked on the handler thread, because the session may have changed or
        // closed after posting.
        if (owner.isCurrent(token)) {
            owner.statusListener.request(status);
        }
    }
}

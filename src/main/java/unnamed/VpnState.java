/*
 * Immutable VPN connection state: a non-null phase string plus optional error and server, with
 * value-based equals, hashCode and toString.
 */
package unnamed;

public final class VpnState {
    public final String phase;
    public final String error;
    public final String server;

    public VpnState(String phase, String error, String server) {
        // A null phase throws NullPointerException; error and server may be null.
        phase.getClass();
        this.phase = phase;
        this.error = error;
        this.server = server;
    }

    /**
     * defaults is a bit mask: bit 1 gives phase disconnected instead of connecting, bit 4 drops
     * server to null, and error is always null. E.g. 5 yields disconnected with no server; 0
     * yields connecting with the given server.
     */
    public VpnState(String server, int defaults) {
        this((defaults & 1) != 0 ? "disconnected" : "connecting", null, (defaults & 4) != 0 ? null : server);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof VpnState)) {
            return false;
        } else {
            VpnState ref = (VpnState) other;
            if (!UpdateUtilsKt.areEqual(this.phase, ref.phase)) {
                return false;
            } else if (!UpdateUtilsKt.areEqual(this.error, ref.error)) {
                return false;
            } else if (!UpdateUtilsKt.areEqual(this.server, ref.server)) {
                return false;
            } else {
                return true;
            }
        }
    }

    @Override
    public final int hashCode() {
        // A null error or server contributes 0, so the hash stays consistent with equals for null
        // fields.
        return ((this.phase.hashCode() * 31 + (this.error == null ? 0 : this.error.hashCode())) * 31) + (this.server != null ? this.server.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "VpnState(phase=" + this.phase + ", error=" + this.error + ", server=" + this.server + ')';
    }

}

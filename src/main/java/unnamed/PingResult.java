/*
 * Mutable record of one ping: a timestamp and a latency that may be null.
 */
package unnamed;

public final class PingResult {
    public long at;
    public Long latencyMs;

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof PingResult) {
            PingResult pingResult = (PingResult) obj;
            if (!UpdateUtilsKt.areEqual(this.latencyMs, pingResult.latencyMs) || this.at != pingResult.at) {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // A null latency contributes 0, and at is added without a multiplier.
        return Long.hashCode(this.at) + ((this.latencyMs == null ? 0 : this.latencyMs.hashCode()) * 31);
    }

    public final String toString() {
        return "Ping(milliseconds=" + this.latencyMs + ", at=" + this.at + ")";
    }
}

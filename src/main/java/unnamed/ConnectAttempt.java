/*
 * Immutable value record of one connection attempt: a latency that may be null, an outcome label
 * and two flags, with value-based equality, hashing and a readable string form.
 */
package unnamed;

public final class ConnectAttempt {
    public final boolean echoAttempted;
    public final boolean fallbackEligible;
    public final Long latencyMs;
    public final String outcome;

    /**
     * Each bit in mask picks a default: 1 null latency, 2 outcome "unavailable", and 4 and 8 false.
     */
    public ConnectAttempt(Long latencyMs, String outcome, boolean echoAttempted, boolean fallbackEligible, int mask) {
        this.latencyMs = (mask & 1) != 0 ? null : latencyMs;
        this.outcome = (mask & 2) != 0 ? "unavailable" : outcome;
        this.echoAttempted = (mask & 4) != 0 ? false : echoAttempted;
        this.fallbackEligible = (mask & 8) != 0 ? false : fallbackEligible;
    }

    /**
     * Two attempts are equal when all four fields match; outcome is dereferenced directly, so it
     * must be non-null, which mask bit 2 guarantees.
     */
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other instanceof ConnectAttempt) {
            ConnectAttempt connectAttempt = (ConnectAttempt) other;
            if (UpdateUtilsKt.areEqual(latencyMs, connectAttempt.latencyMs) && outcome.equals(connectAttempt.outcome) && echoAttempted == connectAttempt.echoAttempted && fallbackEligible == connectAttempt.fallbackEligible) {
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Standard 31-multiplier hash over the fields in constructor-argument order, with a null
        // latency contributing 0.
        return (((((((latencyMs == null ? 0 : latencyMs.hashCode()) * 31) + outcome.hashCode()) * 31) + Boolean.hashCode(echoAttempted)) * 31) + Boolean.hashCode(fallbackEligible));
    }

    public final String toString() {
        return "Attempt(latencyMs=" + latencyMs + ", outcome=" + outcome + ", echoAttempted=" + echoAttempted + ", fallbackEligible=" + fallbackEligible + ")";
    }
}

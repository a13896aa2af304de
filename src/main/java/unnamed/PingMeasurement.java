/*
 * Value holder compared by content: two measurements are equal when their latencies match, both
 * possibly null, and their outcomes are equal.
 */
package unnamed;

/**
 * Latency of a ping, if any, together with its outcome.
 */
public final class PingMeasurement {
    public Long latencyMs;
    public String outcome;

    @Override public String toString() {
        return "PingResult(latencyMs=" + latencyMs + ", outcome=" + outcome + ")";
    }
    @Override public int hashCode() {
        int result = latencyMs == null ? 0 : latencyMs.hashCode();
        // Outcome is dereferenced here and in equals, so it must be set before hashing or
        // comparing.
        return result * 31 + outcome.hashCode();
    }
    @Override public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof PingMeasurement)) return false;
        PingMeasurement that = (PingMeasurement) other;
        return UpdateUtilsKt.areEqual(latencyMs, that.latencyMs)
                && outcome.equals(that.outcome);
    }
}

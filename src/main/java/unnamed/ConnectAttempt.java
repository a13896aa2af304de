package unnamed;

public final class ConnectAttempt {
    public final boolean echoAttempted;
    public final boolean fallbackEligible;
    public final Long latencyMs;
    public final String outcome;

    /**
     * Each bit in i picks a default: 1 null latency, 2 outcome "unavailable", and 4 and 8 false.
     */
    public ConnectAttempt(Long l, String str, boolean z, boolean z2, int i) {
        l = (i & 1) != 0 ? null : l;
        str = (i & 2) != 0 ? "unavailable" : str;
        z = (i & 4) != 0 ? false : z;
        z2 = (i & 8) != 0 ? false : z2;
        this.latencyMs = l;
        this.outcome = str;
        this.echoAttempted = z;
        this.fallbackEligible = z2;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other instanceof ConnectAttempt) {
            ConnectAttempt connectAttempt = (ConnectAttempt) other;
            // outcome must not be null, because equals and hashCode call methods on it without a
            // check.
            if (UpdateUtilsKt.areEqual(latencyMs, connectAttempt.latencyMs) && outcome.equals(connectAttempt.outcome) && echoAttempted == connectAttempt.echoAttempted && fallbackEligible == connectAttempt.fallbackEligible) {
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        Long l = latencyMs;
        return (((((((l == null ? 0 : l.hashCode()) * 31) + outcome.hashCode()) * 31) + Boolean.hashCode(echoAttempted)) * 31) + Boolean.hashCode(fallbackEligible));
    }

    public final String toString() {
        return "Attempt(latencyMs=" + latencyMs + ", outcome=" + outcome + ", echoAttempted=" + echoAttempted + ", fallbackEligible=" + fallbackEligible + ")";
    }
}

/*
 * Immutable server entry whose constructor validates every field: number from 1 to 999999 with
 * hostname equal to the number followed by .demo.example, a non-blank name of at most 80
 * characters without ISO control characters, and latencyMs null or non-negative. withLatency
 * copies a server with a new latency and runs the same checks; equals and hashCode cover all four
 * fields.
 */
package unnamed;

public final class VpnServer {
    public final int number;
    public final String name;
    public final String hostname;
    public final Long latencyMs;

    public VpnServer(int number, String name, String hostname, Long latencyMs){
        // getClass() throws NullPointerException for a null name or hostname before any other
        // check.
        name.getClass();
        hostname.getClass();

        this.number = number;
        this.name = name;
        this.hostname = hostname;
        this.latencyMs = latencyMs;
        // Example: number 42 passes only with hostname 42.demo.example; 0 or 1000000 fails
        // whatever the hostname.
        if (!(1 <= number && number < 1000000 && UpdateUtilsKt.areEqual((Object) this.hostname, (Object) (number + ".demo.example")))) {
            Preconditions.throwIllegalArgument("\uc11c\ubc84 \uc8fc\uc18c\uac00 \uc62c\ubc14\ub974\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.");
             throw new NullPointerException();
        } else {
            // isBlank rejects empty or whitespace-only names, and an 81-character name fails too;
            // both fall through to the error after this block.
            if (!StringUtils.isBlank( name) && name.length() <= 80) {
                int index = 0;

                for(int length = name.length(); index < length; ++index) {
                    char it = name.charAt(index);
                     // Any control character, such as a tab or newline, rejects the name.
                     if (Character.isISOControl(it)) {
                        Preconditions.throwIllegalArgument("\uc11c\ubc84 \uc774\ub984\uc774 \uc62c\ubc14\ub974\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.");
                         throw new NullPointerException();
                     }
                }

                Long latency = this.latencyMs;
                 // Null means latency is unknown; only a negative value reaches the generic
                 // failure below.
                 if (latency == null || latency >= 0L) {
                     return;
                }

                 Preconditions.throwIllegalArgument("Failed requirement.");
                 throw new NullPointerException();
            }

            Preconditions.throwIllegalArgument("\uc11c\ubc84 \uc774\ub984\uc774 \uc62c\ubc14\ub974\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.");
             throw new NullPointerException();
        }
    }

    /**
     * Fields are final, so a new instance is built, and it is re-validated, meaning a negative
     * latencyMs is rejected.
     */
    public static VpnServer withLatency(VpnServer server, Long latencyMs) {
        int number = server.number;
        String name = server.name;
        String hostname = server.hostname;
        name.getClass();
        hostname.getClass();
        return new VpnServer(number, name, hostname, latencyMs);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof VpnServer)) {
            return false;
        } else {
            VpnServer server = (VpnServer)other;
            if (this.number != server.number) {
                return false;
            } else if (!UpdateUtilsKt.areEqual((Object) this.name, (Object) server.name)) {
                return false;
            } else if (!UpdateUtilsKt.areEqual((Object) this.hostname, (Object) server.hostname)) {
                return false;
            } else {
                // latencyMs takes part, so the same server with different latencies is not equal.
                return UpdateUtilsKt.areEqual(this.latencyMs, server.latencyMs);
            }
        }
    }

    @Override
    public int hashCode() {
        int result = Integer.hashCode(this.number);
        result = result * 31 + this.name.hashCode();
        result = result * 31 + this.hostname.hashCode();
        // Null latency hashes as 0, consistent with equals over the same four fields.
        result = result * 31 + (this.latencyMs == null ? 0 : this.latencyMs.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "VpnServer(number=" + this.number + ", name=" + this.name + ", hostname=" + this.hostname + ", latencyMs=" + this.latencyMs + ')';
    }
}

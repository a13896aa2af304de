/*
 * Wraps a Throwable as a failure value, with equality, hashing and text taken from that exception;
 * exception must be non-null for equals and hashCode.
 */
package unnamed;

import java.io.Serializable;

public final class FailureResult implements Serializable {
    public Throwable exception;

    @Override
    public final boolean equals(Object obj) {
        return (obj instanceof FailureResult) && this.exception.equals(((FailureResult) obj).exception);
    }

    @Override
    public final int hashCode() {
        return this.exception.hashCode();
    }

    @Override
    public final String toString() {
        return "Failure(" + this.exception + ')';
    }
}

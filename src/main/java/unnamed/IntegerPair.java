/*
 * Serializable wrapper of one Integer that prints and hashes as if paired with a constant 1.
 */
package unnamed;

import java.io.Serializable;

public final class IntegerPair implements Serializable {
    public Integer value;

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof IntegerPair) {
                IntegerPair integerPair = (IntegerPair)obj;
                if (value.equals(integerPair.value)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // value must be non-null here and in equals. Example: value 5 hashes to 156 and prints as
        // (5, 1).
        return 1 + (value.hashCode() * 31);
    }

    public final String toString() {
        return "(" + value + ", 1)";
    }
}

/*
 * Serializable value holding either a compiled regex (kind 1) or a Boolean (kind 0), with toString
 * choosing by kind.
 */
package unnamed;

import java.io.Serializable;
import java.util.regex.Pattern;

public final class PatternOrFlag implements Serializable {
    public final int kind;
    public Serializable value;

    public PatternOrFlag(String regex) {
        this.kind = 1;
        // Compiles eagerly, so an invalid regex throws PatternSyntaxException here.
        this.value = Pattern.compile(regex);
    }

    @Override
    public final String toString() {
        switch (this.kind) {
            case 0:
                return String.valueOf((Boolean) this.value);
            default:
                return ((Pattern) this.value).toString();
        }
    }

    /**
     * Kind 0 leaves value null, so toString yields the text null until value is assigned.
     */
    public PatternOrFlag() {
        this.kind = 0;
    }

}

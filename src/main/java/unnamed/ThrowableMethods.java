/*
 * Scans Throwable's public methods once at class load for addSuppressed taking a single Throwable,
 * and keeps that Method or null.
 */
package unnamed;

import java.lang.reflect.Method;

/**
 * Reflective lookup of {@code Throwable.addSuppressed(Throwable)}; {@code null} when absent.
 */
public abstract class ThrowableMethods {
    public static final Method addSuppressedMethod;

    static {
        boolean found = false;
        Method method = null;
        Method[] methods = Throwable.class.getMethods();
        int length = methods.length;
        int i = 0;
        // Stops at the first match on both name and parameters; other overloads with the same name
        // are skipped.
        while (true) {
            if (i >= length) {
                break;
            }
            method = methods[i];
            if (UpdateUtilsKt.areEqual(method.getName(), "addSuppressed")) {
                Class<?>[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == 1 && UpdateUtilsKt.areEqual(parameterTypes[0], Throwable.class)) {
                    found = true;
                    break;
                }
            }
            i++;
        }
        // The scan leaves method pointing at the last array element when nothing matched, so it is
        // reset to null here.
        if (!found) {
            method = null;
        }
        addSuppressedMethod = method;
        // getSuppressed is searched as well, but the result is not kept.
        for (Method candidate : methods) {
            if (UpdateUtilsKt.areEqual(candidate.getName(), "getSuppressed")) {
                break;
            }
        }
    }
}

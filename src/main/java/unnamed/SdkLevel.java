package unnamed;

/** {@code Build.VERSION.SDK_INT} read reflectively; {@code null} when unavailable or not positive. */
public abstract class SdkLevel {
    public static final Integer sdkLevel;

    static {
        Integer level;
        try {
            Object value = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
            if (value instanceof Integer) {
                level = (Integer) value;
            } else {
                level = null;
            }
        } catch (Throwable e) {
            level = null;
        }
        // Zero or negative levels are treated as unknown, the same as a reflection failure.
        sdkLevel = level != null && level.intValue() > 0 ? level : null;
    }
}

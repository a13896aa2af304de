/*
 * Holds one release's five values as final fields and gives it value semantics: equals compares
 * all five, hashCode folds the same five into one int, and toString prints each by name.
 */
package unnamed;

/**
 * One published release: its version, the APK's address, SHA-256 and size in bytes.
 */
public final class AppRelease {
    public final String versionName;
    public final long versionCode;
    public final String apkUrl;
    public final String sha256;
    public final long bytes;

    /**
     * Stores the values as given; versionName, apkUrl and sha256 must not be null, because equals
     * and hashCode call methods on them.
     */
    public AppRelease(String versionName, long versionCode, String apkUrl, String sha256, long bytes) {
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.apkUrl = apkUrl;
        this.sha256 = sha256;
        this.bytes = bytes;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof AppRelease)) return false;
        AppRelease that = (AppRelease) other;
        return versionCode == that.versionCode && bytes == that.bytes && versionName.equals(that.versionName)
                && apkUrl.equals(that.apkUrl) && sha256.equals(that.sha256);
    }

    @Override
    public int hashCode() {
        // Each step computes result * 31 + next hash, so field order changes the outcome; int
        // overflow simply wraps.
        int result = versionName.hashCode();
        result = result * 31 + Long.hashCode(versionCode);
        result = result * 31 + apkUrl.hashCode();
        result = result * 31 + sha256.hashCode();
        return result * 31 + Long.hashCode(bytes);
    }

    @Override
    public String toString() {
        return "AppRelease(versionName=" + versionName + ", versionCode=" + versionCode + ", apkUrl=" + apkUrl
                + ", sha256=" + sha256 + ", bytes=" + bytes + ")";
    }
}

package unnamed;

/**
 * Immutable snapshot of update progress; phase must never be null.
 */
public final class UpdateState {
    public final String phase;
    public final AppRelease release;
    public final Integer progress;
    public final String message;
    public final boolean manualResult;
    public final boolean fromCache;

    public UpdateState(String phase, AppRelease release, Integer num, String str, boolean z, boolean z2, int i) {
        // Each bit in i selects a default: 1 phase "idle", 2, 4 and 8 null, 16 and 32 false.
        this((i & 1) != 0 ? "idle" : phase, (i & 2) != 0 ? null : release, (i & 4) != 0 ? null : num, (i & 8) != 0 ? null : str, (i & 16) != 0 ? false : z, (i & 32) != 0 ? false : z2);
    }

    /**
     * A cleared bit in i overrides a field: bit 1 sets "failed", bit 8 a fixed install-screen
     * error message, bit 16 z, and bit 32 sets fromCache to true.
     */
    public static UpdateState copy(UpdateState updateState, boolean z, int i) {
        String str = (i & 1) != 0 ? updateState.phase : "failed";
        AppRelease appRelease = updateState.release;
        Integer num = updateState.progress;
        String str2 = (i & 8) != 0 ? updateState.message : "설치 화면을 열지 못했어요. 다시 시도해 주세요.";
        boolean z2 = (i & 16) != 0 ? updateState.manualResult : z;
        boolean z3 = (i & 32) != 0 ? updateState.fromCache : true;
        updateState.getClass();
        str.getClass();
        return new UpdateState(str, appRelease, num, str2, z2, z3);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other instanceof UpdateState) {
            UpdateState updateState = (UpdateState) other;
            if (UpdateUtilsKt.areEqual(phase, updateState.phase) && UpdateUtilsKt.areEqual(release, updateState.release) && UpdateUtilsKt.areEqual(progress, updateState.progress) && UpdateUtilsKt.areEqual(message, updateState.message) && manualResult == updateState.manualResult && fromCache == updateState.fromCache) {
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Field order matches equals; null release, progress and message each hash to 0.
        int result = ((phase.hashCode() * 31) + (release == null ? 0 : release.hashCode())) * 31;
        Integer num = progress;
        int result2 = ((result + (num == null ? 0 : num.hashCode())) * 31) + (message == null ? 0 : message.hashCode());
        return ((((result2 * 31) + Boolean.hashCode(manualResult)) * 31) + Boolean.hashCode(fromCache));
    }

    public final String toString() {
        return "UpdateState(phase=" + phase + ", release=" + release + ", progress=" + progress + ", message=" + message + ", manualResult=" + manualResult + ", fromCache=" + fromCache + ")";
    }

    public UpdateState(String phase, AppRelease release, Integer num, String str, boolean z, boolean z2) {
        phase.getClass();
        this.phase = phase;
        this.release = release;
        this.progress = num;
        this.message = str;
        this.manualResult = z;
        this.fromCache = z2;
    }
}

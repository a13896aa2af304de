/*
 * Immutable snapshot of an update flow: a phase label, an optional release, progress and message,
 * and two flags. One constructor fills defaults from a mask, and copy derives a state with chosen
 * fields overridden.
 */
package unnamed;

public final class UpdateState {
    public final String phase;
    public final AppRelease release;
    public final Integer progress;
    public final String message;
    public final boolean manualResult;
    public final boolean fromCache;

    public UpdateState(String phase, AppRelease release, Integer progress, String message, boolean manualResult, boolean fromCache, int mask) {
        // Each bit in mask selects a default: 1 phase "idle", 2, 4 and 8 null, 16 and 32 false.
        this((mask & 1) != 0 ? "idle" : phase, (mask & 2) != 0 ? null : release, (mask & 4) != 0 ? null : progress, (mask & 8) != 0 ? null : message, (mask & 16) != 0 ? false : manualResult, (mask & 32) != 0 ? false : fromCache);
    }

    /**
     * A cleared bit in mask overrides a field: bit 1 sets "failed", bit 8 a fixed install-screen
     * error message, bit 16 manualResult, and bit 32 sets fromCache to true.
     */
    public static UpdateState copy(UpdateState state, boolean manualResult, int mask) {
        // Bits 2 and 4 are not read, so release and progress always carry over. Example: mask 41
        // (bits 1, 8 and 32) keeps phase, message and fromCache and replaces only manualResult.
        // Mask 0 yields failed, the fixed message, the given manualResult and fromCache true.
        String phase = (mask & 1) != 0 ? state.phase : "failed";
        String message = (mask & 8) != 0 ? state.message : "설치 화면을 열지 못했어요. 다시 시도해 주세요.";
        boolean manual = (mask & 16) != 0 ? state.manualResult : manualResult;
        boolean fromCache = (mask & 32) != 0 ? state.fromCache : true;
        return new UpdateState(phase, state.release, state.progress, message, manual, fromCache);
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
        // phase is dereferenced without a null check, which the main constructor allows; the other
        // three object fields hash as 0 when null.
        int result = ((phase.hashCode() * 31) + (release == null ? 0 : release.hashCode())) * 31;
        result = ((result + (progress == null ? 0 : progress.hashCode())) * 31) + (message == null ? 0 : message.hashCode());
        return ((((result * 31) + Boolean.hashCode(manualResult)) * 31) + Boolean.hashCode(fromCache));
    }

    public final String toString() {
        return "UpdateState(phase=" + phase + ", release=" + release + ", progress=" + progress + ", message=" + message + ", manualResult=" + manualResult + ", fromCache=" + fromCache + ")";
    }

    public UpdateState(String phase, AppRelease release, Integer progress, String message, boolean manualResult, boolean fromCache) {
        // Throws a NullPointerException for a null phase, so hashCode may dereference phase.
        phase.getClass();
        this.phase = phase;
        this.release = release;
        this.progress = progress;
        this.message = message;
        this.manualResult = manualResult;
        this.fromCache = fromCache;
    }
}

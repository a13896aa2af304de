/*
 * Runnable that applies a failed server-list fetch to the activity, but only while its generation
 * still matches the activity's request counter and the activity is not destroyed. It clears the
 * refreshing and probing flags, stores a refresh timestamp with a 5000 ms interval, and sets
 * lastError. It then picks the summary and source-note texts depending on whether any servers are
 * already held, shows the note, and finishes with updateStatus.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import kr.calterio.client.MainActivity;

public final class CatalogFailureTask implements Runnable {
    /**
     * Generation of the request that failed; comparing it with requestCounter makes a failure from
     * an older request a no-op.
     */
    public int generation;
    public MainActivity activity;

    public void run() {
        if (generation == activity.requestCounter.get() && !activity.destroyed) {
            activity.refreshing = false;
            activity.probing = false;
            ServerStore  store= activity.preferences;
            if (store == null) {
                // A missing preferences object is reported by property name before the
                // NullPointerException; summary and sourceNote below follow the same pattern.
                UpdateUtilsKt.throwUninitializedProperty("preferences");
                throw new NullPointerException();
            }
            long now = System.currentTimeMillis();
            long refreshInterval = 5000L;
            // Saves the failure time under refreshAt together with the short 5000 ms interval
            // under refreshInterval.
            store.prefs.edit().putLong("refreshAt", now).putLong("refreshInterval", refreshInterval).apply();
            activity.lastError = "서버 목록을 가져오지 못했어요.";
            TextView summary = activity.summary;
            if (summary == null) {
                UpdateUtilsKt.throwUninitializedProperty("summary");
                throw new NullPointerException();
            }
            String summaryText;
            // With no servers held, the summary reports a plain failure; otherwise it shows the
            // saved count, e.g. three held servers give a text with 3.
            if (activity.servers.isEmpty()) {
                summaryText = "목록 조회 실패";
            } else {
                summaryText = "저장된 서버 " + activity.servers.size() + "개";
            }

            summary.setText((CharSequence)summaryText);
            TextView sourceNote = activity.sourceNote;
            if (sourceNote == null) {
                UpdateUtilsKt.throwUninitializedProperty("sourceNote");
                throw new NullPointerException();
            }
            sourceNote.setText((CharSequence)(activity.servers.isEmpty() ? "Wi-Fi 연결을 확인한 뒤 다시 시도해 주세요." : "최신 목록 조회에 실패해 저장된 목록을 표시합니다."));
            // sourceNote is read and null-checked again before it is made visible.
            sourceNote = activity.sourceNote;
            if (sourceNote == null) {
                UpdateUtilsKt.throwUninitializedProperty("sourceNote");
                throw new NullPointerException();
            }
            sourceNote.setVisibility(View.VISIBLE);
            activity.updateStatus();
        }
    }
}

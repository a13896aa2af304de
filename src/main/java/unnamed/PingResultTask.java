package unnamed;

import android.content.SharedPreferences;

import java.util.ArrayList;

import kr.calterio.client.MainActivity;

/**
 * Applies one probe result on the main thread: stores it under ServerStore's keys, puts the
 * stored latency into the list, and ends the refresh when no probe is pending.
 */
public final class PingResultTask implements Runnable {
    public int generation;
    public MainActivity activity;
    public PingMeasurement result;
    public VpnServer server;

    @Override
    public final void run() {
        // A result from an older refresh, or one that arrives after the activity is destroyed, is
        // dropped so it can't overwrite newer state.
        if (generation != activity.requestCounter.get() || activity.destroyed) return;
        String host = server.hostname;
        long now = System.currentTimeMillis();
        // The attempt time, engine and outcome are written for every result, with or without a
        // latency.
        SharedPreferences.Editor editor = activity.preferences.prefs.edit()
                .putLong(ServerStore.KEY_PING_ATTEMPT_AT + host, now)
                .putInt(ServerStore.KEY_PING_ATTEMPT_ENGINE + host, ServerStore.CURRENT_PING_ATTEMPT_ENGINE)
                .putString(ServerStore.KEY_PING_OUTCOME + host, result.outcome);
        // A measurement replaces the latency, a no-reply clears it, and an unavailable probe keeps
        // the earlier one.
        if (result.latencyMs != null) {
            editor.putLong(ServerStore.KEY_PING_MS + host, result.latencyMs).putLong(ServerStore.KEY_PING_AT + host, now);
        } else if (result.outcome.equals("no_reply")) {
            editor.remove(ServerStore.KEY_PING_MS + host).remove(ServerStore.KEY_PING_AT + host);
        }
        editor.apply();
        // The latency is read back through getPing instead of result, so an unavailable probe
        // shows the latency kept earlier; apply has already updated memory.
        PingResult ping = activity.preferences.getPing(host);
        Long latency = ping != null ? ping.latencyMs : null;
        // A new list replaces activity.servers instead of the old one being edited in place.
        ArrayList<VpnServer> updated = new ArrayList<>(activity.servers.size());
        for (VpnServer item : activity.servers) {
            updated.add(item.hostname.equals(host) ? VpnServer.withLatency(item, latency) : item);
        }
        activity.servers = updated;
        // Removal comes before the empty check, so the last pending probe ends the refresh.
        activity.pendingProbes.remove(host);
        activity.measuredServers.add(host);
        activity.updateServerList();
        if (activity.pendingProbes.isEmpty()) activity.finishRefresh(generation);
    }
}

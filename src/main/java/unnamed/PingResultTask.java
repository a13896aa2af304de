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
        if (generation != activity.requestCounter.get() || activity.destroyed) return;
        String host = server.hostname;
        long now = System.currentTimeMillis();
        SharedPreferences.Editor editor = activity.preferences.prefs.edit()
                .putLong("pingAttemptAt:" + host, now)
                .putInt("pingEngine:" + host, 2)
                .putString("pingOutcome:" + host, result.outcome);
        // A measurement replaces the latency, a no-reply clears it, and an unavailable probe keeps
        // the earlier one.
        if (result.latencyMs != null) {
            editor.putLong("ping:" + host, result.latencyMs).putLong("pingAt:" + host, now);
        } else if (result.outcome.equals("no_reply")) {
            editor.remove("ping:" + host).remove("pingAt:" + host);
        }
        editor.apply();
        PingResult ping = activity.preferences.getPing(host);
        Long latency = ping != null ? ping.latencyMs : null;
        ArrayList<VpnServer> updated = new ArrayList<>(activity.servers.size());
        for (VpnServer item : activity.servers) {
            updated.add(item.hostname.equals(host) ? VpnServer.withLatency(item, latency) : item);
        }
        activity.servers = updated;
        activity.pendingProbes.remove(host);
        activity.measuredServers.add(host);
        activity.updateServerList();
        if (activity.pendingProbes.isEmpty()) activity.finishRefresh(generation);
    }
}

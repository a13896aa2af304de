/*
 * Runnable that applies a newly obtained server list to the activity when its generation is still
 * current and the activity is alive. It may persist the list as JSON with a timestamp, rebuilds
 * activity.servers with each host's stored ping latency, and clears the selected host if it is no
 * longer listed. Every hostname is then sorted into measured (recent ping attempt) or pending
 * probes before the empty case is handled, status refreshed and probeServers started for the same
 * generation.
 */
package unnamed;

import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kr.calterio.client.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CatalogUpdateTask implements Runnable {
    /**
     * Raw list whose elements are cast to VpnServer at each use.
     */
    public List servers;
    /**
     * Generation of the request that produced this list; checked against requestCounter before
     * anything is changed.
     */
    public int generation;
    public MainActivity activity;
    public boolean saveCatalog;
    /**
     * Chooses the ping-attempt freshness window: 60000 ms when true, 300000 ms otherwise.
     */
    public boolean shortInterval;

    public void run() {
        try {
            AtomicInteger requestCounter = activity.requestCounter;
            Set pendingProbes = activity.pendingProbes;
            Set measured = activity.measuredServers;
            // A newer request or a destroyed activity turns this update into a no-op, so late
            // results cannot overwrite newer state.
            if (generation == requestCounter.get() && !activity.destroyed) {
                activity.probing = false;
                // The JSON catalog is written only when saveCatalog is false.
                if (!saveCatalog) {
                    ServerStore store = activity.preferences;
                    if (store == null) {
                        UpdateUtilsKt.throwUninitializedProperty("preferences");
                        throw new NullPointerException();
                    }
                    JSONArray jsonServers = new JSONArray();
                    Iterator serverIterator = servers.iterator();

                    while(serverIterator.hasNext()) {
                        VpnServer server = (VpnServer)serverIterator.next();
                        // Only number, name and hostname are stored; latency is not part of the
                        // saved catalog.
                        jsonServers.put((new JSONObject()).put("number", server.number).put("name", server.name).put("hostname", server.hostname));
                    }

                    // catalogAt records the save time in epoch milliseconds.
                    store.prefs.edit().putString("catalog", jsonServers.toString()).putLong("catalogAt", System.currentTimeMillis()).apply();
                }

                // Sized to the list; each entry is a copy carrying the stored ping latency for its
                // hostname, or null when no ping result exists.
                ArrayList withLatency = new ArrayList(Lists.collectionSize((Iterable)servers));
                Iterator latencyIterator = servers.iterator();

                while(latencyIterator.hasNext()) {
                    VpnServer it = (VpnServer)latencyIterator.next();
                    ServerStore store = activity.preferences;
                    if (store == null) {
                        UpdateUtilsKt.throwUninitializedProperty("preferences");
                         throw new NullPointerException();
                    }

                    PingResult ping = store.getPing(it.hostname);
                    Long latency;
                    if (ping != null) {
                        latency = ping.latencyMs;
                    } else {
                        latency = null;
                    }

                    withLatency.add(VpnServer.withLatency(it, latency));
                }

                // The list is replaced before measured and pendingProbes are cleared, so both sets
                // are rebuilt from this list alone.
                activity.servers = withLatency;
                measured.clear();
                pendingProbes.clear();
                // Linear search for selectedHost among the hostnames; an empty list counts as not
                // found.
                Iterator selectionIterator = servers.iterator();
                boolean selectedFound;
                if (selectionIterator.hasNext()) {
                    VpnServer it = (VpnServer)selectionIterator.next();
                    selectedFound = UpdateUtilsKt.areEqual((Object) it.hostname, (Object) activity.selectedHost);
                    if (!selectedFound) {
                        while(selectionIterator.hasNext()) {
                            VpnServer next = (VpnServer)selectionIterator.next();
                            selectedFound = UpdateUtilsKt.areEqual((Object) next.hostname, (Object) activity.selectedHost);
                            if (selectedFound) {
                                break;
                            }
                        }
                    }
                } else {
                    selectedFound = false;
                }

                // A selection missing from the new list becomes the empty string, and the result
                // is persisted in either case.
                if (!selectedFound) {
                    activity.selectedHost = "";
                }

                ServerStore hostStore = activity.preferences;
                if (hostStore == null) {
                    UpdateUtilsKt.throwUninitializedProperty("preferences");
                    throw new NullPointerException();
                }
                hostStore.setSelectedHost(activity.selectedHost);
                Iterator probeIterator = servers.iterator();

                while(probeIterator.hasNext()) {
                    VpnServer server = (VpnServer)probeIterator.next();
                    long now = System.currentTimeMillis();
                    ServerStore store = activity.preferences;
                    if (store == null) {
                        UpdateUtilsKt.throwUninitializedProperty("preferences");
                        throw new NullPointerException();
                    }
                    String hostname = server.hostname;
                    long at = store.getPingAttemptAt(hostname);
                    // Example with shortInterval false: an attempt 120000 ms ago is under 300000
                    // ms, so the host counts as measured; one 400000 ms ago goes to pendingProbes.
                    long interval = shortInterval ? 60000L : 300000L;
                    // An attempt time of zero or less means none recorded; a negative age, from an
                    // attempt time in the future, also forces a probe.
                    if (at > 0L) {
                        long ageMs = now - at;
                        if (0L <= ageMs && ageMs < interval) {
                            measured.add(hostname);
                            continue;
                        }
                    }

                    pendingProbes.add(hostname);
                }

                // An empty list ends refreshing here and puts a no-servers message into both the
                // summary and lastError.
                if (servers.isEmpty()) {
                    activity.refreshing = false;
                    TextView summary = activity.summary;
                    if (summary == null) {
                        UpdateUtilsKt.throwUninitializedProperty("summary");
                        throw new NullPointerException();
                    }
                    summary.setText((CharSequence)"현재 등록된 접속 서버가 없습니다.");
                    activity.lastError = "현재 등록된 접속 서버가 없습니다.";
                }

                activity.updateStatus();
                // Called only after pendingProbes is filled, passing this task's generation.
                activity.probeServers(generation);
            }
        } catch (JSONException ex) {
            // JSONObject.put declares JSONException, which run() cannot declare, so it is rethrown
            // unchecked.
            throw sneakyThrow(ex);
        }
    }

    // Rethrows a checked exception without declaring it on run()
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original exception propagates unchanged; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }

}

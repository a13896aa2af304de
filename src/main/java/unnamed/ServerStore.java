/*
 * Wraps a SharedPreferences instance that holds the server catalog as a JSON array, per-host ping
 * keys built from a prefix plus the hostname, the excluded-app set, the selected host and the
 * account fields. Readers tolerate missing or corrupt data by returning empty collections, null or
 * defaults. saveAccount snapshots the four account keys before writing, restores them when
 * password storage fails, and records the result in reviewPending.
 */
package unnamed;

import android.content.SharedPreferences;

import java.lang.invoke.VarHandle;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Preference-backed store for the server catalog, per-server ping results and account settings.
 */
public final class ServerStore {
    private static final String KEY_CATALOG = "catalog";
    static final String KEY_PING_MS = "ping:";
    static final String KEY_PING_AT = "pingAt:";
    static final String KEY_PING_OUTCOME = "pingOutcome:";
    static final String KEY_PING_ATTEMPT_AT = "pingAttemptAt:";
    static final String KEY_PING_ATTEMPT_ENGINE = "pingEngine:";
    /**
     * getPingAttemptAt only trusts attempt times written alongside this engine value.
     */
    static final int CURRENT_PING_ATTEMPT_ENGINE = 2;

    public PasswordStore accountVault;
    public SharedPreferences prefs;

    public List<VpnServer> getServers() {
        Object raw;
        try {
            // A missing catalog reads as an empty array. Any malformed entry or missing field
            // makes the whole read return an empty list.
            JSONArray array = new JSONArray(prefs.getString(KEY_CATALOG, "[]"));
            int length = array.length();
            IntProgression indices = length <= Integer.MIN_VALUE ? IntProgression.EMPTY : new IntProgression(0, length - 1, 1);
            List<VpnServer> result = new ArrayList<>(Lists.collectionSize(indices));
            raw = result;
            // Walks the indices 0..length-1.
            IntProgressionIterator cursor = (IntProgressionIterator) indices.iterator();
            while (cursor.hasRemaining) {
                int i = cursor.current;
                // Reaching end clears hasRemaining, so the last index is still processed once and
                // then the loop stops.
                if (i == cursor.end) {
                    if (!cursor.hasRemaining) {
                        throw new NoSuchElementException();
                    }
                    cursor.hasRemaining = false;
                } else {
                    cursor.current = cursor.step + i;
                }
                JSONObject item = array.getJSONObject(i);
                // Each element needs number, name and hostname; the fourth argument is left null.
                result.add(new VpnServer(
                        item.getInt("number"),
                        item.getString("name"),
                        item.getString("hostname"),
                        null));
            }
        } catch (Throwable e) {
            raw = UpdateUtilsKt.createFailure(e);
        }
        return raw instanceof FailureResult ? EmptyList.INSTANCE : (List<VpnServer>) raw;
    }

    public Set<String> getExcludedApps() {
        Set<String> stored = prefs.getStringSet("excludedApps", EmptySet.INSTANCE);
        if (stored != null) {
            // Copies into an insertion-ordered set, or into an empty or singleton set for zero or
            // one entries.
            return CollectionsKt.toLinkedSet(stored);
        }
        return EmptySet.INSTANCE;
    }

    /**
     * Returns the last stored ping for {@code hostname}, or {@code null} if none was stored.
     * The latency is {@code null} when no non-negative value is stored under {@code ping:<host>}.
     */
    public PingResult getPing(String hostname) {
        return readPingResult(hostname, prefs);
    }

    public long getPingAttemptAt(String hostname) {
        // Example: an engine stored as 1, or missing, gives 0 whatever time is stored; only 2
        // returns the stored time.
        if (prefs.getInt(KEY_PING_ATTEMPT_ENGINE + hostname, 0) != CURRENT_PING_ATTEMPT_ENGINE) {
            return 0;
        }
        return prefs.getLong(KEY_PING_ATTEMPT_AT + hostname, 0);
    }

    /**
     * Stored probe outcome for {@code hostname}. Without a stored value it falls back to
     * {@code "measured"} when a latency is known, otherwise {@code "no_reply"}.
     */
    public String getPingOutcome(String hostname) {
        String stored = prefs.getString(KEY_PING_OUTCOME + hostname, null);
        if (stored != null) {
            return stored;
        }
        PingResult cached = getPing(hostname);
        if (cached != null && cached.latencyMs != null) {
            return "measured";
        }
        return "no_reply";
    }

    private PingResult readPingResult(String hostname, SharedPreferences source) {
        long at = source.getLong(KEY_PING_AT + hostname, 0);
        // A zero or missing timestamp means no ping was recorded, so null is returned rather than
        // a result.
        if (at == 0) {
            return null;
        }
        long ms = source.getLong(KEY_PING_MS + hostname, -1);
        PingResult result = new PingResult();
        // The -1 default marks a missing latency, so a stored 0 ms stays 0 while an absent value
        // becomes null.
        result.latencyMs = ms >= 0 ? ms : null;
        result.at = at;
        VarHandle.storeStoreFence();
        return result;
    }

    public void setSelectedHost(String hostname) {
        prefs.edit().putString("selectedHost", hostname).apply();
    }

    public void saveAccount(String username, String password) {
        // These four keys form the snapshot taken before writing and restored on failure.
        Set<String> accountKeys = UpdateUtilsKt.setOf(new String[]{"username", "passwordCiphertext", "accountConfigured", "accountNeedsReview"});
        Map<String, Object> original = new LinkedHashMap<>();
        // Only keys already present are captured; absent keys stay out of the map and are removed
        // on rollback.
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (accountKeys.contains(entry.getKey())) {
                original.put(entry.getKey(), entry.getValue());
            }
        }
        try {
            SharedPreferences.Editor editor = prefs.edit()
                    .putString("username", StringUtils.trim(username).toString())
                    .putBoolean("accountConfigured", true)
                    .putBoolean("accountNeedsReview", false);
            // The editor carrying the username and flags is handed to savePassword together with
            // the password.
            PasswordStore.savePassword(password, editor);
            reviewPending = false;
        } catch (PasswordStorageException failure) {
            SharedPreferences.Editor rollback = prefs.edit();
            for (String key : accountKeys) {
                Object old = original.get(key);
                // String and Boolean values are restored with their own types; anything else,
                // including absent keys, is removed.
                if (old instanceof String s) {
                    rollback.putString(key, s);
                } else if (old instanceof Boolean b) {
                    rollback.putBoolean(key, b);
                } else {
                    rollback.remove(key);
                }
            }
            // commit writes the rollback synchronously before the failure is rethrown to the
            // caller.
            rollback.commit();
            reviewPending = true;
            throw failure;
        }
    }

    /**
     * True after a failed saveAccount rollback, false after a successful save.
     */
    public boolean reviewPending;
}

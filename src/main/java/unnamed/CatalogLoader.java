/*
 * Runs off the main thread to get the server catalog, then hands the outcome back through the
 * activity's main handler. It reads the stored copy when that copy is recent, or when a cache
 * window is set and the activity already holds servers. Otherwise it fetches over HTTP with a
 * timeout. A result is dropped when requestId no longer matches the activity's request counter or
 * the activity is destroyed, so only the newest request is delivered. Failures other than
 * interruption post a failure task instead.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;

import java.lang.invoke.VarHandle;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import kr.calterio.client.MainActivity;

/** Loads the server catalog, from the stored copy or over HTTP, and posts the result to the activity. */
public final class CatalogLoader implements Runnable {
    /**
     * When true, the stored catalog is skipped and a fetch always happens; the value is also
     * passed on as the update's shortInterval.
     */
    public boolean forceRefresh;
    public int requestId;
    public MainActivity activity;
    public long cacheWindowMs;

    @Override
    public void run() {
        List serverRows;
        Handler handler = activity.mainHandler;
        try {
            boolean cacheHit;
            if (!forceRefresh) {
                ServerStore store = activity.preferences;
                if (store == null) {
                    UpdateUtilsKt.throwUninitializedProperty("preferences");
                    throw null;
                }
                long currentTimeMillis = System.currentTimeMillis();
                long lastFetch = store.prefs.getLong("catalogAt", 0L);
                // The stored catalog counts as fresh for one minute after it was fetched.
                if (lastFetch > 0 && 0 <= currentTimeMillis - lastFetch && currentTimeMillis - lastFetch < 60000) {
                    cacheHit = true;
                } else {
                    cacheHit = (cacheWindowMs <= 0 || activity.servers.isEmpty()) ? false : true;
                }
            } else {
                cacheHit = false;
            }
            if (cacheHit) {
                ServerStore store = activity.preferences;
                if (store == null) {
                    UpdateUtilsKt.throwUninitializedProperty("preferences");
                    throw null;
                }
                serverRows = store.getServers();
            } else {
                IterableHolder source = new IterableHolder(0);
                Context applicationContext = activity.getApplicationContext();
                source.first = applicationContext;
                source.second = applicationContext.getSharedPreferences("serverCatalogHttp", 0);
                VarHandle.storeStoreFence();
                ThreadPoolExecutor executor = CatalogFetchGuard.executor;
                ServerListFetcher fetcher = new ServerListFetcher(0);
                fetcher.argument = source;
                VarHandle.storeStoreFence();
                serverRows = (List) ServerParser.callWithTimeout(fetcher);
            }
            // A newer request or a destroyed activity makes this result stale, so nothing is
            // posted.
            if (requestId != activity.requestCounter.get() || activity.destroyed) {
                return;
            }
            CatalogUpdateTask update = new CatalogUpdateTask();
            update.generation = requestId;
            update.activity = activity;
            update.saveCatalog = cacheHit;
            update.servers = serverRows;
            update.shortInterval = forceRefresh;
            // The fence orders the field writes before the task is handed to the handler's thread.
            VarHandle.storeStoreFence();
            handler.post(update);
        } catch (Exception e) {
            // Interruption ends the task silently rather than reporting a failure.
            if (e instanceof InterruptedException) {
                return;
            }
            CatalogFailureTask failure = new CatalogFailureTask();
            failure.generation = requestId;
            failure.activity = activity;
            VarHandle.storeStoreFence();
            handler.post(failure);
        }
    }
}

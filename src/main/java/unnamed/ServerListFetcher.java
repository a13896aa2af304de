/*
 * Runs one of two jobs chosen by kind. Kind 0 downloads the VPN server list over HTTPS, using a
 * SharedPreferences cache of body, ETag and a notBefore back-off time. It checks the guard's
 * timeout between steps and caps the body at 131072 bytes. Any other kind tests whether a
 * VpnServer's hostname is in a given set and has a latency. Checked exceptions escape unwrapped
 * through sneakyThrow.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

public final class ServerListFetcher implements Fetcher {
    /**
     * For kind 0 this holds an IterableHolder with a Context in first and SharedPreferences in
     * second; for other kinds it holds a Set of hostnames.
     */
    public Object argument;
    public final int kind;

    public ServerListFetcher(int kind) {
        this.kind = kind;
    }

    @Override
    public Object request(Object value) {
        try {
            switch (kind) {
                case 0:
                    {
                        IterableHolder repository = (IterableHolder) argument;
                        CatalogFetchGuard guard = (CatalogFetchGuard) value;
                        guard.checkTimeout();
                        long now = System.currentTimeMillis();
                        SharedPreferences prefs = (SharedPreferences) repository.second;
                        // notBefore is a wall-clock time in milliseconds, written after a 429 or
                        // 503 response. While it lies in the future, no request is made at all.
                        if (prefs.getLong("notBefore", 0L) > now) {
                            throw new IOException("서버 목록 요청이 잠시 제한되었습니다. 잠시 후 다시 시도하세요.");
                        }
                        String cachedBody = prefs.getString("body", null);
                        // A cached body longer than 131072 characters is ignored, the same limit
                        // the download enforces.
                        if (cachedBody == null || cachedBody.length() > 131072) {
                            cachedBody = null;
                        }
                        List cachedServers;
                        if (cachedBody != null) {
                            Object parsed;
                            try {
                                parsed = ServerParser.parseServerList(cachedBody);
                            } catch (Throwable error) {
                                parsed = UpdateUtilsKt.createFailure(error);
                            }
                            // A cached body that fails to parse counts as no cache, which also
                            // suppresses the ETag below.
                            cachedServers = (List) (parsed instanceof FailureResult ? null : parsed);
                        } else {
                            cachedServers = null;
                        }
                        // The cached ETag is only sent when the cached body is still usable.
                        String etag = prefs.getString("etag", null);
                        // isPrintableAscii rejects empty values, values over 256 characters and
                        // any character outside space through tilde, so a stored ETag cannot
                        // inject control characters into the header.
                        if (etag == null || !ServerParser.isPrintableAscii(etag) || cachedServers == null) {
                            etag = null;
                        }
                        URL url = new URL("https://servers.example/api/v1/vpn/servers/");
                        guard.checkTimeout();
                        Context context = (Context) repository.first;
                        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
                        Network network = connectivity.getActiveNetwork();
                        // The active network is used if it is usable. Otherwise the first network
                        // that is usable and has NET_CAPABILITY_VALIDATED is chosen. If neither
                        // exists, network ends up null.
                        selectNetwork: {
                            if (network != null) {
                                if (!UpdateUtilsKt.isUsableNetwork(connectivity, network)) {
                                    network = null;
                                }
                                if (network != null) {
                                    break selectNetwork;
                                }
                            }
                            Network[] allNetworks = connectivity.getAllNetworks();
                            int length = allNetworks.length;
                            int index = 0;
                            while (true) {
                                if (index >= length) {
                                    network = null;
                                    break;
                                }
                                network = allNetworks[index];
                                if (UpdateUtilsKt.isUsableNetwork(connectivity, network)) {
                                    NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
                                    if (capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                                        break;
                                    }
                                }
                                index++;
                            }
                        }
                        URLConnection connection;
                        // With no chosen network, or if binding returns null, the connection falls
                        // back to default system routing.
                        if (network == null || (connection = network.openConnection(url)) == null) {
                            connection = url.openConnection();
                        }
                        HttpsURLConnection https = (HttpsURLConnection) connection;
                        try {
                            guard.checkTimeout();
                            https.setConnectTimeout(5000);
                            https.setReadTimeout(5000);
                            // Redirects are not followed, so any 3xx response ends in the
                            // "unexpected response" IOException below.
                            https.setInstanceFollowRedirects(false);
                            https.setUseCaches(false);
                            https.setRequestProperty("Accept", "application/json");
                            if (etag != null) {
                                https.setRequestProperty("If-None-Match", etag);
                            }
                            // This call sends the request and blocks for at most the connect and
                            // read timeouts.
                            int responseCode = https.getResponseCode();
                            guard.checkTimeout();
                            // On 304 the already parsed cached list is returned and the
                            // preferences are left unchanged.
                            if (responseCode == 304) {
                                if (cachedServers == null) {
                                    throw new IOException("저장된 서버 목록을 확인할 수 없습니다.");
                                }
                                return cachedServers;
                            }
                            if (responseCode == 429 || responseCode == 503) {
                                // For example, a Retry-After of "120" becomes 120000 ms, so
                                // notBefore is now plus two minutes. A header in date form
                                // contains non-digits, parses to 0, and stores nothing. An
                                // overflowing number is capped at 3600000 ms.
                                long retryAfter = ServerParser.parseRetryAfter(https.getHeaderField("Retry-After"));
                                guard.checkTimeout();
                                if (retryAfter > 0L) {
                                    prefs.edit().putLong("notBefore", System.currentTimeMillis() + retryAfter).apply();
                                }
                                throw new IOException("서버 목록 요청이 잠시 제한되었습니다. 잠시 후 다시 시도하세요.");
                            }
                            if (responseCode != 200) {
                                throw new IOException("서버 목록 응답을 확인할 수 없습니다.");
                            }
                            // An unknown length (-1) passes this check; the loop below still
                            // enforces the cap while reading.
                            if (https.getContentLengthLong() > 131072L) {
                                throw new IOException("서버 목록이 너무 큽니다.");
                            }
                            InputStream inputStream = https.getInputStream();
                            byte[] body;
                            try {
                                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                                byte[] chunk = new byte[4096];
                                while (true) {
                                    guard.checkTimeout();
                                    // The interrupt check stops the download promptly when the
                                    // running task is cancelled with interruption.
                                    if (Thread.currentThread().isInterrupted()) {
                                        throw new InterruptedIOException();
                                    }
                                    int read = inputStream.read(chunk);
                                    guard.checkTimeout();
                                    if (read < 0) {
                                        body = buffer.toByteArray();
                                        break;
                                    }
                                    // For example, with 130000 bytes buffered, a 4096-byte read
                                    // would make 134096, which exceeds 131072 and fails before
                                    // writing. The buffer therefore never exceeds the cap.
                                    if (buffer.size() + read > 131072) {
                                        throw new IOException("서버 목록이 너무 큽니다.");
                                    }
                                    buffer.write(chunk, 0, read);
                                }
                            } catch (Throwable error) {
                                // On failure the stream is closed before the error is rethrown;
                                // the success path closes it at the next step.
                                UpdateUtilsKt.closeFinally(inputStream, error);
                                throw error;
                            }
                            inputStream.close();
                            guard.checkTimeout();
                            CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder();
                            // REPORT makes malformed or unmappable UTF-8 throw an exception rather
                            // than being replaced silently.
                            CodingErrorAction action = CodingErrorAction.REPORT;
                            String text = decoder.onMalformedInput(action).onUnmappableCharacter(action)
                                    .decode(ByteBuffer.wrap(body)).toString();
                            // The body is parsed before anything is saved, so an invalid response
                            // never overwrites a good cache.
                            List servers = ServerParser.parseServerList(text);
                            String header = https.getHeaderField("ETag");
                            String newEtag = header != null && ServerParser.isPrintableAscii(header) ? header : null;
                            guard.checkTimeout();
                            // A successful fetch stores the new body and ETag and clears any
                            // back-off.
                            prefs.edit().putString("body", text).putString("etag", newEtag).remove("notBefore").apply();
                            return servers;
                        } finally {
                            // The connection is disconnected on every exit path, including the 304
                            // return and all thrown errors.
                            https.disconnect();
                        }
                    }
                default:
                    {
                        Set hostnames = (Set) argument;
                        VpnServer server = (VpnServer) value;
                        // Returns true only when the hostname is in the set and a latency has been
                        // measured.
                        return hostnames.contains(server.hostname) && server.latencyMs != null;
                    }
            }
        } catch (Throwable error) {
            // Rethrows the original throwable, checked or not, without wrapping it.
            throw sneakyThrow(error);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

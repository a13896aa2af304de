/*
 * Stand-in for the app's two outside servers, servers.example (the VPN server catalog) and
 * updates.example (the app's update feed), which can't be had here. One HTTPS server on
 * 127.0.0.1:443 serves both: the catalog from the JSON file it holds, with an ETag computed from
 * the file's bytes and 304 for a matching If-None-Match; the latest release's metadata, with its
 * SHA-256 and size computed from the update APK it holds; and that APK at the release's apk_url.
 * A hosts file points both names at this machine; the JVM trusts the server's certificate.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Security;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ExampleServers implements AutoCloseable {
    public final HttpsServer http;
    public final File catalog;
    public final File apk;
    private final String versionName;
    private final long versionCode;
    private final ExecutorService workers = Executors.newFixedThreadPool(4);

    /** Starts the server with the key in keyStore (PKCS12, password "changeit"). */
    public ExampleServers(File keyStore, File catalog, File apk, String versionName, long versionCode) throws Exception {
        this.catalog = catalog;
        this.apk = apk;
        this.versionName = versionName;
        this.versionCode = versionCode;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        // Under Robolectric, Conscrypt is the platform's TLS; a server in the same JVM must use it.
        SSLContext tls = Security.getProvider("Conscrypt") != null ? SSLContext.getInstance("TLS", "Conscrypt") : SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        http = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
        http.setHttpsConfigurator(new HttpsConfigurator(tls));
        http.setExecutor(workers);
        http.createContext("/api/v1/vpn/servers/", this::serveCatalog);
        http.createContext("/api/v1/apps/android/latest/", this::serveRelease);
        http.createContext("/apk/update.apk", exchange -> send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath())));
        http.start();
    }

    private void serveCatalog(HttpExchange exchange) throws IOException {
        byte[] body = Files.readAllBytes(catalog.toPath());
        String etag = "\"" + sha256(body) + "\"";
        exchange.getResponseHeaders().set("ETag", etag);
        // Only an exact copy of the current ETag gives 304. A list of tags, a weak W/ tag or *
        // gets the full body, though HTTP's If-None-Match rules match them.
        if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            exchange.sendResponseHeaders(304, -1);
            exchange.close();
            return;
        }
        send(exchange, 200, "application/json", body);
    }

    private void serveRelease(HttpExchange exchange) throws IOException {
        byte[] file = Files.readAllBytes(apk.toPath());
        String json = "{\"version\":1,\"available\":true,\"release\":{\"version_name\":\"" + versionName
                + "\",\"version_code\":" + versionCode + ",\"apk_url\":\"https://updates.example/apk/update.apk\",\"sha256\":\""
                + sha256(file) + "\",\"bytes\":" + file.length + "}}";
        send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static String sha256(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        http.stop(0);
        workers.shutdownNow();
    }
}

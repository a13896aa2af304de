/*
 * Tests the server list three ways: through the running app, through the catalog fetch alone, and
 * through the pure parsing helpers. App tests launch with an account and open the server page.
 * They check rows, summary, notes, toasts and stored preferences, and they close host.servers to
 * make fetches fail. Fetch tests run a ServerListFetcher over the app and the "serverCatalogHttp"
 * preferences via ServerParser.callWithTimeout. They swap the catalog handler through answer to
 * check status handling, conditional requests and the stored back-off. Rule tests cover
 * parseServerList, parseRetryAfter, IntProgression and the timeout.
 */
package kr.calterio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.nio.charset.CharacterCodingException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import unnamed.IntProgression;
import unnamed.IterableHolder;
import unnamed.ServerListFetcher;
import unnamed.ServerParser;
import unnamed.VpnServer;

public class ServerListTest extends AppTestBase {

    @Test
    public void catalogIsShownStoredAndSelected() {
        MainActivity activity = launchWithAccount();
        openServers(activity);
        // The catalog served by default has three rows, and opening the page has measured none of
        // them yet, so the response count in the summary is 0.
        assertEquals(3, activity.serverRows.getChildCount());
        assertEquals("전체 3개 · 응답 0개", activity.summary.getText().toString());
        // The fetched catalog text is persisted under "catalog", which a later launch can show
        // without the network.
        assertTrue(prefs().getString("catalog", "").contains("2.demo.example"));
        // Tapping a row returns to home and records that row's hostname as "selectedHost".
        host.tap("서울 2");
        assertEquals("home", activity.currentPage);
        assertEquals("2.demo.example · 연결 대기", activity.statusDetail.getText().toString());
        assertEquals("2.demo.example", prefs().getString("selectedHost", null));
        host.finish();
        // Closing the catalog server before relaunching shows that the three servers now come from
        // the stored catalog.
        host.servers.close();
        assertEquals(3, host.launch().servers.size());
    }

    @Test
    public void refreshWithinAMinuteShowsTheWait() {
        MainActivity activity = launchWithAccount();
        openServers(activity);
        // Opening the page already measured once, so a second tap falls inside the wait and a
        // toast with the remaining seconds appears instead.
        host.tap("다시 측정");
        assertTrue(ShadowToast.getTextOfLatestToast().matches("\\d+초 후 다시 시도할 수 있습니다."));
    }

    @Test
    public void failedFetchKeepsTheStoredList() {
        MainActivity activity = launchWithAccount();
        openServers(activity);
        host.servers.close();
        // Zeroing both stored times lifts the wait and the catalog age, so the tap really fetches
        // and then fails against the closed server.
        prefs().edit().putLong("refreshAt", 0).putLong("catalogAt", 0).commit();
        host.tap("다시 측정");
        // The refresh runs off the main thread; until keeps stepping the looper until the flag
        // clears.
        host.until(() -> !activity.refreshing);
        assertEquals(3, activity.serverRows.getChildCount());
        assertEquals("최신 목록 조회에 실패해 저장된 목록을 표시합니다.", activity.sourceNote.getText().toString());
    }

    @Test
    public void failedFetchWithNothingStoredAsksForTheNetwork() {
        // Closing before the first launch means no catalog was ever stored, so the note points at
        // the network instead.
        host.servers.close();
        MainActivity activity = launchWithAccount();
        openServers(activity);
        assertEquals("Wi-Fi 연결을 확인한 뒤 다시 시도해 주세요.", activity.sourceNote.getText().toString());
    }

    /**
     * If-None-Match values seen by answer's handler, in request order. A missing header is
     * recorded as the text "null" by String.valueOf.
     */
    private final List<String> etags = new ArrayList<>();

    // The catalog address answers with this status, Retry-After and body from now on; each request's If-None-Match is kept.
    private void answer(int status, String retryAfter, byte[] body) {
        // HttpServer refuses a second context on the same path, so removing it first lets answer
        // be called several times in one test.
        host.servers.http.removeContext("/api/v1/vpn/servers/");
        host.servers.http.createContext("/api/v1/vpn/servers/", (HttpExchange exchange) -> {
            etags.add(String.valueOf(exchange.getRequestHeaders().getFirst("If-None-Match")));
            if (retryAfter != null) exchange.getResponseHeaders().set("Retry-After", retryAfter);
            // A length of -1 tells HttpServer there is no body; otherwise the exact byte count is
            // sent as the content length.
            exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
    }

    /**
     * These are the preferences the fetcher keeps its HTTP state in; the tests read its
     * "notBefore" and "body" keys from here.
     */
    private SharedPreferences http() {
        return host.app.getSharedPreferences("serverCatalogHttp", 0);
    }

    /**
     * Runs one catalog fetch as the app does, outside any activity. It returns the parsed list or
     * throws the fetch's own exception.
     */
    private Object fetch() {
        IterableHolder source = new IterableHolder(0);
        source.first = host.app;
        source.second = http();
        ServerListFetcher fetcher = new ServerListFetcher(0);
        // The holder's first and second carry the context and the HTTP preferences into the
        // fetcher.
        fetcher.argument = source;
        return ServerParser.callWithTimeout(fetcher);
    }

    /**
     * Wraps rows in a version 1 envelope; for example, catalog(row(1, "A", "1.demo.example"))
     * gives {"version":1,"servers":[{"number":1,"name":"A","hostname":"1.demo.example"}]}.
     */
    private static String catalog(String... rows) {
        return "{\"version\":1,\"servers\":[" + String.join(",", rows) + "]}";
    }

    private static String row(int number, String name, String hostname) {
        return "{\"number\":" + number + ",\"name\":\"" + name + "\",\"hostname\":\"" + hostname + "\"}";
    }

    /**
     * fail() throws an AssertionError, which is not an Exception, so a fetch that succeeds is not
     * swallowed by the catch below.
     */
    private void fetchFails(String message) {
        try {
            fetch();
            fail();
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void notModifiedAnswerUsesTheStoredBody() {
        // The first fetch uses the normal handler. The entry recorded by the later 304 answer
        // starts with a quote, so the first response's entity tag was kept and sent back.
        List<?> first = (List<?>) fetch();
        answer(304, null, null);
        // A 304 with no body still returns a list equal to the first one, so the stored body is
        // parsed again.
        assertEquals(first, fetch());
        assertTrue(etags.get(0).startsWith("\""));
    }

    @Test
    public void tooManyRequestsBacksOffLocally() {
        answer(429, "120", null);
        fetchFails("서버 목록 요청이 잠시 제한되었습니다. 잠시 후 다시 시도하세요.");
        // notBefore holds an absolute time in milliseconds. With Retry-After 120 it lies up to
        // 120000 ms ahead, and the 10 s slack covers the time the test itself takes.
        long wait = http().getLong("notBefore", 0) - System.currentTimeMillis();
        assertTrue(wait > 110000 && wait <= 120000);
        fetchFails("서버 목록 요청이 잠시 제한되었습니다. 잠시 후 다시 시도하세요.");
        // Only one request reached the server, so the second refusal came from the local back-off,
        // not from another 429.
        assertEquals(1, etags.size());
    }

    @Test
    public void unavailableWithoutRetryAfterSetsNoBackOff() {
        answer(503, null, null);
        fetchFails("서버 목록 요청이 잠시 제한되었습니다. 잠시 후 다시 시도하세요.");
        // A 503 gets the same refusal message as a 429, but with no Retry-After nothing is stored
        // and notBefore stays 0.
        assertEquals(0, http().getLong("notBefore", 0));
    }

    @Test
    public void otherStatusOversizedBodyAndBadUtf8AreRefused() {
        answer(500, null, null);
        fetchFails("서버 목록 응답을 확인할 수 없습니다.");
        // A body of 131073 zero bytes, one past 128 KiB, is refused by size before it is parsed.
        answer(200, null, new byte[131073]);
        fetchFails("서버 목록이 너무 큽니다.");
        // 0xC3 opens a two-byte UTF-8 sequence that '}' can't continue, so strict decoding throws
        // CharacterCodingException.
        answer(200, null, new byte[] {'{', (byte) 0xC3, '}'});
        try {
            fetch();
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof CharacterCodingException);
        }
        // None of the refused answers left a body stored for later 304 replies.
        assertNull(http().getString("body", null));
    }

    /**
     * parseServerList reports every rule break as an IOException; a list returned instead ends the
     * test through fail.
     */
    private static void refused(String json) {
        try {
            ServerParser.parseServerList(json);
            fail(json);
        } catch (IOException expected) {
        }
    }

    @Test
    public void parseServerListRules() throws Exception {
        // Rows given as 2 then 1 come back with number 1 first, so the result is ordered by
        // number.
        List<?> servers = ServerParser.parseServerList(catalog(row(2, "B", "2.demo.example"), row(1, "A", "1.demo.example")));
        assertEquals(1, ((VpnServer) servers.get(0)).number);
        // Each refused case breaks one rule: version 2, a repeated number, a number given as a
        // string, a hostname not matching the row's number as the accepted rows do, a blank name,
        // or text after the JSON.
        refused("{\"version\":2,\"servers\":[]}");
        refused(catalog(row(1, "A", "1.demo.example"), row(1, "B", "1.demo.example")));
        refused(catalog("{\"number\":\"1\",\"name\":\"A\",\"hostname\":\"1.demo.example\"}"));
        refused(catalog(row(1, "A", "2.demo.example")));
        refused(catalog(row(1, " ", "1.demo.example")));
        refused(catalog(row(1, "A", "1.demo.example")) + "x");
        String[] many = new String[501];
        // These 501 rows are valid and distinct, so they are refused only for their count.
        for (int i = 0; i < many.length; i++) many[i] = row(i + 1, "S", (i + 1) + ".demo.example");
        refused(catalog(many));
    }

    @Test
    public void descendingProgressionIsNotEmpty() {
        // Stepping by -4 from 10 down to 1 gives 10, 6, 2, so the progression is not empty; rising
        // bounds with a negative step give none.
        IntProgression down = new IntProgression(10, 1, -4);
        assertFalse(down.isEmpty());
        assertNotEquals(IntProgression.EMPTY, down);
        assertTrue(new IntProgression(1, 10, -1).isEmpty());
    }

    @Test
    public void parseRetryAfterRules() {
        // Null yields 0 ms. Seconds are trimmed and converted, so 120 becomes 120000 ms. 99999 s
        // is capped at 3600000 ms (one hour), and a fraction is not accepted and yields 0.
        assertEquals(0, ServerParser.parseRetryAfter(null));
        assertEquals(120000, ServerParser.parseRetryAfter(" 120 "));
        assertEquals(3600000, ServerParser.parseRetryAfter("99999"));
        assertEquals(0, ServerParser.parseRetryAfter("1.5"));
    }

    @Test
    public void callWithTimeoutGivesUpAfterEightSeconds() {
        try {
            // The task sleeps 20 s, so the SocketTimeoutException must come from callWithTimeout
            // giving up first.
            ServerParser.callWithTimeout(guard -> {
                try {
                    Thread.sleep(20000);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag if the sleep is cut short, then lets the task
                    // end.
                    Thread.currentThread().interrupt();
                }
                return null;
            });
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof SocketTimeoutException);
        }
    }
}

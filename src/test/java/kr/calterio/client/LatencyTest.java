/*
 * Covers server latency: a refresh probes each of three servers and ends with every row showing
 * the unavailable text, fresh stored pings decide which server is selected at start, and the
 * static helpers build and check ICMP echo packets, parse ping output lines and stop reading a
 * ping process at a deadline.
 */
package kr.calterio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

import unnamed.UpdateUtilsKt;

public class LatencyTest extends AppTestBase {

    @Test
    public void refreshProbesEachServerAndEnds() {
        MainActivity activity = launchWithAccount();
        openServers(activity);
        // No probe is left pending and the refresh button is back on.
        assertTrue(activity.pendingProbes.isEmpty());
        assertTrue(activity.refreshButton.isEnabled());
        for (int i = 0; i < 3; i++) {
            LinearLayout row = (LinearLayout) activity.serverRows.getChildAt(i);
            assertEquals("측정 불가", ((TextView) row.getChildAt(2)).getText().toString());
        }
        assertEquals("unavailable", prefs().getString("pingOutcome:1.demo.example", null));
        // The stored outcome is unavailable and the stored engine number is 2.
        assertEquals(2, prefs().getInt("pingEngine:1.demo.example", 0));
    }

    @Test
    public void fastestFreshPingIsSelected() {
        long now = System.currentTimeMillis();
        // Host 1 has the lowest ping but is timed a minute ahead and host 3's is five minutes old;
        // host 2 is selected at 40 ms, so neither of those counts as fresh.
        prefs().edit()
                .putLong("ping:1.demo.example", 5).putLong("pingAt:1.demo.example", now + 60000)
                .putLong("ping:2.demo.example", 40).putLong("pingAt:2.demo.example", now - 1000)
                .putLong("ping:3.demo.example", 20).putLong("pingAt:3.demo.example", now - 300000).commit();
        MainActivity activity = launchWithAccount();
        host.until(() -> !activity.refreshing);
        assertEquals("2.demo.example", activity.selectedHost);
        openServers(activity);
        // An unavailable probe keeps the stored latency, so the third row still shows host 3's
        // older 20 ms with an earlier-value label.
        LinearLayout row = (LinearLayout) activity.serverRows.getChildAt(2);
        assertEquals("이전 20 ms", ((TextView) row.getChildAt(2)).getText().toString());
    }

    /**
     * Builds the matching reply: same bytes, type 0, checksum field zeroed and recomputed over all
     * 24 bytes, then written high byte first into bytes 2 and 3.
     */
    private static byte[] reply(byte[] request) {
        byte[] reply = request.clone();
        reply[0] = 0;
        reply[2] = 0;
        reply[3] = 0;
        // 24 is the 8-byte header plus the 16-byte payload.
        int checksum = UpdateUtilsKt.internetChecksum(24, reply);
        reply[2] = (byte) (checksum >>> 8);
        reply[3] = (byte) checksum;
        return reply;
    }

    @Test
    public void echoReplyMustMatchTheRequest() {
        byte[] payload = new byte[16];
        for (int i = 0; i < 16; i++) payload[i] = (byte) (i * 7);
        byte[] request = UpdateUtilsKt.buildEchoPacket(4660, payload);
        // Summing a packet that already holds a correct checksum gives 0.
        assertEquals(0, UpdateUtilsKt.internetChecksum(24, request));
        byte[] reply = reply(request);
        assertTrue(UpdateUtilsKt.isEchoReply(reply, 24, 0, 4660, payload));
        // A different identifier, a changed payload byte or a broken checksum must each be
        // rejected.
        assertFalse(UpdateUtilsKt.isEchoReply(reply, 24, 0, 4661, payload));
        byte[] otherPayload = payload.clone();
        otherPayload[3]++;
        assertFalse(UpdateUtilsKt.isEchoReply(reply, 24, 0, 4660, otherPayload));
        byte[] badChecksum = reply.clone();
        badChecksum[3]++;
        assertFalse(UpdateUtilsKt.isEchoReply(badChecksum, 24, 0, 4660, payload));
        // The request still has type 8, because reply() changed only its clone.
        assertEquals(8, request[0]);
    }

    @Test
    public void parsePingTimeRules() {
        // Times round up to whole milliseconds: 12.3 gives 13 and time<1 gives 1.
        assertEquals(Long.valueOf(13), UpdateUtilsKt.parsePingTime("64 bytes: icmp_seq=1 ttl=56 time=12.3 ms", 0));
        assertEquals(Long.valueOf(1), UpdateUtilsKt.parsePingTime("time<1 ms", 0));
        // A nonzero second argument gives null for the same text, and a line reporting a wrong
        // data byte is rejected too.
        assertNull(UpdateUtilsKt.parsePingTime("time=12.3 ms", 1));
        assertNull(UpdateUtilsKt.parsePingTime("wrong data byte #8 time=12.3 ms", 0));
    }

    @Test
    public void readPingOutputWaitsForTheProcessUntilTheDeadline() throws Exception {
        Process quick = new ProcessBuilder("sh", "-c", "echo 'time=7.2 ms'").start();
        assertEquals(Long.valueOf(8), UpdateUtilsKt.readPingOutput(quick, System.nanoTime() + 3_000_000_000L));
        Process slow = new ProcessBuilder("sleep", "5").start();
        // The sleeping process is abandoned after 0.3 s with null.
        assertNull(UpdateUtilsKt.readPingOutput(slow, System.nanoTime() + 300_000_000L));
        // sleep 5 would outlast the 2 s wait, so returning true shows the read ended the process.
        assertTrue(slow.waitFor(2, TimeUnit.SECONDS));
    }
}

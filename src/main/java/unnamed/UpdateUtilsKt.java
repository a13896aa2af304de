/*
 * Supports an in-app update and a latency probe. The update side locates the downloaded update
 * file and validates release metadata JSON. It then checks the downloaded package's size, SHA-256,
 * version and signers against the installed app, and records a passed check in SharedPreferences
 * so isVerified can skip rehashing while the file's size and modification time stay the same.
 * measurePing picks a non-VPN network, sends one ICMP echo through a datagram ping socket within a
 * 3.5 second budget, and may fall back to the system ping binary, whose output readPingOutput and
 * parsePingTime reduce to whole milliseconds. Caught failures are often wrapped as FailureResult
 * markers and mapped to fallback values, and checked exceptions are rethrown unchecked through
 * sneakyThrow.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Environment;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructTimeval;

import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.lang.invoke.VarHandle;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class UpdateUtilsKt {
    /**
     * Shared zero-length result that collectionToArray returns for empty collections, so callers
     * must not expect a fresh array.
     */
    public static final Object[] EMPTY_ARRAY = new Object[0];

    /**
     * Resolves updates/update.apk under the app's external Downloads files directory. When that
     * storage is unavailable, the IOException escapes unchecked through sneakyThrow, so callers
     * can see it despite the missing throws clause.
     */
    public static File getUpdateFile(Context context) {
        try {
            File root = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (root == null) {
                throw new IOException("Update storage unavailable");
            }
            return new File(root, "updates/update.apk");
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Null-safe equality: two nulls are equal, a null never equals a non-null, and otherwise the
     * first argument's equals decides.
     */
    public static boolean areEqual(Object first, Object second) {
        if (first == null) {
            return second == null;
        }
        return first.equals(second);
    }

    /**
     * Accepts radix 2 through 36 inclusive; verifyUpdate calls it with 16 before each
     * Integer.parseInt.
     */
    public static void checkRadix(int radix) {
        if (2 > radix || radix >= 37) {
            throw new IllegalArgumentException("radix " + radix + " was not in valid range " + new IntProgression(2, 36, 1));
        }
    }

    /**
     * Bounds are checked before ordering. fromIndex 5, toIndex 3, size 10 gives
     * IllegalArgumentException, while toIndex 11 on size 10 gives IndexOutOfBoundsException.
     */
    public static void checkRangeIndexes(int fromIndex, int toIndex, int size) {
        if (fromIndex < 0 || toIndex > size) {
            throw new IndexOutOfBoundsException("fromIndex: " + fromIndex + ", toIndex: " + toIndex + ", size: " + size);
        }
        if (fromIndex > toIndex) {
            throw new IllegalArgumentException("fromIndex: " + fromIndex + " > toIndex: " + toIndex);
        }
    }

    // Ones' complement sum over 16-bit words, as used by ICMP
    public static int internetChecksum(int length, byte[] data) {
        // Requires 0 <= length <= data.length, otherwise Preconditions.throwIllegalArgument is
        // reached. Bytes are paired big-endian, so a buffer whose checksum field is correctly
        // filled folds to zero, which is what isEchoReply tests.
        int pos = 0;
        if (length >= 0 && length <= data.length) {
            long sum = 0L;
            for (; pos + 1 < length; pos += 2) {
                sum += (long) readUnsignedShort(pos, data);
            }
            // An odd trailing byte is padded as the high byte of a final word, e.g. 0xAB adds
            // 0xAB00.
            if (pos < length) {
                sum += (long) ((data[pos] & 0xff) << 8);
            }
            // Folds carries back into the low 16 bits until none remain. For example, sum 0x2FFFD
            // becomes 0xFFFD + 2 = 0xFFFF, whose complement 0x0000 is returned.
            while (true) {
                long carry = sum >>> 16;
                if (carry == 0L) {
                    return (int) ~sum & 0xffff;
                }
                sum = (sum & 0xffffL) + carry;
            }
        }
        Preconditions.throwIllegalArgument("Failed requirement.");
        return 0;
    }

    /**
     * Closes a resource in try-with-resources style. With no pending cause, a close failure
     * propagates. With a cause, the close failure is attached to it as suppressed and not thrown,
     * so the original exception stays primary. A null closeable does nothing.
     */
    public static final void closeFinally(Closeable closeable, Throwable cause) {
        try {
            if (closeable != null) {
                if (cause == null) {
                    closeable.close();
                    return;
                }
                try {
                    closeable.close();
                    return;
                } catch (Throwable closeException) {
                    // A throwable cannot suppress itself, so the identical object is skipped.
                    if (cause != closeException) {
                        // When SdkLevelCompat reports a level below 19, addSuppressed is invoked
                        // reflectively through ThrowableMethods; if that method is null, nothing
                        // is attached.
                        Integer version = SdkLevelCompat.sdkLevel;
                        if (version != null && version.intValue() < 19) {
                            Method addSuppressed = ThrowableMethods.addSuppressedMethod;
                            if (addSuppressed != null) {
                                addSuppressed.invoke(cause, closeException);
                            }
                            return;
                        }
                        cause.addSuppressed(closeException);
                    }
                    return;
                }
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Wraps a caught throwable so that a try block can yield one Object holding either a value or
     * a failure; callers test with instanceof FailureResult and substitute a fallback. The fence
     * orders the field write before the object is returned.
     */
    public static final FailureResult createFailure(Throwable exception) {
        FailureResult failure = new FailureResult();
        failure.exception = exception;
        VarHandle.storeStoreFence();
        return failure;
    }

    /**
     * Null capabilities, e.g. for a network the system no longer knows, count as unusable.
     */
    public static final boolean isUsableNetwork(ConnectivityManager manager, Network network) {
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
        // A network counts as usable only with internet and not being a VPN.
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
    }

    /**
     * Reads an integral JSON value as long. A Double such as 12.5 or a numeric String is rejected
     * with IllegalArgumentException, and a missing key makes get throw JSONException, which
     * parseRelease converts.
     */
    public static long getReleaseLong(JSONObject json, String key) throws JSONException {
        Object value = json.get(key);
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw new IllegalArgumentException("Invalid release ".concat(key));
        }
        return ((Number) value).longValue();
    }

    /**
     * Stores the release hash together with the update file's current modification time using a
     * synchronous commit. A failed write throws, so a check is never reported as recorded when it
     * was not stored.
     */
    public static void markVerified(Context context, AppRelease release) {
        if (!context.getSharedPreferences("appUpdates", 0).edit().putString("verifiedSha", release.sha256)
                .putLong("verifiedModified", getUpdateFile(context).lastModified()).commit()) {
            throw new IllegalStateException("Check failed.");
        }
    }

    /**
     * Treats a prior verification as still valid only when all of these hold: the stored hash
     * equals the release's, the file exists with exactly release.bytes bytes, and its modification
     * time matches the one markVerified stored. Any exception, including unavailable storage from
     * getUpdateFile, yields false.
     */
    public static boolean isVerified(Context context, AppRelease release) {
        Object verified;
        try {
            SharedPreferences prefs = context.getSharedPreferences("appUpdates", 0);
            File updateFile = getUpdateFile(context);
            verified = areEqual(prefs.getString("verifiedSha", null), release.sha256) && updateFile.isFile()
                    && updateFile.length() == release.bytes
                    && prefs.getLong("verifiedModified", -1L) == updateFile.lastModified();
        } catch (Throwable e) {
            verified = createFailure(e);
        }
        Boolean fallback = Boolean.FALSE;
        return (Boolean) (verified instanceof FailureResult ? fallback : verified);
    }

    /**
     * Returns a PingMeasurement with outcome "measured" and a latency, or with a null latency and
     * another outcome. All work shares one deadline 3,500,000,000 ns (3.5 s) after entry, and the
     * thread's interrupt flag is checked at entry and while waiting for replies.
     */
    public static PingMeasurement measurePing(Context context, VpnServer server) {
        try {
            long deadline = System.nanoTime() + 3500000000L;
            // An already interrupted thread gets "unavailable" without touching the network.
            if (Thread.currentThread().isInterrupted()) {
                PingMeasurement result = new PingMeasurement();
                result.latencyMs = null;
                result.outcome = "unavailable";
                VarHandle.storeStoreFence();
                return result;
            }
            Object usableNetwork;
            // Prefers the active network if it has internet and is not a VPN. Otherwise it takes
            // the first network from getAllNetworks that passes those tests and is also validated.
            // Any exception here becomes a FailureResult and is treated like having no network.
            selection: {
                try {
                    ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
                    Network active = manager.getActiveNetwork();
                    usableNetwork = active;
                    if (usableNetwork != null) {
                        if (!isUsableNetwork(manager, active)) {
                            usableNetwork = null;
                        }
                        if (usableNetwork != null) {
                            break selection;
                        }
                    }
                    Network[] allNetworks = manager.getAllNetworks();
                    for (Network candidate : allNetworks) {
                        if (isUsableNetwork(manager, candidate)) {
                            NetworkCapabilities capabilities = manager.getNetworkCapabilities(candidate);
                            // When choosing among the other networks, a validated network is
                            // also required.
                            if (capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                                usableNetwork = candidate;
                                break selection;
                            }
                        }
                    }
                    usableNetwork = null;
                } catch (Throwable e) {
                    usableNetwork = createFailure(e);
                }
            }
            Network network = (Network) (usableNetwork instanceof FailureResult ? null : usableNetwork);
            if (network == null) {
                PingMeasurement result = new PingMeasurement();
                result.latencyMs = null;
                result.outcome = "unavailable";
                VarHandle.storeStoreFence();
                return result;
            }
            DnsLookup dns = DnsLookup.INSTANCE;
            String hostname = server.hostname;
            FileDescriptor socket = null;
            ConnectAttempt attempt;
            boolean echoAttempted = false;
            boolean awaitingReply = false;
            try {
                try {
                    probe: {
                        // Each deadline check before the send abandons the probe with no latency.
                        if (DnsLookup.remainingMillis(dns, deadline) == 0L) {
                            attempt = new ConnectAttempt(null, null, false, false, 15);
                            break probe;
                        }
                        // Opens an ICMP datagram (ping) socket and binds it to the chosen network,
                        // so the echo leaves over that network. Failures such as EACCES when
                        // creating it land in the catch below.
                        socket = Os.socket(OsConstants.AF_INET, OsConstants.SOCK_DGRAM | OsConstants.SOCK_CLOEXEC,
                                OsConstants.IPPROTO_ICMP);
                        network.bindSocket(socket);
                        // Resolution uses the same deadline, and a null address ends the probe.
                        Inet4Address address = dns.resolveIpv4(network, hostname, deadline);
                        if (address == null) {
                            attempt = new ConnectAttempt(null, null, false, false, 15);
                            break probe;
                        }
                        long sendRemaining = DnsLookup.remainingMillis(dns, deadline);
                        if (sendRemaining == 0L) {
                            attempt = new ConnectAttempt(null, null, false, false, 15);
                            break probe;
                        }
                        // The send timeout is capped at 200 ms, or less when less time remains.
                        Os.setsockoptTimeval(socket, OsConstants.SOL_SOCKET, OsConstants.SO_SNDTIMEO,
                                StructTimeval.fromMillis(Math.min(sendRemaining, 200L)));
                        Os.connect(socket, address, 0);
                        // A random sequence in 0..65535 and 16 random payload bytes let
                        // isEchoReply reject stale or unrelated replies.
                        SecureRandom random = DnsLookup.random;
                        int sequence = random.nextInt(65536);
                        byte[] payload = new byte[16];
                        random.nextBytes(payload);
                        byte[] packet = buildEchoPacket(sequence, payload);
                        if (DnsLookup.remainingMillis(dns, deadline) == 0L) {
                            attempt = new ConnectAttempt(null, null, false, false, 15);
                            break probe;
                        }
                        long startedAt = System.nanoTime();
                        echoAttempted = true;
                        // The packet is 24 bytes: an 8-byte ICMP header plus the 16-byte payload.
                        // A short write ends the probe after echoAttempted has already been set.
                        int written = Os.write(socket, packet, 0, 24);
                        if (written != 24) {
                            attempt = new ConnectAttempt(null, null, true, false, 11);
                            break probe;
                        }
                        // From here on, a timeout or failure is reported as "no_reply" unless the
                        // thread was interrupted.
                        awaitingReply = true;
                        // Ping sockets replace the ICMP identifier with the local port
                        SocketAddress localAddress = Os.getsockname(socket);
                        // This port is what isEchoReply compares against bytes 4-5 of each reply.
                        int port = ((InetSocketAddress) localAddress).getPort();
                        // 256 bytes is larger than the 24 a valid reply must have, so a longer
                        // datagram is read whole and then fails the exact-length test.
                        byte[] buffer = new byte[256];
                        while (true) {
                            if (DnsLookup.remainingMillis(dns, deadline) <= 0L) {
                                attempt = new ConnectAttempt(null,
                                        !Thread.currentThread().isInterrupted() ? "no_reply" : "unavailable", true,
                                        false, 9);
                                break;
                            }
                            long remaining = DnsLookup.remainingMillis(dns, deadline);
                            // Each receive waits at least 1 ms and at most 100 ms, so the deadline
                            // and interrupt flag are rechecked at least ten times a second; the
                            // floor of 1 avoids a zero timeout, which on sockets means waiting
                            // forever.
                            Os.setsockoptTimeval(socket, OsConstants.SOL_SOCKET, OsConstants.SO_RCVTIMEO,
                                    StructTimeval.fromMillis(Math.min(Math.max(remaining, 1L), 100L)));
                            InetSocketAddress sender = new InetSocketAddress(0);
                            int received;
                            try {
                                received = Os.recvfrom(socket, buffer, 0, 256, 0, sender);
                            } catch (ErrnoException e) {
                                int errno = e.errno;
                                // A receive timeout (EAGAIN) or an interrupted call (EINTR) loops
                                // back to the deadline check; any other errno goes to the catch
                                // below.
                                if (errno != OsConstants.EAGAIN && errno != OsConstants.EINTR) {
                                    throw e;
                                }
                                continue;
                            }
                            if (DnsLookup.remainingMillis(dns, deadline) == 0L) {
                                attempt = new ConnectAttempt(null,
                                        !Thread.currentThread().isInterrupted() ? "no_reply" : "unavailable", true,
                                        false, 9);
                                break;
                            }
                            // Only a reply from the resolved address whose content matches the
                            // sent echo ends the loop; anything else is ignored and waiting
                            // continues.
                            if (areEqual(sender.getAddress(), address)
                                    && isEchoReply(buffer, received, port, sequence, payload)) {
                                long elapsed = System.nanoTime() - startedAt;
                                // Rounds nanoseconds up to whole milliseconds with a floor of 1:
                                // 1,200,000 ns gives 2 ms and 300,000 ns gives 1 ms.
                                attempt = new ConnectAttempt(Math.max(1L, (elapsed + 999999L) / 1000000L), "measured",
                                        true, false, 8);
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    // The errno comes from the exception itself, or from its direct cause when the
                    // exception wraps an ErrnoException; otherwise it stays null.
                    ErrnoException errnoException = e instanceof ErrnoException ? (ErrnoException) e : null;
                    Integer errno;
                    if (errnoException != null) {
                        errno = errnoException.errno;
                    } else {
                        Throwable cause = e.getCause();
                        ErrnoException causeErrno = cause instanceof ErrnoException ? (ErrnoException) cause : null;
                        if (causeErrno == null) {
                            errno = null;
                        } else {
                            errno = causeErrno.errno;
                        }
                    }
                    // The value passed fourth is true only when no echo was written and the errno
                    // is one of these permission or protocol-support codes, that is, when the ping
                    // socket itself could not be used.
                    boolean notPermitted = errno != null && setOf(new Integer[]{Integer.valueOf(OsConstants.EACCES),
                            Integer.valueOf(OsConstants.EPERM), Integer.valueOf(OsConstants.EAFNOSUPPORT),
                            Integer.valueOf(OsConstants.EPROTONOSUPPORT),
                            Integer.valueOf(OsConstants.ENOPROTOOPT)}).contains(errno);
                    attempt = new ConnectAttempt(null,
                            awaitingReply && !Thread.currentThread().isInterrupted() ? "no_reply" : "unavailable",
                            echoAttempted, !echoAttempted && notPermitted, 1);
                }
            } finally {
                // The socket is closed on every path, and a close failure is swallowed so that it
                // cannot replace the result.
                if (socket != null) {
                    try {
                        Os.close(socket);
                    } catch (Throwable e) {
                        createFailure(e);
                    }
                }
            }
            Long latencyMs = attempt.latencyMs;
            if (latencyMs != null) {
                PingMeasurement result = new PingMeasurement();
                result.latencyMs = latencyMs;
                result.outcome = "measured";
                VarHandle.storeStoreFence();
                return result;
            }
            // The ping binary is tried only when the attempt is marked fallback-eligible, recorded
            // no sent echo, and time remains before the shared deadline.
            boolean fallbackEligible = attempt.fallbackEligible;
            String outcome = attempt.outcome;
            if (fallbackEligible && !attempt.echoAttempted && DnsLookup.remainingMillis(DnsLookup.INSTANCE, deadline) != 0L) {
                Object vpnActive;
                try {
                    // Scans every network for VPN transport. This is broader than isUsableNetwork,
                    // which only kept VPNs out of the socket's network choice.
                    ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
                    Network[] allNetworks = manager.getAllNetworks();
                    boolean found = false;
                    for (Network candidate : allNetworks) {
                        NetworkCapabilities capabilities = manager.getNetworkCapabilities(candidate);
                        if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                            found = true;
                            break;
                        }
                    }
                    vpnActive = found;
                } catch (Throwable e) {
                    vpnActive = createFailure(e);
                }
                Boolean assumeVpn = Boolean.TRUE;
                // If any network is a VPN, or the lookup fails, the fallback is
                // skipped, because an external ping may not use the VPN path.
                if (!(Boolean) (vpnActive instanceof FailureResult ? assumeVpn : vpnActive)) {
                    PingMeasurement result;
                    try {
                        // Sends one request (-c 1) with numeric output (-n) and wait limits -W 2
                        // and -w 3. Stderr is merged into stdout, so readPingOutput drains a
                        // single stream. LC_ALL=C keeps the "time=... ms" text that parsePingTime
                        // matches independent of locale.
                        ProcessBuilder builder = new ProcessBuilder("/system/bin/ping", "-n", "-c", "1", "-W", "2",
                                "-w", "3", server.hostname).redirectErrorStream(true);
                        Map<String, String> environment = builder.environment();
                        environment.put("LC_ALL", "C");
                        Process process = builder.start();
                        // readPingOutput enforces the original deadline, so the child process gets
                        // only what is left of the 3.5 s.
                        Long measured = readPingOutput(process, deadline);
                        String status = measured == null ? "unavailable" : "measured";
                        result = new PingMeasurement();
                        result.latencyMs = measured;
                        result.outcome = status;
                        VarHandle.storeStoreFence();
                    } catch (Exception e) {
                        result = new PingMeasurement();
                        result.latencyMs = null;
                        result.outcome = "unavailable";
                        VarHandle.storeStoreFence();
                    }
                    return result;
                }
                // With a VPN present or unknown, the socket attempt's outcome is returned with no
                // latency.
                PingMeasurement result = new PingMeasurement();
                result.latencyMs = null;
                result.outcome = outcome;
                VarHandle.storeStoreFence();
                return result;
            }
            PingMeasurement result = new PingMeasurement();
            result.latencyMs = null;
            result.outcome = outcome;
            VarHandle.storeStoreFence();
            return result;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Parses update metadata into an AppRelease, or returns null when the document says no release
     * is available. Limits of 16384 UTF-16 characters and 16384 UTF-8 bytes are checked before any
     * JSON parsing. For example, 6000 three-byte characters (18000 bytes) are refused even though
     * the string itself is short.
     */
    public static AppRelease parseRelease(String payload) {
        int length = payload.length();
        if (length <= 16384) {
            byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
            if (bytes.length <= 16384) {
                // Any NUL character rejects the text. JSONTokener.nextClean below returns '\0' at
                // end of input, and an embedded NUL would read the same as the end.
                if (payload.indexOf(0, 0) < 0) {
                    try {
                        JSONTokener tokener = new JSONTokener(payload);
                        Object nextValue = tokener.nextValue();
                        // The top level must be one object followed only by whitespace; an array,
                        // or an object followed by other text, is rejected.
                        if (!(nextValue instanceof JSONObject) || tokener.nextClean() != '\0') {
                            throw new IllegalArgumentException("Invalid release metadata");
                        }
                        // Only schema version 1 is accepted; a JSON 1 parses as Integer 1, which
                        // equals the boxed literal here.
                        if (!areEqual(((JSONObject) nextValue).get("version"), 1)) {
                            throw new IllegalArgumentException("Unsupported release metadata version");
                        }
                        Object available = ((JSONObject) nextValue).get("available");
                        if (!(available instanceof Boolean)) {
                            throw new IllegalArgumentException("Invalid release availability");
                        }
                        // available false means there is no update, returned as null rather than
                        // as an error.
                        if (!(Boolean) available) {
                            return null;
                        }
                        // A missing release object or field makes getJSONObject or get throw
                        // JSONException, which the catch turns into IllegalArgumentException;
                        // present fields of the wrong type throw IllegalArgumentException
                        // directly.
                        JSONObject json = ((JSONObject) nextValue).getJSONObject("release");
                        Object versionNameValue = json.get("version_name");
                        String versionName = versionNameValue instanceof String ? (String) versionNameValue : null;
                        if (versionName == null) {
                            throw new IllegalArgumentException("Invalid release version");
                        }
                        long versionCode = getReleaseLong(json, "version_code");
                        Object urlValue = json.get("apk_url");
                        String url = urlValue instanceof String ? (String) urlValue : null;
                        if (url == null) {
                            throw new IllegalArgumentException("Invalid release APK URL");
                        }
                        Object sha256Value = json.get("sha256");
                        String sha256 = sha256Value instanceof String ? (String) sha256Value : null;
                        if (sha256 == null) {
                            throw new IllegalArgumentException("Invalid release SHA-256");
                        }
                        long releaseBytes = getReleaseLong(json, "bytes");
                        return new AppRelease(versionName, versionCode, url, sha256, releaseBytes);
                    } catch (JSONException e) {
                        throw new IllegalArgumentException("Invalid release metadata", e);
                    }
                }
                Preconditions.throwIllegalArgument("Invalid release metadata");
                return null;
            }
        }
        Preconditions.throwIllegalArgument("Release metadata is too large");
        return null;
    }

    /**
     * Extracts a round-trip time from ping output. It returns null for a nonzero exit code, for
     * output containing either error text, or when no time is found. For example, "time=12.3 ms"
     * gives 13, "time<1 ms" gives 1, and "time=0.2 ms" gives 1 through the floor of 1.
     */
    public static Long parsePingTime(String output, int exitCode) {
        if (exitCode == 0 && !StringUtils.contains(output, "wrong data byte")
                && !StringUtils.contains(output, "time of day goes back")) {
            // Group 1 captures the comparison sign, = or <, and group 2 captures the number with
            // optional decimals.
            Pattern pattern = Pattern.compile("\\btime\\s*([=<])\\s*(\\d+(?:\\.\\d+)?)\\s*ms\\b");
            Matcher matcher = pattern.matcher(output);
            IterableHolder match;
            if (!matcher.find(0)) {
                match = null;
            } else {
                match = new IterableHolder(3);
                match.first = matcher;
                VarHandle.storeStoreFence();
            }
            // The MatcherGroupList is created lazily and cached in match.second, so both group
            // reads below share one instance.
            if (match != null) {
                if (match.second == null) {
                    MatcherGroupList values = new MatcherGroupList();
                    values.matcherHolder = match;
                    VarHandle.storeStoreFence();
                    match.second = values;
                }
                MatcherGroupList groupValues = (MatcherGroupList) match.second;
                String time = groupValues.get(2);
                Double parsed;
                try {
                    if (NumberParser.isNumeric(time)) {
                        parsed = Double.parseDouble(time);
                    } else {
                        parsed = null;
                    }
                } catch (NumberFormatException e) {
                    parsed = null;
                }
                if (parsed != null) {
                    double value = parsed;
                    // Rejects NaN, infinities, negatives and anything above 60000 ms.
                    if (Math.abs(value) <= Double.MAX_VALUE && !(value < 0.0) && !(value > 60000.0)) {
                        if (match.second == null) {
                            MatcherGroupList values = new MatcherGroupList();
                            values.matcherHolder = match;
                            VarHandle.storeStoreFence();
                            match.second = values;
                        }
                        MatcherGroupList comparison = (MatcherGroupList) match.second;
                        // "time<1 ms" means the reply took under a millisecond
                        return areEqual(comparison.get(1), "<") ? Long.valueOf(1L)
                                : Long.valueOf(Math.max(1L, (long) Math.ceil(value)));
                    }
                }
            }
        }
        return null;
    }

    /**
     * Restores the release saved under downloadRelease. Absent or unparseable data both give null,
     * so a corrupt stored value cannot throw to the caller.
     */
    public static AppRelease loadDownloadedRelease(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("appUpdates", 0);
        String releaseData = prefs.getString("downloadRelease", null);
        if (releaseData == null) {
            return null;
        }
        Object release;
        try {
            release = parseRelease(releaseData);
        } catch (Throwable e) {
            release = createFailure(e);
        }
        return (AppRelease) (release instanceof FailureResult ? null : release);
    }

    /**
     * Reads two bytes big-endian at pos and pos+1, e.g. 0x12, 0x34 gives 0x1234; the caller must
     * keep pos+1 inside data.
     */
    public static int readUnsignedShort(int pos, byte[] data) {
        int high = (data[pos] & 0xff) << 8;
        return data[pos + 1] & 0xff | high;
    }

    /**
     * Waits for the ping process and parses its output. It returns null on interruption, deadline
     * expiry, oversized output or any exception. Waiting happens before any reading, in slices of
     * at most 100,000,000 ns (100 ms), so the interrupt flag and the deadline are rechecked
     * between slices.
     */
    public static Long readPingOutput(Process process, long deadline) throws IOException {
        try {
            boolean quietCleanup = true;
            try {
                long remaining;
                do {
                    if (Thread.currentThread().isInterrupted()) {
                        return null;
                    }
                    remaining = deadline - System.nanoTime();
                    if (remaining <= 0L) {
                        return null;
                    }
                } while (!process.waitFor(Math.min(remaining, 100000000L), TimeUnit.NANOSECONDS));
                // A process that exits just as the deadline passes is still discarded.
                if (Thread.currentThread().isInterrupted() || System.nanoTime() >= deadline) {
                    return null;
                }
                InputStream input = process.getInputStream();
                String output = null;
                try {
                    byte[] buffer = new byte[4096];
                    int count = 0;
                    // After exit, only bytes already buffered are read. available() sizes each
                    // read, and the first zero availability or non-positive read ends the loop
                    // with the text collected so far.
                    while (!Thread.currentThread().isInterrupted() && System.nanoTime() < deadline) {
                        int available = input.available();
                        if (available != 0) {
                            // If the next chunk would overflow the 4096-byte buffer, reading stops
                            // with output left null, so the result is null rather than truncated
                            // text.
                            if (available > 4096 - count) {
                                break;
                            }
                            int read = input.read(buffer, count, available);
                            if (read > 0) {
                                count += read;
                                continue;
                            }
                        }
                        output = new String(buffer, 0, count, StandardCharsets.UTF_8);
                        break;
                    }
                } catch (Throwable e) {
                    // A read failure closes the stream with that failure as the cause, then
                    // rethrows it to the generic catch below, which returns null.
                    closeFinally(input, e);
                    throw e;
                }
                closeFinally(input, null);
                if (output == null) {
                    // Output too large or stopped by the deadline; cleanup errors propagate here
                    quietCleanup = false;
                    return null;
                }
                // exitValue can be read here because waitFor already returned true.
                return parsePingTime(output, process.exitValue());
            } catch (InterruptedException e) {
                // Restores the interrupt flag that the interrupted waitFor cleared, so callers can
                // still observe it.
                Thread.currentThread().interrupt();
                return null;
            } catch (Exception e) {
                return null;
            } finally {
                // The child is force-stopped and all three streams are closed on every return
                // path. On this branch each step is isolated, so one failing close does not skip
                // the rest.
                if (quietCleanup) {
                    try {
                        process.destroyForcibly();
                    } catch (Throwable e) {
                        createFailure(e);
                    }
                    try {
                        process.getInputStream().close();
                    } catch (Throwable e) {
                        createFailure(e);
                    }
                    try {
                        process.getErrorStream().close();
                    } catch (Throwable e) {
                        createFailure(e);
                    }
                    try {
                        process.getOutputStream().close();
                    } catch (Throwable e) {
                        createFailure(e);
                    }
                } else {
                    process.destroyForcibly();
                    process.getInputStream().close();
                    process.getErrorStream().close();
                    process.getOutputStream().close();
                }
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    // Builds an ICMP echo request: type 8, code 0, checksum, identifier 0, sequence, 16-byte payload
    public static byte[] buildEchoPacket(int icmpIdentifier, byte[] icmpPayload) {
        // Accepts only a value that fits in 16 bits and a payload of exactly 16 bytes.
        if (icmpIdentifier >= 0 && icmpIdentifier < 65536) {
            if (icmpPayload.length == 16) {
                byte[] packet = new byte[24];
                packet[0] = 8;
                packet[4] = 0;
                packet[5] = 0;
                packet[6] = (byte) (icmpIdentifier >>> 8);
                packet[7] = (byte) icmpIdentifier;
                System.arraycopy(icmpPayload, 0, packet, 8, icmpPayload.length);
                // The checksum is computed while bytes 2-3 are still zero, then stored there
                // big-endian, so the finished packet folds to zero as isEchoReply requires.
                int checksum = internetChecksum(24, packet);
                packet[2] = (byte) (checksum >>> 8);
                packet[3] = (byte) checksum;
                return packet;
            }
            Preconditions.throwIllegalArgument("Failed requirement.");
            return null;
        }
        Preconditions.throwIllegalArgument("Failed requirement.");
        return null;
    }

    /**
     * Builds a set that keeps first-seen order. No elements give EmptySet.INSTANCE, one gives an
     * immutable singleton, and more give a LinkedHashSet in which duplicates collapse. Capacity is
     * size+1 below 3 elements, otherwise size/0.75+1; for example, 5 elements give 7, so inserting
     * them does not trigger a rehash.
     */
    public static Set setOf(Object... elements) {
        int length = elements.length;
        if (length != 0) {
            int index = 0;
            if (length != 1) {
                int size;
                LinkedHashSet set = new LinkedHashSet<>((size = elements.length) >= 0
                        ? size < 3 ? size + 1
                        : size < 1073741824 ? (int) (size / 0.75F + 1.0F) : Integer.MAX_VALUE : size);
                int count = elements.length;
                for (; index < count; index++) {
                    set.add(elements[index]);
                }
                return set;
            }
            Set set = Collections.singleton(elements[0]);
            return set;
        }
        return EmptySet.INSTANCE;
    }

    /**
     * Throws an AppException naming the uninitialized property, with stack frames up to and
     * including the last one of this class removed, so the trace starts at the caller. For
     * example, frames [this class, Caller.run] keep only Caller.run; with no own frame, -1 becomes
     * 0 and the whole trace is kept.
     */
    public static void throwUninitializedProperty(String propertyName) {
        try {
            String message = "lateinit property " + propertyName + " has not been initialized";
            Throwable exception = new AppException(message);
            String name = UpdateUtilsKt.class.getName();
            StackTraceElement[] stackTrace = exception.getStackTrace();
            int length = stackTrace.length;
            int lastOwnFrame = -1;
            for (int index = 0; index < length; index++) {
                if (name.equals(stackTrace[index].getClassName())) {
                    lastOwnFrame = index;
                }
            }
            lastOwnFrame++;
            exception.setStackTrace(Arrays.copyOfRange(stackTrace, lastOwnFrame, length));
            throw exception;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Copies a collection into a new Object array while tolerating a size that changes during
     * iteration. It starts at size(), grows when more elements appear and trims when fewer do; an
     * empty result is the shared EMPTY_ARRAY.
     */
    public static final Object[] collectionToArray(Collection collection) {
        int size = collection.size();
        if (size != 0) {
            Iterator iterator = collection.iterator();
            if (iterator.hasNext()) {
                Object[] result = new Object[size];
                int index = 0;
                while (true) {
                    int next = index + 1;
                    result[index] = iterator.next();
                    if (next >= result.length) {
                        if (!iterator.hasNext()) {
                            return result;
                        }
                        // Growth is (next*3+1)/2, e.g. 4 becomes 6. If that overflows, the cap
                        // 2147483645 is used, and a count already at the cap throws
                        // OutOfMemoryError.
                        int grown = next * 3 + 1 >>> 1;
                        if (grown <= next) {
                            grown = 2147483645;
                            if (next >= 2147483645) {
                                throw new OutOfMemoryError();
                            }
                        }
                        result = Arrays.copyOf(result, grown);
                    } else if (!iterator.hasNext()) {
                        return Arrays.copyOf(result, next);
                    }
                    index = next;
                }
            }
        }
        return EMPTY_ARRAY;
    }

    /**
     * Fills the given array when it is large enough, writing a null just after the last element if
     * room remains; otherwise it allocates an array of the same component type and grows or trims
     * it as the elements require. An empty collection nulls slot 0 when the array has one.
     */
    public static final Object[] collectionToArrayInto(Collection collection, Object[] array) {
        int size = collection.size();
        int index = 0;
        if (size == 0) {
            if (array.length > 0) {
                array[0] = null;
                return array;
            }
        } else {
            Iterator iterator = collection.iterator();
            if (iterator.hasNext()) {
                Object[] result;
                if (size <= array.length) {
                    result = array;
                } else {
                    Object created = Array.newInstance(array.getClass().getComponentType(), size);
                    result = (Object[]) created;
                }
                while (true) {
                    int next = index + 1;
                    result[index] = iterator.next();
                    if (next >= result.length) {
                        if (!iterator.hasNext()) {
                            return result;
                        }
                        int grown = next * 3 + 1 >>> 1;
                        if (grown <= next) {
                            grown = 2147483645;
                            if (next >= 2147483645) {
                                throw new OutOfMemoryError();
                            }
                        }
                        result = Arrays.copyOf(result, grown);
                    } else if (!iterator.hasNext()) {
                        // When the caller's array was used, the trailing null marks where the
                        // elements end; for example, 3 elements in a 5-slot array leave slot 3
                        // null.
                        if (result == array) {
                            array[next] = null;
                            return array;
                        }
                        return Arrays.copyOf(result, next);
                    }
                    index = next;
                }
            }
            // Reached when size() was nonzero but the iterator yielded nothing.
            if (array.length > 0) {
                array[0] = null;
            }
        }
        return array;
    }

    /**
     * Accepts only an exact 24-byte echo reply with type 0 and code 0 whose checksum folds to
     * zero. Its bytes 4-5 must equal icmpIdentifier (the socket's port in measurePing), bytes 6-7
     * the sent sequence, and bytes 8-23 the sent payload.
     */
    public static boolean isEchoReply(byte[] reply, int readable, int icmpIdentifier, int icmpSequence, byte[] payload) {
        if (readable == 24 && readable <= reply.length && payload.length == 16 && icmpIdentifier >= 0
                && icmpIdentifier < 65536 && icmpSequence >= 0 && icmpSequence < 65536
                && reply[0] == 0 && reply[1] == 0 && internetChecksum(readable, reply) == 0
                && readUnsignedShort(4, reply) == icmpIdentifier && readUnsignedShort(6, reply) == icmpSequence) {
            int length = reply.length;
            if (24 > length) {
                throw new IndexOutOfBoundsException("toIndex (24) is greater than size (" + length + ").");
            }
            byte[] echoedPayload = Arrays.copyOfRange(reply, 8, 24);
            // MessageDigest.isEqual compares the echoed payload in time independent of where bytes
            // differ.
            if (MessageDigest.isEqual(echoedPayload, payload)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns normally only when the file matches the release and otherwise throws. Checks run
     * cheapest first: size, then a streamed SHA-256, then package name, version and signers read
     * from the archive.
     */
    public static final void verifyUpdate(Context context, File update, AppRelease release)
            throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException {
        long expectedBytes = release.bytes;
        if (update.isFile() && update.length() == expectedBytes) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            FileInputStream input = new FileInputStream(update);
            long actual;
            reading: {
                try {
                    byte[] buffer = new byte[65536];
                    actual = 0L;
                    // Reading stops with InterruptedIOException when the thread is interrupted. It
                    // fails early once more bytes than expected arrive, e.g. when the file grows
                    // after the length check.
                    while (!Thread.currentThread().isInterrupted()) {
                        int read = input.read(buffer);
                        if (read < 0) {
                            break reading;
                        }
                        actual += (long) read;
                        if (actual > expectedBytes) {
                            throw new IllegalArgumentException("Invalid update size");
                        }
                        digest.update(buffer, 0, read);
                    }
                    throw new InterruptedIOException();
                } catch (Throwable e) {
                    closeFinally(input, e);
                    throw e;
                }
            }
            // Closed here directly because above, only the failure path closed the stream.
            input.close();
            String sha256 = release.sha256;
            int length = sha256.length();
            // The expected hex digest is split into two-character chunks, the last one single if
            // the length is odd; "ab0f" gives ["ab", "0f"] and then bytes 0xAB, 0x0F. A non-hex
            // chunk makes parseInt throw NumberFormatException.
            int pairs = length / 2;
            int remainder = length % 2 == 0 ? 0 : 1;
            ArrayList<String> chunks = new ArrayList<>(pairs + remainder);
            int end;
            for (int start = 0; start >= 0 && start < length; start = end) {
                end = start + 2;
                CharSequence chunk = sha256.subSequence(start, end >= 0 && end <= length ? end : length);
                chunks.add(chunk.toString());
            }
            ArrayList<Byte> expectedList = new ArrayList<>(Lists.collectionSize(chunks));
            int chunkCount = chunks.size();
            int chunkIndex = 0;
            while (chunkIndex < chunkCount) {
                String chunk = chunks.get(chunkIndex);
                chunkIndex++;
                checkRadix(16);
                // The cast keeps the low 8 bits, so "ff" (255) becomes byte -1.
                expectedList.add(Byte.valueOf((byte) Integer.parseInt(chunk, 16)));
            }
            byte[] expected = new byte[expectedList.size()];
            int byteCount = expectedList.size();
            int listIndex = 0;
            int target = 0;
            while (listIndex < byteCount) {
                Byte value = expectedList.get(listIndex);
                listIndex++;
                expected[target] = value.byteValue();
                target++;
            }
            // Both the counted bytes and the digest must match. isEqual also fails on differing
            // lengths, e.g. a hash string that is not 64 hex digits.
            if (actual == expectedBytes && MessageDigest.isEqual(digest.digest(), expected)) {
                PackageManager manager = context.getPackageManager();
                PackageManager.PackageInfoFlags flags = PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES);
                PackageInfo installed = manager.getPackageInfo(context.getPackageName(), flags);
                // The archive's metadata is read with the same signing-certificate flags used for
                // the installed app, so both signer sets are comparable.
                PackageInfo packageInfo = manager.getPackageArchiveInfo(update.getAbsolutePath(), flags);
                if (packageInfo == null) {
                    throw new IOException("Invalid update package");
                }
                // The archive must carry this app's package name, exactly the release's version
                // code and name, and a version code strictly above the installed one, so a
                // reinstall or downgrade is refused.
                if (areEqual(packageInfo.packageName, context.getPackageName())
                        && packageInfo.getLongVersionCode() == release.versionCode
                        && areEqual(packageInfo.versionName, release.versionName)
                        && packageInfo.getLongVersionCode() > installed.getLongVersionCode()) {
                    Collection installedSigners = getSignerHashes(installed);
                    // Signer sets must be equal and non-empty, so an installed app with no
                    // readable signers refuses every update.
                    if (!installedSigners.isEmpty() && getSignerHashes(packageInfo).equals(installedSigners)) {
                        return;
                    }
                    Preconditions.throwIllegalArgument("Invalid update signer");
                    return;
                }
                Preconditions.throwIllegalArgument("Invalid update version");
                return;
            }
            Preconditions.throwIllegalArgument("Invalid update checksum");
            return;
        }
        Preconditions.throwIllegalArgument("Invalid update size");
    }

    /**
     * Maps each APK content signer certificate to its SHA-256 as 64 lowercase hex characters and
     * collects the results through CollectionsKt.toLinkedSet. Missing signing info gives
     * EmptySet.INSTANCE.
     */
    public static final Set getSignerHashes(PackageInfo packageInfo) throws IOException, NoSuchAlgorithmException {
        SigningInfo signingInfo = packageInfo.signingInfo;
        Signature[] signers;
        Set set;
        if (signingInfo != null && (signers = signingInfo.getApkContentsSigners()) != null) {
            ArrayList<String> hashes = new ArrayList<>(signers.length);
            for (Signature signature : signers) {
                byte[] hash = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
                StringBuilder builder = new StringBuilder();
                builder.append("");
                int count = 0;
                for (byte value : hash) {
                    if (++count > 1) {
                        builder.append("");
                    }
                    // %02x on a boxed byte formats its unsigned value, so -1 becomes ff.
                    builder.append(String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(value)}, 1)));
                }
                builder.append("");
                hashes.add(builder.toString());
            }
            set = CollectionsKt.toLinkedSet(hashes);
        } else {
            set = null;
        }
        return set == null ? EmptySet.INSTANCE : set;
    }

    /**
     * Rethrows any throwable without declaring it: the unchecked cast to T is erased, so checked
     * exceptions such as IOException pass through unwrapped. The RuntimeException return type lets
     * callers write throw sneakyThrow(e), which ends that path for definite-assignment and return
     * checks.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

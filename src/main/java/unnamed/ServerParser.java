package unnamed;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.invoke.VarHandle;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class ServerParser {
    public static final ServerParser INSTANCE = new ServerParser();
    public final int kind;

    public ServerParser() {
        kind = 1;
    }

    public static final boolean isPrintableAscii(String value) {
        if (value.length() > 0 && value.length() <= 256) {
            for (int index = 0; index < value.length(); index++) {
                char item = value.charAt(index);
                if (' ' > item || item >= '\u007f') {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public static List parseServerList(String json) throws IOException {
        try {
            JSONTokener parser = new JSONTokener(json);
            Object root = parser.nextValue();
            if (!(root instanceof JSONObject) || parser.nextClean() != '\u0000') {
                throw new IllegalArgumentException("잘못된 JSON 문서입니다.");
            }

            if (!UpdateUtilsKt.areEqual(((JSONObject) root).get("version"), 1)) {
                throw new IllegalArgumentException("지원하지 않는 서버 목록 형식입니다.");
            }

            JSONArray servers = ((JSONObject) root).getJSONArray("servers");
            int count = servers.length();
            if (count > 500) {
                throw new IllegalArgumentException("서버 목록이 너무 큽니다.");
            }

            Set<Integer> usedNumbers = new LinkedHashSet<>();
            ArrayList<VpnServer> result = new ArrayList<>(count);

            for (int index = 0; index < count; index++) {
                JSONObject item = servers.getJSONObject(index);
                Object numberValue = item.get("number");
                if (!(numberValue instanceof Integer) || !usedNumbers.add((Integer) numberValue)) {
                    throw new IllegalArgumentException("중복되거나 잘못된 서버 번호입니다.");
                }

                Object name = item.get("name");
                Object hostname = item.get("hostname");
                if (!(name instanceof String) || !(hostname instanceof String)) {
                    throw new IllegalArgumentException("서버 정보가 올바르지 않습니다.");
                }

                result.add(new VpnServer(((Number) numberValue).intValue(), (String) name, (String) hostname, null));
            }

            return CollectionsKt.sortedCopy(result, new ServerNumberComparator());
        } catch (Exception error) {
            throw new IOException("서버 목록 형식이 올바르지 않습니다.", error);
        }
    }

    // Parses a Retry-After header given in seconds; the result is in milliseconds, capped at one hour.
    public static long parseRetryAfter(String header) {
        long result = 0L;
        if (header != null) {
            String value = StringUtils.trim(header).toString();
            if (value != null && value.length() != 0) {
                int index = 0;
                for (int position = 0; position < value.length(); position++) {
                    char item = value.charAt(position);
                    if ('0' > item || item >= ':') {
                        return result;
                    }
                }
                UpdateUtilsKt.checkRadix(10);
                int length = value.length();
                Long seconds;
                parsed: {
                    invalid: {
                        if (length != 0) {
                            char first = value.charAt(0);
                            long limit = -9223372036854775807L;
                            boolean negative;
                            if (first < '0') {
                                negative = true;
                                if (length == 1) {
                                    break invalid;
                                }
                                if (first != '+') {
                                    if (first != '-') {
                                        break invalid;
                                    }
                                    limit = Long.MIN_VALUE;
                                    index = 1;
                                } else {
                                    negative = false;
                                    index = 1;
                                }
                            } else {
                                negative = false;
                            }
                            long multiplyLimit = -256204778801521550L;
                            while (true) {
                                if (index >= length) {
                                    if (!negative) {
                                        result = -result;
                                    }
                                    seconds = result;
                                    break parsed;
                                }
                                int digit = Character.digit((int) value.charAt(index), 10);
                                if (digit < 0) {
                                    break;
                                }
                                if (result < multiplyLimit) {
                                    if (multiplyLimit != -256204778801521550L) {
                                        break;
                                    }
                                    multiplyLimit = limit / 10L;
                                    if (result < multiplyLimit) {
                                        break;
                                    }
                                }
                                long shifted = result * 10L;
                                long digitValue = digit;
                                if (shifted < limit + digitValue) {
                                    break;
                                }
                                result = shifted - digitValue;
                                index++;
                            }
                        }
                    }
                    seconds = null;
                }
                result = Math.min(3600L, seconds != null ? seconds.longValue() : 3600L) * 1000L;
            }
        }
        return result;
    }

    public static Object callWithTimeout(Fetcher work) {
        try {
            ThreadPoolExecutor pool = CatalogFetchGuard.executor;
            CatalogFetchGuard guard = new CatalogFetchGuard();
            guard.startNanos = System.nanoTime();
            guard.timeoutNanos = TimeUnit.MILLISECONDS.toNanos(8000L);
            guard.cancelled = new AtomicBoolean();
            VarHandle.storeStoreFence();

            Future future;
            try {
                AbstractExecutorService executor = CatalogFetchGuard.executor;
                TimedCallable task = new TimedCallable();
                task.guard = guard;
                task.task = work;
                VarHandle.storeStoreFence();
                future = executor.submit(task);
            } catch (RejectedExecutionException error) {
                throw new IOException("이전 서버 목록 요청이 종료되는 중입니다. 잠시 후 다시 시도해 주세요.");
            }

            try {
                long elapsed = System.nanoTime() - guard.startNanos;
                Object value = null;
                long remaining = guard.timeoutNanos - elapsed;
                if (remaining <= 0L) {
                    throw new TimeoutException();
                }

                value = future.get(remaining, TimeUnit.NANOSECONDS);
                return value;
            } catch (TimeoutException error) {
                throw new SocketTimeoutException("서버 목록 요청 시간이 초과되었습니다. 다시 시도해 주세요.");
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("서버 목록 요청을 중단했습니다.");
            } catch (ExecutionException error) {
                Throwable cause = error.getCause();
                throw cause != null ? cause : error;
            } finally {
                guard.cancelled.set(true);
                future.cancel(true);
            }
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    public static boolean isSafeHeader(String header, String value, boolean blocked) {
        String name = StringUtils.trim(header).toString();
        if (!blocked && name.length() > 0 && name.length() <= 256) {
            for (int index = 0; index < name.length(); index++) {
                if (Character.isISOControl(name.charAt(index))) {
                    return false;
                }
            }
            if (value.length() > 0 && value.length() <= 256) {
                for (int valueIndex = 0; valueIndex < value.length(); valueIndex++) {
                    if (Character.isISOControl(value.charAt(valueIndex))) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public String toString() {
        switch (this.kind) {
            case 1:
                return "kotlin.Unit";
            default:
                return super.toString();
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

/*
 * Runs one network speed test at a time. start() cancels any previous Job, resets the shared State
 * and launches a daemon thread. That thread probes for Range support, starts one or six download
 * workers plus a TCP-connect latency thread, and samples a shared byte counter about every 500 ms
 * for a fixed window. The Job keeps its progress in volatile fields and copies them into the
 * singleton's State under mLock in publish(), which also builds the JSON and hands it to the
 * current Listener. A Job publishes only while it is still the current mJob, so a replaced or
 * stopped job goes silent.
 */
package com.belvaro.hd;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Measures download bandwidth and TCP connect latency by downloading the
 * Xuexi CDN APK over the current network.
 */
public final class NetSpeedTest {
    /**
     * Called outside mLock on whichever test thread published (the job thread or the latency
     * thread); exceptions it throws are swallowed.
     */
    public interface Listener {
        void onUpdate(JSONObject state);
    }

    /**
     * The measurement window is counted from startAt: the sampling loop stops here, elapsedMs is
     * capped at it, and it is reported as durationMs.
     */
    private static final long MEASURE_DURATION_MS = 8000L;

    /**
     * Only the default for endpoint(), which rereads the override property on every call.
     */
    private static final String APK_URL =
            "https://wirelesscdn-download.xuexi.cn/publish/xuexi_android/latest/"
                    + "xuexi_android_10002068.apk";
    // The system property "ld.speedtest.url" points the whole test elsewhere (download, latency
    // probe and server field).
    private static final int THREAD_COUNT = 6;
    /**
     * Bytes received before this point are left out of avgMbps, and chart samples are recorded
     * only after it.
     */
    private static final int WARMUP_MS = 1000;
    /**
     * Both timeouts apply to every HTTP connection; the connect timeout also bounds each latency
     * socket.
     */
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int READ_TIMEOUT_MS = 10000;

    /**
     * Eager singleton, so every caller shares one lock, one current job and one state.
     */
    private static final NetSpeedTest INSTANCE = new NetSpeedTest();

    /**
     * Guards mJob, mListener and mState; the public methods and Job.publish() all synchronize on
     * it.
     */
    private final Object mLock = new Object();
    private Listener mListener;
    private Job mJob;
    /**
     * Replaced on each start() so values from an earlier test never show in a new one;
     * Job.publish() overwrites its fields.
     */
    private State mState = new State();

    private NetSpeedTest() {
    }

    public static NetSpeedTest getInstance() {
        return INSTANCE;
    }

    /**
     * Cancels the old job outside the lock after clearing mJob, so its pending publish() calls
     * return early. It then installs the new job and a "preparing" State before the thread starts,
     * so an immediate getStateJson() already reports running=true.
     */
    public void start(Context context, Listener listener) {
        Job old;
        synchronized (mLock) {
            old = mJob;
            mJob = null;
            mListener = null;
        }
        if (old != null) {
            old.cancel();
        }

        Job job = new Job(listener);
        synchronized (mLock) {
            mJob = job;
            mListener = listener;
            mState = new State();
            mState.running = true;
            mState.phase = "preparing";
        }
        Thread t = new Thread(job, "ld-speed-test");
        t.setDaemon(true);
        // Set before start() so that cancel() can interrupt the thread as soon as it exists.
        job.thread = t;
        t.start();
    }

    /**
     * Detaches job and listener under the lock, so the job's later publish() calls are ignored.
     * That is why the state is marked finished here; an existing "error" phase is kept. Cancelling
     * happens outside the lock.
     */
    public void stop() {
        Job job;
        synchronized (mLock) {
            job = mJob;
            mJob = null;
            mListener = null;
            if (mState.running) {
                mState.running = false;
                if ("preparing".equals(mState.phase) || "running".equals(mState.phase)) {
                    mState.phase = "done";
                }
            }
        }
        if (job != null) {
            job.cancel();
        }
    }

    public String getStateJson() {
        synchronized (mLock) {
            return buildStateJson(mState).toString();
        }
    }

    /**
     * Uses decimal megabits per second: 1,000,000 bytes in 500 ms is 8 Mb / 0.5 s = 16.0. A zero
     * or negative byte count or time gives 0.0, so an empty interval never divides by zero.
     */
    public static double computeMbps(long bytes, long elapsedMs) {
        if (bytes <= 0L || elapsedMs <= 0L) {
            return 0.0;
        }
        return bytes * 8.0 / 1_000_000.0 / (elapsedMs / 1000.0);
    }

    /**
     * Negative entries count as missing; -1.0 means no valid value and matches the "not measured"
     * default. For {20, -1, 30} the result is 25.0.
     */
    public static double average(double[] latencies) {
        if (latencies == null || latencies.length == 0) {
            return -1.0;
        }
        double sum = 0.0;
        int count = 0;
        for (double value : latencies) {
            if (value >= 0.0) {
                sum += value;
                count++;
            }
        }
        return count == 0 ? -1.0 : sum / count;
    }

    /**
     * Mean absolute difference of consecutive values, skipping any pair with a negative entry:
     * {20, 30, 25} gives (10 + 5) / 2 = 7.5. Fewer than two values or no valid pair gives 0.0.
     */
    public static double jitter(double[] latencies) {
        if (latencies == null || latencies.length < 2) {
            return 0.0;
        }
        double sum = 0.0;
        int count = 0;
        for (int i = 1; i < latencies.length; i++) {
            if (latencies[i] < 0.0 || latencies[i - 1] < 0.0) {
                continue;
            }
            sum += Math.abs(latencies[i] - latencies[i - 1]);
            count++;
        }
        return count == 0 ? 0.0 : sum / count;
    }

    /**
     * Takes the number after the last slash, so "bytes 0-0/1048576" gives 1048576. Null, no slash,
     * nothing after the slash or a non-numeric total such as "*" give -1, which the caller reads
     * as no range support.
     */
    public static long parseContentRangeTotal(String contentRange) {
        if (contentRange == null) {
            return -1L;
        }
        int slash = contentRange.lastIndexOf('/');
        if (slash < 0 || slash + 1 >= contentRange.length()) {
            return -1L;
        }
        try {
            return Long.parseLong(contentRange.substring(slash + 1).trim());
        } catch (NumberFormatException ignored) {
            return -1L;
        }
    }

    /**
     * Used for log lines and for the user-visible error field: the message if non-empty, otherwise
     * the exception's simple class name, and a fixed text for null.
     */
    private static String message(Throwable t) {
        if (t == null) {
            return "未知错误";
        }
        String msg = t.getMessage();
        if (msg == null || msg.length() == 0) {
            return t.getClass().getSimpleName();
        }
        return msg;
    }

    /**
     * Builds a Dalvik-style agent from OS release and device model. A fixed string is used if
     * either value is missing, the model is empty, or reading Build throws.
     */
    public static String userAgent() {
        try {
            String release = Build.VERSION.RELEASE;
            String model = Build.MODEL;
            if (release != null && model != null && model.length() > 0) {
                return "Dalvik/2.1.0 (Linux; U; Android " + release + "; " + model + ")";
            }
        } catch (Throwable ignored) {
        }
        return "Dalvik/2.1.0 (Linux; U; Android 14)";
    }

    private static void closeQuietly(InputStream in) {
        if (in == null) {
            return;
        }
        try {
            in.close();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Download, range probe, latency probe and reported server host all follow this same value; a
     * malformed override throws MalformedURLException, which is an IOException.
     */
    private static URL endpoint() throws IOException {
        return new URL(System.getProperty("ld.speedtest.url", APK_URL));
    }

    /**
     * A fresh connection for each request, with caching off and identity encoding, so counted
     * bytes are raw body bytes rather than compressed ones.
     */
    private static HttpURLConnection openConnection() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) endpoint().openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        conn.setUseCaches(false);
        conn.setInstanceFollowRedirects(true);
        conn.setRequestProperty("User-Agent", userAgent());
        conn.setRequestProperty("Accept", "*/*");
        conn.setRequestProperty("Accept-Encoding", "identity");
        return conn;
    }

    /**
     * Callers hold mLock, since publish() rewrites the samples list. Any failure, such as an
     * invalid override URL in endpoint(), yields a minimal error object, so callers always get
     * JSON.
     */
    private static JSONObject buildStateJson(State s) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("running", s.running);
            obj.put("phase", s.phase == null ? "done" : s.phase);
            obj.put("mbps", round(s.mbps, 3));
            obj.put("avgMbps", round(s.avgMbps, 3));
            obj.put("bytes", s.bytes);
            obj.put("elapsedMs", s.elapsedMs);
            obj.put("durationMs", MEASURE_DURATION_MS);
            obj.put("threads", s.threads);
            obj.put("latencyMs", round(s.latencyMs, 2));
            obj.put("jitterMs", round(s.jitterMs, 2));
            // Taken from endpoint() rather than State, so it reflects the property's current
            // value.
            obj.put("server", endpoint().getHost());
            obj.put("rangeSupported", s.rangeSupported);
            obj.put("error", s.error == null ? "" : s.error);
            JSONArray samples = new JSONArray();
            // Each point is {elapsed ms, mbps}; the time is truncated to a long.
            for (double[] point : s.samples) {
                JSONObject item = new JSONObject();
                item.put("t", (long) point[0]);
                item.put("mbps", round(point[1], 3));
                samples.put(item);
            }
            obj.put("samples", samples);
            return obj;
        } catch (Throwable t) {
            Log.w("NetSpeedTest", "buildStateJson failed: " + message(t));
            JSONObject fallback = new JSONObject();
            try {
                fallback.put("running", false);
                fallback.put("phase", "error");
                fallback.put("error", "状态序列化失败");
            } catch (Throwable ignored) {
            }
            return fallback;
        }
    }

    /**
     * NaN and infinity become 0.0 because org.json rejects non-finite numbers. For round(12.34567,
     * 3): 12345.67 rounds to 12346, then / 1000 = 12.346.
     */
    private static double round(double value, int digits) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return 0.0;
        }
        double factor = Math.pow(10.0, digits);
        return Math.round(value * factor) / factor;
    }

    /**
     * Snapshot mutated only under mLock. Latency and jitter of -1 mean not measured yet, and
     * threads shows THREAD_COUNT until a job publishes.
     */
    public static final class State {
        boolean running;
        String phase = "done";
        double mbps;
        double avgMbps;
        long bytes;
        long elapsedMs;
        int threads = THREAD_COUNT;
        boolean rangeSupported;
        double latencyMs = -1.0;
        double jitterMs = -1.0;
        String error = "";
        final List<double[]> samples = new ArrayList<>();

        private State() {
        }
    }

    /**
     * One test run. Workers add to the AtomicLong, which the job thread's sampling loop reads.
     * cancelled marks an external stop, while aborted tells the download and latency loops to
     * quit; it is set by finish(), cancel() and by a failure.
     */
    public final class Job implements Runnable {
        final Listener listener;
        final AtomicLong bytes = new AtomicLong();
        final Object sampleLock = new Object();
        final List<double[]> samples = new ArrayList<>();
        /**
         * Every open connection is listed so abortConnections() can disconnect them and unblock
         * reads; iteration locks the list itself.
         */
        final List<HttpURLConnection> conns = Collections.synchronizedList(new ArrayList<HttpURLConnection>());
        final List<Thread> workers = new ArrayList<>();
        volatile boolean cancelled;
        volatile Thread thread;
        volatile String phase = "preparing";
        volatile boolean running = true;
        volatile boolean aborted;
        volatile double mbps;
        volatile double avgMbps;
        volatile long elapsedMs;
        /**
         * Stays 1 until the range probe decides how many workers to use.
         */
        volatile int threads = 1;
        volatile boolean rangeSupported;
        volatile double latencyMs = -1.0;
        volatile double jitterMs = -1.0;
        volatile String error = "";
        /**
         * These three are touched only by the job thread.
         */
        long startAt;
        long warmAt;
        long warmBytes;

        public Job(Listener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            try {
                if (cancelled) {
                    running = false;
                    return;
                }
                // Pushes the initial "preparing" snapshot to the listener.
                publish();

                // A positive total means the server honoured a one-byte range, which enables
                // parallel ranged downloads.
                final long total = probeRange();
                if (cancelled) {
                    running = false;
                    return;
                }
                rangeSupported = total > 0L;

                threads = rangeSupported ? THREAD_COUNT : 1;
                // Set after the probe so probe time is not counted; the latency thread then runs
                // alongside the downloads.
                startAt = SystemClock.elapsedRealtime();

                Thread latency = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        measureLatency();
                    }
                }, "ld-speed-latency");
                latency.setDaemon(true);
                latency.start();

                if (rangeSupported) {
                    // Splits 0..total-1 into six ranges, and the last absorbs the remainder. For
                    // total = 1000, chunk = 166: ranges 0-165, 166-331, …, 830-999.
                    long chunk = Math.max(1L, total / THREAD_COUNT);
                    for (int i = 0; i < THREAD_COUNT; i++) {
                        final long from = i * chunk;
                        final long to = i == THREAD_COUNT - 1 ? total - 1L : from + chunk - 1L;
                        if (from > to) {
                            break;
                        }
                        spawnWorker(from, to);
                    }
                } else {
                    // Without range support a single worker reads the whole body.
                    spawnWorker(-1L, -1L);
                }

                phase = "running";
                publish();
                // The loop blocks for the window. finish() then disconnects everything to unblock
                // reads, the workers get one second in total to exit, and the latency thread gets
                // up to 3 s.
                runSampleLoop();
                finish();
                joinWorkers();
                if (latency.isAlive()) {
                    try {
                        latency.join(3000L);
                    } catch (InterruptedException ignored) {
                        Thread.currentThread().interrupt();
                    }
                }
                // Error only if nothing was downloaded, some error was recorded and the test was
                // not cancelled; a failure of some workers alongside successful ones still ends
                // "done".
                if (bytes.get() <= 0L && error != null && error.length() > 0 && !cancelled) {
                    phase = "error";
                } else {
                    phase = "done";
                }
                running = false;
                publish();
            } catch (Throwable t) {
                // Any failure ends the test in the error phase and notifies the listener.
                Log.w("NetSpeedTest", "speed test failed: " + message(t));
                error = message(t);
                phase = "error";
                running = false;
                aborted = true;
                abortConnections();
                publish();
            }
        }

        /**
         * Added to the list under its lock before start(), so cancel() can interrupt it.
         */
        private void spawnWorker(final long from, final long to) {
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    download(from, to);
                }
            }, "ld-speed-worker");
            worker.setDaemon(true);
            synchronized (workers) {
                workers.add(worker);
            }
            worker.start();
        }

        /**
         * Counts bytes until end of stream or a stop flag and keeps none of the data. An error is
         * recorded only if no byte has arrived yet and the test was not stopped, so disconnects
         * caused by finish() or cancel() do not surface as errors.
         */
        private void download(long from, long to) {
            HttpURLConnection conn = null;
            InputStream in = null;
            try {
                conn = NetSpeedTest.openConnection();
                if (from >= 0L) {
                    conn.setRequestProperty("Range", "bytes=" + from + "-" + to);
                }
                // Registered before getResponseCode() so a concurrent abort can disconnect a
                // connection stuck connecting or awaiting the response.
                register(conn);
                int code = conn.getResponseCode();
                // A 200 on a ranged request reads the full body, which is still counted.
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                    throw new IOException("HTTP " + code);
                }
                in = new BufferedInputStream(conn.getInputStream(), 32 * 1024);
                byte[] buffer = new byte[32 * 1024];
                while (!cancelled && !aborted) {
                    int n = in.read(buffer);
                    if (n < 0) {
                        break;
                    }
                    bytes.addAndGet(n);
                }
            } catch (IOException e) {
                if (!cancelled && !aborted && bytes.get() == 0L) {
                    error = "下载失败：" + message(e);
                }
            } catch (Throwable t) {
                if (!cancelled && !aborted && bytes.get() == 0L) {
                    error = "下载异常：" + message(t);
                }
            } finally {
                closeQuietly(in);
                if (conn != null) {
                    conn.disconnect();
                    conns.remove(conn);
                }
            }
        }

        /**
         * Sends a one-byte range request. The total size comes back only on 206 with a parsable
         * Content-Range; anything else, including exceptions, gives -1 and a single-stream test.
         */
        private long probeRange() {
            HttpURLConnection conn = null;
            try {
                conn = NetSpeedTest.openConnection();
                conn.setRequestProperty("Range", "bytes=0-0");
                register(conn);
                if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                    return -1L;
                }
                return NetSpeedTest.parseContentRangeTotal(conn.getHeaderField("Content-Range"));
            } catch (Throwable ignored) {
                return -1L;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                    conns.remove(conn);
                }
            }
        }

        /**
         * Checking the flags after adding covers an abortConnections() that ran just before the
         * add; either the abort clears the connection or it is disconnected here.
         */
        private void register(HttpURLConnection conn) {
            conns.add(conn);
            if (cancelled || aborted) {
                try {
                    conn.disconnect();
                } catch (Throwable ignored) {
                }
            }
        }

        /**
         * Instantaneous mbps comes from the byte delta since the previous tick, and avgMbps from
         * the delta since the warm-up point. For example, 2,500,000 bytes over 2000 ms after
         * warm-up gives 10.0.
         */
        private void runSampleLoop() {
            long lastAt = startAt;
            long lastBytes = 0L;
            warmAt = 0L;
            warmBytes = 0L;
            while (!cancelled && !aborted) {
                long now = SystemClock.elapsedRealtime();
                long elapsed = now - startAt;
                if (elapsed >= MEASURE_DURATION_MS) {
                    break;
                }
                // The last sleep is shortened so the loop ends close to the window length.
                long sleep = Math.min(500L, MEASURE_DURATION_MS - elapsed);
                try {
                    Thread.sleep(sleep);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                    break;
                }
                now = SystemClock.elapsedRealtime();
                elapsed = now - startAt;
                long current = bytes.get();
                long dt = now - lastAt;
                if (dt > 0L) {
                    mbps = NetSpeedTest.computeMbps(current - lastBytes, dt);
                }
                lastAt = now;
                lastBytes = current;

                // The warm-up point is the first tick at or after WARMUP_MS; with 500 ms ticks
                // that is about 1000 ms.
                if (warmAt == 0L && elapsed >= WARMUP_MS) {
                    warmAt = now;
                    warmBytes = current;
                }
                if (warmAt != 0L) {
                    long measuredMs = now - warmAt;
                    if (measuredMs > 0L) {
                        avgMbps = NetSpeedTest.computeMbps(current - warmBytes, measuredMs);
                    }
                    synchronized (sampleLock) {
                        samples.add(new double[]{elapsed, mbps});
                    }
                }
                elapsedMs = elapsed;
                publish();
            }

            // Final average after the loop. If it stopped before warm-up, the warm point becomes
            // now, measuredMs is 0 and avgMbps keeps its last value.
            long now = SystemClock.elapsedRealtime();
            long current = bytes.get();
            if (warmAt == 0L) {
                warmAt = now;
                warmBytes = current;
            }
            long measuredMs = now - warmAt;
            if (measuredMs > 0L) {
                avgMbps = NetSpeedTest.computeMbps(current - warmBytes, measuredMs);
            }
            // Capped so a late wake-up never reports more than the window.
            elapsedMs = Math.min(MEASURE_DURATION_MS, now - startAt);
        }

        /**
         * Setting aborted stops the worker and latency loops; disconnecting unblocks reads already
         * in progress.
         */
        private void finish() {
            aborted = true;
            abortConnections();
        }

        /**
         * Clearing leaves the list empty; a worker's later remove() is then harmless.
         */
        private void abortConnections() {
            synchronized (conns) {
                for (HttpURLConnection conn : conns) {
                    try {
                        conn.disconnect();
                    } catch (Throwable ignored) {
                    }
                }
                conns.clear();
            }
        }

        /**
         * All workers share one 1-second deadline; daemon threads still alive afterwards are left
         * running.
         */
        private void joinWorkers() {
            List<Thread> copy;
            synchronized (workers) {
                copy = new ArrayList<>(workers);
            }
            long deadline = SystemClock.elapsedRealtime() + 1000L;
            for (Thread t : copy) {
                long wait = deadline - SystemClock.elapsedRealtime();
                if (wait <= 0L) {
                    break;
                }
                try {
                    t.join(wait);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }

        /**
         * Up to five TCP connects to the endpoint's host on its explicit port, or 443 when the URL
         * has none (getPort() returns -1). This times the handshake only and stops early once the
         * window ends.
         */
        private void measureLatency() {
            double[] rtts = new double[5];
            int count = 0;
            for (int i = 0; i < 5 && !cancelled && !aborted; i++) {
                Socket socket = new Socket();
                try {
                    URL url = endpoint();
                    InetSocketAddress address = new InetSocketAddress(url.getHost(), url.getPort() > 0 ? url.getPort() : 443);
                    long t0 = SystemClock.elapsedRealtime();
                    socket.connect(address, CONNECT_TIMEOUT_MS);
                    long rtt = SystemClock.elapsedRealtime() - t0;
                    if (rtt >= 0L) {
                        rtts[count++] = rtt;
                    }
                } catch (Throwable ignored) {
                } finally {
                    try {
                        socket.close();
                    } catch (Throwable ignored) {
                    }
                }
            }
            // Only successful connects are kept; with none, latency is -1 and jitter 0.
            double[] valid = new double[count];
            System.arraycopy(rtts, 0, valid, 0, count);
            latencyMs = NetSpeedTest.average(valid);
            jitterMs = NetSpeedTest.jitter(valid);
            publish();
        }

        /**
         * The flags are set first so loops and register() see them before connections drop.
         * Interrupting wakes the job thread from its sleep or joins. No publish happens here;
         * stop() updates the state itself.
         */
        public void cancel() {
            cancelled = true;
            running = false;
            aborted = true;
            abortConnections();
            Thread t = thread;
            if (t != null) {
                t.interrupt();
            }
            synchronized (workers) {
                for (Thread worker : workers) {
                    worker.interrupt();
                }
            }
        }

        /**
         * Copies the job's fields into the shared State only while this job is still current, and
         * builds the JSON under the lock. The listener runs after the lock is released, and its
         * exceptions are ignored.
         */
        private void publish() {
            Listener cb;
            JSONObject json;
            synchronized (mLock) {
                if (mJob != this) {
                    return;
                }
                State s = mState;
                s.running = running;
                s.phase = phase;
                s.mbps = mbps;
                s.avgMbps = avgMbps;
                s.bytes = bytes.get();
                s.elapsedMs = elapsedMs;
                s.threads = threads;
                s.rangeSupported = rangeSupported;
                s.latencyMs = latencyMs;
                s.jitterMs = jitterMs;
                s.error = error == null ? "" : error;
                // sampleLock nests inside mLock here; the whole sample list is replaced on each
                // publish.
                synchronized (sampleLock) {
                    s.samples.clear();
                    s.samples.addAll(samples);
                }
                cb = mListener;
                json = buildStateJson(s);
            }
            if (cb != null) {
                try {
                    cb.onUpdate(json);
                } catch (Throwable ignored) {
                }
            }
        }
    }
}

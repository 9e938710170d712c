/*
 * Drives the singleton speed test against a local file server and reads its progress from the JSON
 * state it publishes. Robolectric's clock stands still unless advanced. Tests therefore either
 * wait for the download to start and then jump the clock nine seconds to close the eight-second
 * window, or advance it by real elapsed time in a loop. A system property gives the download URL.
 * tearDown stops the shared instance and clears that property, so no run leaks into the next test.
 */
package com.belvaro.hd

import androidx.test.core.app.ApplicationProvider
import hoststubs.LoopbackFileServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class NetSpeedTestTest {
    private val test = NetSpeedTest.getInstance()
    /**
     * Synchronized because the phase callback may be called off the JUnit thread.
     */
    private val phases = Collections.synchronizedList(mutableListOf<String>())

    @After
    fun tearDown() {
        test.stop()
        System.clearProperty("ld.speedtest.url")
    }

    private fun state() = JSONObject(test.getStateJson())

    private fun waitFor(what: String, condition: (JSONObject) -> Boolean): JSONObject {
        // Polls every 20 ms against the real clock for up to 20 s, then fails with the last state.
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            val s = state()
            if (condition(s)) return s
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what: ${test.getStateJson()}")
    }

    /** Runs a test against [url] through its whole 8 s window (the host's clock moves only when told). */
    private fun runToEnd(url: String, size: Int = 0): JSONObject {
        System.setProperty("ld.speedtest.url", url)
        test.start(ApplicationProvider.getApplicationContext()) { phases += it.getString("phase") }
        // With size 0 it only waits for the running phase. Otherwise it also waits until that many
        // bytes have arrived, so the clock jump cannot cut the download short.
        waitFor("the download") { it.getString("phase") == "running" && (size == 0 || it.getLong("bytes") >= size) }
        ShadowSystemClock.advanceBy(Duration.ofSeconds(9))
        return waitFor("the end") { !it.getBoolean("running") }
    }

    @Test
    fun rangedDownloadUsesSixThreadsAndEndsDone() {
        LoopbackFileServer(600_000).use { server ->
            val s = runToEnd(server.url(), 600_000)
            assertEquals("done", s.getString("phase"))
            // A server that honours ranges gets six parallel ranges, and the byte count equals the
            // file size exactly.
            assertEquals(6, s.getInt("threads"))
            assertTrue(s.getBoolean("rangeSupported"))
            assertEquals(600_000L, s.getLong("bytes"))
            // distinct is used because the callback may report one phase more than once.
            assertEquals(listOf("preparing", "running", "done"), phases.distinct())
        }
    }

    @Test
    fun serverIgnoringRangeGetsOneThread() {
        LoopbackFileServer(100_000).use { server ->
            server.ignoreRange = true
            val s = runToEnd(server.url(), 100_000)
            assertEquals("done", s.getString("phase"))
            assertEquals(1, s.getInt("threads"))
            assertTrue(s.getLong("bytes") > 0)
        }
    }

    @Test
    fun latencyProbeReachesTheServerAndSpeedShowsWhileTheClockMoves() {
        LoopbackFileServer(10_000_000, 1_000_000).use { server ->
            System.setProperty("ld.speedtest.url", server.url())
            test.start(ApplicationProvider.getApplicationContext()) { }
            var last = System.nanoTime()
            while (state().getBoolean("running")) { // the host's clock follows real time
                Thread.sleep(20)
                val now = System.nanoTime()
                // Advances the shadow clock by the real time just slept, so latency and speed are
                // measured over time that matches the actual transfer.
                ShadowSystemClock.advanceBy(Duration.ofNanos(now - last))
                last = now
            }
            val s = state()
            // The server field holds the URL's host, here the loopback address.
            assertEquals("127.0.0.1", s.getString("server"))
            assertTrue(s.toString(), s.getDouble("latencyMs") >= 0)
            assertTrue(s.toString(), s.getDouble("avgMbps") > 0)
        }
    }

    @Test
    fun stopEndsARunningTest() {
        LoopbackFileServer(100_000).use { server ->
            System.setProperty("ld.speedtest.url", server.url())
            test.start(ApplicationProvider.getApplicationContext()) { }
            waitFor("running") { it.getString("phase") == "running" }
            // stop takes effect at once: the very next state read already shows done and not
            // running.
            test.stop()
            val s = state()
            assertEquals(false, s.getBoolean("running"))
            assertEquals("done", s.getString("phase"))
        }
    }

    @Test
    fun unreachableUrlEndsInError() {
        // Port 1 on loopback has no listener, so the connection fails and the run ends in the
        // error phase with the download error message.
        val s = runToEnd("http://127.0.0.1:1/file.apk")
        assertEquals("error", s.getString("phase"))
        assertTrue(s.getString("error"), s.getString("error").startsWith("下载失败"))
    }

    @Test
    fun measuringHelpersHandleEdgeCases() {
        // 1,000,000 bytes are 8,000,000 bits, and over 2000 ms that is 4 Mbps. Zero milliseconds
        // gives 0 instead of a division result.
        assertEquals(4.0, NetSpeedTest.computeMbps(1_000_000, 2000), 1e-9)
        assertEquals(0.0, NetSpeedTest.computeMbps(100, 0), 0.0)
        // Negative samples are skipped: 10 and 20 average to 15, and with none left the result is
        // -1.
        assertEquals(-1.0, NetSpeedTest.average(doubleArrayOf(-1.0, -2.0)), 0.0)
        assertEquals(15.0, NetSpeedTest.average(doubleArrayOf(10.0, -1.0, 20.0)), 0.0)
        // Jitter averages the gaps between neighbouring samples: |30-20| and |25-30| give 7.5. A
        // negative sample breaks both of its pairs, leaving 0.
        assertEquals(7.5, NetSpeedTest.jitter(doubleArrayOf(20.0, 30.0, 25.0)), 0.0)
        assertEquals(0.0, NetSpeedTest.jitter(doubleArrayOf(20.0, -1.0, 25.0)), 0.0)
        // Reads the total after the slash in a Content-Range value; an unknown (*), empty or null
        // total gives -1.
        assertEquals(1234L, NetSpeedTest.parseContentRangeTotal("bytes 0-0/1234"))
        assertEquals(-1L, NetSpeedTest.parseContentRangeTotal("bytes 0-0/*"))
        assertEquals(-1L, NetSpeedTest.parseContentRangeTotal("bytes 0-0/"))
        assertEquals(-1L, NetSpeedTest.parseContentRangeTotal(null))
    }
}

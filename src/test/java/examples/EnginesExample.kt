/*
 * Runs the three engines once, in sequence, and prints their JSON. First comes the network check
 * against a local DoH server, then the rule status and a scan of the test app's own package, and
 * last a speed test against a local file server.
 */
package examples

import androidx.test.core.app.ApplicationProvider
import com.belvaro.hd.LdYaraEngine
import com.belvaro.hd.NetEnvChecker
import com.belvaro.hd.NetSpeedTest
import hoststubs.LoopbackDohServer
import hoststubs.LoopbackFileServer
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** README example: the three engines under Robolectric, their JSON printed. Run: mvn test -Dtest=EnginesExample */
@RunWith(RobolectricTestRunner::class)
class EnginesExample {
    @Test
    fun run() {
        val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
        LoopbackDohServer(mapOf("www.google.com" to listOf("203.0.113.7"), "www.wikipedia.org" to listOf("203.0.113.8"))).use { doh ->
            System.setProperty("ld.doh.url", doh.url())
            println(NetEnvChecker.check(ctx))
        }
        println(LdYaraEngine.getRulesStatus(ctx))
        // The scan target is this test app's package, so nothing has to be installed first.
        println(LdYaraEngine.scanApp(ctx, ctx.packageName))
        LoopbackFileServer(20_000_000, 2_000_000).use { cdn -> // a 16 Mbps link
            System.setProperty("ld.speedtest.url", cdn.url())
            NetSpeedTest.getInstance().start(ctx) { }
            // the host's clock moves only when told: it follows real time until the test ends
            var last = System.nanoTime()
            // Sleeping 2 ms and advancing the shadow clock by the real time that passed lets the
            // speed test's timed window run out at its real pace.
            while (JSONObject(NetSpeedTest.getInstance().getStateJson()).getBoolean("running")) {
                Thread.sleep(2)
                val now = System.nanoTime()
                ShadowSystemClock.advanceBy(Duration.ofNanos(now - last))
                last = now
            }
            println(NetSpeedTest.getInstance().getStateJson())
        }
    }
}

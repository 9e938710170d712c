package examples

import androidx.test.core.app.ApplicationProvider
import com.belvaro.hd.LdYaraEngine
import com.belvaro.hd.NetEnvChecker
import com.belvaro.hd.NetSpeedTest
import hoststubs.LoopbackDohServer
import hoststubs.LoopbackFileServer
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
        LoopbackDohServer(mapOf("www.google.com" to listOf("203.0.113.7"))).use { doh ->
            System.setProperty("ld.doh.url", doh.url())
            println(NetEnvChecker.check(ctx))
        }
        println(LdYaraEngine.getRulesStatus(ctx))
        println(LdYaraEngine.scanApp(ctx, ctx.packageName))
        LoopbackFileServer(4_000_000).use { cdn ->
            System.setProperty("ld.speedtest.url", cdn.url())
            NetSpeedTest.getInstance().start(ctx) { }
            Thread.sleep(1000)
            ShadowSystemClock.advanceBy(Duration.ofSeconds(9)) // the host's clock moves only when told
            Thread.sleep(1000)
            println(NetSpeedTest.getInstance().getStateJson())
        }
    }
}

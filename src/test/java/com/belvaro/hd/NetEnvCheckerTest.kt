/*
 * Runs the network-environment check under Robolectric against a local DoH server. It checks that
 * the eight items come in a fixed order, and that the overall score and level agree with the
 * scoring helpers applied to the item levels. The system property ld.doh.url points the checker at
 * that server; it is cleared, and the server closed, even when the check throws. A second test
 * pins down the score clamping and the level thresholds.
 */
package com.belvaro.hd

import androidx.test.core.app.ApplicationProvider
import hoststubs.LoopbackDohServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetEnvCheckerTest {
    @Test
    fun checkListsEightItemsWithAgreeingScoreAndComparesDnsWithDoh() {
        val doh = LoopbackDohServer(mapOf("www.google.com" to listOf("203.0.113.7"), "www.wikipedia.org" to listOf("203.0.113.8")))
        System.setProperty("ld.doh.url", doh.url())
        val out = try {
            JSONObject(NetEnvChecker.check(ApplicationProvider.getApplicationContext()))
        } finally {
            System.clearProperty("ld.doh.url")
            doh.close()
        }
        val items = out.getJSONArray("items")
        val ids = (0 until items.length()).map { items.getJSONObject(it).getString("id") }
        assertEquals(listOf("vpn", "proxy", "user_ca", "captive_portal", "dns_pollution", "tls_interception", "wifi_encryption", "cleartext"), ids)
        val levels = (0 until items.length()).map { items.getJSONObject(it).getString("level") }
        // Recomputes the score from the counted risk, warn and unknown levels, so check must score
        // exactly as computeScore does.
        val score = NetEnvChecker.computeScore(levels.count { it == "risk" }, levels.count { it == "warn" }, levels.count { it == "unknown" })
        assertEquals(score, out.getInt("score"))
        assertEquals(NetEnvChecker.levelForScore(score), out.getString("level"))
        assertTrue(out.getString("summary").contains("$score"))
        // The addresses the stand-in gives never equal the system's answer (or the system has none): a DNS warning naming them.
        val dns = items.getJSONObject(4)
        assertEquals("warn", dns.getString("level"))
        assertTrue(dns.getString("detail"), dns.getString("detail").contains("DoH=203.0.113.7"))
    }

    @Test
    fun scoreIsClampedAndLevelBoundsAreInclusive() {
        // No findings score 100, two warnings 70 (15 each), and three risks bottom out at 0.
        assertEquals(100, NetEnvChecker.computeScore(0, 0, 0))
        assertEquals(0, NetEnvChecker.computeScore(3, 0, 0))
        assertEquals(70, NetEnvChecker.computeScore(0, 2, 0))
        // Level bounds are inclusive: 90 and up is safe, 70 to 89 is caution, and below 70 is
        // risk.
        assertEquals("safe", NetEnvChecker.levelForScore(90))
        assertEquals("caution", NetEnvChecker.levelForScore(89))
        assertEquals("caution", NetEnvChecker.levelForScore(70))
        assertEquals("risk", NetEnvChecker.levelForScore(69))
    }
}

/*
 * Tests StellarService through its AIDL interface. Calls pass through a local Binder's onTransact
 * into service.transact, so arguments and results are parcelled as in a call from another process.
 * asCaller sets Robolectric's calling uid and pid for one call and resets them after, which is how
 * the service tells clients apart. The permission test follows each request into the
 * PermissionConfirmationActivity the service starts and clicks its buttons with the Compose rule.
 * Later tests build a second service on the same TemporaryFolder to show flags and switches
 * persist, and also cover version info, log filtering, PermissionChecker's rules and
 * PendingPermissionConfirmations' matching and expiry.
 */
package roro.stellar.server

import android.app.Application
import android.os.Process
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder
import roro.stellar.Stellar
import roro.stellar.StellarApiConstants
import roro.stellar.manager.ui.features.permission.PermissionConfirmationActivity
import roro.stellar.server.service.info.VersionProvider
import roro.stellar.server.service.permission.PendingPermissionConfirmations
import roro.stellar.server.service.permission.PermissionChecker
import roro.stellar.server.util.Logger

@RunWith(RobolectricTestRunner::class)
class StellarServiceTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Each test gets a fresh data directory, so saved config never carries over between tests.
     */
    @get:Rule val dir = TemporaryFolder()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * lazy delays reading dir.root until the test body runs, after the TemporaryFolder rule has
     * created the folder; a plain initializer would run at construction, before that.
     */
    private val service by lazy { StellarService(app, dir.root) }
    /** Calls cross the binder as they would from another process. */
    private val binder by lazy {
        IStellarService.Stub.asInterface(object : android.os.Binder() {
            // This anonymous Binder has no local interface attached, so asInterface returns a
            // proxy and every call is parcelled into onTransact.
            override fun onTransact(code: Int, data: android.os.Parcel, reply: android.os.Parcel?, flags: Int) = service.transact(code, data, reply, flags)
        })
    }

    @After
    fun tearDown() = Stellar.onBinderReceived(null)

    private fun <T> asCaller(uid: Int, pid: Int, call: () -> T): T {
        ShadowBinder.setCallingUid(uid)
        ShadowBinder.setCallingPid(pid)
        // The finally block resets the identity even if the call throws, so a failing call leaves
        // no set uid or pid for later calls.
        try { return call() } finally { ShadowBinder.reset() }
    }

    /** An app requests the permission; the manager's screen answers with the button [label]. */
    private fun requestAndAnswer(uid: Int, pid: Int, code: Int, label: String) {
        // The request must start PermissionConfirmationActivity; nextStartedActivity takes the
        // intent recorded for it.
        asCaller(uid, pid) { binder.requestPermission("stellar", code) }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(PermissionConfirmationActivity::class.java.name, intent.component!!.className)
        // Clicking the labelled button on the launched screen sends the answer back to the
        // service.
        ActivityScenario.launch<PermissionConfirmationActivity>(intent).use {
            compose.onNodeWithText(label).performClick()
            compose.waitForIdle()
        }
    }

    @Test
    fun permissionRequestIsAnsweredByTheManagerScreen() {
        Stellar.onBinderReceived(service)
        // Attaching registers uid 10050 with pid 4242; the permission starts out not granted.
        asCaller(10050, 4242) { binder.attachApplication("com.example.client") }
        assertFalse(asCaller(10050, 4242) { binder.checkSelfPermission("stellar") })

        requestAndAnswer(10050, 4242, 1, "Allow once")
        assertTrue(asCaller(10050, 4242) { binder.checkSelfPermission("stellar") })
        // once: a new process of the same app asks again
        assertFalse(asCaller(10050, 4243) { binder.attachApplication("com.example.client"); binder.checkSelfPermission("stellar") })

        requestAndAnswer(10050, 4243, 2, "Always allow")
        // "Always allow" stores flag 1 for the uid in configManager.
        assertEquals(1, service.configManager.find(10050)!!.permissions["stellar"])
        // a second answer to a consumed request changes nothing
        binder.dispatchPermissionConfirmationResult(10050, 4243, 2, "stellar", StellarApiConstants.CONFIRM_DENY)
        assertTrue(asCaller(10050, 4243) { binder.checkSelfPermission("stellar") })

        asCaller(10060, 5000) { binder.attachApplication("com.example.other") }
        requestAndAnswer(10060, 5000, 3, "Deny")
        // "Deny" stores flag 2 and makes shouldShowRequestPermissionRationale true.
        assertFalse(asCaller(10060, 5000) { binder.checkSelfPermission("stellar") })
        assertTrue(asCaller(10060, 5000) { binder.shouldShowRequestPermissionRationale() })
        // flags survive a restart of the service
        assertEquals(2, StellarService(app, dir.root).configManager.find(10060)!!.permissions["stellar"])
    }

    @Test
    fun serviceInfoAndLogs() {
        // version is the server API version, and uid is this process's uid, since the service runs
        // in the test's process.
        assertEquals(StellarApiConstants.SERVER_VERSION, binder.version)
        assertEquals(Process.myUid(), binder.uid)
        assertEquals("1.0.1", binder.versionName)
        assertEquals(1234567930, binder.versionCode)

        binder.clearLogs()
        Logger.i("before attach")
        Thread.sleep(5)
        asCaller(10070, 6000) { binder.attachApplication("com.example.logs") }
        Logger.i("after attach")
        // Two of the three entries are the Logger lines; the attach adds one of its own.
        assertEquals(3, binder.logs.size)
        // Each entry ends with its level letter followed by the message.
        assertTrue(binder.logs[0].endsWith("I before attach"))
        // logsForCaller for uid 10070 returns only two of the three entries.
        assertEquals(2, asCaller(10070, 6000) { binder.logsForCaller }.size)
        binder.clearLogs()
        assertTrue(binder.logs.isEmpty())
    }

    @Test
    fun switchesAndAppFlags() {
        binder.setDaemonEnabled(true)
        binder.setShizukuCompatEnabled(true)
        // A flag set for a uid that never attached still adds that app to the list.
        binder.setAppFlag(10080, "com.example.compat", "shizuku", StellarApiConstants.FLAG_ALLOW)
        asCaller(10090, 7000) { binder.attachApplication("com.example.new") }
        val apps = JSONArray(binder.apps)
        // Both apps are listed: the flagged one first, then the newly attached one with FLAG_ASK.
        assertEquals(2, apps.length())
        assertEquals("com.example.compat", apps.getJSONObject(0).getString("packageName"))
        assertEquals(StellarApiConstants.FLAG_ASK, apps.getJSONObject(1).getInt("flag"))
        // Setting FLAG_ASK is stored rather than removed: the restarted service still finds uid
        // 10080 with it.
        binder.setAppFlag(10080, "com.example.compat", "shizuku", StellarApiConstants.FLAG_ASK)
        val restarted = StellarService(app, dir.root)
        assertTrue(restarted.isDaemonEnabled && restarted.isShizukuCompatEnabled)
        assertEquals(StellarApiConstants.FLAG_ASK, restarted.configManager.find(10080)!!.permissions["shizuku"])
    }

    @Test
    fun permissionCheckerBranches() {
        // The checker is built directly on a ClientManager and a ConfigManager, with no service.
        val clients = ClientManager()
        // newFile then delete gives a path with no file behind it, so the config starts empty.
        val config = ConfigManager(dir.newFile("c.json").apply { delete() })
        val checker = PermissionChecker(clients, config)
        // For this process's own uid, "stellar" is granted and an unknown name is not.
        assertFalse(checker.checkSelfPermission(Process.myUid(), 1, "unknown"))
        assertTrue(checker.checkSelfPermission(Process.myUid(), 1, "stellar"))
        // A caller whose pid is this process's own is granted shizuku with no flag stored.
        assertTrue(checker.checkSelfPermission(10001, Process.myPid(), "shizuku"))
        config.update(10001, "a", "shizuku", 1)
        // Flag 1 for uid 10001 grants shizuku for any pid.
        assertTrue(checker.checkSelfPermission(10001, 1, "shizuku"))
        config.update(10001, "a", "stellar", 2)
        clients.attach(10001, 1, "a").allowedMap["stellar"] = true
        // Flag 2 wins over the client's allowedMap entry.
        assertFalse(checker.checkSelfPermission(10001, 1, "stellar"))
        assertFalse(checker.checkSelfPermission(10002, 1, "shizuku")) // not runtime, no flag
        clients.attach(10002, 2, "b")
        // With no flag stored, "stellar" follows the attached client's allowedMap, which is false
        // until set.
        assertFalse(checker.checkSelfPermission(10002, 2, "stellar"))
        clients.requireClient(10002, 2).allowedMap["stellar"] = true
        assertTrue(checker.checkSelfPermission(10002, 2, "stellar"))
        // Asking "stellar" for a uid that never attached throws rather than returning false.
        assertTrue(runCatching { checker.checkSelfPermission(10003, 3, "stellar") }.isFailure) // never attached
        // uid 10002 has no deny flag, so no rationale is due.
        assertFalse(checker.shouldShowRequestPermissionRationale(10002))
    }

    @Test
    fun pendingConfirmationsTakeOnlyAMatchingUnexpiredAnswer() {
        // Entries are keyed by the first argument. consume succeeds only when all four values
        // match, and it removes the entry when it does.
        PendingPermissionConfirmations.register(50, 1, 2, "stellar")
        assertFalse(PendingPermissionConfirmations.consume(50, 1, 3, "stellar")) // mismatch keeps it
        assertTrue(PendingPermissionConfirmations.consume(50, 1, 2, "stellar"))
        // A matched entry can be consumed only once.
        assertFalse(PendingPermissionConfirmations.consume(50, 1, 2, "stellar"))
        PendingPermissionConfirmations.register(51, 1, 2, "stellar")
        // Registering key 51 again replaces the earlier entry, so its old values no longer match.
        PendingPermissionConfirmations.register(51, 4, 5, "stellar") // replaces
        assertFalse(PendingPermissionConfirmations.consume(51, 1, 2, "stellar"))
        // Reading the private pendingMap by reflection lets the test move the entry's expiry into
        // the past without waiting.
        @Suppress("UNCHECKED_CAST")
        val pending = PendingPermissionConfirmations::class.java.getDeclaredField("pendingMap").apply { isAccessible = true }
            .get(PendingPermissionConfirmations) as MutableMap<Int, PendingPermissionConfirmations.Pending>
        pending[51] = pending[51]!!.copy(expireAt = System.currentTimeMillis() - 1)
        // An expired entry is refused even with matching values, and it is removed from the map.
        assertFalse(PendingPermissionConfirmations.consume(51, 4, 5, "stellar"))
        assertTrue(pending.isEmpty())
    }

    @Test
    fun versionProviderWithoutTheManagerPackage() {
        // Deleting the manager's package makes VersionProvider fall back to "unknown" and -1.
        shadowOf(app.packageManager).deletePackage("com.belvaro.hd")
        assertEquals("unknown", VersionProvider().getVersionName())
        assertEquals(-1, VersionProvider().getVersionCode())
    }
}

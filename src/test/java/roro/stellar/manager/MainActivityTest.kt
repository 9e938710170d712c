/*
 * Drives the manager UI end to end under Robolectric. Activities start through ActivityScenario,
 * Compose nodes are found by their string resources, and results are checked in the in-process
 * service, preferences, the database and the file system. The service is created lazily and
 * registers its binder with the client library, so a test only has a running service once it
 * touches service. tearDown unregisters it and clears the boot script folder property. Because the
 * service and the shell work on other threads, state changes are awaited with a real-time poll
 * that lets the UI settle between checks.
 */
package roro.stellar.manager

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowToast
import roro.stellar.Stellar
import roro.stellar.manager.StellarSettings.BootMode
import roro.stellar.manager.db.AppDatabase
import roro.stellar.manager.startup.boot.BootReceiver
import roro.stellar.manager.ui.features.manager.ManagerActivity
import roro.stellar.manager.ui.theme.StartPage
import roro.stellar.manager.ui.theme.ThemePreferences
import roro.stellar.server.StellarService
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * An empty rule, because each test launches its own activities through ActivityScenario
     * instead of one bound to the rule.
     */
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val dir = TemporaryFolder()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Each test gets a fresh folder for the service's data.
     */
    private val service by lazy { StellarService(app, dir.newFolder()).also { Stellar.onBinderReceived(it) } }

    @After
    fun tearDown() {
        // Passing null unregisters the binder, so the next test starts with no service.
        Stellar.onBinderReceived(null)
        System.clearProperty("stellar.boot_script_dir")
    }

    private fun launch() = ActivityScenario.launch(MainActivity::class.java)

    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)

    /** A node with this text inside the card that is titled [card]. */
    private fun inCard(card: Int, matcher: SemanticsMatcher) = compose.onNode(matcher and hasAnyAncestor(hasAnyChild(hasText(text(card)))))

    /** Waits in real time (the shell and the service work on other threads), letting the UI run. */
    private fun waitFor(condition: () -> Boolean) {
        // Fails after 20 s. Each round sleeps 20 ms and then idles Compose, so recompositions
        // caused by the change can happen before the next check.
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            compose.waitForIdle()
        }
        // One more idle after success, so the screen reflects the state the condition saw.
        compose.waitForIdle()
    }

    @Test
    @Config(qualifiers = "w400dp-h1600dp")
    fun tabsStartPageBackAndLandscape() {
        launch().use { scenario ->
            compose.onNodeWithText(text(R.string.root_start_title)).assertIsDisplayed()
            compose.onNodeWithText(text(R.string.nav_apps)).performClick()
            compose.onNodeWithText(text(R.string.authorized_apps)).assertIsDisplayed()
            compose.onNodeWithText(text(R.string.nav_settings)).performClick()
            compose.onNodeWithText(text(R.string.default_start_page)).assertIsDisplayed()

            // The first back press only shows the press-again toast and leaves the activity open;
            // a second press finishes it.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            assertEquals(text(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast())
            scenario.onActivity { assertFalse(it.isFinishing) }
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            scenario.onActivity { assertTrue(it.isFinishing) }
        }
        // commit writes synchronously, so the start page is stored before the next launch reads
        // it.
        app.getSharedPreferences("theme", Context.MODE_PRIVATE).edit().putString("start_page", "APPS").commit()
        RuntimeEnvironment.setQualifiers("+land")
        launch().use {
            compose.onNodeWithText(text(R.string.authorized_apps)).assertIsDisplayed()
            // the rail stands at the left, where the bottom bar would lie along the bottom
            val home = compose.onNodeWithText(text(R.string.nav_home)).fetchSemanticsNode().boundsInRoot
            val root = compose.onRoot().fetchSemanticsNode().size
            // The home item lies in the left quarter and the top half of the screen, which a
            // bottom bar could not satisfy.
            assertTrue("$home in $root", home.right < root.width / 4 && home.bottom < root.height / 2)
        }
    }

    @Test
    @Config(qualifiers = "w400dp-h1600dp")
    fun homeShowsTheServiceAndStartsIt() {
        launch().use {
            // No binder is registered yet, since service has not been touched.
            compose.onNodeWithText(text(R.string.service_not_running)).assertIsDisplayed()
        }
        // Reading the lazy property creates the service and hands its binder to Stellar.
        service
        StellarSettings.initialize(app)
        StellarSettings.tcpPort = 5555
        launch().use {
            compose.onNodeWithText(text(R.string.service_running)).assertIsDisplayed()
            // The version row shows version 1, two spaces, and this process's uid, because the
            // service runs inside the test process.
            compose.onNodeWithText("${text(R.string.version)} 1  uid ${android.os.Process.myUid()}").assertIsDisplayed()
            compose.onNodeWithText(text(R.string.root_start)).performClick()
            // Root start opens ManagerActivity with isRoot true; wireless debugging opens it with
            // isRoot false and the stored TCP port.
            val root = shadowOf(app).nextStartedActivity
            assertEquals(ManagerActivity::class.java.name, root.component!!.className)
            assertTrue(root.getBooleanExtra("isRoot", false))
            compose.onNodeWithText(text(R.string.wireless_debugging)).performClick()
            val adb = shadowOf(app).nextStartedActivity
            assertFalse(adb.getBooleanExtra("isRoot", true))
            assertEquals(5555, adb.getIntExtra("port", -1))
        }
    }

    @Test
    @Config(qualifiers = "w400dp-h1600dp")
    fun appsTabSetsFlagsSearchesAndChangesInBatch() {
        // attachApplication takes the caller's uid from the binder, so the set uid registers alpha
        // as 10100. reset keeps that uid from applying to later calls.
        ShadowBinder.setCallingUid(10100)
        service.attachApplication("com.example.alpha")
        ShadowBinder.reset()
        // beta gets the shizuku flag and gamma the stellar flag. The value 1 is what the allow
        // button writes, as the waits below show.
        service.setAppFlag(10101, "com.example.beta", "shizuku", 1)
        service.setAppFlag(10102, "com.example.gamma", "stellar", 2)
        app.getSharedPreferences("theme", Context.MODE_PRIVATE).edit().putString("start_page", "APPS").commit()
        launch().use {
            compose.onNodeWithText(text(R.string.adb_shield_apps)).assertIsDisplayed()
            compose.onNodeWithText(text(R.string.shizuku_compat_apps)).assertIsDisplayed()
            // rows sort by label: alpha, gamma (the service's permission), then beta (compat layer)
            compose.onAllNodesWithText(text(R.string.permission_allow))[0].performClick()
            // The write happens off the UI thread, hence the wait.
            waitFor { service.configManager.find(10100)?.permissions?.get("stellar") == 1 }

            compose.onNodeWithTag("search").performClick()
            compose.onNodeWithText(text(R.string.search_apps)).performTextInput("gam")
            compose.waitForIdle()
            // Typing gam leaves a single package row.
            assertEquals(1, compose.onAllNodesWithText("com.example", substring = true).fetchSemanticsNodes().size)
            compose.onNodeWithText("com.example.gamma").assertIsDisplayed()

            // Enters select mode and selects all filtered rows. The allow action is matched only
            // where a Role is defined, so the click lands on that action and not on a plain allow
            // label.
            compose.onNodeWithTag("select").performClick()
            compose.onNodeWithTag("selectAll").performClick()
            compose.onNode(hasText(text(R.string.permission_allow)) and SemanticsMatcher.keyIsDefined(androidx.compose.ui.semantics.SemanticsProperties.Role)).performClick()
            waitFor { service.configManager.find(10102)?.permissions?.get("stellar") == 1 }
            // beta, hidden by the search, keeps its shizuku value 1, so the batch change reached
            // only the selected row.
            assertEquals(1, service.configManager.find(10101)!!.permissions["shizuku"])
        }
    }

    @Test
    @Config(qualifiers = "w400dp-h1600dp")
    fun compatAppSetToAskStaysListedAsAsk() {
        // Choosing ask writes 0; the second launch checks that an app at 0 is still listed among
        // the compat apps.
        service.setAppFlag(10103, "com.example.zeta", "shizuku", 2)
        app.getSharedPreferences("theme", Context.MODE_PRIVATE).edit().putString("start_page", "APPS").commit()
        launch().use {
            compose.onNodeWithText(text(R.string.permission_ask)).performClick()
            waitFor { service.configManager.find(10103)?.permissions?.get("shizuku") == 0 }
        }
        launch().use {
            compose.onNodeWithText(text(R.string.shizuku_compat_apps)).assertIsDisplayed()
            compose.onNodeWithText("com.example.zeta").assertIsDisplayed()
        }
    }

    @Test
    fun bootScriptThatCannotBeWrittenKeepsTheMode() {
        val scripts = dir.newFolder("service.d")
        // A directory standing at the script's path makes writing the file fail.
        File(scripts, "stellar.sh").mkdir() // a folder stands at the script's path
        System.setProperty("stellar.boot_script_dir", scripts.path)
        launch().use {
            compose.onNodeWithText(text(R.string.nav_settings)).performClick()
            val before = StellarSettings.bootMode
            val script = inCard(R.string.boot_start_mode, hasText(text(R.string.boot_start_mode_script_label))).performScrollTo()
            // The option may first show as disabled, so the click waits until it accepts input.
            waitFor { runCatching { script.assertIsEnabled() }.isSuccess }
            script.performClick()
            compose.onNodeWithText(text(android.R.string.ok)).performClick()
            // Formatting the failure string with an empty argument gives its fixed prefix, which
            // any failure toast starts with.
            waitFor { ShadowToast.getTextOfLatestToast()?.startsWith(text(R.string.boot_script_install_failed, "")) == true }
            // A failed install leaves the boot mode as it was.
            assertEquals(before, StellarSettings.bootMode)
        }
    }

    @Test
    fun settingsAreSavedAndTakeEffect() {
        service
        val scripts = dir.newFolder("service.d")
        System.setProperty("stellar.boot_script_dir", scripts.path)
        launch().use {
            compose.onNodeWithText(text(R.string.nav_settings)).performClick()

            inCard(R.string.default_start_page, hasText(text(R.string.nav_apps))).performClick()
            // The choice is applied to the live preference at once and saved under start_page in
            // the theme preferences.
            assertEquals(StartPage.APPS, ThemePreferences.startPage.value)
            assertEquals("APPS", app.getSharedPreferences("theme", Context.MODE_PRIVATE).getString("start_page", null))

            // The switch may start out disabled, so the test waits until it accepts clicks.
            waitFor { runCatching { inCard(R.string.daemon_enabled, isToggleable()).assertIsEnabled() }.isSuccess }
            inCard(R.string.daemon_enabled, isToggleable()).performScrollTo().performClick()
            inCard(R.string.shizuku_compat_layer, isToggleable()).performScrollTo().performClick()
            waitFor { service.isDaemonEnabled && service.isShizukuCompatEnabled }
            val db = AppDatabase.get(app)
            // The DAO is queried on its own thread because Room rejects queries on the main thread
            // by default. Both settings are stored as the text true.
            waitFor { java.util.concurrent.Executors.newSingleThreadExecutor().submit<Boolean> {
                db.configDao().get("daemonEnabled") == "true" && db.configDao().get("shizukuCompat") == "true" }.get() }

            inCard(R.string.boot_start_mode, hasText(text(R.string.boot_start_mode_script_label))).performScrollTo().performClick()
            compose.onNodeWithText(text(android.R.string.ok)).performClick()
            waitFor { StellarSettings.bootMode == BootMode.SCRIPT }
            // Script mode writes stellar.sh into the configured folder, and the script refers to
            // libstellar_starter.so.
            assertTrue(File(scripts, "stellar.sh").readText().contains("libstellar_starter.so"))

            inCard(R.string.boot_start_mode, hasText(text(R.string.boot_start_mode_broadcast_label))).performScrollTo().performClick()
            // Leaving script mode first asks to confirm removing the script.
            waitFor { runCatching { compose.onNodeWithText(text(R.string.boot_start_script_remove_confirm_title)).assertIsDisplayed() }.isSuccess }
            compose.onNodeWithText(text(android.R.string.ok)).performClick()
            waitFor { StellarSettings.bootMode == BootMode.BROADCAST }
            // Broadcast mode deletes the script and enables BootReceiver, then shows a guide
            // dialog, which the test dismisses.
            assertFalse(File(scripts, "stellar.sh").exists())
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.packageManager.getComponentEnabledSetting(ComponentName(app, BootReceiver::class.java)))
            waitFor { runCatching { compose.onNodeWithText(text(R.string.boot_start_guide_title)).assertIsDisplayed() }.isSuccess }
            compose.onNodeWithText(text(android.R.string.cancel)).performClick()

            compose.onNodeWithText(text(R.string.tcpip_port)).performScrollTo().performClick()
            compose.onNodeWithText(text(R.string.port_number)).performTextInput("5555")
            compose.onNodeWithText(text(R.string.confirm)).performClick()
            // The confirmation text shows the new port, and StellarSettings holds it.
            compose.onNodeWithText(text(R.string.port_set_to, 5555)).performScrollTo().assertIsDisplayed()
            assertEquals(5555, StellarSettings.tcpPort)

            compose.onNodeWithText(text(R.string.service_logs)).performScrollTo().performClick()
            // Service logs open in ManagerActivity.
            assertEquals(ManagerActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        }
    }
}

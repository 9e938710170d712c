/*
 * Tests StarterViewModel's start flows in root mode and ADB mode. The tests step Robolectric's
 * paused main looper while the starter's work runs on other threads. In root mode, commands go
 * through Shell on this machine's shell. Setting the libsu.shell property runs that shell as an
 * unprivileged user, so the root check fails. ADB tests use AdbDeviceStandIn, which provides an
 * ADB port, a pairing port and a pairing code, to cover pairing retries, the wireless debugging
 * prompt and port detection; the screen test drives the same pairing through ManagerActivity.
 * tearDown stops any started service and restores the default shell so no test affects the next.
 */
package roro.stellar.manager.ui.features.manager

import android.app.Application
import android.os.Looper
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import hoststubs.AdbDeviceStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import roro.stellar.Stellar
import roro.stellar.manager.R
import roro.stellar.server.StellarService
import java.net.ServerSocket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StarterViewModelTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @After
    fun tearDown() {
        // StellarService.instance is set while a service runs; exiting it stops a later test from
        // finding a service already answering.
        StellarService.instance?.exit()
        // The other tests rely on the default /bin/sh shell.
        System.clearProperty("libsu.shell")
    }

    /** Runs the main looper (and its clock) while the starter's threads work, until [done]. */
    private fun pumpUntil(vm: StarterViewModel, done: () -> Boolean) {
        // The 30-second deadline's failure message carries the steps and the error, to show where
        // the flow stopped.
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out: ${vm.steps.value} ${vm.errorMessage.value}" }
            // idleFor also moves the looper clock forward 50 ms, so delayed posts on the main
            // thread fire as well.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }

    /**
     * first throws NoSuchElementException if no step has that title, for example a step that has
     * already been removed.
     */
    private fun step(vm: StarterViewModel, title: Int) = vm.steps.value.first { it.title == app.getString(title) }

    @Test
    fun rootStartEndsWithTheServiceAnswering() {
        val vm = StarterViewModel(app, true, null, -1, false)
        vm.start()
        // The wait ends on either success or error, so a failed start shows up in the asserts
        // rather than as a timeout.
        pumpUntil(vm) { vm.serviceStarted.value || vm.errorMessage.value != null }
        assertTrue(Stellar.pingBinder())
        assertTrue(vm.steps.value.toString(), vm.steps.value.all { it.status == StepStatus.COMPLETED })
        assertTrue(vm.outputLines.value.contains("stellar_starter 正常退出"))
    }

    @Test
    fun starterScreenTakesThePairingCodeAndShowsTheStart() {
        AdbDeviceStandIn().use { device ->
            ActivityScenario.launch<ManagerActivity>(ManagerActivity.createStarterIntent(app, false, "127.0.0.1", device.adbPort(), false)).use {
                val end = System.currentTimeMillis() + 30_000
                // This polls until the text appears and lets Compose settle between looper steps;
                // it shares the single 30-second deadline set above.
                fun waitForText(text: String) {
                    while (runCatching { compose.onNodeWithText(text).assertExists() }.isFailure) {
                        check(System.currentTimeMillis() < end) { "no $text" }
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                        Thread.sleep(5)
                        compose.waitForIdle()
                    }
                }
                waitForText(app.getString(R.string.pairing_code))
                // Text goes into the fields found by their port_number and pairing_code labels.
                compose.onNodeWithText(app.getString(R.string.port_number)).performTextInput(device.pairingPort().toString())
                compose.onNodeWithText(app.getString(R.string.pairing_code)).performTextInput(device.pairingCode)
                compose.onNodeWithText(app.getString(R.string.enter_pairing_code_action)).performClick()
                waitForText(app.getString(R.string.start_complete))
                compose.onNodeWithText("stellar_starter 正常退出").assertExists()
            }
        }
    }

    @Test
    fun withoutRootStepZeroFails() {
        // setpriv runs /bin/sh as uid and gid 65534 with no supplementary groups. So "id -u"
        // prints 65534, and Shell.isRoot returns false.
        System.setProperty("libsu.shell", "setpriv --reuid=65534 --regid=65534 --clear-groups /bin/sh")
        val vm = StarterViewModel(app, true, null, -1, false)
        vm.start()
        pumpUntil(vm) { vm.errorMessage.value != null }
        // In root mode, step 0 is the root check.
        assertEquals(StepStatus.ERROR, vm.steps.value[0].status)
        assertEquals(app.getString(R.string.no_root_permission), vm.errorMessage.value)
    }

    @Test
    fun adbStartPairsConnectsAndStartsTheService() {
        AdbDeviceStandIn().use { device ->
            val vm = StarterViewModel(app, false, "127.0.0.1", device.adbPort(), false)
            vm.start()
            // not paired yet: the device refuses the key
            pumpUntil(vm) { step(vm, R.string.wireless_debugging_pairing).status == StepStatus.ERROR }
            assertEquals(app.getString(R.string.pairing_failed_retry), step(vm, R.string.wireless_debugging_pairing).description)
            assertEquals(StarterViewModel.PairingPhase.PAIRING, vm.pairingPhase)

            // This picks a code sure to differ from the device's: 000000, or 111111 if 000000 is
            // the real code.
            vm.pair(device.pairingPort(), if (device.pairingCode == "000000") "111111" else "000000")
            // A wrong code only brings back the retry description; the flow can still pair again.
            pumpUntil(vm) { step(vm, R.string.wireless_debugging_pairing).status == StepStatus.ERROR }
            assertEquals(app.getString(R.string.pairing_failed_retry), step(vm, R.string.wireless_debugging_pairing).description)

            // With the right code, pairing succeeds and the flow goes on to connect and start the
            // service.
            vm.pair(device.pairingPort(), device.pairingCode)
            pumpUntil(vm) { vm.serviceStarted.value || vm.errorMessage.value != null }
            assertTrue(Stellar.pingBinder())
            assertTrue(vm.steps.value.toString(), vm.steps.value.all { it.status == StepStatus.COMPLETED })
        }
    }

    @Test
    fun noPortLeadsToEnablingWirelessDebuggingThenTheSystemPort() {
        AdbDeviceStandIn().use { device ->
            val vm = StarterViewModel(app, false, "127.0.0.1", -1, false)
            vm.start()
            pumpUntil(vm) { vm.steps.value.any { it.title == app.getString(R.string.enable_wireless_debugging) } }
            // Detection ends step 0 with a WARNING and adds a running step asking to enable
            // wireless debugging.
            assertEquals(StepStatus.WARNING, vm.steps.value[0].status)
            assertEquals(app.getString(R.string.no_port_detected), vm.steps.value[0].description)
            assertEquals(StepStatus.RUNNING, step(vm, R.string.enable_wireless_debugging).status)

            // the user turns wireless debugging on: the device now tells its port
            android.os.SystemProperties.set("service.adb.tls.port", device.adbPort().toString())
            vm.confirmWirelessDebuggingEnabled()
            // Pairing then fails because the device lacks the key; reaching the pairing step is
            // enough to show the port was taken.
            pumpUntil(vm) { step(vm, R.string.wireless_debugging_pairing).status == StepStatus.ERROR }
            assertTrue(vm.steps.value.none { it.title == app.getString(R.string.enable_wireless_debugging) })
            assertEquals(app.getString(R.string.port_available, device.adbPort()), vm.steps.value[0].description)
        }
    }

    @Test
    fun customPortIsUsedAfterMdnsFindsNone() {
        // Binding port 0 gets a free port from the system; closing the socket leaves nothing
        // listening there.
        val closedPort = ServerSocket(0).use { it.localPort }
        val vm = StarterViewModel(app, false, "127.0.0.1", closedPort, false)
        vm.start()
        // One second of looper time is too short for the mDNS search to finish, so step 0 still
        // reads detecting_adb_port.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(app.getString(R.string.detecting_adb_port), vm.steps.value[0].description) // mDNS still looks
        // Once mDNS finds nothing, the given port becomes detectedPort, even though nothing
        // listens on it.
        pumpUntil(vm) { vm.steps.value[0].status != StepStatus.RUNNING }
        assertEquals(app.getString(R.string.port_available, closedPort), vm.steps.value[0].description)
        assertEquals(closedPort, vm.detectedPort)
    }

    @Test
    fun starterLinesMoveTheRightSteps() {
        val root = StarterViewModel(app, true, null, -1, false)
        // StartRootCallbackList turns each added line into step changes posted to the main looper,
        // hence the idle() after each add.
        val lines = StartRootCallbackList(root)
        lines.add("检查现有服务")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(StepStatus.RUNNING, root.steps.value[1].status)
        lines.add("启动服务进程")
        shadowOf(Looper.getMainLooper()).idle()
        // Root mode has four steps. The second line completes step 1 and starts step 2, leaving
        // steps 0 and 3 waiting.
        assertEquals(listOf(StepStatus.WAITING, StepStatus.COMPLETED, StepStatus.RUNNING, StepStatus.WAITING), root.steps.value.map { it.status })

        val adb = StarterViewModel(app, false, "127.0.0.1", 5555, false)
        // No looper step runs before these asserts. This line also marks the earlier connect and
        // verify steps completed.
        adb.handleAdbOutput(adb.viewModelScope, "检查现有服务")
        assertEquals(StepStatus.COMPLETED, step(adb, R.string.connect_adb_service).status)
        assertEquals(StepStatus.COMPLETED, step(adb, R.string.verify_connection).status)
        assertEquals(StepStatus.RUNNING, step(adb, R.string.check_existing_service).status)
        // A line starting with this prefix sets errorMessage to the text after the prefix and
        // marks the current step ERROR.
        adb.handleAdbOutput(adb.viewModelScope, "错误：无法终止进程")
        assertEquals("无法终止进程", adb.errorMessage.value)
        assertEquals(StepStatus.ERROR, step(adb, R.string.check_existing_service).status)
    }
}

/*
 * Drives the service start as a list of steps, with root or over wireless ADB. Each step is a
 * StepData entry with a StepStatus, kept in a StateFlow the screen collects. Every change goes
 * through updateStep, which also tracks the current step. The root path runs the starter binary in
 * a root shell. The ADB path finds the wireless debugging port, pairs when the user enters a code,
 * connects, and streams the starter's shell output into outputLines and the database. Both paths
 * end in waitForService, which pings the service until it answers or the attempts run out.
 */
package roro.stellar.manager.ui.features.manager

import android.content.Context
import android.os.SystemProperties
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.topjohnwu.superuser.Shell
import dadb.AdbShellPacket
import java.io.File
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import roro.stellar.Stellar
import roro.stellar.manager.R
import roro.stellar.manager.adb.AdbMdns
import roro.stellar.manager.adb.AdbWirelessHelper
import roro.stellar.manager.db.AppDatabase
import roro.stellar.manager.db.LogEntity

/**
 * WAITING is the default for new steps; only RUNNING and ERROR move the current step index.
 */
enum class StepStatus { WAITING, RUNNING, COMPLETED, WARNING, ERROR }

/**
 * retryable defaults to false and is reset on every updateStep call unless the caller passes it
 * again.
 */
data class StepData(
    val title: String,
    val status: StepStatus = StepStatus.WAITING,
    val description: String = "",
    val retryable: Boolean = false
)

/**
 * setError recognizes this type and shows the no-root message instead of the exception's text.
 */
class NotRootedException : Exception()

/**
 * Starts the service, with root or over wireless ADB, one step at a time: the starter's output
 * moves the steps, and the last step waits for the service to answer.
 */
class StarterViewModel(
    val context: Context,
    private val isRoot: Boolean,
    val host: String?,
    private val port: Int,
    private val hasSecureSettings: Boolean
) : ViewModel() {

    /**
     * Compose state rather than a flow, so the screen reads it directly.
     */
    enum class PairingPhase { NONE, PAIRING }

    internal val _steps = MutableStateFlow(initialSteps())
    val steps: StateFlow<List<StepData>> = _steps
    /**
     * The index of the step most recently set to RUNNING or ERROR, used as the failing step when
     * the starter exits non-zero.
     */
    internal val _currentStepIndex = MutableStateFlow(0)
    internal val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage
    private val _outputLines = MutableStateFlow<List<String>>(emptyList())
    val outputLines: StateFlow<List<String>> = _outputLines
    private val _serviceStarted = MutableStateFlow(false)
    val serviceStarted: StateFlow<Boolean> = _serviceStarted

    var pairingPhase by mutableStateOf(PairingPhase.NONE)
    /**
     * Set by system-property, mDNS or custom-port detection; when it is null, startAdbSteps falls
     * back to the constructor port.
     */
    var detectedPort: Int? = null
    internal val adbWirelessHelper = AdbWirelessHelper(context)
    /**
     * waitJob keeps waitForService from running twice at once; lastSave chains database inserts so
     * they happen in output order.
     */
    private var waitJob: Job? = null
    private var lastSave: Job? = null

    private val starterCommand: String
        get() = starterCommand(context)

    /**
     * Root mode has four steps and ADB mode seven; both end with the existing-service check, the
     * start and the wait for the binder, and titles are resolved once here from string resources.
     */
    private fun initialSteps(): List<StepData> = (if (isRoot) listOf(
        R.string.check_root_permission, R.string.check_existing_service, R.string.start_service_process, R.string.wait_binder_response
    ) else listOf(
        R.string.detect_adb_port, R.string.wireless_debugging_pairing, R.string.connect_adb_service, R.string.verify_connection,
        R.string.check_existing_service, R.string.start_service_process, R.string.wait_binder_response
    )).map { StepData(context.getString(it)) }

    /**
     * Everything is reset before either path runs, so retry after an error starts from the first
     * step with an empty error.
     */
    fun start() {
        _steps.value = initialSteps()
        _currentStepIndex.value = 0
        _errorMessage.value = null
        _serviceStarted.value = false
        pairingPhase = PairingPhase.NONE
        if (isRoot) startRoot() else detectPort()
    }

    private fun startRoot() {
        viewModelScope.launch {
            startRootChecking()
            // Opening the shell can block while root access is requested, so it runs on the IO
            // dispatcher.
            val rooted = withContext(Dispatchers.IO) { Shell.getShell().isRoot }
            if (!rooted) {
                startRootNotRooted()
                return@launch
            }
            startRootGranted()
            // Each line the command writes goes to a StartRootCallbackList built on this
            // ViewModel; only a failed exit is handled here.
            val result = withContext(Dispatchers.IO) { Shell.cmd(starterCommand).to(StartRootCallbackList(this@StarterViewModel)).exec() }
            // A failed result puts its exit code into the error message.
            if (!result.isSuccess) startRootError(context.getString(R.string.error_start_failed_exit_code, result.code))
        }
    }

    private fun detectPort() {
        markDetectingAdbPort()
        viewModelScope.launch {
            // A positive value of this system property is the port wireless debugging listens on,
            // so mDNS is skipped; -1 means the property is missing.
            val systemPort = SystemProperties.getInt("service.adb.tls.port", -1)
            if (systemPort > 0) {
                detectedPort = systemPort
                markSystemPortDetected(systemPort)
            } else startMdnsFromDetection(port > 0, port)
        }
    }

    /**
     * mDNS wins when it finds a port; otherwise a custom port greater than 0 is used, and with
     * neither, detection ends without a port.
     */
    internal fun startMdnsDetection(hasValidCustomPort: Boolean, customPort: Int) {
        viewModelScope.launch {
            val found = AdbMdns.discoverConnectPort(context)
            when {
                found != null -> withContext(Dispatchers.IO) { mdnsPortObserver(viewModelScope, found) }
                hasValidCustomPort -> {
                    detectedPort = customPort
                    markCustomPortDetected(customPort)
                }
                else -> startDetectionNoPort()
            }
        }
    }

    /**
     * The enable step is inserted right after port detection at index 1, shifting the later steps
     * down by one; code that looks steps up by title still finds them.
     */
    internal fun showEnableWirelessAdbStep() {
        val index = 1
        _steps.value = _steps.value.toMutableList().apply {
            add(index, StepData(context.getString(R.string.enable_wireless_debugging)))
        }
        updateStep(index, StepStatus.RUNNING, context.getString(R.string.enable_wireless_debugging_hint))
        // With WRITE_SECURE_SETTINGS the app turns wireless debugging on itself.
        if (hasSecureSettings) viewModelScope.launch {
            try {
                // Writes the global setting directly; an exception here, for example when the
                // write is refused, is shown on this step.
                withContext(Dispatchers.IO) { Settings.Global.putInt(context.contentResolver, "adb_wifi_enabled", 1) }
                enableWirelessDebuggingDelay(index)
            } catch (e: Exception) {
                enableWirelessDebuggingError(e, index)
            }
        }
    }

    /** The user turned wireless debugging on: the step shows that, then detection runs again. */
    fun confirmWirelessDebuggingEnabled() {
        // The step is found by title because its position depends on whether it was inserted; when
        // it is missing, nothing happens.
        val index = _steps.value.indexOfFirst { it.title == context.getString(R.string.enable_wireless_debugging) }
        if (index >= 0) viewModelScope.launch { enableWirelessDebuggingDelay(index) }
    }

    internal fun continueAfterSetup() {
        // The inserted step is removed before detecting again, so the list has its original seven
        // steps and fixed indices such as 1 point to the pairing step once more.
        _steps.value = _steps.value.filter { it.title != context.getString(R.string.enable_wireless_debugging) }
        detectPort()
    }

    internal fun showPairingSteps() {
        pairingPhase = PairingPhase.PAIRING
        // Index 1 is the pairing step in the ADB list that initialSteps builds.
        updateStep(1, StepStatus.RUNNING, context.getString(R.string.enter_pairing_code))
    }

    /** Pairs with the code (and the pairing port) that the device's pairing dialog shows, then connects. */
    fun pair(pairingPort: Int, code: String) {
        // If the pairing step is not found, the index is -1 and updateStep ignores it.
        val index = _steps.value.indexOfFirst { it.title == context.getString(R.string.wireless_debugging_pairing) }
        updateStep(index, StepStatus.RUNNING, context.getString(R.string.pairing_in_progress))
        viewModelScope.launch {
            try {
                // A null host falls back to loopback; pairingPhase is cleared only after pairing
                // succeeds, so a failure leaves the entry fields on screen.
                withContext(Dispatchers.IO) { adbWirelessHelper.pair(host ?: LOCALHOST, pairingPort, code) }
                pairingPhase = PairingPhase.NONE
                updateStep(index, StepStatus.COMPLETED, context.getString(R.string.pairing_success))
                startAdbSteps()
            } catch (e: Exception) {
                handleAdbConnectionError(e)
            }
        }
    }

    internal fun startAdbSteps() {
        val connectIndex = _steps.value.indexOfFirst { it.title == context.getString(R.string.connect_adb_service) }
        updateStep(connectIndex, StepStatus.RUNNING, context.getString(R.string.connecting_ellipsis))
        val target = host ?: LOCALHOST
        // For example, a detected port of 37000 is used even when the constructor port is 5555;
        // the constructor port is used only when nothing was detected.
        val targetPort = detectedPort ?: port
        viewModelScope.launch(Dispatchers.IO) {
            try {
                adbWirelessHelper.connect(target, targetPort).use { dadb ->
                    dadb.openShell(starterCommand).use { shell ->
                        output("connected to $target:$targetPort")
                        // Reads packets until the shell reports an exit; the use blocks close the
                        // shell and the connection on every way out of the loop.
                        while (true) {
                            when (val packet = shell.read()) {
                                is AdbShellPacket.StdOut -> output(String(packet.payload))
                                is AdbShellPacket.StdError -> output(String(packet.payload))
                                is AdbShellPacket.Exit -> {
                                    // The first payload byte is the exit code, for example a
                                    // payload of [1] gives 1 and an error on the current step; an
                                    // empty payload counts as 0.
                                    val code = packet.payload.firstOrNull()?.toInt() ?: 0
                                    // Step and error state is changed on the main dispatcher, as
                                    // the other callers in this class do.
                                    withContext(Dispatchers.Main) {
                                        if (code == 0) markStepsAfterConnection()
                                        else setError(Exception(context.getString(R.string.error_start_failed_exit_code, code)), _currentStepIndex.value)
                                    }
                                    break
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { handleAdbConnectionError(e) }
            }
        }
    }

    /**
     * Blank lines are dropped from the display, but handleAdbOutput receives the whole chunk
     * unchanged.
     */
    private suspend fun output(chunk: String) = withContext(Dispatchers.Main) {
        chunk.lines().filter { it.isNotBlank() }.forEach(::addOutputLine)
        handleAdbOutput(viewModelScope, chunk)
    }

    /** Shows a line of the starter's output and saves it after the lines before it, so logs can be read while the service does not run. */
    fun addOutputLine(line: String) {
        _outputLines.value = _outputLines.value + line
        val previous = lastSave
        // Each save joins the one before it, so rows reach the database in the order the lines
        // were added, even though each runs on its own coroutine.
        lastSave = viewModelScope.launch(Dispatchers.IO) {
            previous?.join()
            try {
                AppDatabase.get(context).logDao().insert(LogEntity(System.currentTimeMillis(), line))
            } catch (e: Exception) {
                // logs stay on screen only
            }
        }
    }

    fun updateStep(index: Int, status: StepStatus, description: String, retryable: Boolean = false) {
        // An index outside the list, such as -1 from a failed title lookup, is ignored without
        // error.
        if (index !in _steps.value.indices) return
        _steps.value = _steps.value.toMutableList().also { it[index] = it[index].copy(status = status, description = description, retryable = retryable) }
        // COMPLETED and WARNING leave the current index where it was.
        if (status == StepStatus.RUNNING || status == StepStatus.ERROR) _currentStepIndex.value = index
    }

    fun setError(error: Throwable, stepIndex: Int) {
        // A throwable with no message falls back to its class's simple name.
        val message = if (error is NotRootedException) context.getString(R.string.no_root_permission)
        else error.message ?: error.javaClass.simpleName
        updateStep(stepIndex, StepStatus.ERROR, message)
        _errorMessage.value = message
    }

    /** Polls the service until it answers; the last step then completes, or fails after a timeout. */
    fun waitForService() {
        // A second call while polling is running does nothing, so two pollers never race to finish
        // the same step.
        if (waitJob?.isActive == true) return
        waitJob = viewModelScope.launch {
            val index = _steps.value.indexOfFirst { it.title == context.getString(R.string.wait_binder_response) }
            // With 100 attempts and a 100 ms pause, polling gives up after about 10 seconds plus
            // the time the pings themselves take.
            repeat(WAIT_ATTEMPTS) {
                if (withContext(Dispatchers.IO) { Stellar.pingBinder() }) {
                    updateStep(index, StepStatus.COMPLETED, context.getString(R.string.service_started_successfully))
                    _serviceStarted.value = true
                    return@launch
                }
                delay(100.milliseconds)
            }
            // Reached only when no ping answered during all the attempts.
            setError(Exception(context.getString(R.string.error_wait_service_timeout)), index)
        }
    }

    companion object {
        const val STARTER_NAME = "libstellar_starter.so"

        /** The starter on a device, next to the app's native libraries. */
        fun starterCommand(context: Context): String =
            File(context.applicationInfo.nativeLibraryDir ?: "/data/local/tmp", STARTER_NAME).path
        /**
         * Used when no host was given, both for pairing and for connecting.
         */
        private const val LOCALHOST = "127.0.0.1"
        private const val WAIT_ATTEMPTS = 100
    }
}

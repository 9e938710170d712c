/*
 * Handles a port found by mDNS: step 0 is marked done, then ADB permission for that port decides
 * whether the flow goes straight to the ADB start steps or to pairing first.
 */
package roro.stellar.manager.ui.features.manager

import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import roro.stellar.manager.R

/** mDNS 监听到端口后的处理：检测权限并路由 */
internal fun StarterViewModel.mdnsPortObserver(scope: CoroutineScope, port: Int) {
    // Checked on the calling thread before switching to Main; a null host falls back to the
    // loopback address.
    val hasPermission = adbWirelessHelper.hasAdbPermission(host ?: "127.0.0.1", port)
    scope.launch(Dispatchers.Main) {
        updateStep(0, StepStatus.COMPLETED, context.getString(R.string.port_available, port))

        if (hasPermission) {
            // Both branches store the port before routing, whatever the permission result.
            detectedPort = port
            updateStep(1, StepStatus.COMPLETED, context.getString(R.string.already_paired))
            // Both branches wait 300 ms after updating step 1 before moving on.
            delay(300.milliseconds)
            startAdbSteps()
        } else {
            detectedPort = port
            updateStep(1, StepStatus.WARNING, context.getString(R.string.need_pairing))
            delay(300.milliseconds)
            showPairingSteps()
        }
    }
}

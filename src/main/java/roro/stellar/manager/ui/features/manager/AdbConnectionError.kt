/*
 * Routes a failed ADB connection to the right step in the starter's step list. Steps are found by
 * comparing each title with a localized string, so every lookup depends on titles matching the
 * current resources exactly.
 */
package roro.stellar.manager.ui.features.manager

import java.io.EOFException
import java.net.ConnectException
import java.net.SocketTimeoutException
import javax.net.ssl.SSLException
import roro.stellar.manager.R

internal fun StarterViewModel.handleAdbConnectionError(error: Throwable) {
    // SSL, refused-connection, timeout and end-of-stream failures form one group; any other
    // throwable goes straight to setError on the connect step.
    val isPairingOrRetryError =
            error is SSLException ||
                    error is ConnectException ||
                    error is SocketTimeoutException ||
                    error is EOFException

    if (isPairingOrRetryError) {
        val pairingStepIdx =
                _steps.value.indexOfFirst {
                    it.title == context.getString(R.string.wireless_debugging_pairing)
                }
        // indexOfFirst returns -1 when no title matches. With a pairing step present, pairing
        // failures are shown as an error on that step and _errorMessage is cleared.
        if (pairingStepIdx >= 0) {
            pairingPhase = StarterViewModel.PairingPhase.PAIRING
            updateStep(
                    pairingStepIdx,
                    StepStatus.ERROR,
                    context.getString(R.string.pairing_failed_retry),
                    true
            )
            _errorMessage.value = null
        } else {
            val stepIndex =
                    _steps.value.indexOfFirst {
                        it.title == context.getString(R.string.connect_adb_service)
                    }
            setError(
                    Exception(context.getString(R.string.need_pairing_to_connect)),
                    if (stepIndex >= 0) stepIndex else _currentStepIndex.value
            )
        }
    } else {
        val stepIndex =
                _steps.value.indexOfFirst {
                    it.title == context.getString(R.string.connect_adb_service)
                }
        setError(error, if (stepIndex >= 0) stepIndex else _currentStepIndex.value)
    }
}

/*
 * Passes a wireless-debugging failure and its step index straight to setError.
 */
package roro.stellar.manager.ui.features.manager

internal fun StarterViewModel.enableWirelessDebuggingError(e: Throwable, stepIndex: Int) {
    setError(e, stepIndex)
}

/*
 * Starts mDNS detection, passing -1 as the port when customPort is null.
 */
package roro.stellar.manager.ui.features.manager

internal fun StarterViewModel.startMdnsFromDetection(
        hasValidCustomPort: Boolean,
        customPort: Int?
) {
    startMdnsDetection(hasValidCustomPort, customPort ?: -1)
}

/*
 * Passes the new Shizuku compatibility value straight to Stellar.setShizukuCompatEnabled.
 */
package roro.stellar.manager.ui.features.settings

import roro.stellar.Stellar

internal suspend fun applyShizukuCompat(newValue: Boolean) {
    Stellar.setShizukuCompatEnabled(newValue)
}

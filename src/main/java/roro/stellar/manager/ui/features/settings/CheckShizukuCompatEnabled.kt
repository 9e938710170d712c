/*
 * Reads the current Shizuku compatibility flag from Stellar and returns it unchanged.
 */
package roro.stellar.manager.ui.features.settings

import roro.stellar.Stellar

internal suspend fun checkShizukuCompatEnabled(): Boolean = Stellar.isShizukuCompatEnabled()

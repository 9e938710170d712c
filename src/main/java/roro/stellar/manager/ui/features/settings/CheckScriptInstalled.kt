/*
 * Reports whether BootScriptManager finds its boot script installed, returning its answer
 * unchanged.
 */
package roro.stellar.manager.ui.features.settings

import roro.stellar.manager.startup.boot.BootScriptManager

internal suspend fun checkScriptInstalled(): Boolean = BootScriptManager.isScriptInstalled()

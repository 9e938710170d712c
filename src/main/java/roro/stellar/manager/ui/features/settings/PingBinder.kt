/*
 * Returns Stellar.pingBinder's result unchanged, exposed as a suspend function.
 */
package roro.stellar.manager.ui.features.settings

import roro.stellar.Stellar

internal suspend fun pingBinder(): Boolean = Stellar.pingBinder()

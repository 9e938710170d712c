/*
 * Wraps isBootAdbStartAvailable unchanged so callers can await it as a suspend function.
 */
package roro.stellar.manager.ui.features.settings

internal suspend fun bootAdbStartAvailable(): Boolean = isBootAdbStartAvailable()

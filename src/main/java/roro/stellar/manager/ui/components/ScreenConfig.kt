/*
 * Immutable value holding a landscape flag and a grid column count, with data-class equality and
 * copy.
 */
package roro.stellar.manager.ui.components

data class ScreenConfig(
    val isLandscape: Boolean,
    val gridColumns: Int,
)

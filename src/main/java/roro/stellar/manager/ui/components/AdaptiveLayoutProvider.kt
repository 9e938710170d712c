/*
 * Works out a column count from the current configuration and provides it, with the orientation,
 * through LocalScreenConfig; outside a provider the default is one portrait column.
 */
package roro.stellar.manager.ui.components

import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalConfiguration

val LocalScreenConfig = staticCompositionLocalOf { ScreenConfig(isLandscape = false, gridColumns = 1) }

/** Gives the screens below the layout that fits the window: landscape or not, and grid columns. */
@Composable
fun AdaptiveLayoutProvider(content: @Composable () -> Unit) {
    val configuration = LocalConfiguration.current
    val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    // Width wins over orientation: 900dp gives 3, while a 700dp portrait or any landscape under
    // 840dp gives 2, and anything else gives 1.
    val columns = when {
        configuration.screenWidthDp >= 840 -> 3
        isLandscape || configuration.screenWidthDp >= 600 -> 2
        else -> 1
    }
    CompositionLocalProvider(LocalScreenConfig provides ScreenConfig(isLandscape, columns), content = content)
}

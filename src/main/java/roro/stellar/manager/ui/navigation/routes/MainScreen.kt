/*
 * Lists the main tabs, each with a route string, a label resource and an icon.
 */
package roro.stellar.manager.ui.navigation.routes

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector
import roro.stellar.manager.R

/** The tabs, in the order of the bottom bar and the rail. */
enum class MainScreen(val route: String, val label: Int, val icon: ImageVector) {
    /**
     * Home is index 0 in the navigation bars, Apps is 1 and Settings is 2.
     */
    Home("home_tab", R.string.nav_home, Icons.Default.Home),
    Apps("apps_tab", R.string.nav_apps, Icons.Default.Apps),
    Settings("settings_tab", R.string.nav_settings, Icons.Default.Settings),
}

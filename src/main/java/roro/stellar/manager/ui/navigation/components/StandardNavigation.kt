/*
 * Declares the composition locals the tab screens read, plus two navigation containers, a bottom
 * bar and a rail, built the same way from MainScreen.entries. A tab is identified by its index in
 * entries: selectedItem is compared with it and onItemSelected receives it, so the caller's index
 * must follow the same order.
 */
package roro.stellar.manager.ui.navigation.components

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.res.stringResource
import roro.stellar.manager.ui.navigation.routes.MainScreen

/**
 * Null by default, so a reader outside a provider gets null and must handle it.
 */
val LocalNavigationState = compositionLocalOf<NavigationState?> { null }

/** The top app bar state that the tab screens share for their scroll behaviour. */
@OptIn(ExperimentalMaterial3Api::class)
val LocalTopAppBarState = compositionLocalOf { TopAppBarState(-Float.MAX_VALUE, 0f, 0f) }

/**
 * Icons carry no content description; the label text under each one names the tab.
 */
@Composable
fun StandardBottomNavigation(selectedItem: Int, onItemSelected: (Int) -> Unit) {
    NavigationBar {
        MainScreen.entries.forEachIndexed { index, screen ->
            NavigationBarItem(
                selected = selectedItem == index,
                onClick = { onItemSelected(index) },
                icon = { Icon(screen.icon, contentDescription = null) },
                label = { Text(stringResource(screen.label)) }
            )
        }
    }
}

@Composable
fun StandardNavigationRail(selectedItem: Int, onItemSelected: (Int) -> Unit) {
    NavigationRail {
        MainScreen.entries.forEachIndexed { index, screen ->
            NavigationRailItem(
                selected = selectedItem == index,
                onClick = { onItemSelected(index) },
                icon = { Icon(screen.icon, contentDescription = null) },
                label = { Text(stringResource(screen.label)) }
            )
        }
    }
}

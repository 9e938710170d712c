/*
 * Hosts the manager's three-tab interface on top of Compose navigation. onCreate initializes the
 * theme and settings stores before setContent, because MainScreenContent reads the persisted start
 * page on its first composition. MainScreenContent keeps the selected tab index as state. It
 * passes that index to the navigation bar or rail and, through LocalNavigationState, to child
 * components, and it turns tab clicks into NavHost navigations. A single navHostContent lambda
 * builds the same graph for both the landscape Row and the portrait Scaffold. Back presses pop the
 * stack, or at its root need a second press within two seconds to finish the activity.
 */
package roro.stellar.manager

import android.content.res.Configuration
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.navigation
import androidx.navigation.compose.rememberNavController
import roro.stellar.manager.domain.apps.AppsViewModel
import roro.stellar.manager.ui.components.AdaptiveLayoutProvider
import roro.stellar.manager.ui.features.apps.AppsScreen
import roro.stellar.manager.ui.features.home.HomeScreen
import roro.stellar.manager.ui.features.home.HomeViewModel
import roro.stellar.manager.ui.features.manager.ManagerActivity
import roro.stellar.manager.ui.features.settings.SettingsScreen
import roro.stellar.manager.ui.navigation.safePopBackStack
import roro.stellar.manager.ui.navigation.components.LocalNavigationState
import roro.stellar.manager.ui.navigation.components.LocalTopAppBarState
import roro.stellar.manager.ui.navigation.components.NavigationState
import roro.stellar.manager.ui.navigation.components.StandardBottomNavigation
import roro.stellar.manager.ui.navigation.components.StandardNavigationRail
import roro.stellar.manager.ui.navigation.routes.MainScreen
import roro.stellar.manager.ui.theme.StartPage
import roro.stellar.manager.ui.theme.StellarTheme
import roro.stellar.manager.ui.theme.ThemePreferences

/** The manager's main screen: the Home, Apps and Settings tabs. */
class MainActivity : ComponentActivity() {
    /**
     * viewModels() scopes both models to this activity, so each tab's screen gets the same
     * instance every time its destination is composed again.
     */
    private val homeViewModel: HomeViewModel by viewModels()
    private val appsViewModel: AppsViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setContent: MainScreenContent reads ThemePreferences.startPage during
        // its first composition.
        ThemePreferences.initialize(this)
        StellarSettings.initialize(this)
        setContent { StellarTheme { MainScreenContent(homeViewModel, appsViewModel) } }
    }
}

/**
 * Main screen content: navigation host with a bottom bar in portrait
 * and a navigation rail in landscape.
 */
@Composable
fun MainScreenContent(
    homeViewModel: HomeViewModel,
    appsViewModel: AppsViewModel
) {
    // Read once from the composition local and handed explicitly to each screen; it is also a key
    // of the graph builder's remember, so a new value rebuilds the graph lambda.
    val topAppBarState = LocalTopAppBarState.current
    val navController = rememberNavController()

    // Determine start page from persisted setting
    val startPage = remember { ThemePreferences.startPage.value }
    // The index must match the tab's position in MainScreen.entries, since onNavigationItemClick
    // maps indices back to routes through that list. For example, APPS gives 1, so a later click
    // on index 1 counts as the current tab and is ignored.
    val initialSelectedItem = when (startPage) {
        StartPage.HOME -> 0
        StartPage.APPS -> 1
    }
    // Names the nested graph route rather than the inner "home" or "apps" destination; each nested
    // graph then opens its own startDestination.
    val startDestination = when (startPage) {
        StartPage.HOME -> MainScreen.Home.route
        StartPage.APPS -> MainScreen.Apps.route
    }
    // Navigation state management
    var selectedItem by remember { mutableIntStateOf(initialSelectedItem) }
    // Zero means no earlier press. System.currentTimeMillis() is far above 2000, so the first root
    // back press always shows the toast.
    var lastBackPressTime by remember { mutableLongStateOf(0L) }

    // Used for the toast, string lookup and starting activities. At exit the safe cast gives null,
    // and nothing is finished, if this context is not a ComponentActivity.
    val context = navController.context

    // Detect landscape orientation
    val configuration = LocalConfiguration.current
    // Only ORIENTATION_LANDSCAPE selects the navigation rail; portrait and any other orientation
    // value use the bottom bar.
    val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    // Back button handler - pops the back stack, or exits on a second press within 2 seconds
    val backAction: () -> Unit = remember(navController, context) {
        {
            // With no earlier entry, exit needs two presses under 2000 ms apart. A press at 10000
            // stores the time and toasts. A press at 11500 differs by 1500 and finishes. A press
            // at 12500 instead differs by 2500, so it stores 12500 and toasts again. The
            // remembered lambda reads lastBackPressTime through its state delegate, so it sees
            // current values.
            if (navController.previousBackStackEntry == null) {
                val currentTime = System.currentTimeMillis()
                if (currentTime - lastBackPressTime < 2000) {
                    // Second tap - exit the app
                    (context as? ComponentActivity)?.finish()
                } else {
                    // First tap - show toast
                    lastBackPressTime = currentTime
                    Toast.makeText(
                        context,
                        context.getString(R.string.press_again_to_exit),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } else {
                // An earlier entry exists, so this press pops the top entry and does not touch the
                // exit timer.
                navController.safePopBackStack()
            }
        }
    }
    // Intercepts system back while this content is composed, so leaving the app goes through
    // backAction's double-press check.
    BackHandler(onBack = backAction)

    // Navigation item click handler
    val onNavigationItemClick = remember(navController) {
        { index: Int ->
            if (selectedItem != index) {
                // Reselecting the current tab does nothing. Otherwise the index is stored before
                // navigating, so the bar highlights the new tab at once.
                selectedItem = index
                // The index must lie within MainScreen.entries; the order of those entries defines
                // which route each bar position opens.
                val route = MainScreen.entries[index].route
                navController.navigate(route) {
                    // popUpTo(0) with inclusive pops existing entries before the new tab's graph
                    // is pushed, and launchSingleTop avoids a second copy at the top.
                    popUpTo(0) { inclusive = true }
                    launchSingleTop = true
                }
            }
        }
    }

    // Provide navigation state
    val navigationState = NavigationState(
        selectedItem = selectedItem,
        onItemSelected = onNavigationItemClick
    )

    // Navigation host content (shared between layouts)
    val navHostContent: @Composable (Modifier) -> Unit = { contentModifier ->
        val enterTransition: AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition =
            remember { { fadeIn(animationSpec = tween(300)) } }
        val exitTransition: AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition =
            remember { { fadeOut(animationSpec = tween(300)) } }
        val popEnterTransition: AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition =
            remember { { fadeIn(animationSpec = tween(300)) } }
        val popExitTransition: AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition =
            remember { { fadeOut(animationSpec = tween(300)) } }
        val navGraphBuilder: NavGraphBuilder.() -> Unit = remember(topAppBarState, homeViewModel, context, appsViewModel) {
            {
                // Each tab is a nested graph keyed by its MainScreen route that holds one
                // destination with a plain string route. Navigating to the MainScreen route lands
                // on that inner destination.
                navigation(
                    route = MainScreen.Home.route,
                    startDestination = "home",
                ) {
                    composable("home") {
                        // Passes HomeScreen's start arguments unchanged into ManagerActivity's
                        // starter intent; remembered per context, so recomposition keeps the same
                        // callback.
                        val onStartClick = remember(context) {
                            { isRoot: Boolean, hostname: String?, port: Int, hasSecureSettings: Boolean ->
                                context.startActivity(
                                    ManagerActivity.createStarterIntent(context, isRoot, hostname, port, hasSecureSettings)
                                )
                            }
                        }
                        HomeScreen(topAppBarState, homeViewModel, onStartClick)
                    }
                }
                navigation(
                    route = MainScreen.Apps.route,
                    startDestination = "apps",
                ) {
                    composable("apps") {
                        // The Apps tab reuses the activity-scoped appsViewModel, so its state is
                        // the same instance each time this destination is composed.
                        AppsScreen(topAppBarState, appsViewModel)
                    }
                }
                navigation(
                    route = MainScreen.Settings.route,
                    startDestination = "settings",
                ) {
                    composable("settings") {
                        // Opens ManagerActivity with the logs intent rather than adding a
                        // destination to this graph.
                        val onLogs = remember(context) { { context.startActivity(ManagerActivity.createLogsIntent(context)) } }
                        SettingsScreen(topAppBarState, onLogs)
                    }
                }
            }
        }
        NavHost(
            navController = navController,
            startDestination = startDestination,
            modifier = contentModifier,
            enterTransition = enterTransition,
            exitTransition = exitTransition,
            popEnterTransition = popEnterTransition,
            popExitTransition = popExitTransition,
            builder = navGraphBuilder,
        )
    }

    // Provide navigation state to child components
    CompositionLocalProvider(
        LocalNavigationState provides navigationState
    ) {
        // Wraps both orientation branches, so screens inside either layout share the same adaptive
        // layout context.
        AdaptiveLayoutProvider {
            if (isLandscape) {
                Row(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.surface),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // The rail comes first in the Row, and the NavHost's weight(1f) gives it all
                    // remaining width.
                    StandardNavigationRail(selectedItem, onNavigationItemClick)
                    navHostContent(
                        Modifier
                            .weight(1f)
                            .fillMaxSize()
                            .background(MaterialTheme.colorScheme.surface)
                    )
                }
            } else {
                // Scaffold's contentWindowInsets is limited to navigationBars. The padding passed
                // to the NavHost therefore covers the bottom bar and the navigation bar inset, and
                // the top edge is left to each screen.
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    Scaffold(
                        bottomBar = {
                            StandardBottomNavigation(
                                selectedItem = selectedItem,
                                onItemSelected = onNavigationItemClick
                            )
                        },
                        contentWindowInsets = WindowInsets.navigationBars,
                    ) { padding ->
                        navHostContent(
                            Modifier
                                .fillMaxSize()
                                .padding(padding)
                        )
                    }
                }
            }
        }
    }
}

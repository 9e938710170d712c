/*
 * Shows whether the service answers and offers two ways to start it. HomeViewModel holds a
 * ServiceStatus in a StateFlow and rebuilds it from the service on each refresh. The screen
 * collects that flow and asks for a refresh each time it resumes, so the status card is current
 * after the user returns from starting the service. Both start buttons pass their choice to the
 * caller through onStartClick: root mode, or wireless debugging on the loopback host with the
 * saved TCP port.
 */
package roro.stellar.manager.ui.features.home

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.TopAppBarState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.compose.LifecycleResumeEffect
import roro.stellar.manager.R
import roro.stellar.manager.StellarSettings
import roro.stellar.manager.ui.components.IconContainer
import roro.stellar.manager.ui.theme.AppShape
import roro.stellar.manager.ui.theme.AppSpacing

/** The service's state and the two ways to start it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    topAppBarState: TopAppBarState,
    homeViewModel: HomeViewModel,
    onStartClick: (isRoot: Boolean, hostname: String?, port: Int, hasSecureSettings: Boolean) -> Unit
) {
    // Captured here because the permission check runs later, inside the button's click handler.
    val context = LocalContext.current
    // Collecting the flow makes the cards recompose whenever refresh() publishes a new status.
    val status by homeViewModel.status.collectAsState()
    val scrollBehavior = TopAppBarDefaults.pinnedScrollBehavior(topAppBarState)
    // Runs refresh() on every resume, not only on first composition, so returning from the starter
    // screen shows the new state; the empty onPauseOrDispose is there because the effect block has
    // to return a result.
    LifecycleResumeEffect(Unit) {
        homeViewModel.refresh()
        onPauseOrDispose { }
    }
    Scaffold(
        modifier = Modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
        topBar = { TopAppBar(title = { Text(stringResource(R.string.app_name), fontWeight = FontWeight.Bold) }, scrollBehavior = scrollBehavior) }
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(horizontal = AppSpacing.screenHorizontalPadding),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.cardSpacing)
        ) {
            // When the service runs, the subtitle is the version label, then the version number
            // and the uid, for example version 3 and uid 2000; otherwise it is a hint string.
            HomeCard(
                icon = if (status.running) Icons.Default.CheckCircle else Icons.Default.ErrorOutline,
                title = stringResource(if (status.running) R.string.service_running else R.string.service_not_running),
                subtitle = if (status.running) "${stringResource(R.string.version)} ${status.version}  uid ${status.uid}"
                else stringResource(R.string.service_not_running_hint)
            )
            // Root start sends null as the host, -1 as the port and false for secure settings,
            // since root mode uses none of them.
            HomeCard(Icons.Default.Security, stringResource(R.string.root_start_title), stringResource(R.string.root_start_subtitle)) {
                Button(onClick = { onStartClick(true, null, -1, false) }) { Text(stringResource(R.string.root_start)) }
            }
            HomeCard(Icons.Default.Wifi, stringResource(R.string.wireless_debugging_start), stringResource(R.string.wireless_debugging_subtitle)) {
                // The permission is checked on each click rather than once, so a grant made while
                // the screen is open is picked up; the host is always loopback and the port comes
                // from StellarSettings.
                Button(onClick = {
                    val hasSecureSettings = context.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED
                    onStartClick(false, "127.0.0.1", StellarSettings.tcpPort, hasSecureSettings)
                }) { Text(stringResource(R.string.wireless_debugging)) }
            }
        }
    }
}

/**
 * A card with an icon, a bold title and a small subtitle, plus an optional action row under them
 * when action is not null.
 */
@Composable
private fun HomeCard(icon: ImageVector, title: String, subtitle: String, action: (@Composable () -> Unit)? = null) {
    Card(Modifier.fillMaxWidth(), shape = AppShape.shapes.cardMedium) {
        Row(Modifier.padding(AppSpacing.cardPadding), verticalAlignment = Alignment.CenterVertically) {
            IconContainer(icon)
            // weight(1f) gives the text column all the width the icon leaves, so long subtitles
            // wrap instead of pushing the row wider.
            Column(Modifier.weight(1f).padding(start = AppSpacing.iconTextSpacing), verticalArrangement = Arrangement.spacedBy(AppSpacing.titleSubtitleSpacing)) {
                Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Text(subtitle, style = MaterialTheme.typography.bodySmall)
            }
        }
        // The action row is indented by the card padding, so its left edge lines up with the icon
        // above it.
        if (action != null) Row(Modifier.padding(start = AppSpacing.cardPadding, bottom = AppSpacing.cardPadding)) { action() }
    }
}

/*
 * Builds the settings tab as a scrolling column of cards and owns the state shared by those cards
 * and their dialogs. On first composition it probes the service on the IO dispatcher, and the
 * daemon and compat switches stay disabled unless the ping succeeds. Boot mode taps go through
 * selectBootMode, which opens a dialog to install or remove the boot script or calls applyBootMode
 * directly. While a script install or removal runs, scriptActionInProgress disables every boot
 * mode and makes selectBootMode ignore taps. The port dialog stores a checked port, or -1, in
 * StellarSettings.
 */
package roro.stellar.manager.ui.features.settings

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.TopAppBarState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import roro.stellar.manager.R
import roro.stellar.manager.StellarSettings
import roro.stellar.manager.StellarSettings.BootMode
import roro.stellar.manager.db.AppDatabase
import roro.stellar.manager.startup.boot.BootReceiver
import roro.stellar.manager.ui.components.StellarSegmentedSelector
import roro.stellar.manager.ui.theme.AppShape
import roro.stellar.manager.ui.theme.AppSpacing
import roro.stellar.manager.ui.theme.StartPage
import roro.stellar.manager.ui.theme.ThemePreferences
import roro.stellar.Stellar

/** The settings tab: start page, daemon mode, the compat layer, boot start, the ADB TCP port, logs and licenses. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(topAppBarState: TopAppBarState, onLogs: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps one database handle while the screen stays composed instead of fetching it on
    // every recomposition.
    val db = remember { AppDatabase.get(context) }
    // The BootReceiver component whose enabled state applyBootMode switches; it is also handed to
    // the script install and removal helpers.
    val receiver = remember { ComponentName(context, BootReceiver::class.java) }
    // Built on the TopAppBarState shared by the tabs; its nestedScrollConnection is attached to
    // the Scaffold below so the bar follows this column's scrolling.
    val scrollBehavior = TopAppBarDefaults.pinnedScrollBehavior(topAppBarState)

    // These five start false and are filled in by the LaunchedEffect below; until then both
    // switches are disabled and SCRIPT cannot be picked.
    var running by remember { mutableStateOf(false) }
    var daemonEnabled by remember { mutableStateOf(false) }
    var compatEnabled by remember { mutableStateOf(false) }
    var rootAccess by remember { mutableStateOf(false) }
    var adbBootAvailable by remember { mutableStateOf(false) }
    // Seeded from StellarSettings; any value not above zero counts as not configured, which the
    // port card and the port dialog both rely on.
    var tcpPort by remember { mutableIntStateOf(StellarSettings.tcpPort) }
    // From here on the states are MutableState objects rather than delegated vars, because they
    // are passed by reference to ConfirmDialog and the script helpers, which set them outside this
    // function.
    val bootMode = remember { mutableStateOf(StellarSettings.bootMode) }
    val scriptActionInProgress = remember { mutableStateOf(false) }
    // Set to the chosen mode just before the remove dialog opens, and handed to removeBootScript
    // when the removal is confirmed.
    val pendingBootModeAfterScriptRemoval = remember { mutableStateOf<BootMode?>(null) }
    val showBootGuideDialog = remember { mutableStateOf(false) }
    val showInstallDialog = remember { mutableStateOf(false) }
    val showRemoveDialog = remember { mutableStateOf(false) }
    val showPortDialog = remember { mutableStateOf(false) }

    // Keyed on Unit, so the probes run once per entry into composition, not on each recomposition.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) {
            running = try { pingBinder() } catch (e: Exception) { false }
            // The daemon and compat values are only asked of a live service; otherwise they keep
            // false, and any exception from a read also gives false.
            if (running) {
                daemonEnabled = try { Stellar.daemonEnabled } catch (e: Exception) { false }
                compatEnabled = try { checkShizukuCompatEnabled() } catch (e: Exception) { false }
            }
            // Checked whether or not the service runs: root access gates the SCRIPT choice, and
            // ADB boot availability picks the boot card's warning.
            rootAccess = isRootAccess()
            adbBootAvailable = bootAdbStartAvailable()
        }
    }

    // The when branches are ordered: SCRIPT comes first, so picking it never checks the install
    // state; then an installed script must be removed before leaving it; only otherwise is the
    // mode applied directly. For example, a tap on NONE while SCRIPT is set and the script is
    // installed stores NONE as pending and opens the remove dialog, while NONE to BROADCAST with
    // no script goes straight to applyBootMode.
    fun selectBootMode(mode: BootMode) {
        // Taps on the mode already selected, or during a script action, do nothing.
        if (mode == bootMode.value || scriptActionInProgress.value) return
        scope.launch {
            when {
                mode == BootMode.SCRIPT -> showInstallDialog.value = true
                withContext(Dispatchers.IO) { checkScriptInstalled() } -> {
                    pendingBootModeAfterScriptRemoval.value = mode
                    showRemoveDialog.value = true
                }
                else -> applyBootMode(context, receiver, mode, bootMode.value, scope) {
                    bootMode.value = mode
                    if (mode == BootMode.BROADCAST) showBootGuideDialog.value = true
                }
            }
        }
    }

    Scaffold(
        modifier = Modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
        topBar = { TopAppBar(title = { Text(stringResource(R.string.nav_settings), fontWeight = FontWeight.Bold) }, scrollBehavior = scrollBehavior) }
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(horizontal = AppSpacing.screenHorizontalPadding),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.cardSpacing)
        ) {
            // The selected page comes from ThemePreferences.startPage, which setStartPage both
            // updates and saves, so the selector redraws from the same state it writes.
            SettingCard(stringResource(R.string.default_start_page)) {
                // The map covers both StartPage entries; a new entry needs a label here, or
                // getValue throws.
                val labels = mapOf(StartPage.HOME to stringResource(R.string.nav_home), StartPage.APPS to stringResource(R.string.nav_apps))
                StellarSegmentedSelector(StartPage.entries, ThemePreferences.startPage.value, ThemePreferences::setStartPage, { labels.getValue(it) })
            }
            // Enabled only when the ping succeeded; the switch shows the new value at once, before
            // persistDaemonEnabledOnScreen runs.
            SwitchCard(stringResource(R.string.daemon_enabled), stringResource(R.string.daemon_enabled_subtitle), daemonEnabled, running) {
                daemonEnabled = it
                scope.launch { persistDaemonEnabledOnScreen(context, it) }
            }
            // Also updated at once; the value is saved through db before it is applied, so a throw
            // while saving skips the apply step, and any exception leaves the switch at the new
            // value.
            SwitchCard(stringResource(R.string.shizuku_compat_layer), stringResource(R.string.shizuku_compat_layer_subtitle), compatEnabled, running) {
                compatEnabled = it
                scope.launch {
                    withContext(Dispatchers.IO) {
                        try {
                            saveShizukuCompat(db, it)
                            applyShizukuCompat(it)
                        } catch (e: Exception) {
                            // no service: only the app's row is saved, and nothing reads it back
                        }
                    }
                }
            }
            // A null subtitle hides the warning, which appears only when ADB start at boot is not
            // available.
            SettingCard(
                stringResource(R.string.boot_start_mode),
                if (adbBootAvailable) null else stringResource(R.string.boot_start_adb_unavailable)
            ) {
                val labels = mapOf(
                    BootMode.NONE to stringResource(R.string.boot_start_mode_off_label),
                    BootMode.BROADCAST to stringResource(R.string.boot_start_mode_broadcast_label),
                    BootMode.SCRIPT to stringResource(R.string.boot_start_mode_script_label),
                )
                // itemEnabled locks every mode while a script action runs and keeps SCRIPT locked
                // without root access; with no action running and no root, NONE and BROADCAST stay
                // selectable but SCRIPT does not.
                StellarSegmentedSelector(
                    BootMode.entries, bootMode.value, ::selectBootMode, { labels.getValue(it) },
                    itemEnabled = { !scriptActionInProgress.value && (it != BootMode.SCRIPT || rootAccess) }
                )
            }
            // The subtitle shows the port only when it is above zero; tapping the card opens the
            // port dialog.
            SettingCard(
                stringResource(R.string.tcpip_port),
                if (tcpPort > 0) stringResource(R.string.port_set_to, tcpPort) else stringResource(R.string.tcpip_port_not_configured),
                Modifier.clickable { showPortDialog.value = true }
            )
            SettingCard(stringResource(R.string.service_logs), stringResource(R.string.service_logs_subtitle), Modifier.clickable(onClick = onLogs))
            Card(
                Modifier.fillMaxWidth().clickable { context.startActivity(Intent(context, OpenSourceLicensesActivity::class.java)) },
                shape = AppShape.shapes.cardMedium
            ) {
                Row(Modifier.background(MaterialTheme.colorScheme.primaryContainer)) { ComposableSingletonsOpenSourceLicensesActivity.openSourceLicenseItem() }
            }
        }
    }

    // Each dialog is composed only while its flag is true; ConfirmDialog clears that flag before
    // it runs the confirm block.
    if (showInstallDialog.value) ConfirmDialog(
        R.string.boot_start_script_install_confirm_title, R.string.boot_start_script_install_confirm_message, showInstallDialog,
        ComposableSingletonsSettingsScreen.okLabel, ComposableSingletonsSettingsScreen.cancelLabel2
    ) {
        // Set on the main thread before the IO job starts, so the boot selector locks at once and
        // selectBootMode ignores taps until the flag is cleared.
        scriptActionInProgress.value = true
        // installBootScript runs on the IO dispatcher and is handed the scope, the in-progress
        // flag and the bootMode state.
        scope.launch(Dispatchers.IO) { installBootScript(context, receiver, scope, scriptActionInProgress, bootMode) }
    }
    if (showRemoveDialog.value) ConfirmDialog(
        R.string.boot_start_script_remove_confirm_title, R.string.boot_start_script_remove_confirm_message, showRemoveDialog,
        ComposableSingletonsSettingsScreen.okLabel2, ComposableSingletonsSettingsScreen.cancelLabel3
    ) {
        // Locks the selector the same way; removeBootScript also gets the pending mode and the
        // guide dialog flag.
        scriptActionInProgress.value = true
        scope.launch(Dispatchers.IO) {
            removeBootScript(context, receiver, scope, scriptActionInProgress, pendingBootModeAfterScriptRemoval, bootMode, showBootGuideDialog)
        }
    }
    if (showBootGuideDialog.value) ConfirmDialog(
        R.string.boot_start_guide_title, R.string.boot_start_guide_message, showBootGuideDialog,
        ComposableSingletonsSettingsScreen.bootGuideGoSettingsText, ComposableSingletonsSettingsScreen.cancelLabel
    ) {
        context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}")))
    }
    if (showPortDialog.value) {
        // Remembered inside the if, so the draft is dropped when the dialog closes and restarts
        // from the saved port, or from empty if none is set, on each opening.
        var text by remember { mutableStateOf(if (tcpPort > 0) tcpPort.toString() else "") }
        // The field keeps only digits; on confirm, a number in 1..65535 is saved and anything else
        // becomes -1. For example, "5555" saves 5555, while "0", "70000", an empty field or a
        // number too long for Int all save -1. Dismissing saves nothing.
        AlertDialog(
            onDismissRequest = { showPortDialog.value = false },
            title = { Text(stringResource(R.string.tcpip_port)) },
            text = {
                OutlinedTextField(text, { text = it.filter(Char::isDigit) }, label = ComposableSingletonsSettingsScreen.portNumberLabel,
                    placeholder = ComposableSingletonsSettingsScreen.portExampleLabel, singleLine = true)
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        tcpPort = text.toIntOrNull()?.takeIf { it in 1..65535 } ?: -1
                        StellarSettings.tcpPort = tcpPort
                        showPortDialog.value = false
                    },
                    content = ComposableSingletonsSettingsScreen.confirmButtonText
                )
            },
            dismissButton = { TextButton({ showPortDialog.value = false }, content = ComposableSingletonsSettingsScreen.cancelLabel) }
        )
    }
}

/**
 * Every way out, either button or a tap outside, sets shown to false; title and message are string
 * resource ids.
 */
@Composable
private fun ConfirmDialog(
    title: Int, message: Int, shown: MutableState<Boolean>,
    confirmLabel: @Composable RowScope.() -> Unit,
    cancelLabel: @Composable RowScope.() -> Unit,
    onConfirm: () -> Unit
) {
    AlertDialog(
        onDismissRequest = { shown.value = false },
        title = { Text(stringResource(title)) },
        text = { Text(stringResource(message)) },
        confirmButton = { TextButton({ shown.value = false; onConfirm() }, content = confirmLabel) },
        dismissButton = { TextButton({ shown.value = false }, content = cancelLabel) }
    )
}

/**
 * subtitle and content are optional and left out when null; the passed modifier, such as
 * clickable, is applied to the whole card.
 */
@Composable
private fun SettingCard(title: String, subtitle: String? = null, modifier: Modifier = Modifier, content: (@Composable () -> Unit)? = null) {
    Card(modifier.fillMaxWidth(), shape = AppShape.shapes.cardMedium) {
        Column(Modifier.padding(AppSpacing.cardPadding), verticalArrangement = Arrangement.spacedBy(AppSpacing.titleSubtitleSpacing)) {
            Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            if (subtitle != null) Text(subtitle, style = MaterialTheme.typography.bodySmall)
            content?.invoke()
        }
    }
}

/**
 * The text column takes the spare width, so the switch sits at the end; when enabled is false the
 * switch ignores taps and onChange is not called.
 */
@Composable
private fun SwitchCard(title: String, subtitle: String, checked: Boolean, enabled: Boolean, onChange: (Boolean) -> Unit) {
    Card(Modifier.fillMaxWidth(), shape = AppShape.shapes.cardMedium) {
        Row(Modifier.padding(AppSpacing.cardPadding), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Text(subtitle, style = MaterialTheme.typography.bodySmall)
            }
            Switch(checked, onChange, enabled = enabled)
        }
    }
}

/*
 * Draws the starter's progress from StarterViewModel's flows: the step list, the output lines, the
 * error message and the started flag. Each step fades in after a delay set by its index. Extra
 * controls appear under a step only while the ViewModel is in the matching state: buttons to
 * enable wireless debugging, and fields for the pairing port and code. A retry button calls
 * start() again after an error, and a close button finishes the activity once the service answers.
 */
package roro.stellar.manager.ui.features.manager

import android.content.Intent
import android.provider.Settings
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import roro.stellar.manager.R

/** The starter's steps, its output and, when asked for, the pairing code entry or the error with retry. */
@Composable
fun StarterScreen(viewModel: StarterViewModel, onClose: () -> Unit) {
    // Kept as a State instead of a delegated value so the reveal effect below can read the current
    // list later, not the list at first composition.
    val steps = viewModel.steps.collectAsState()
    val output by viewModel.outputLines.collectAsState()
    val error by viewModel.errorMessage.collectAsState()
    val started by viewModel.serviceStarted.collectAsState()
    val scrollState = rememberScrollState()
    val logVisible = remember { mutableStateOf(false) }
    // starterScreenLogReveal receives the scroll state, the steps and the flag that shows the
    // output card.
    LaunchedEffect(Unit) { starterScreenLogReveal(scrollState, steps, logVisible) }

    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.verticalScroll(scrollState).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            steps.value.forEachIndexed { index, step ->
                val visible = remember { mutableStateOf(false) }
                // Keyed on the index, so a step that keeps its position keeps its revealed state
                // across recompositions.
                LaunchedEffect(index) { starterScreenVisibleAfterDelay(index, visible) }
                AnimatedVisibility(visible.value) { StepRow(step) }
                // Steps are matched by their translated title, the same strings the ViewModel used
                // to build them; the buttons show only while the enable step is RUNNING.
                if (step.title == stringResource(R.string.enable_wireless_debugging) && step.status == StepStatus.RUNNING) {
                    WirelessDebuggingActions(viewModel, index)
                }
                // pairingPhase is Compose state, so reading it here recomposes the screen when the
                // ViewModel enters or leaves pairing.
                if (step.title == stringResource(R.string.wireless_debugging_pairing) &&
                    viewModel.pairingPhase == StarterViewModel.PairingPhase.PAIRING && step.status != StepStatus.COMPLETED
                ) {
                    PairingEntry(viewModel)
                }
            }
            // Any non-null error shows the retry button; start() resets the steps, the error and
            // the started flag before running again.
            if (error != null) {
                Text(stringResource(R.string.error_info), color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold)
                Button(onClick = viewModel::start) { Text(stringResource(R.string.retry)) }
            }
            if (started) {
                Text(stringResource(R.string.start_complete), color = MaterialTheme.colorScheme.primary)
                Button(onClick = onClose) { Text(stringResource(R.string.close)) }
            }
            AnimatedVisibility(logVisible.value) {
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        Text(stringResource(R.string.startup_log), fontWeight = FontWeight.Bold)
                        output.forEach { Text(it, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall) }
                    }
                }
            }
        }
    }
}

@Composable
private fun StepRow(step: StepData) {
    // Each status maps to one theme color, used for both the title and the description.
    val color = when (step.status) {
        StepStatus.COMPLETED -> MaterialTheme.colorScheme.primary
        StepStatus.ERROR -> MaterialTheme.colorScheme.error
        StepStatus.WARNING -> MaterialTheme.colorScheme.tertiary
        StepStatus.RUNNING -> MaterialTheme.colorScheme.onSurface
        StepStatus.WAITING -> MaterialTheme.colorScheme.outline
    }
    Column(Modifier.fillMaxWidth()) {
        Text(step.title, color = color, fontWeight = FontWeight.Bold)
        // An empty description hides the second line entirely.
        if (step.description.isNotEmpty()) Text(step.description, color = color, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun WirelessDebuggingActions(viewModel: StarterViewModel, index: Int) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = {
            try {
                // viewModel.context is the application context, and starting an activity from a
                // non-activity context needs FLAG_ACTIVITY_NEW_TASK; if the settings screen cannot
                // be opened, the error is shown on this step.
                viewModel.context.startActivity(Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (e: Exception) {
                viewModel.enableWirelessDebuggingError(e, index)
            }
        }) { Text(stringResource(R.string.open_wireless_debugging_settings)) }
        // Continuing tells the ViewModel the user has already turned wireless debugging on.
        Button(onClick = viewModel::confirmWirelessDebuggingEnabled) { Text(stringResource(R.string.already_enabled_continue)) }
    }
}

@Composable
private fun PairingEntry(viewModel: StarterViewModel) {
    var port by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Non-digit characters are dropped as they are typed, so the port field holds only digits
        // or nothing.
        OutlinedTextField(port, { port = it.filter(Char::isDigit) }, label = { Text(stringResource(R.string.port_number)) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
        OutlinedTextField(code, { code = it.filter(Char::isDigit) }, label = { Text(stringResource(R.string.pairing_code)) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
        // An empty port, or one too large for an Int, gives null from toIntOrNull and the click
        // does nothing; the code is passed as typed, even when empty.
        Button(onClick = { port.toIntOrNull()?.let { viewModel.pair(it, code) } }) { Text(stringResource(R.string.enter_pairing_code_action)) }
    }
}

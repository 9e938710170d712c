/*
 * Marks the given step completed with an already-enabled message, waits one second, then resumes
 * setup through continueAfterSetup.
 */
package roro.stellar.manager.ui.features.manager

import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay
import roro.stellar.manager.R

internal suspend fun StarterViewModel.enableWirelessDebuggingDelay(stepIndex: Int) {
    updateStep(
        stepIndex,
        StepStatus.COMPLETED,
        context.getString(R.string.already_enabled_continue),
    )
    delay(1000.milliseconds)

    continueAfterSetup()
}

package roro.stellar.manager.ui.features.manager

import kotlin.time.Duration.Companion.milliseconds
import roro.stellar.manager.R

internal suspend fun StarterViewModel.enableWirelessDebuggingDelay(stepIndex: Int) {
    updateStep(
        stepIndex,
        StepStatus.COMPLETED,
        context.getString(R.string.already_enabled_continue),
    )
    // Pause for one second so the completed message shows before setup continues.
    kotlinx.coroutines.delay(1000.milliseconds)

    continueAfterSetup()
}

/*
 * Marks steps 0 and 1 completed for the system port, pauses 300 ms, then calls startAdbSteps.
 */
package roro.stellar.manager.ui.features.manager

import kotlinx.coroutines.delay
import roro.stellar.manager.R
import kotlin.time.Duration.Companion.milliseconds

internal suspend fun StarterViewModel.markSystemPortDetected(systemPort: Int) {
    updateStep(
            0,
            StepStatus.COMPLETED,
            context.getString(R.string.port_available, systemPort)
    )
    updateStep(
            1,
            StepStatus.COMPLETED,
            context.getString(R.string.already_paired)
    )
    delay(300.milliseconds)
    startAdbSteps()
}

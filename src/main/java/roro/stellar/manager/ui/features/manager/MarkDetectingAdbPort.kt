package roro.stellar.manager.ui.features.manager

import roro.stellar.manager.R

/** Marks the first step as running while the ADB port is detected. */
internal fun StarterViewModel.markDetectingAdbPort() {
    // Index 0 is assumed to be the port detection step.
    updateStep(
            0,
            StepStatus.RUNNING,
            context.getString(R.string.detecting_adb_port)
    )
}

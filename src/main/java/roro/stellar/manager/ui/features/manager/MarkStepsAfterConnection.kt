/*
 * Once a connection exists, marks the connect, verify, existing-service and start-service steps
 * completed and the binder-wait step running, then calls waitForService. Steps are located by
 * localized title, and any absent step is skipped.
 */
package roro.stellar.manager.ui.features.manager

import roro.stellar.manager.R

internal fun StarterViewModel.markStepsAfterConnection() {
    // All indices below come from this one snapshot of the list.
    val currentSteps = _steps.value
    val waitBinderIdx =
            currentSteps.indexOfFirst {
                it.title == context.getString(R.string.wait_binder_response)
            }

    if (waitBinderIdx >= 0) {
        val currentStatus = currentSteps[waitBinderIdx].status
        // If the binder wait is already RUNNING or COMPLETED, nothing changes and waitForService
        // is not called again. For example, a second call made while the wait is RUNNING leaves
        // the list untouched.
        if (currentStatus != StepStatus.RUNNING && currentStatus != StepStatus.COMPLETED) {
            val connectIdx =
                    currentSteps.indexOfFirst {
                        it.title == context.getString(R.string.connect_adb_service)
                    }
            val verifyIdx =
                    currentSteps.indexOfFirst {
                        it.title == context.getString(R.string.verify_connection)
                    }
            val existingSvcIdx =
                    currentSteps.indexOfFirst {
                        it.title == context.getString(R.string.check_existing_service)
                    }
            val startSvcIdx =
                    currentSteps.indexOfFirst {
                        it.title == context.getString(R.string.start_service_process)
                    }

            if (connectIdx >= 0) {
                updateStep(
                        connectIdx,
                        StepStatus.COMPLETED,
                        context.getString(R.string.connection_success)
                )
            }
            if (verifyIdx >= 0) {
                updateStep(
                        verifyIdx,
                        StepStatus.COMPLETED,
                        context.getString(R.string.verification_passed)
                )
            }
            if (existingSvcIdx >= 0) {
                updateStep(
                        existingSvcIdx,
                        StepStatus.COMPLETED,
                        context.getString(R.string.completed)
                )
            }
            if (startSvcIdx >= 0) {
                updateStep(
                        startSvcIdx,
                        StepStatus.COMPLETED,
                        context.getString(R.string.completed)
                )
            }

            // The binder-wait step is set to running only after the earlier steps are completed,
            // and waitForService follows.
            updateStep(
                    waitBinderIdx,
                    StepStatus.RUNNING,
                    context.getString(R.string.waiting_response)
            )
            waitForService()
        }
    }
}
